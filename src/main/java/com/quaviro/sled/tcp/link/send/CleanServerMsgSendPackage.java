/*
 * Builds the package that sends the clean-server-message command with operate code zero.
 */
package com.quaviro.sled.tcp.link.send;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.send.SendPackage;

public class CleanServerMsgSendPackage extends SendPackage {
    public CleanServerMsgSendPackage() {
        super(MessageClient.CMD_CLEAN_SERVER_MSG, (byte)0);
    }
}
