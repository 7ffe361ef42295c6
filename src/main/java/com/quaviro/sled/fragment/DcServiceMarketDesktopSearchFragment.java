/*
 * A search field, an empty-state text and a list all share the results list. Each text change
 * trims the field and calls search. search clears results, refills them from AppModel.getList with
 * a case-insensitive name match, sets the empty-state text, and notifies the adapter. The adapter
 * and the tap handler both read results by position, so results must only change together with
 * notifyDataSetChanged.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the apps of the service market on this device by name; a tap starts the app.
 */
public class DcServiceMarketDesktopSearchFragment extends SimplePageFragment {
    protected EditText searchView;
    /**
     * The field is final, so the adapter and click listener that capture it always see the same
     * list that search refills.
     */
    protected final List<AppModel> results = new ArrayList<AppModel>();
    protected BaseAdapter adapter;
    protected TextView emptyView;

    @Override
    protected String getDefaultTitle() {
        return "搜索";
    }

    @Override
    protected View createContentView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        searchView = new EditText(context);
        searchView.setHint("搜索应用");
        searchView.setSingleLine(true);
        searchView.setBackgroundColor(0xFFFFFFFF);
        searchView.setPadding(dp(16), dp(10), dp(16), dp(10));
        layout.addView(searchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        emptyView = new TextView(context);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextColor(0xFF999999);
        emptyView.setPadding(0, dp(30), 0, 0);
        layout.addView(emptyView);
        ListView listView = new ListView(context);
        listView.setBackgroundColor(0xFFFFFFFF);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return results.size();
            }

            @Override
            public Object getItem(int position) {
                return results.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position serves as the item id.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is built on every call and convertView is not used, so nothing from an
                // earlier row carries over.
                LinearLayout row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(16), dp(8), dp(16), dp(8));
                ImageView icon = new ImageView(parent.getContext());
                AppIconLoader.display(icon, results.get(position).getIcon());
                row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
                TextView name = new TextView(parent.getContext());
                name.setText(results.get(position).getName());
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                name.setPadding(dp(12), 0, 0, 0);
                row.addView(name);
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ModuleApiManager.getAppApi().startApp(getActivity2(), results.get(position));
            }
        });
        // Height 0 with weight 1 lets the list take the space left under the field and the empty
        // text.
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searching runs on every edit with the trimmed text, so clearing the field or
                // typing only spaces empties the list.
                search(s.toString().trim());
            }
        });
        return layout;
    }

    protected void search(String keyword) {
        // Results are cleared first, so an empty keyword gives an empty list, and a failed read
        // keeps only what matched before it.
        results.clear();
        if (!TextUtils.isEmpty(keyword)) {
            // Any exception while reading or matching is printed, and the search keeps what
            // matched up to that point.
            try {
                List<AppModel> apps = AppModel.getList();
                if (apps != null) {
                    // Both sides are lower-cased with the default locale. For example, keyword
                    // "MA" becomes "ma", and app "Email" becomes "email", which contains it. Apps
                    // with a null name never match.
                    String lower = keyword.toLowerCase();
                    for (AppModel app : apps) {
                        if (app.getName() != null && app.getName().toLowerCase().contains(lower)) results.add(app);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The no-match text appears only for a non-empty keyword; an empty keyword clears it
            // instead.
            emptyView.setText(results.isEmpty() ? "没有找到相关应用" : "");
        } else {
            emptyView.setText("");
        }
        // The adapter is notified on every path, so the list redraws even when the results were
        // only cleared.
        adapter.notifyDataSetChanged();
    }
}
