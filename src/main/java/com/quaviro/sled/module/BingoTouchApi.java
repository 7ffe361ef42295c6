/*
 * Serves the BingoTouch module: it opens the developer screen, passes activity results to a plain
 * callback and posts tab badge updates to the UI thread.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import bingo.touch.link.dev.BTDevelopActivity;

import com.quaviro.sled.activity.AbstractTabItemInject;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.module.empty.EmptyApi;
import com.quaviro.sled.util.Method;

public class BingoTouchApi extends EmptyApi implements IBingoTouchApi {
    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public String getModuleName() {
        return "BingoTouch";
    }

    @Override
    public void startBTDevelopActivity(Context context, String title) {
        Intent intent = new Intent(context, BTDevelopActivity.class);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * The context must be a CMBaseActivity. The result action is an inner instance bound to that
     * activity, and it passes the request code, result code and data unchanged to the callback.
     */
    @Override
    public void startActivityForResult(final Context context, Intent intent, final Method.Action3<Integer, Integer, Intent> callback) {
        final CMBaseActivity activity = (CMBaseActivity) context;

        activity.startActivityForResult(intent, activity
                .new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                callback.invoke(requestCode, resultCode, data);
            }
        });
    }

    @Override
    public boolean updateTabBadge(Activity activity, String message) {
        // The tab key is read on the calling thread, and the badge is set later on the UI thread.
        // True is returned in every case, before the badge has changed.
        final String tabKey = AbstractTabItemInject.getLastTabItemInjectTabKey();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TabActivity.setMenuNotifyStatic(tabKey, message);
            }
        });
        return true;
    }
}
