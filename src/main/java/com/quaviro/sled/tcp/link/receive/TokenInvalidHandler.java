/*
 * Handles a received package that reports an expired token: it refreshes the client's token and
 * then re-runs socket verification, printing any failure instead of rethrowing it.
 */
package com.quaviro.sled.tcp.link.receive;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;
import com.quaviro.sled.util.LogPrint;

public class TokenInvalidHandler extends BaseHandler {

    public TokenInvalidHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        LogPrint.debug("TCP", "token过期");
        try {
            client.updateToken();
            client.socketVerify();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
