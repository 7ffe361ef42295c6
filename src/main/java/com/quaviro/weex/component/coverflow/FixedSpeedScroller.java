/*
 * Makes every scroll it starts last a fixed time, whatever the distance or the duration the caller
 * asks for. A ViewPager using it moves one page or several in the same time.
 */
package com.quaviro.weex.component.coverflow;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller that always takes the same time for a page change, whatever the distance.
 */
public class FixedSpeedScroller extends Scroller {
    /**
     * The duration of every scroll, in milliseconds.
     */
    private int mDuration = 600;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    /**
     * It applies to the next scroll started, not to one already running.
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The caller's duration is ignored, so the duration ViewPager computes from the distance
        // has no effect.
        super.startScroll(startX, startY, dx, dy, mDuration);
    }
}
