/* Stand-in for the Xiaomi MiPush SDK (not served): the receiver base; it unpacks what the push service broadcasts (a command result, or a message that was passed through, arrived as a notification or was clicked) and calls the matching callback. */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String EXTRA_COMMAND = "mipush_command";
    public static final String EXTRA_MESSAGE = "mipush_message";
    /** "pass_through", "arrived" or "clicked". */
    public static final String EXTRA_MESSAGE_KIND = "mipush_message_kind";

    @Override
    public void onReceive(Context context, Intent intent) {
        MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra(EXTRA_COMMAND);
        if (command != null) {
            if ("register".equals(command.getCommand()))
                onReceiveRegisterResult(context, command);
            onCommandResult(context, command);
        }
        MiPushMessage message = (MiPushMessage) intent.getSerializableExtra(EXTRA_MESSAGE);
        if (message != null) {
            String kind = intent.getStringExtra(EXTRA_MESSAGE_KIND);
            if ("arrived".equals(kind))
                onNotificationMessageArrived(context, message);
            else if ("clicked".equals(kind))
                onNotificationMessageClicked(context, message);
            else
                onReceivePassThroughMessage(context, message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
