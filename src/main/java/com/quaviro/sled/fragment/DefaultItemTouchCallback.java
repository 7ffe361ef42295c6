package com.quaviro.sled.fragment;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.quaviro.sled.util.LogPrint;

public class DefaultItemTouchCallback extends ItemTouchHelper.Callback {

    /**
     * ItemView is Move or Swiped Adapter
     */
    private ItemTouchHelperAdapter touchHelperAdapter;

    /**
     * @param touchHelperAdapter touch helper adapter
     */
    public DefaultItemTouchCallback(ItemTouchHelperAdapter touchHelperAdapter) {
        this.touchHelperAdapter = touchHelperAdapter;
        // Checked once here so onMove can call the adapter without a null check; a missing adapter
        // fails at construction instead of mid-drag.
        if (this.touchHelperAdapter == null) {
            throw new RuntimeException("touchHelperAdapter can not be null");
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        //Only FLAG_DRAG
        final int swipeFlags = 0;
        // All four directions are allowed, so items can be dragged across rows as well as columns;
        // swipe flags stay zero, which matches isItemViewSwipeEnabled returning false.
        final int dragFlags = ItemTouchHelper.DOWN | ItemTouchHelper.UP | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        touchHelperAdapter.onItemMove(recyclerView, source, target);
        // Returning true tells ItemTouchHelper the move was accepted, so it keeps tracking the
        // item at its new position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        LogPrint.debug("");
    }

    /**
     * DefaultItemTouchHelper is Long press drag.
     *
     * @return true
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    /**
     * DefaultItemTouchHelper is Swipe movement.
     *
     * @return false
     */
    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    /**
     * Called when the ItemView is cleared from its moving or moved state
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Undoes the 0.8 scale and 4.0 elevation set in onSelectedChanged, also during a layout
        // pass, since the view may be recycled for another row.
        //The current click item recovery
        viewHolder.itemView.setScaleX(1.0F);
        viewHolder.itemView.setScaleY(1.0F);
        //Reset the elevation
        viewHolder.itemView.setElevation(0.0F);
    }

    /**
     * Called when the ViewHolder swiped or dragged by the ItemTouchHelper is changed.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // IDLE means the drag has ended and clearView does the reset, so only active states shrink
        // and raise the item.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            //Control size when selected
            viewHolder.itemView.setScaleX(0.8F);
            viewHolder.itemView.setScaleY(0.8F);
            //Raise the dragged View above the others
            viewHolder.itemView.setElevation(4.0F);
        }
    }
}
