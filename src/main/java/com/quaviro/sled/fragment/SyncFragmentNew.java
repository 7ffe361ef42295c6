package com.quaviro.sled.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.Date;

/**
 * Synchronises the local data with the server on request: system settings (with the link extends,
 * the chat menu items), contacts and the message center, one after the other; the row shows how
 * each step went.
 */
public class SyncFragmentNew extends SimplePageFragment {
    protected TextView configState;
    protected TextView contactState;
    protected TextView messageState;
    protected boolean syncing;

    @Override
    protected String getDefaultTitle() {
        return "同步数据";
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        configState = createRow(context, list, "系统配置", "", null)[1];
        contactState = createRow(context, list, "通讯录", "", null)[1];
        messageState = createRow(context, list, "消息", "", null)[1];
        createButton(context, list, "立即同步", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sync();
            }
        });
        return scroll[0];
    }

    protected void setState(final TextView view, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
            }
        });
    }

    protected void sync() {
        if (syncing) return;
        syncing = true;
        configState.setText("同步中...");
        contactState.setText("等待");
        messageState.setText("等待");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ModuleApiManager.getSettingApi().syncSystemConfigData();
                    ModuleApiManager.getDiscoveryApi().syncLinkExtend();
                    setState(configState, "完成 " + AppGlobal.sdf1.format(new Date()));
                } catch (Throwable e) {
                    e.printStackTrace();
                    setState(configState, "失败");
                }
                setState(contactState, "同步中...");
                try {
                    ModuleApiManager.getContactApi().syncData();
                    setState(contactState, "完成 " + AppGlobal.sdf1.format(new Date()));
                } catch (Throwable e) {
                    e.printStackTrace();
                    setState(contactState, "失败");
                }
                setState(messageState, "同步中...");
                try {
                    ModuleApiManager.getMsgCenterApi().syncData();
                    setState(messageState, "完成 " + AppGlobal.sdf1.format(new Date()));
                } catch (Throwable e) {
                    e.printStackTrace();
                    setState(messageState, "失败");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        syncing = false;
                    }
                });
            }
        }).start();
    }
}
