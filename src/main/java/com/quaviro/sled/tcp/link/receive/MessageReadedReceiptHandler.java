package com.quaviro.sled.tcp.link.receive;

import android.text.TextUtils;

import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;

/** The server stored a read instruction (command 0x13): the block holds the instruction's msg id. */
public class MessageReadedReceiptHandler extends BaseHandler {
    public MessageReadedReceiptHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        String msgId = getContentString();
        if (TextUtils.isEmpty(msgId) || !(client instanceof LinkMessageClient)) return;
        ((LinkMessageClient) client).receiveMessageReadedInstructReceipt(msgId.trim());
    }
}
