/* Stand-in for the Meizu Flyme push SDK (not served): register records the app keys and, as the push service would, gives this app a push id and hands it to the app's receiver by a REGISTER.FEEDBACK broadcast to the app's own package (no id when a key is missing). */
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.UUID;

public class PushManager {
    protected static String appId;
    protected static String appKey;
    protected static String pushId;

    public static void register(Context context, String appId, String appKey) {
        PushManager.appId = appId;
        PushManager.appKey = appKey;
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey) && pushId == null)
            pushId = UUID.randomUUID().toString().replace("-", "");
        Intent intent = new Intent(MzPushMessageReceiver.ACTION_REGISTER_FEEDBACK).setPackage(context.getPackageName());
        intent.putExtra(MzPushMessageReceiver.EXTRA_PUSH_ID, TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) ? "" : pushId);
        context.sendBroadcast(intent);
    }

    public static String getPushId(Context context) {
        return pushId;
    }
}
