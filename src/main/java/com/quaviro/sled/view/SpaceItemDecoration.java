/*
 * Gives every RecyclerView item the same left, top, right and bottom gaps in pixels. When a
 * listener is set, it receives the filled rectangle with the adapter's item count and the item's
 * adapter position, so it can change the gaps for that one item.
 */
package com.quaviro.sled.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Fixed gaps (px) on the left, top, right and bottom of every item; a listener may change the
 * gaps per item afterwards.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Called after the fixed gaps are already in outRect, so the listener only changes the sides
     * it needs; whatever outRect holds on return is used.
     */
    public interface GetItemOffsetsListener {
        void getItemOffsets(Rect outRect, View view, int allCount, int position);
    }

    protected int left, top, right, bottom;
    protected GetItemOffsetsListener listener;

    public SpaceItemDecoration(int left, int top, int right, int bottom) {
        this(left, top, right, bottom, null);
    }

    public SpaceItemDecoration(int left, int top, int right, int bottom, GetItemOffsetsListener listener) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.listener = listener;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(left, top, right, bottom);
        if(listener != null) {
            // With no adapter attached the listener gets a count of 0. The position may be
            // RecyclerView.NO_POSITION (-1) for a view no longer bound to an adapter item.
            int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
            listener.getItemOffsets(outRect, view, count, parent.getChildAdapterPosition(view));
        }
    }
}
