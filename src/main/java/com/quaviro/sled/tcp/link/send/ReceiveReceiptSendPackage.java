package com.quaviro.sled.tcp.link.send;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.send.SendPackage;

/**
 * Tells the server that an incoming message was received and processed (command 0x0D with the
 * message id). It expects no answer.
 */
public class ReceiveReceiptSendPackage extends SendPackage {
    public ReceiveReceiptSendPackage(String msgId) {
        super(MessageClient.CMD_RP_NTY, (byte)0x00, msgId == null ? "" : msgId);
        setNeedReceipt(false);
        setMaxTryCount(1);
    }
}
