/*
 * Loads every GLoginRecordModel row with a DBFlow select and shows one row per record, sorted
 * newest first. Each row shows the user name and login id, with the login time as the second text.
 * A query error or an empty table gives a single placeholder row instead.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.model.GLoginRecordModel;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.util.List;

/**
 * Developer page: the users that signed in on this device by hand, newest first.
 */
public class LoginRecordListFragment extends SimplePageFragment {

    @Override
    protected String getDefaultTitle() {
        return "登录记录";
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        List<GLoginRecordModel> records = null;
        try {
            // Query errors are only printed. records stays null and the placeholder is shown.
            records = new Select().from(GLoginRecordModel.class).queryList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (records == null || records.isEmpty()) {
            createRow(context, list, "没有登录记录", null, null);
            return scroll[0];
        }
        java.util.Collections.sort(records, new java.util.Comparator<GLoginRecordModel>() {
            @Override
            public int compare(GLoginRecordModel a, GLoginRecordModel b) {
                // A record without a login time counts as 0, so it sorts after every dated record.
                long ta = a.getLoginTime() == null ? 0 : a.getLoginTime().getTime();
                long tb = b.getLoginTime() == null ? 0 : b.getLoginTime().getTime();
                return Long.compare(tb, ta);
            }
        });
        for (GLoginRecordModel record : records) {
            // A missing user name prints as empty, giving a label that starts with " (". The login
            // id is concatenated as it is.
            String label = (record.getUserName() == null ? "" : record.getUserName()) + " (" + record.getLoginId() + ")";
            // An undated record shows an empty time.
            String time = record.getLoginTime() == null ? "" : AppGlobal.sdf1.format(record.getLoginTime());
            createRow(context, list, label, time, null);
        }
        return scroll[0];
    }
}
