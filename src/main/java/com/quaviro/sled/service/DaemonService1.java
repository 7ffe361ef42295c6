package com.quaviro.sled.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keep-alive service of the ":daemon1" process (see BGApplication.createDaemonConfigurations).
 * It does no work itself: running it keeps the process, and so the daemon client, alive.
 */
public class DaemonService1 extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
