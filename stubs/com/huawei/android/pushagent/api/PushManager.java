/* Stand-in for the Huawei push agent (not served): a token request is answered as the push service would, by a REGISTRATION broadcast to the app's own package carrying a device token for this app. */
package com.huawei.android.pushagent.api;

import android.content.Context;
import android.content.Intent;

import com.huawei.android.pushagent.PushReceiver;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushManager {
    protected static int tokenRequestCount;
    protected static String token;

    public static void requestToken(Context context) {
        tokenRequestCount++;
        if (token == null)
            token = UUID.randomUUID().toString().replace("-", "");
        Intent intent = new Intent(PushReceiver.ACTION_REGISTRATION).setPackage(context.getPackageName());
        intent.putExtra(PushReceiver.EXTRA_TOKEN, token.getBytes(StandardCharsets.UTF_8));
        intent.putExtra("belongId", "1");
        context.sendBroadcast(intent);
    }

    public static int getTokenRequestCount() {
        return tokenRequestCount;
    }
}
