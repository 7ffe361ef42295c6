/* Stand-in for the Tencent live/vod SDK (not served): playback over android.media.MediaPlayer (no RTMP); pushing is not available and reports a disconnect. */
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Live pushing needs Tencent's RTMP engine, which is not here: startPusher reports event -1307
 * (disconnected) to the listener and pushes nothing.
 */
public class TXLivePusher {
    public static final int PUSH_ERR_NET_DISCONNECT = -1307;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TXLivePushConfig config = new TXLivePushConfig();
    private ITXLivePushListener listener;
    private TXCloudVideoView previewView;
    private boolean pushing;
    private boolean paused;

    public TXLivePusher(Context context) {
        this.context = context;
    }

    public void setConfig(TXLivePushConfig config) {
        this.config = config == null ? new TXLivePushConfig() : config;
    }

    public TXLivePushConfig getConfig() {
        return config;
    }

    public void setPushListener(ITXLivePushListener listener) {
        this.listener = listener;
    }

    public void startCameraPreview(TXCloudVideoView view) {
        previewView = view;
    }

    public void stopCameraPreview(boolean clearLastFrame) {
        previewView = null;
    }

    /** Returns 0 when the request was taken; the outcome arrives as a push event. */
    public int startPusher(String url) {
        pushing = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    Bundle b = new Bundle();
                    b.putString("EVT_DESCRIPTION", "live push is not available");
                    listener.onPushEvent(PUSH_ERR_NET_DISCONNECT, b);
                }
            }
        });
        return 0;
    }

    public void stopPusher() {
        pushing = false;
        paused = false;
    }

    public void pausePusher() {
        paused = true;
    }

    public void resumePusher() {
        paused = false;
    }

    public boolean isPushing() {
        return pushing;
    }

    public void switchCamera() {
        config.setFrontCamera(!config.frontCamera);
    }

    /** The flash light can't be driven without the camera engine. */
    public boolean turnOnFlashLight(boolean enable) {
        return false;
    }

    public void setExposureCompensation(float value) {
    }
}
