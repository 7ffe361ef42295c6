package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A guide-page layer that fades and/or scales with the page swipe. The flags say which
 * properties follow the page offset; {@link GuideViewPager} calls {@link #onPageOffset(float)}.
 */
public class AnimChildView extends FrameLayout {
    protected boolean animAlpha;
    protected boolean animScaleX;
    protected boolean animScaleY;

    public AnimChildView(Context context) {
        super(context);
    }

    public AnimChildView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimChildView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAlpha(boolean anim) {
        animAlpha = anim;
    }

    public void setScaleX(boolean anim) {
        animScaleX = anim;
    }

    public void setScaleY(boolean anim) {
        animScaleY = anim;
    }

    /**
     * @param offset page position relative to the shown page: 0 shown, -1 fully left, 1 fully right.
     */
    public void onPageOffset(float offset) {
        float f = Math.max(0f, 1f - Math.min(1f, Math.abs(offset)));
        if(animAlpha)
            super.setAlpha(f);
        float scale = 0.5f + 0.5f * f;
        if(animScaleX)
            super.setScaleX(scale);
        if(animScaleY)
            super.setScaleY(scale);
    }
}
