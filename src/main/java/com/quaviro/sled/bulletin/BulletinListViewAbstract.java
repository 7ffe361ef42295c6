package com.quaviro.sled.bulletin;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Pull-to-refresh list of bulletins. Subclasses supply the adapter and load the data
 * (loadData is called on the first show and whenever the bulletins change).
 */
public abstract class BulletinListViewAbstract extends SwipeRefreshLayout implements SwipeRefreshLayout.OnRefreshListener {
    protected ListView listView;
    protected BaseAdapter adapter;

    public BulletinListViewAbstract(Context context) {
        super(context);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnRefreshListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getAdapter();
    }

    protected abstract BaseAdapter createAdapter();

    /**
     * Loads (again) the bulletins and refreshes the adapter; ends with setRefreshing(false).
     */
    public abstract void loadData();

    /**
     * The list's adapter, created on first use (after the subclass is fully constructed).
     */
    public BaseAdapter getAdapter() {
        if (adapter == null) {
            adapter = createAdapter();
            listView.setAdapter(adapter);
        }
        return adapter;
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public void onRefresh() {
        loadData();
    }
}
