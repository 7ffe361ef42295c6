/*
 * Shows a full-screen player for the address passed in the launching Intent and hands its final
 * state back through a static Intent. The caller builds the launch Intent with getIntent. onCreate
 * restores type, state, progress and play/pause through FullViewControl and may start playback.
 * When the player reports it is prepared, continuePlay seeks to the saved position or pauses a
 * finished video. finish stores source, state, pause flag and current time with setReasult, and
 * the caller collects them once with getReasult.
 */
package com.quaviro.videocomponent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.quaviro.videocomponent.widght.AWxVideoView;
import com.quaviro.videocomponent.widght.FullViewControl;
import com.quaviro.videocomponent.widght.WxVideoPlayer;

public class WxVideoActivity extends Activity {
    private static final String TAG = WxVideoActivity.class.getSimpleName();
    public static final String STATE = "STATE";
    public static final String URL = "url";
    public static final String PLAYING = "playing";
    public static final String PROGRESS = "progress";
    private WxVideoPlayer player;
    private FullViewControl fullViewControl;
    /**
     * Static, so it outlives this activity and is shared by every instance; it holds the last
     * stored result until getReasult takes it.
     */
    private static Intent result = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_video);
        // Drops any result a previous instance left behind but nobody read, so a stale result is
        // not returned for this session.
        result = null;
        player = (WxVideoPlayer) findViewById(R.id.wx_video_player);

        player.setPlayEventListener(listener);
        if (getIntent() != null) {
            String url = getIntent().getStringExtra("url");
            // A missing address only shows a toast; setSrc below is still called, with null.
            if (url == null) {
                Toast.makeText(this, "地址信息出错", Toast.LENGTH_SHORT).show();
            }
            player.setSrc(url);
            fullViewControl = new FullViewControl(getIntent());


            // The type is compared case-insensitively. For this type the incoming state is
            // applied, then the type, and finally the state is reset to STATE_BEFORE_PLAY.
            if(fullViewControl.getType().toLowerCase().equals("wxliveplay")){
                player.setState(fullViewControl.getState());
                player.setType(fullViewControl.getType());
                player.setState(WxVideoConstant.STATE_BEFORE_PLAY);
            }
            // Decided from the incoming state, not the player's own state. A caller that was
            // playing or had finished gets playback started; STATE_BEFORE_PLAY leaves the player
            // idle.
            if (fullViewControl.getState() == WxVideoConstant.STATE_PLAYING || fullViewControl.getState() == WxVideoConstant.STATE_FINISH_PLAY) {

                player.start();
            }

        }


    }

    /**
     * Of all the callbacks, only onPrepared does anything; it drives continuePlay.
     */
    private AWxVideoView.PlayEventListener listener = new AWxVideoView.PlayEventListener() {
        @Override
        public void onPreparing() {
        }

        @Override
        public void onPrepared() {
            continuePlay();
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onFail() {

        }

        @Override
        public void onNetworkChange() {

        }
    };


    /**
     * If a progress event was passed in, seeks to the saved progress and resumes or stays paused
     * according to the saved playing flag. That branch keeps fullViewControl, so each later
     * onPrepared seeks again. Otherwise a finished video is paused and fullViewControl is cleared,
     * so later prepares do nothing.
     */
    public void continuePlay() {
        Log.i("FullEvent", "Activity #continuePlay");
        if (fullViewControl != null) {
            if (fullViewControl.getProgressEvent()) {
                Log.i("FullEvent", "Activity #seekTo fullViewControl.isPlaying()" + fullViewControl.isPlaying());
                player.seekTo(fullViewControl.getProgress(), fullViewControl.isPlaying());

            } else {
                if (fullViewControl.getState() == WxVideoConstant.STATE_FINISH_PLAY) {
                    player.pause();
                    fullViewControl = null;
                }
            }
        }
    }

    /**
     * Extras use the keys "url", "STATE", "playing", "progress" and "type", and the url extra is
     * left out when url is null. "playing" stores the inverse of isPause: isPause=true is written
     * as playing=false.
     */
    public static Intent getIntent(Context context, String url, int state, boolean isPause, int progress, String type) {
        Log.i("FullEvent", "#getIntent isPause=" + isPause);
        Intent intent = new Intent(context, WxVideoActivity.class);
        if (url != null) {
            intent.putExtra("url", url);
        }
        intent.putExtra("STATE", state);
        intent.putExtra("playing", !isPause);
        intent.putExtra("progress", progress);
        intent.putExtra("type", type);
        return intent;
    }

    /**
     * Uses the same keys as getIntent except "type". Any pending result that was not yet read is
     * replaced.
     */
    public static void setReasult(String url, int state, boolean isPause, int progress) {
        result = new Intent();
        if (url != null) {
            result.putExtra("url", url);
        }
        result.putExtra("STATE", state);
        result.putExtra("playing", !isPause);
        result.putExtra("progress", progress);
    }

    /**
     * A one-shot read: the first call returns the pending Intent and clears it, and a second call
     * returns null.
     */
    public static Intent getReasult() {
        if (result != null) {
            Intent temp = result;
            result = null;
            return temp;
        }
        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch on the activity goes to the player before the default handling.
        player.onActivityTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void finish() {
        // The player's state is captured before super.finish tears the activity down, so the
        // caller can read it through getReasult.
        setReasult(player.getSrc(), player.getState(), player.isPause(), player.getCurrentTime());
        super.finish();
    }
}
