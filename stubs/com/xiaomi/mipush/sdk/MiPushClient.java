/* Stand-in for the Xiaomi MiPush SDK (not served): registration records the app keys and, as the push service would, hands the app's receiver a "register" command result (a registration id for this app, or a failure when a key is missing) by a broadcast to the app's own package. */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    protected static String appId;
    protected static String appKey;
    protected static String regId;

    public static void registerPush(Context context, String appId, String appKey) {
        MiPushClient.appId = appId;
        MiPushClient.appKey = appKey;
        MiPushCommandMessage result;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            result = new MiPushCommandMessage("register", Collections.<String>emptyList(), 70000001L, "missing app id or key");
        } else {
            if (regId == null)
                regId = UUID.randomUUID().toString().replace("-", "");
            result = new MiPushCommandMessage("register", Collections.singletonList(regId), 0L, null);
        }
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, result);
        context.sendBroadcast(intent);
    }

    public static void clearNotification(Context context) {
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }
}
