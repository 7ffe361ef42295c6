/*
 * Lists the installed apps known to AppModel as rows with an uninstall action. A tap opens a
 * confirmation dialog, and AppUtil.uninstall does the removal. The action passed to it broadcasts
 * the change and rebuilds the list. The list is also rebuilt on every resume.
 */
package com.quaviro.sled.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.app.AppUtil;
import com.quaviro.sled.app.DownloadManager;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.util.Method;

import java.util.List;

/**
 * Removes installed apps: lists them and uninstalls the one tapped after confirmation.
 */
public class ClearAppFragment extends SimplePageFragment {
    protected LinearLayout list;

    @Override
    protected String getDefaultTitle() {
        return "应用清理";
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        list = createListLayout(context, scroll);
        return scroll[0];
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here picks up apps added or removed while the page was in the background.
        refresh();
    }

    protected void refresh() {
        if (list == null || getActivity2() == null) return;
        list.removeAllViews();
        List<AppModel> apps = null;
        try {
            // The filter below walks from the end so that a removal does not shift entries still
            // to be checked. For [A, B, C] with B gone: i=2 keeps C, i=1 removes B, i=0 keeps A.
            apps = AppModel.getList();
            // the table keeps apps after their uninstall: the list shows what is installed
            for (int i = apps.size() - 1; i >= 0; i--)
                if (!AppUtil.isExistsApp(getActivity2(), apps.get(i)))
                    apps.remove(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failure in getList leaves apps null and shows the empty row. A failure during
        // filtering shows whatever was filtered up to that point.
        if (apps == null || apps.isEmpty()) {
            createRow(getActivity2(), list, "没有已安装的应用", null, null);
            return;
        }
        for (final AppModel app : apps) {
            createRow(getActivity2(), list, app.getName(), "卸载", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmUninstall(app);
                }
            });
        }
    }

    protected void confirmUninstall(final AppModel app) {
        new AlertDialog.Builder(getActivity2())
                .setMessage("确定卸载 " + app.getName() + " 吗？")
                .setPositiveButton("卸载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // AppUtil.uninstall takes a BaseActivity; in any other host the
                        // confirmation does nothing.
                        if (!(getActivity2() instanceof BaseActivity)) return;
                        AppUtil.uninstall((BaseActivity) getActivity2(), app, new Method.Action() {
                            @Override
                            public void invoke() {
                                // Screens listening for APP_CHANGED_BROADCAST can update, and then
                                // this list is rebuilt.
                                CMBaseApplication.Instance.sendLocalBroadcast(new Intent(DownloadManager.APP_CHANGED_BROADCAST));
                                refresh();
                            }
                        });
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
