package com.quaviro.sled.tcp.link.receive;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;

/** The server confirmed a logout: pending logout packages complete. */
public class LogoutSuccessHandler extends BaseHandler {
    public LogoutSuccessHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        client.onLogoutSuccess();
    }
}
