package com.quaviro.sled.tcp.link.send;

import com.quaviro.sled.tcp.send.SendPackage;

public class CleanServerMsgSendPackage extends SendPackage {
    public CleanServerMsgSendPackage() {
        // Command 20 with operate code 0, built without a content string.
        super((byte)20, (byte)0);
    }
}
