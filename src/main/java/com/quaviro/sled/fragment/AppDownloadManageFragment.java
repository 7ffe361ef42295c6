/*
 * Lists the app downloads kept in DownloadManager's history, one AppDownloadManageItemView per
 * download. refresh rebuilds the whole list, and it runs on every resume and whenever the
 * list-change broadcast arrives. The receiver is registered in initReceivers and unregistered in
 * onDestroy, under the same activity check.
 */
package com.quaviro.sled.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaviro.sled.app.DownloadContext;
import com.quaviro.sled.app.DownloadManager;
import com.quaviro.sled.view.AppDownloadManageItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app downloads of this session (from the download notification): one AppDownloadManageItemView
 * per download, with its live progress and speed; a tap pauses, resumes or installs it.
 */
public class AppDownloadManageFragment extends SimplePageFragment {
    /**
     * Filled by createContentView; null before that, which refresh checks.
     */
    protected LinearLayout list;

    /**
     * Any broadcast received triggers a full rebuild; the broadcast's contents are not read.
     */
    protected BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected String getDefaultTitle() {
        return "下载管理";
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        list = createListLayout(context, scroll);
        return scroll[0];
    }

    @Override
    protected void initReceivers() {
        super.initReceivers();
        if (getBaseActivity() != null) {
            // a download was added (DownloadManager.download); each row follows its own download
            registerReceiver(downloadReceiver, new IntentFilter("com.quaviro.action.CHANGE_DOWNLOAD_MANAGE_LIST_ACTION"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroy() {
        // Unregistering under the same check as registering; the try covers the case where the
        // receiver was never registered, which would otherwise throw.
        if (getBaseActivity() != null) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    protected void refresh() {
        // Without a list or an activity there is nothing to build rows in or for.
        if (list == null || getActivity2() == null) return;
        // Rows are rebuilt from scratch, so downloads gone from the history disappear and new ones
        // appear.
        list.removeAllViews();
        // Iterates over a copy of the history, so a change to it made elsewhere during the loop
        // does not affect the rows built here.
        List<DownloadContext> contexts = new ArrayList<DownloadContext>(DownloadManager.getInstance().getDownloadContextHistoryList());
        if (contexts.isEmpty()) {
            // A single row saying there are no downloads, with no detail and no click action.
            createRow(getActivity2(), list, "没有下载任务", null, null);
            return;
        }
        for (DownloadContext dc : contexts) {
            AppDownloadManageItemView row = new AppDownloadManageItemView(getActivity2());
            row.setModel(dc);
            list.addView(row);
        }
    }
}
