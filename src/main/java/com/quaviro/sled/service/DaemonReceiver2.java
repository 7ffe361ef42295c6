package com.quaviro.sled.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver of the ":daemon2" process (see BGApplication.createDaemonConfigurations). The daemon
 * client sends it a broadcast to wake that process; receiving it is all that is needed.
 */
public class DaemonReceiver2 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
