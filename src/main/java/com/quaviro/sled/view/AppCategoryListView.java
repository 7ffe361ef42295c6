/*
 * Loads the market's apps in one call, sorts them by name for the current locale and flattens them
 * into one row list. In that list a String is a letter header, followed by the AppModel rows under
 * it. The adapter made in bindListView tells the two apart by type: headers get their own view
 * type and a plain grey TextView, and apps get an AppListItemView. bindListView attaches the
 * adapter and starts the load that runs loadDataing.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.quaviro.link.business.AppBusiness;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.util.OObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * All apps of the market in one list, sorted by name and grouped under the first letter of the
 * name (the market service offers no category list).
 */
public class AppCategoryListView extends PageRefreshListView {

    public static final int MAX_APPS = 1000;

    public AppCategoryListView(Context context) {
        super(context);
    }

    public AppCategoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // The page size is the largest int; the whole list comes from one call capped at MAX_APPS.
        setPageSize(Integer.MAX_VALUE);
    }

    @Override
    protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
        List<AppModel> apps = AppBusiness.getAppList(MAX_APPS, 0);
        List<Object> rows = new ArrayList<Object>();
        // A null result yields an empty list, not an error.
        if(apps == null)
            return rows;
        final Collator collator = Collator.getInstance(Locale.getDefault());
        Collections.sort(apps, new Comparator<AppModel>() {
            @Override
            public int compare(AppModel a, AppModel b) {
                // Null names compare as empty strings, so they sort first and fall under the "#"
                // header.
                return collator.compare(a.getName() == null ? "" : a.getName(), b.getName() == null ? "" : b.getName());
            }
        });
        String group = null;
        for(AppModel app : apps) {
            String name = app.getName();
            // The key is the first character upper-cased, or "#" for a null or empty name. E.g.
            // sorted names "apple", "avocado", "Banana" give rows "A", apple, avocado, "B",
            // Banana.
            String g = TextUtils.isEmpty(name) ? "#" : name.substring(0, 1).toUpperCase(Locale.getDefault());
            if(!g.equals(group)) {
                group = g;
                rows.add(g);
            }
            rows.add(app);
        }
        return rows;
    }

    public void bindListView() {
        if(adapter == null) {
            setAdapter(new BaseAdapter() {
                @Override
                public int getItemViewType(int position) {
                    // Headers report view type 2, apart from the base type of other rows, so
                    // recycling can keep the two kinds apart; the bounds check covers positions
                    // past the data.
                    if(position < dataList.size() && dataList.get(position) instanceof String)
                        return 2;
                    return super.getItemViewType(position);
                }

                @Override
                public View getView2(int position, View convertView, ViewGroup parent) {
                    View view = super.getView2(position, convertView, parent);
                    // A view supplied by the base adapter for this position is returned unchanged.
                    if(view != null)
                        return view;
                    Object item = dataList.get(position);
                    if(item instanceof String) {
                        TextView head = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
                        head.setPadding(pad, pad / 3, pad, pad / 3);
                        head.setBackgroundColor(0xFFF2F2F2);
                        head.setTextColor(0xFF999999);
                        head.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                        head.setText((String) item);
                        return head;
                    }
                    // The context is cast to Activity, so this list must live in an Activity.
                    return AppListItemView.getView((Activity) getContext(), LayoutInflater.from(getContext()), convertView, (AppModel) item);
                }
            });
        }
        loadData();
    }
}
