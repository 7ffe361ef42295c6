/* Stand-in for the Tencent live/vod SDK (not served): playback over android.media.MediaPlayer (no RTMP); pushing is not available and reports a disconnect. */
package com.tencent.rtmp;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Plays a URL with android.media.MediaPlayer (HTTP/HLS/MP4; RTMP is not available) into a
 * TXCloudVideoView, reporting events like the SDK: 2007 loading, 2004 begin, 2005 progress every
 * second (EVT_PLAY_PROGRESS and EVT_PLAY_DURATION in seconds), 2006 end, -2301 failure.
 */
public class TXLivePlayer {
    public static final int PLAY_TYPE_LIVE_RTMP = 0;
    public static final int PLAY_TYPE_LIVE_FLV = 1;
    public static final int PLAY_TYPE_VOD_FLV = 2;
    public static final int PLAY_TYPE_VOD_HLS = 3;
    public static final int PLAY_TYPE_VOD_MP4 = 4;

    public static final int PLAY_EVT_RCV_FIRST_I_FRAME = 2003;
    public static final int PLAY_EVT_PLAY_BEGIN = 2004;
    public static final int PLAY_EVT_PLAY_PROGRESS = 2005;
    public static final int PLAY_EVT_PLAY_END = 2006;
    public static final int PLAY_EVT_PLAY_LOADING = 2007;
    public static final int PLAY_ERR_NET_DISCONNECT = -2301;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ITXLivePlayListener listener;
    private TXCloudVideoView view;
    private MediaPlayer player;
    private boolean prepared;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (player != null && prepared) {
                Bundle b = new Bundle();
                b.putInt("EVT_PLAY_PROGRESS", player.getCurrentPosition() / 1000);
                b.putInt("EVT_PLAY_DURATION", Math.max(0, player.getDuration() / 1000));
                b.putInt("EVT_PLAY_PROGRESS_MS", player.getCurrentPosition());
                b.putInt("EVT_PLAY_DURATION_MS", Math.max(0, player.getDuration()));
                event(PLAY_EVT_PLAY_PROGRESS, b);
                if (player.isPlaying()) {
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    public TXLivePlayer(Context context) {
        this.context = context;
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        this.listener = listener;
    }

    public void setPlayerView(TXCloudVideoView view) {
        this.view = view;
    }

    private void event(int code, Bundle b) {
        if (listener != null) {
            listener.onPlayEvent(code, b == null ? new Bundle() : b);
        }
    }

    /** Returns 0 when playback was started, -1 for an empty URL, -2 for RTMP (not available). */
    public int startPlay(String url, int type) {
        // The type argument is never read in this stub, so only the URL decides how it plays,
        // whereas the SDK uses the given play type to choose the protocol.
        if (url == null || url.length() == 0) {
            return -1;
        }
        if (url.startsWith("rtmp://")) {
            Bundle b = new Bundle();
            b.putString("EVT_DESCRIPTION", "rtmp is not available");
            event(PLAY_ERR_NET_DISCONNECT, b);
            return -2;
        }
        stopPlay(true);
        player = new MediaPlayer();
        prepared = false;
        try {
            player.setDataSource(context, android.net.Uri.parse(url));
        } catch (Exception e) {
            Bundle b = new Bundle();
            b.putString("EVT_DESCRIPTION", String.valueOf(e.getMessage()));
            event(PLAY_ERR_NET_DISCONNECT, b);
            return -1;
        }
        if (view != null) {
            SurfaceHolder holder = view.getSurfaceView().getHolder();
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                player.setDisplay(holder);
            }
            holder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder h) {
                    if (player != null) {
                        player.setDisplay(h);
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder h) {
                    if (player != null) {
                        player.setDisplay(null);
                    }
                }
            });
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.start();
                // Fired when the player is prepared, not when a first key frame is received as in
                // the SDK.
                event(PLAY_EVT_RCV_FIRST_I_FRAME, null);
                event(PLAY_EVT_PLAY_BEGIN, null);
                handler.post(progress);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progress);
                event(PLAY_EVT_PLAY_END, null);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                handler.removeCallbacks(progress);
                Bundle b = new Bundle();
                b.putString("EVT_DESCRIPTION", "play error " + what + "/" + extra);
                event(PLAY_ERR_NET_DISCONNECT, b);
                return true;
            }
        });
        event(PLAY_EVT_PLAY_LOADING, null);
        player.prepareAsync();
        return 0;
    }

    public int stopPlay(boolean clearLastFrame) {
        // clearLastFrame is ignored in this stub; in the SDK it decides whether the view keeps
        // showing the last frame after stopping.
        handler.removeCallbacks(progress);
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
        prepared = false;
        return 0;
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public void pause() {
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
            handler.removeCallbacks(progress);
        }
    }

    public void resume() {
        if (player != null && prepared && !player.isPlaying()) {
            player.start();
            handler.post(progress);
        }
    }

    /** Seeks to a position in seconds. */
    public int seek(int seconds) {
        if (player != null && prepared) {
            player.seekTo(seconds * 1000);
            return 0;
        }
        return -1;
    }
}
