package com.quaviro.push.flyme;

import android.content.Context;
import android.text.TextUtils;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;

/**
 * Receives the Flyme push registration result and hands it to the manager that last called init.
 */
public class FlymePushMsgReceiver extends MzPushMessageReceiver {
    protected static FlymePushManager flymePushManager;

    public static void setFlymePushManager(FlymePushManager manager) {
        FlymePushMsgReceiver.flymePushManager = manager;
    }

    @Override
    public void onRegister(Context context, String pushId) {
        if (flymePushManager == null) return;
        if (TextUtils.isEmpty(pushId)) flymePushManager.onInitFail();
        else flymePushManager.onInitSuccess();
    }
}
