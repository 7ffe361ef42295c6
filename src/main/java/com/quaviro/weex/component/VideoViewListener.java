/*
 * Callbacks a BuiVideoPlayer sends to its owner: status strings, progress in ms, fullscreen
 * requests, taps and readiness.
 */
package com.quaviro.weex.component;

public interface VideoViewListener {
    public void onStatusChange(String status);

    public void onProgress(int progress,int totalProgress);

    public void onFullScreen(String videoPath,int seek);

    public void onVideoViewClick();

    public void onPrepare();
}
