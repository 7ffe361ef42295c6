/*
 * Keeps each registered page view under its pager position and, on every scroll step, gives each
 * page its signed distance from the current scroll point. That value is passed down the page's
 * whole view tree to every AnimChildView inside it. Pages get offsets only after they are
 * registered with setObjectForPosition.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * The guide pager. Pages are registered by position so they can be found without the adapter
 * object, and the {@link AnimChildView} layers in each page follow the swipe offset.
 */
public class GuideViewPager extends ViewPager {
    /**
     * Keyed by pager position; registering another view for the same position replaces the earlier
     * one.
     */
    protected SparseArray<View> pages = new SparseArray<View>();

    public GuideViewPager(Context context) {
        super(context);
    }

    public GuideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setObjectForPosition(View view, int position) {
        pages.put(position, view);
    }

    public View findViewFromObject(int position) {
        return pages.get(position);
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        for(int i = 0; i < pages.size(); i++) {
            int pos = pages.keyAt(i);
            View page = pages.valueAt(i);
            if(page != null)
                applyOffset(page, pos - position - offset);
        }
    }

    protected void applyOffset(View view, float pageOffset) {
        if(view instanceof AnimChildView)
            ((AnimChildView) view).onPageOffset(pageOffset);
        if(view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for(int i = 0; i < group.getChildCount(); i++)
                applyOffset(group.getChildAt(i), pageOffset);
        }
    }
}
