package com.quaviro.sled.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * The blog feed's pull-to-refresh: whether the feed can still scroll up is asked of the given
 * list, which need not be the direct child.
 */
public class BlogSwipeRefreshLayout extends LinkSwipeRefreshLayout {

    protected View myTargetView;

    public BlogSwipeRefreshLayout(Context context) {
        super(context);
    }

    public BlogSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMyTargetView(RecyclerView targetView) {
        this.myTargetView = targetView;
    }

    @Override
    public boolean canChildScrollUp() {
        if(canChildScrollUpListener == null && myTargetView != null)
            return myTargetView.canScrollVertically(-1);
        return super.canChildScrollUp();
    }
}
