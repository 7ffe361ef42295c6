/*
 * Builds the heartbeat package, whose retry interval equals the heartbeat interval and which
 * allows at most two tries.
 */
package com.quaviro.sled.tcp.link.send;

import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.send.SendPackage;

public class HeartbeatSendPackage extends SendPackage {
    public HeartbeatSendPackage(long sendHeartbeatInterval) {
        super(MessageClient.CMD_HEART_BEAT, (byte)0);
        this.sendHeartbeatInterval = sendHeartbeatInterval;
        setTryInterval(sendHeartbeatInterval);
        setMaxTryCount(2);
    }

    protected long sendHeartbeatInterval;

    @Override
    public void reset() throws Exception {
        state = State.Sending;
        setTryCount(0);
        setMaxTryCount(2);
        setTryInterval(sendHeartbeatInterval);
    }

    @Override
    protected void fail() {
        super.fail();
    }
}
