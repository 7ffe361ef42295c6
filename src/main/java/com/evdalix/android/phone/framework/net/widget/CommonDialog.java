package com.evdalix.android.phone.framework.net.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a message with an OK button at once (when the context is a running activity; otherwise the
 * message is only logged).
 */
public class CommonDialog {
    public CommonDialog(Context context, String title, String message) {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).show();
        } else {
            android.util.Log.w("CommonDialog", title + ": " + message);
        }
    }
}
