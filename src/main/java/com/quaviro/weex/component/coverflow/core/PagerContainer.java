/*
 * Wraps a ViewPager that is narrower than the container, so neighbouring pages show at the sides,
 * and forwards every touch on the container to it. A tap, meaning less than 10 px of horizontal
 * movement, is mapped to a page index and reported to the PageItemClickListener. The pager is
 * found among the inflated children, or created by getViewPager. The container listens to the
 * pager's scrolling so it can redraw the side pages.
 */
package com.quaviro.weex.component.coverflow.core;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a ViewPager narrower than itself so the neighbouring pages show at the sides; touches anywhere
 * in the container go to the pager, and a tap on a side page reports that page to the click listener.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {
    /**
     * The first ViewPager child, or the one getViewPager creates. It is null until one of those
     * happens.
     */
    private ViewPager mPager;
    /**
     * The container's centre, updated on each size change. It is used to move touch events into
     * the pager.
     */
    private final Point mCenter = new Point();
    /**
     * Where the last ACTION_DOWN landed. It serves tap detection and the event offset.
     */
    private final Point mInitialTouch = new Point();
    private PageItemClickListener pageItemClickListener;

    public PagerContainer(Context context) {
        super(context);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Turning off clipping lets the pager's side pages draw outside its own bounds. The
        // container is drawn with a software layer.
        setClipChildren(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findPager();
    }

    private void findPager() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ViewPager) {
                mPager = (ViewPager) getChildAt(i);
                // The listener is registered so that every scroll step redraws the container.
                mPager.addOnPageChangeListener(this);
                return;
            }
        }
    }

    /** The pager inside; one filling the container is made when the layout holds none. */
    public ViewPager getViewPager() {
        if (mPager == null)
            findPager();
        if (mPager == null) {
            mPager = new ViewPager(getContext());
            mPager.setId(View.generateViewId());
            addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mPager.addOnPageChangeListener(this);
        }
        return mPager;
    }

    public void setPageItemClickListener(PageItemClickListener listener) {
        this.pageItemClickListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mCenter.x = w / 2;
        mCenter.y = h / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pager, touches get the ordinary FrameLayout handling.
        if (mPager == null)
            return super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialTouch.x = (int) ev.getX();
                mInitialTouch.y = (int) ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Only horizontal movement is checked, so a mostly vertical drag still counts as a
                // tap.
                int delta = Math.abs((int) ev.getX() - mInitialTouch.x);
                if (delta < 10 && pageItemClickListener != null && mPager.getWidth() > 0) {
                    int pageWidth = mPager.getWidth() + mPager.getPageMargin();
                    // The tap's distance from the pager's left edge is divided by the page stride,
                    // meaning width plus margin. For example, with left 100, width 300 and margin
                    // 20, a tap at x=450 gives floor(350/320)=1, the next page, and a tap at x=50
                    // gives floor(-50/320)=-1, the previous page.
                    int offset = (int) Math.floor((ev.getX() - mPager.getLeft()) / (float) pageWidth);
                    int position = mPager.getCurrentItem() + offset;
                    // Taps that map outside the adapter's range, or that arrive with no adapter,
                    // are not reported.
                    if (mPager.getAdapter() != null && position >= 0 && position < mPager.getAdapter().getCount())
                        pageItemClickListener.onItemClick(this, position);
                }
                break;
        }
        // Each event is shifted by centre minus down point, so the gesture starts at the
        // container's centre inside the pager even when it began on a side page. Later moves keep
        // their distance from that start.
        ev.offsetLocation(mCenter.x - mInitialTouch.x, mCenter.y - mInitialTouch.y);
        // The result is whatever the pager's own dispatch returns.
        return mPager.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The side pages lie outside the pager's bounds, so the container is redrawn on every
        // scroll step to keep them current.
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
