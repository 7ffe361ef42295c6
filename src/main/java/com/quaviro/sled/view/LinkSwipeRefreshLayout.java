package com.quaviro.sled.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A pull-to-refresh layout whose "can the content still scroll up" answer can come from a
 * listener, for contents that are not a single scrolling child.
 */
public class LinkSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface CanChildScrollUpListener {
        boolean canChildScrollUp();
    }

    protected CanChildScrollUpListener canChildScrollUpListener;

    public LinkSwipeRefreshLayout(Context context) {
        super(context);
    }

    public LinkSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanChildScrollUpListener(CanChildScrollUpListener listener) {
        this.canChildScrollUpListener = listener;
    }

    @Override
    public boolean canChildScrollUp() {
        if(canChildScrollUpListener != null)
            return canChildScrollUpListener.canChildScrollUp();
        return super.canChildScrollUp();
    }
}
