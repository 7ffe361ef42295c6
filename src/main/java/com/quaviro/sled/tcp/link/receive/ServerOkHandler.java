/*
 * Passes the server's acceptance on to the client's serverOk; the package's content blocks are not
 * read.
 */
package com.quaviro.sled.tcp.link.receive;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;

/** The server accepted the socket verify. */
public class ServerOkHandler extends BaseHandler {
    public ServerOkHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        client.serverOk();
    }
}
