/*
 * Passes the end of offline delivery on to the client's receiveOffLineMsgEnd; the package's
 * content blocks are not read.
 */
package com.quaviro.sled.tcp.link.receive;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;

/** All offline messages have been delivered. */
public class ReceiveOffLineMsgEndHandler extends BaseHandler {
    public ReceiveOffLineMsgEndHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        client.receiveOffLineMsgEnd();
    }
}
