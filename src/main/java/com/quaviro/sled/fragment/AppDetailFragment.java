/*
 * Shows one market app with its icon, name, version, size, and one action button. The app comes
 * from the "model" extra directly when present. Otherwise it is looked up on a background thread,
 * by "appId" when that extra is not null and by "appCode" otherwise, and the result is applied on
 * the UI thread. bind fills the views and sets the button to open or to download and install,
 * based on isInstalled. onAction starts the app or downloads it, showing progress on the button,
 * then calls bind again so the label matches the new state.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.link.business.AppBusiness;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.IAppApi;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * One app of the market ("model", "appCode" looked up locally then on the server, or "appId" looked up in
 * the market's list): icon, name, version and size, and the button to open it or to download and install it.
 */
public class AppDetailFragment extends SimplePageFragment {
    protected AppModel appModel;
    protected ImageView iconView;
    protected TextView nameView;
    protected TextView infoView;
    protected TextView actionButton;

    @Override
    protected String getDefaultTitle() {
        return "应用详情";
    }

    @Override
    protected View createContentView(Context context) {
        // A one-element array that createListLayout fills with the scroll container around the
        // list; that container is the view returned.
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(0xFFFFFFFF);
        header.setPadding(dp(16), dp(16), dp(16), dp(16));
        iconView = new ImageView(context);
        header.addView(iconView, new LinearLayout.LayoutParams(dp(64), dp(64)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(14), 0, 0, 0);
        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        nameView.setTextColor(0xFF333333);
        infoView = new TextView(context);
        infoView.setTextColor(0xFF999999);
        texts.addView(nameView);
        texts.addView(infoView);
        // Width 0 with weight 1 lets the text column take all the width left beside the icon.
        header.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        list.addView(header);
        // The label stays "加载中..." until bind or a failed lookup replaces it.
        actionButton = createButton(context, list, "加载中...", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
        return scroll[0];
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // A complete model passed in the intent needs no lookup, so it is bound at once.
        appModel = getIntent() == null ? null : (AppModel) getIntent().getSerializableExtra("model");
        if (appModel != null) {
            bind();
            return;
        }
        final String appCode = getIntent() == null ? null : getIntent().getStringExtra("appCode");
        final String appId = getIntent() == null ? null : getIntent().getStringExtra("appId");
        // With neither key given there is nothing to look up, so the page shows that the app does
        // not exist.
        if (TextUtils.isEmpty(appCode) && TextUtils.isEmpty(appId)) {
            actionButton.setText("应用不存在");
            return;
        }
        // The lookup may block, so it runs off the UI thread; views are only touched back on the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppModel model = null;
                try {
                    // appId is used whenever it is not null, even if it is empty, and appCode is
                    // used otherwise. Any Throwable leaves model null, which shows as "应用不存在".
                    model = appId != null ? AppBusiness.getAppById(appId) : ModuleApiManager.getAppApi().getAppModel(getActivity2(), appCode);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                final AppModel found = model;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appModel = found;
                        if (appModel == null) {
                            actionButton.setText("应用不存在");
                        } else {
                            bind();
                        }
                    }
                });
            }
        }).start();
    }

    protected boolean isInstalled() {
        // Checks with the app API each time rather than caching, so the result reflects installs
        // finished since the last check.
        return appModel != null && ModuleApiManager.getAppApi().isExistsApp(getActivity2(), appModel);
    }

    /**
     * Requires appModel to be set. The version and the formatted size are joined by two spaces,
     * and either part is left out when empty or not positive.
     */
    protected void bind() {
        AppIconLoader.display(iconView, appModel.getIcon());
        nameView.setText(appModel.getName());
        StringBuilder info = new StringBuilder();
        if (!TextUtils.isEmpty(appModel.getVersionName())) info.append("版本 ").append(appModel.getVersionName());
        if (appModel.getSize() > 0) {
            if (info.length() > 0) info.append("  ");
            info.append(Formatter.formatFileSize(getActivity2(), appModel.getSize()));
        }
        infoView.setText(info.toString());
        // The button label is chosen from the same isInstalled check that onAction uses, so the
        // label and the action agree.
        actionButton.setText(isInstalled() ? "打开" : "下载安装");
    }

    protected void onAction() {
        // A tap while the lookup is still running, or after it found nothing, does nothing.
        if (appModel == null) return;
        final IAppApi appApi = ModuleApiManager.getAppApi();
        if (isInstalled()) {
            appApi.startApp(getActivity2(), appModel);
            return;
        }
        actionButton.setText("下载中...");
        appApi.downloadApp(getActivity2(), appModel, new IAppApi.DownloadListener() {
            @Override
            public void downloadStart() {
            }

            @Override
            public void downloadUpdate(final int progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Progress can be reported off the UI thread, so the label is updated
                        // through runOnUiThread.
                        actionButton.setText("下载中 " + progress + "%");
                    }
                });
            }

            @Override
            public void downloadComplete(final boolean succeed, boolean isCancel, final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The message is shown only for a failure that carries one; success,
                        // failure and cancel all rebind, so the button shows either "打开" or "下载安装"
                        // again.
                        if (!succeed && !TextUtils.isEmpty(message)) toast(message);
                        bind();
                    }
                });
            }
        });
    }
}
