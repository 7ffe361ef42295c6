package com.quaviro.sled.tcp.link.send;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.send.SendPackage;

/**
 * Asks the server for the next section of offline messages (command 0x66), starting after the
 * send time of the last one received. It expects no answer.
 */
public class OffLineMsgGoOnSendPackage extends SendPackage {
    public OffLineMsgGoOnSendPackage(long lastSendTime) {
        super(MessageClient.CMD_OFF_LINE_MSG_GOON, (byte)0x00, String.valueOf(lastSendTime));
        setNeedReceipt(false);
        setMaxTryCount(1);
    }
}
