/*
 * Builds the logout request package: the logout command code with operate code zero.
 */
package com.quaviro.sled.tcp.link.send;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.send.SendPackage;

public class LogoutSendPackage extends SendPackage {
    public LogoutSendPackage() {
        super(MessageClient.CMD_RQ_LOGOUT, (byte)0x00);
    }
}
