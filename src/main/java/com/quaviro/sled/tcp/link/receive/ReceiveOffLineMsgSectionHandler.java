package com.quaviro.sled.tcp.link.receive;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;

/** One section of offline messages ended; the client asks for the next one. */
public class ReceiveOffLineMsgSectionHandler extends BaseHandler {
    public ReceiveOffLineMsgSectionHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        client.receiveOffLineMsgSection();
    }
}
