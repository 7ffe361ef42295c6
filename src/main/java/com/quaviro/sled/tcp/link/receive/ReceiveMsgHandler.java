/*
 * Turns each content block into a message with the client's parseJsonToMessage and hands it to
 * receiveMessage, in block order.
 */
package com.quaviro.sled.tcp.link.receive;

import android.text.TextUtils;

import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;

/** A message pushed by the server (command 0x03): every content block holds one message JSON. */
public class ReceiveMsgHandler extends BaseHandler {
    public ReceiveMsgHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        for (int i = 0; i < pkg.getDataCount(); i++) {
            String json = pkg.getDataString(i);
            // Empty blocks, and blocks that parse to null, are skipped. An exception from one
            // block stops the remaining blocks of the package.
            if (TextUtils.isEmpty(json)) continue;
            BaseMessageModel msg = client.parseJsonToMessage(json);
            if (msg != null) client.receiveMessage(msg);
        }
    }
}
