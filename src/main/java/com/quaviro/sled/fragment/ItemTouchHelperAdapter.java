package com.quaviro.sled.fragment;

import android.support.v7.widget.RecyclerView;

/**
 * An adapter whose rows can be reordered by dragging (see DefaultItemTouchCallback).
 */
public interface ItemTouchHelperAdapter {
    /**
     * The row of viewHolder was dragged over the row of target.
     */
    void onItemMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);
}
