/*
 * Edits the address the server configuration is fetched from and reloads it. save stores the
 * trimmed address, then ServerConfigManager.loadRemote runs on a worker thread and its outcome is
 * toasted on the UI thread. The loading flag is set and cleared on the UI thread and covers the
 * whole round trip.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.util.ServerConfigManager;

/**
 * Sets the address the server configuration is downloaded from and loads it again (the other
 * server addresses come from that configuration). Empty means the built-in default address.
 */
public class ServerConfigSettingFragment extends SimplePageFragment {
    protected EditText urlView;
    protected boolean loading;

    @Override
    protected String getDefaultTitle() {
        return "服务器配置";
    }

    @Override
    protected View createContentView(Context context) {
        // The one-element array receives the scrolling container around the list; that container,
        // not the list, is returned as the page.
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        urlView = new EditText(context);
        // The hint shows the built-in address, which is what an empty field stands for.
        urlView.setHint(ATCompileUtil.DEFAULT_SERVER_CONFIG_URL);
        urlView.setSingleLine(true);
        urlView.setText(ServerConfigManager.getServerConfigUrl());
        urlView.setBackgroundColor(0xFFFFFFFF);
        urlView.setPadding(dp(16), dp(12), dp(16), dp(12));
        list.addView(urlView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        createButton(context, list, "保存并加载", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return scroll[0];
    }

    protected void save() {
        // Repeated taps while a load is running are dropped until the UI callback clears the flag.
        if (loading) return;
        loading = true;
        final String url = urlView.getText().toString().trim();
        // An empty entry is stored as null, so the default address applies again.
        ServerConfigManager.saveServerConfigUrl(TextUtils.isEmpty(url) ? null : url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    ServerConfigManager.loadRemote();
                } catch (Throwable e) {
                    e.printStackTrace();
                    error = TextUtils.isEmpty(e.getMessage()) ? "加载失败" : e.getMessage();
                }
                final String finalError = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        toast(finalError == null ? "服务器配置已更新" : finalError);
                    }
                });
            }
        }).start();
    }
}
