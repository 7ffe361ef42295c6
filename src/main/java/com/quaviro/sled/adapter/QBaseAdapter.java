/*
 * Keeps a list for subclasses, which only need to make the views. A null list is replaced by an
 * empty one, both in the constructor and in updateData. The list reference is stored as given, so
 * the adapter and the caller share it.
 */
package com.quaviro.sled.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of items; subclasses make the views.
 */
public abstract class QBaseAdapter<T> extends BaseAdapter {

    protected Context context;
    protected List<T> dataList;

    public QBaseAdapter(Context context, List<T> dataList) {
        this.context = context;
        this.dataList = dataList == null ? new ArrayList<T>() : dataList;
    }

    /**
     * Swaps in the new list reference and notifies observers so the attached list view redraws.
     */
    public void updateData(List<T> dataList) {
        this.dataList = dataList == null ? new ArrayList<T>() : dataList;
        notifyDataSetChanged();
    }

    public List<T> getDataList() {
        return dataList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null rather than throwing.
        return position >= 0 && position < dataList.size() ? dataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when items are inserted or removed.
        return position;
    }
}
