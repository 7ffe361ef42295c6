package com.quaviro.sled.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.activity.SyncDataActivity;

import java.util.Date;

/**
 * Synchronises the local data with the server on request: SyncService's full sync (server config, system
 * settings, contacts, accounts, apps, link extends, messages, disk config, interaction nodes, ...); the
 * row shows its progress and how it went.
 */
public class SyncFragmentNew extends SimplePageFragment {
    protected TextView syncState;
    protected boolean syncing;

    @Override
    protected String getDefaultTitle() {
        return "同步数据";
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        syncState = createRow(context, list, "同步数据", "", null)[1];
        createButton(context, list, "立即同步", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sync();
            }
        });
        return scroll[0];
    }

    /** SyncService's messages: 15 start, 16 progress (arg1 of arg2 tasks), 12 end, 13 success, 11 failure. */
    protected Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 16) {
                syncState.setText("同步中 " + msg.arg1 + "/" + msg.arg2);
            } else if (msg.what == 13) {
                syncing = false;
                syncState.setText("完成 " + AppGlobal.sdf1.format(new Date()));
            } else if (msg.what == 11) {
                syncing = false;
                syncState.setText("失败");
            }
        }
    };

    protected void sync() {
        if (syncing) return;
        syncing = true;
        syncState.setText("同步中...");
        syncConnection.startSync(getActivity2());
    }

    protected SyncDataActivity.SyncConnection syncConnection = new SyncDataActivity.SyncConnection(syncHandler);

    @Override
    public void onDestroy() {
        syncConnection.unbind(getActivity2());
        super.onDestroy();
    }
}
