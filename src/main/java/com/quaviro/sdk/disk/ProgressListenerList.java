package com.quaviro.sdk.disk;

import com.quaviro.sled.util.ProgressListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of one running upload, with its cancel flag and last measured speed (bytes/s).
 * Listeners may be added while the upload iterates over them.
 */
public class ProgressListenerList extends CopyOnWriteArrayList<ProgressListener> {
    protected volatile boolean cancel;
    protected volatile long speed;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }
}
