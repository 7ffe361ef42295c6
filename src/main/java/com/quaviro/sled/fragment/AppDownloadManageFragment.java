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

import java.util.ArrayList;
import java.util.List;

/**
 * The app downloads of this session (from the download notification): each app with its state
 * and progress; a running download can be cancelled by tapping it.
 */
public class AppDownloadManageFragment extends SimplePageFragment {
    protected LinearLayout list;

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
            IntentFilter filter = new IntentFilter(DownloadManager.DOWNLOAD_BROADCAST);
            filter.addAction(DownloadManager.APP_CHANGED_BROADCAST);
            registerReceiver(downloadReceiver, filter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroy() {
        if (getBaseActivity() != null) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    protected String stateText(DownloadContext dc) {
        if (dc.cancel) return "已取消";
        DownloadContext.State state = dc.getState();
        if (state == DownloadContext.State.DOWNLOADING) {
            return "下载中 " + (dc.progress == null ? 0 : dc.progress) + "%";
        }
        return state == null ? "" : state.name();
    }

    protected void refresh() {
        if (list == null || getActivity2() == null) return;
        list.removeAllViews();
        List<DownloadContext> contexts = new ArrayList<DownloadContext>();
        try {
            List<DownloadContext> history = DownloadManager.getInstance().getDownloadContextHistoryList();
            if (history != null) contexts.addAll(history);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (contexts.isEmpty()) {
            createRow(getActivity2(), list, "没有下载任务", null, null);
            return;
        }
        for (final DownloadContext dc : contexts) {
            String name = dc.appModel != null ? dc.appModel.getName() : dc.url;
            createRow(getActivity2(), list, name, stateText(dc), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dc.getState() == DownloadContext.State.DOWNLOADING && !dc.cancel) {
                        DownloadManager.getInstance().cancel(dc.url);
                        refresh();
                    }
                }
            });
        }
    }
}
