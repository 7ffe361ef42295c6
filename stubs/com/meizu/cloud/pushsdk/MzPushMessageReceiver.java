/* Stand-in for the Meizu Flyme push SDK (not served): the receiver base; it unpacks the push service's broadcasts (the registration feedback with the push id, a message) and calls the matching callback. */
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTER_FEEDBACK = "com.meizu.flyme.push.intent.REGISTER.FEEDBACK";
    public static final String ACTION_MESSAGE = "com.meizu.flyme.push.intent.MESSAGE";
    public static final String EXTRA_PUSH_ID = "extra_app_push_id";
    public static final String EXTRA_MESSAGE = "message";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REGISTER_FEEDBACK.equals(intent.getAction()))
            onRegister(context, intent.getStringExtra(EXTRA_PUSH_ID));
        else if (ACTION_MESSAGE.equals(intent.getAction()))
            onMessage(context, intent.getStringExtra(EXTRA_MESSAGE));
    }

    public void onRegister(Context context, String pushId) {
    }

    public void onUnRegister(Context context, boolean success) {
    }

    public void onMessage(Context context, String message) {
    }
}
