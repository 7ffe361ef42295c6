package com.quaviro.sled.tcp.link.receive;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;

/**
 * The server answered the heartbeat: the shared heartbeat package starts over, so the next one
 * goes out one heartbeat interval after the last.
 */
public class HeartbeatReceiptHandler extends BaseHandler {
    public HeartbeatReceiptHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        client.getHeartbeatPackage().reset();
    }
}
