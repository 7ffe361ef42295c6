package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.util.OObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A paged list of apps of the app market. Subclasses fetch a page with
 * {@link #loadRemoteData(int, int)} (top = page size, skip = rows already loaded); rows are
 * {@link AppListItemView}s, optionally numbered by rank.
 */
public class AppListView extends PageRefreshListView {

    public static final int PAGE_SIZE = 20;

    protected boolean showRank;

    public AppListView(Context context) {
        super(context);
    }

    public AppListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize() {
        super.initialize();
        setPageSize(PAGE_SIZE);
    }

    public ListView getActualListView() {
        return listView;
    }

    /** One page of apps; null when the request failed. */
    protected List<AppModel> loadRemoteData(int top, int skip) {
        return new ArrayList<AppModel>();
    }

    @Override
    protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
        int skip = refreshing ? 0 : dataList.size();
        List<AppModel> apps = loadRemoteData(pageSize, skip);
        if(apps == null)
            throw new Exception(getContext().getString(com.quaviro.sled.R.string.load_failed_please_click_retry));
        return new ArrayList<Object>(apps);
    }

    public void bindListView() {
        bindListView(false);
    }

    /** Sets the rows (numbered when showRank) and loads the first page. */
    public void bindListView(boolean showRank) {
        this.showRank = showRank;
        if(adapter == null) {
            setAdapter(new BaseAdapter() {
                @Override
                public View getView2(int position, View convertView, ViewGroup parent) {
                    View view = super.getView2(position, convertView, parent);
                    if(view != null)
                        return view;
                    AppModel model = (AppModel) dataList.get(position);
                    return AppListItemView.getView((Activity) getContext(), LayoutInflater.from(getContext()), convertView, model,
                            AppListView.this.showRank ? position + 1 : 0);
                }
            });
        }
        loadData();
    }
}
