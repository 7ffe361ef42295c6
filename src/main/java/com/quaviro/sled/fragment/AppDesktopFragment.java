/*
 * Shows the apps of the app list as a four-column grid of icons with their names. The apps list is
 * shared by the adapter and both click listeners: a position in the grid is an index into it.
 * refresh reloads the list from AppModel.getList on every resume and tells the adapter to redraw.
 * A tap starts the app, a long press opens its details, and the head-bar action opens the market,
 * all through the app API.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.app.DownloadManager;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps installed in the app (the "desktop"): a grid of icons; a tap starts the app, a long
 * press shows its details. The market is one tap away in the head bar.
 */
public class AppDesktopFragment extends SimplePageFragment {
    protected GridView gridView;
    /**
     * Final, so the adapter and listeners always see this same list; refresh clears and refills it
     * in place.
     */
    protected final List<AppModel> apps = new ArrayList<AppModel>();
    /**
     * Null until createContentView runs; refresh checks it to know whether the grid exists yet.
     */
    protected BaseAdapter adapter;

    @Override
    protected String getDefaultTitle() {
        return "我的应用";
    }

    @Override
    protected String getActionText() {
        return "应用市场";
    }

    @Override
    protected void onActionClick() {
        ModuleApiManager.getAppApi().startAppMarketActivity(getActivity2());
    }

    @Override
    protected View createContentView(Context context) {
        gridView = new GridView(context);
        gridView.setNumColumns(4);
        gridView.setBackgroundColor(0xFFFFFFFF);
        // The padding is in dp; dp converts it to pixels for this screen.
        gridView.setPadding(0, dp(12), 0, dp(12));
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return apps.size();
            }

            @Override
            public Object getItem(int position) {
                return apps.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Builds a new cell on each call: an icon of 48 by 48 dp above one line of 12 sp
                // text.
                LinearLayout cell = new LinearLayout(parent.getContext());
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.setPadding(0, dp(8), 0, dp(8));
                ImageView icon = new ImageView(parent.getContext());
                // AppIconLoader picks the source from the icon string and falls back to the
                // system's default app icon when the string is empty.
                AppIconLoader.display(icon, apps.get(position).getIcon());
                cell.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
                TextView name = new TextView(parent.getContext());
                name.setText(apps.get(position).getName());
                name.setSingleLine(true);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                name.setGravity(Gravity.CENTER);
                // Full cell width with centered text, so names of different lengths line up under
                // their icons.
                cell.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return cell;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes apps directly, which holds because getItemId and getItem
                // use the same index.
                ModuleApiManager.getAppApi().startApp(getActivity2(), apps.get(position));
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ModuleApiManager.getAppApi().gotoAppDetail(getActivity2(), apps.get(position));
                // Returning true consumes the long press, so no tap is delivered after it.
                return true;
            }
        });
        return gridView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up apps added or removed while another page was in
        // front.
        refresh();
    }

    protected void refresh() {
        // onResume can come before the content view is built; without this check the list would be
        // filled while no grid exists.
        if (adapter == null) return;
        apps.clear();
        // If loading throws, the list stays empty and the grid is still told to redraw, so it
        // shows no icons rather than stale ones.
        try {
            List<AppModel> list = AppModel.getList();
            if (list != null) apps.addAll(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }
}
