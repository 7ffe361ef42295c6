/*
 * Abstract base for the video views hosted by WxVideoViewContainer. It declares the source, camera
 * and playback operations each subclass must implement. It stores only the PlayEventListener,
 * which subclasses read through the protected field to report events such as preparing, start,
 * pause, finish, failure and network change.
 */
package com.quaviro.videocomponent.widght;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class AWxVideoView extends LinearLayout {
    public AWxVideoView(Context context) {
        super(context);
    }

    public AWxVideoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AWxVideoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AWxVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setPlayEventListener(PlayEventListener listener) {
        this.listener = listener;
    }


    public abstract void setSrc(String src);

    public abstract void setPlaceholder(String placeholderPath);

    public abstract void setType(String type);

    public abstract void setLvbKey(String lvbKey);

    public abstract void switchCamera(String camera);

    public abstract void setExposureCompensation(float size);

    public abstract void openHardwareAcceleration(boolean isOpen);

    public abstract void openLight(boolean isOpenLight);

    public abstract void start();

    public abstract void reStart();

    public abstract void pause();

    public abstract void seekTo(int seek, boolean isPlay);

    public abstract int getStatus();

    public abstract int getDuration();

    public abstract int getCurrentTime();


    /**
     * Null until setPlayEventListener is called, and the container may pass null, so subclasses
     * see either state.
     */
    protected PlayEventListener listener;

    /**
     * Callbacks a subclass fires as its playback or push session moves between states.
     */
    public interface PlayEventListener {
        void onStart();

        void onPause();

        void onPreparing();

        void onPrepared();

        void onFinish();

        void onFail();

        void onNetworkChange();
    }
}
