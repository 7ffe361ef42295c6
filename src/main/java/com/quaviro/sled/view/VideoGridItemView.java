/*
 * A grid tile that shows a looping video preview with no play button, plus a mask, highlight views
 * and a delete button. active highlights the tile and starts playback, and deactive masks it and
 * releases the player. cancel hides the mask and highlight and releases the player, while
 * setEditMode shows or hides the delete button. Click listeners set on the tile go on the inner
 * video view and report the tile as the clicked view.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.quaviro.sled.common.R;

public class VideoGridItemView extends FrameLayout {
    protected MyVideoView videoView;
    protected String localPath;
    protected View maskView;
    protected View lightLayout;
    protected View lightBorder;
    protected View delView;

    public VideoGridItemView(Context context) {
        super(context);

        initialize();
    }

    public VideoGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public VideoGridItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    protected void initialize() {
        inflate(getContext(), R.layout.video_grid_item, this);

        videoView = (MyVideoView)findViewById(R.id.video_view);
        maskView = findViewById(R.id.mask_view);
        lightLayout = findViewById(R.id.light_layout);
        lightBorder = findViewById(R.id.light_border);
        delView = findViewById(R.id.del_view);

        // The video height is fixed once, after the first layout, to three quarters of its width;
        // e.g. width 402 gives 402 / 4 = 100, then 300.
        videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first keeps the layout pass caused by setLayoutParams from
                // running this again.
                videoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                ViewGroup.LayoutParams vlp = videoView.getLayoutParams();
                vlp.height = videoView.getWidth() / 4 * 3;
                videoView.setLayoutParams(vlp);
            }
        });

        videoView.setIsRunLoop(true);
        videoView.setHasPlayButton(false);
        // Clears any click handler on the video view until the tile's setOnClickListener installs
        // one.
        videoView.setOnClickListener(null);
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
        videoView.init(localPath);
    }

    public String getLocalPath() {
        return this.localPath;
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        if(l == null) {
            videoView.setOnClickListener(null);
        } else {
            // The wrapper hands the tile, not the inner video view, to the caller's listener.
            videoView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    l.onClick(VideoGridItemView.this);
                }
            });
        }
    }

    public void setOnDelViewClickListener(OnClickListener l) {
        delView.setOnClickListener(l);
    }

    public void active() {
        maskView.setVisibility(INVISIBLE);
        lightLayout.setVisibility(VISIBLE);
        lightBorder.setVisibility(VISIBLE);

        // Returning early when already playing avoids restarting a tile that is activated twice.
        if(videoView.isPlaying()){
            return;
        }
        videoView.play();
    }

    public void deactive() {
        maskView.setVisibility(VISIBLE);
        lightLayout.setVisibility(INVISIBLE);
        lightBorder.setVisibility(INVISIBLE);
        videoView.release();
    }

    /**
     * Unlike deactive, cancel does not touch lightBorder's visibility and hides the mask instead
     * of showing it.
     */
    public void cancel() {
        maskView.setVisibility(INVISIBLE);
        lightLayout.setVisibility(INVISIBLE);
        videoView.release();
    }

    public void setEditMode(boolean isEditMode) {
        if(isEditMode) {
            delView.setVisibility(VISIBLE);
        } else {
            delView.setVisibility(INVISIBLE);
        }
    }
}
