package com.quaviro.weex.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The video surface of BuiVideoPlayer: a VideoView that fills the space its parent gives it instead of
 * keeping the video's aspect ratio.
 */
public class BuiVideoView extends VideoView {
    public BuiVideoView(Context context) {
        super(context);
    }

    public BuiVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BuiVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
