package com.quaviro.sled.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.quaviro.sled.util.Method;

/**
 * The app's progress dialog: the platform one, with the static show helpers returning this type,
 * and success/error endings that show the result message briefly, close the dialog and then run
 * the given action and the complete action.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public static final long RESULT_SHOW_MILLIS = 1500;

    protected Method.Action completeAction;
    protected Handler handler = new Handler(Looper.getMainLooper());

    public ProgressDialog(Context context) {
        super(context);
    }

    public ProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
        return show(context, title, message, false);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
                                      boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    /** Runs once after success or error has closed the dialog, after the per-call action. */
    public void setCompleteAction(Method.Action completeAction) {
        this.completeAction = completeAction;
    }

    public void success(String message, Method.Action action) {
        finish(message, action);
    }

    public void error(String message, Method.Action action) {
        finish(message, action);
    }

    protected void finish(final String message, final Method.Action action) {
        // callers end the dialog from their worker threads; the dialog is changed on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish(message, action);
                }
            });
            return;
        }
        setIndeterminate(false);
        setMessage(message);
        if(!isShowing()) {
            try {
                show();
            } catch (Exception ignored) {
            }
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if(isShowing())
                        dismiss();
                } catch (Exception ignored) {
                }
                if(action != null)
                    action.invoke();
                Method.Action complete = completeAction;
                if(complete != null)
                    complete.invoke();
            }
        }, message == null || message.length() == 0 ? 0 : RESULT_SHOW_MILLIS);
    }
}
