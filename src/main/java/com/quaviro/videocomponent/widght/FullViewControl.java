/*
 * Carries playback state between a normal player and a full-screen one by reading url, state,
 * playing flag, progress and type from an Intent. A non-zero progress raises a one-shot progress
 * event that getProgressEvent reports once and then clears; getPauseEvent works the same way on
 * its own flag. A null Intent leaves every field at its default.
 */
package com.quaviro.videocomponent.widght;

import android.content.Intent;
import android.util.Log;

import com.quaviro.videocomponent.WxVideoConstant;

public class FullViewControl {
    public static final String URL = "url";
    public static final String STATE = "STATE";
    public static final String PLAYING = "playing";
    public static final String PROGRESS = "progress";

    private static final String TAG = FullViewControl.class.getSimpleName();

    /**
     * Missing extras fall back to STATE_BEFORE_PLAY, not playing, progress 0, and a null url and
     * type. The type is read under the plain key "type", which has no constant here.
     */
    public FullViewControl(Intent intent) {
        if (intent == null) {
            return;
        }
        Log.i(TAG, "#FullViewControl url=" + intent.getStringExtra(URL)
                + ",isPlaying=" + intent.getBooleanExtra(PLAYING, false)
                + ",progress=" + intent.getIntExtra(PROGRESS, 0)
                + ",getState=" + intent.getIntExtra(STATE, WxVideoConstant.STATE_BEFORE_PLAY));
        this.url = intent.getStringExtra(URL);
        this.state = intent.getIntExtra(STATE, WxVideoConstant.STATE_BEFORE_PLAY);
        this.isPlaying = intent.getBooleanExtra(PLAYING, false);
        this.progress = intent.getIntExtra(PROGRESS, 0);
        this.type = intent.getStringExtra("type");
        if (progress != 0) progress_event = true;

        Log.i(TAG, "#FullViewControl " + "pause_Evt=" + pause_event + "progress_evt=" + progress_event);
    }

    /**
     * True only on the first call after a non-zero progress arrived, so a caller seeks once.
     * setProgress does not raise the event again.
     */
    public boolean getProgressEvent() {
        if (progress_event) {
            progress_event = false;
            return true;
        }
        return false;
    }

    public boolean getPauseEvent() {
        if (pause_event) {
            pause_event = false;
            return true;
        }
        return false;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    private String type;
    private int state = WxVideoConstant.STATE_BEFORE_PLAY;
    private String url;
    private boolean isPlaying = false;
    private int progress = 0;
    private boolean progress_event = false;
    private boolean pause_event = false;
}
