/*
 * A layout that hosts one video view at a time, either a pusher or a player, chosen by setType. It
 * caches src, placeholder, type, key and listener, so values set before a view exists can be
 * applied later. setType builds the new view and replays the cached type, key, src and listener
 * into it. The playback and camera calls are forwarded to the current view and do nothing while
 * none exists, so setType must come before they have any effect.
 */
package com.quaviro.videocomponent.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.quaviro.videocomponent.widght.AWxVideoView;
import com.quaviro.videocomponent.widght.WxVideoPlayer;
import com.quaviro.videocomponent.widght.WxVideoPusher;

public class WxVideoViewContainer extends LinearLayout {
    public WxVideoViewContainer(Context context) {
        super(context);
    }

    public WxVideoViewContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WxVideoViewContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only stored here; the current view receives it at the next setType.
     */
    public void setPlayEventListener(AWxVideoView.PlayEventListener listener) {
        this.listener = listener;
    }

    public void setSrc(String src) {
        this.src = src;
        if (videoView != null) {
            videoView.setSrc(src);
        }
    }

    public void setPlaceholder(String placeholderPath) {
        this.placeholderPath = placeholderPath;
        if (videoView != null && !TextUtils.isEmpty(placeholderPath)) {
            videoView.setPlaceholder(placeholderPath);
        }
    }

    /**
     * type must not be null, since it is lowercased. The old view is removed first, so switching
     * type discards its state. "wxlivepush" in any letter case selects WxVideoPusher, anything
     * else WxVideoPlayer. The placeholder path is not replayed here and reaches a view only
     * through setPlaceholder.
     */
    public void setType(String type) {
        this.type = type;
        if (videoView != null) {
            removeView(videoView);
            videoView = null;
        }
        if (type.toLowerCase().equals("wxlivepush")) {
            if (videoView == null) videoView = new WxVideoPusher(getContext());
        } else {
            if (videoView == null) videoView = new WxVideoPlayer(getContext());
        }
        if (videoView != null) {
            addView(videoView);
            videoView.setType(this.type);
            videoView.setLvbKey(lvbKey);
            videoView.setSrc(src);
            videoView.setPlayEventListener(listener);
        }
    }

    public void reset() {
    }

    /**
     * An empty key is stored but not forwarded to the current view, while setType still passes it
     * on to a newly built view.
     */
    public void setLvbKey(String lvbKey) {
        this.lvbKey = lvbKey;
        if (videoView != null) {
            if (!TextUtils.isEmpty(this.lvbKey))
                videoView.setLvbKey(lvbKey);
        }
    }

    public void switchCamera(String camera) {
        if (videoView != null)
            videoView.switchCamera(camera);
    }

    public void setExposureCompensation(float v) {
        if (videoView != null)
            videoView.setExposureCompensation(v);
    }

    private AWxVideoView videoView;
    protected AWxVideoView.PlayEventListener listener;


    public void openHardwareAcceleration(boolean isOpen) {
        if (videoView != null)
            videoView.openHardwareAcceleration(isOpen);
    }

    public void openLight(boolean isOpenLight) {
        if (videoView != null)
            videoView.openLight(isOpenLight);
    }

    public void start() {
        if (videoView != null)
            videoView.start();
    }

    public void reStart() {
        if (videoView != null)
            videoView.reStart();
    }

    public void pause() {
        if (videoView != null)
            videoView.pause();
    }

    public void seekTo(int seek, boolean isPlay) {
        if (videoView != null)
            videoView.seekTo(seek, isPlay);
    }

    public void getStatus() {
        if (videoView != null)
            videoView.getStatus();
    }

    public void getDuration() {
        if (videoView != null)
            videoView.getDuration();
    }

    public void getCurrentTime() {
        if (videoView != null)
            videoView.getCurrentTime();
    }

    private String src;
    private String placeholderPath;
    private String type;
    private String lvbKey;
}
