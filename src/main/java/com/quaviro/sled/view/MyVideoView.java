/*
 * Plays a video on a TextureView and creates the MediaPlayer in play() once both a path and a
 * drawing surface exist. If the surface is not ready yet, the play request is remembered and run
 * when onSurfaceTextureAvailable fires. The player is prepared asynchronously and started from its
 * prepared callback. Errors, surface loss, reset() and a new init() all end in release(), which
 * stops and frees the player. refreshButton() sets the centre button from the playing state, and
 * stateChanged() broadcasts playWhenReady and a playback state.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.model.FileModel;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

/**
 * A video player view: the picture, a play button, and a tap that shows or hides the play
 * controls (the listener hears both). It plays a local file or a web address, can loop and be
 * muted; release() stops playing and frees the player, reset() shows the start state again.
 * Each change of state is told to light apps (link_videoStateChanged).
 */
public class MyVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    public interface OnVideoViewListener {
        void onShowController(MyVideoView myVideoView);

        void onHideController(MyVideoView myVideoView);
    }

    /** FileModel.getLocatedType() of a local file. */
    public static final int LOCATED_LOCAL = 1;

    protected TextureView textureView;
    protected TextView playButton;
    protected MediaPlayer player;
    protected Surface surface;
    protected String path;
    protected FileModel fileModel;
    protected boolean runLoop;
    protected boolean mute;
    protected boolean hasPlayButton = true;
    /**
     * Set when play() is called before a surface exists; cleared by release().
     */
    protected boolean playWhenReady;
    /**
     * True only between the prepared callback and release(); while false, an existing player is
     * still preparing.
     */
    protected boolean prepared;
    protected boolean controllerShown;
    protected OnVideoViewListener onVideoViewListener;

    public MyVideoView(Context context) {
        super(context);
        initialize();
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setBackgroundColor(0xFF000000);
        textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        playButton = new TextView(getContext());
        playButton.setText("\u25B6");
        playButton.setTextColor(0xFFFFFFFF);
        playButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isPlaying())
                    pause();
                else
                    play();
            }
        });
        // Set through super because setOnClickListener below is overridden to store the caller's
        // listener, which then takes the place of the controller toggle.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null) {
                    clickListener.onClick(MyVideoView.this);
                    return;
                }
                setControllerShown(!controllerShown);
            }
        });
    }

    protected OnClickListener clickListener;

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    public void setOnVideoViewListener(OnVideoViewListener listener) {
        this.onVideoViewListener = listener;
    }

    public void setIsRunLoop(boolean runLoop) {
        this.runLoop = runLoop;
        // Applied to a live player at once; a later player picks it up in play().
        if(player != null)
            player.setLooping(runLoop);
    }

    public void setHasPlayButton(boolean has) {
        this.hasPlayButton = has;
        refreshButton();
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        // Volume 0 on both channels mutes the sound, and 1 restores full volume.
        if(player != null)
            player.setVolume(mute ? 0 : 1, mute ? 0 : 1);
    }

    public FileModel getFileModel() {
        return fileModel;
    }

    public String getPath() {
        return path;
    }

    /** A local file path or a web address. */
    public void init(String path) {
        // Any current player is freed first, so the new path is used by the next play().
        release();
        this.path = path;
        refreshButton();
    }

    /** The model's local file, or its remote address. */
    public void init(FileModel model) {
        this.fileModel = model;
        String p = null;
        if(model != null) {
            // Local models play from their file path and others from their disk id; an empty
            // choice falls back to the file path.
            p = model.getLocatedType() == LOCATED_LOCAL ? model.getFilePath() : model.getDiskId();
            if(TextUtils.isEmpty(p))
                p = model.getFilePath();
            // a remote model's bare disk id is a stored file, which the player reads at the file store's address
            else if(model.getLocatedType() == FileModel.LOCATED_TYPE_REMOTE && ImageDownloader.Scheme.ofUri(p) == ImageDownloader.Scheme.UNKNOWN)
                p = FileStorageClient.getInstance().makeGetFileUrl(p);
        }
        init(p);
    }

    public boolean isPlaying() {
        try {
            // MediaPlayer throws IllegalStateException when queried in some states, such as after
            // an error; that case counts as not playing.
            return player != null && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void play() {
        if(TextUtils.isEmpty(path))
            return;
        if(player != null) {
            // still preparing: the prepared listener starts playback
            if(!prepared)
                return;
            // Resumes an existing player that is already prepared, whether it was paused or had
            // finished.
            player.start();
            refreshButton();
            stateChanged(true, STATE_READY);
            return;
        }
        // Waits for the surface: onSurfaceTextureAvailable calls play() again while playWhenReady
        // is set.
        if(surface == null) {
            playWhenReady = true;
            return;
        }
        try {
            player = new MediaPlayer();
            // The surface and data source must be set before prepareAsync below, and the listeners
            // are attached before preparing can finish.
            player.setSurface(surface);
            player.setDataSource(path);
            player.setLooping(runLoop);
            player.setVolume(mute ? 0 : 1, mute ? 0 : 1);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    mp.start();
                    refreshButton();
                    stateChanged(true, STATE_READY);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    refreshButton();
                    stateChanged(true, STATE_ENDED);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Freeing the player sends STATE_IDLE; returning true marks the error as
                    // handled, so MediaPlayer does not also call the completion listener.
                    release();
                    return true;
                }
            });
            player.prepareAsync();
            // Reports buffering right away; STATE_READY follows from the prepared callback.
            stateChanged(true, STATE_BUFFERING);
        } catch (Exception e) {
            // A failed setup, such as a data source that cannot be opened, frees the half-built
            // player.
            e.printStackTrace();
            release();
        }
    }

    public void pause() {
        if(isPlaying()) {
            player.pause();
            stateChanged(false, STATE_READY);
        }
        refreshButton();
    }

    /** Stops playing and frees the player. */
    public void release() {
        playWhenReady = false;
        prepared = false;
        if(player != null) {
            try {
                // stop() throws in some player states; the release goes on regardless.
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
            // Only a release that actually freed a player sends STATE_IDLE.
            stateChanged(false, STATE_IDLE);
        }
        refreshButton();
    }

    /** The playback states told to light apps. */
    public static final int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;

    /**
     * playbackState is one of the STATE_ constants: pause() sends (false, STATE_READY) and the end
     * of a video sends (true, STATE_ENDED).
     */
    protected void stateChanged(boolean playWhenReady, int playbackState) {
        Intent intent = new Intent("com.quaviro.action.BT_BROADCAST");
        intent.putExtra("key", "link_videoStateChanged");
        intent.putExtra("playWhenReady", playWhenReady);
        intent.putExtra("playbackState", playbackState);
        CMBaseApplication.Instance.sendLocalBroadcast(intent);
    }

    /** Back to the start state: stopped, controls hidden. */
    public void reset() {
        release();
        // Hiding the controls also calls onHideController on the listener.
        setControllerShown(false);
    }

    protected void setControllerShown(boolean shown) {
        controllerShown = shown;
        refreshButton();
        if(onVideoViewListener != null) {
            if(shown)
                onVideoViewListener.onShowController(this);
            else
                onVideoViewListener.onHideController(this);
        }
    }

    protected void refreshButton() {
        boolean playing = isPlaying();
        playButton.setText(playing ? "\u275A\u275A" : "\u25B6");
        // The button shows while stopped or paused, and while playing only when the controls are
        // shown; with hasPlayButton false it never shows.
        playButton.setVisibility(hasPlayButton && (!playing || controllerShown) ? VISIBLE : GONE);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        // A player created earlier gets the new surface; otherwise a pending play() starts now.
        surface = new Surface(st);
        if(player != null)
            player.setSurface(surface);
        else if(playWhenReady)
            play();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // The player must not outlive its surface, so it is freed before the Surface wrapper is
        // released. Returning true lets the TextureView release the SurfaceTexture itself.
        release();
        if(surface != null) {
            surface.release();
            // Null makes a later play() wait for a new surface.
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }
}
