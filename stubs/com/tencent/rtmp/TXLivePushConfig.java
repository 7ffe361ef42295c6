/* Stand-in for the Tencent live/vod SDK (not served): playback over android.media.MediaPlayer (no RTMP); pushing is not available and reports a disconnect. */
package com.tencent.rtmp;

import android.graphics.Bitmap;

/** Settings of a push: camera, encoding, pause image and watermark. */
public class TXLivePushConfig {
    public boolean hardwareAcceleration;
    public boolean frontCamera = true;
    public int homeOrientation = 1;
    public int pauseTime = 300;
    public int pauseFps = 10;
    public int pauseFlag;
    public Bitmap pauseImg;
    public Bitmap watermark;
    public int watermarkX;
    public int watermarkY;

    public void setHardwareAcceleration(boolean enable) {
        hardwareAcceleration = enable;
    }

    public void setHardwareAcceleration(int mode) {
        hardwareAcceleration = mode != 0;
    }

    public void setFrontCamera(boolean front) {
        frontCamera = front;
    }

    public void setHomeOrientation(int orientation) {
        homeOrientation = orientation;
    }

    public void setPauseImg(int time, int fps) {
        pauseTime = time;
        pauseFps = fps;
    }

    public void setPauseImg(Bitmap bitmap) {
        pauseImg = bitmap;
    }

    public void setPauseFlag(int flag) {
        pauseFlag = flag;
    }

    public void setWatermark(Bitmap bitmap, int x, int y) {
        watermark = bitmap;
        watermarkX = x;
        watermarkY = y;
    }
}
