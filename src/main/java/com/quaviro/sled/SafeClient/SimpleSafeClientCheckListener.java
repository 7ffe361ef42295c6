package com.quaviro.sled.SafeClient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Check listener bound to an activity: shows a progress dialog while the safe client connects,
 * closes it when the check ends and shows the error message of a failed check. Subclasses call
 * super and then act on the result.
 */
public class SimpleSafeClientCheckListener implements ISafeClientCheckListener {

    protected Activity activity;
    /**
     * Created on the first onStartConnect and reused afterwards.
     */
    protected ProgressDialog progressDialog;

    public SimpleSafeClientCheckListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressUpdate() throws RemoteException {

    }

    @Override
    public void onStartConnect() throws RemoteException {
        // Callbacks may arrive off the main thread, so all dialog and toast work is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing())
                    return;
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(activity);
                    // Not cancelable, so the user cannot close it before the check ends.
                    progressDialog.setCancelable(false);
                }
                progressDialog.show();
            }
        });
    }

    @Override
    public void onReady(boolean ready, int errorCode, String errorMsg) throws RemoteException {
        finish(ready, errorMsg);
    }

    @Override
    public void onResult(boolean enable, int errorCode, String errorMsg) throws RemoteException {
        finish(enable, errorMsg);
    }

    /**
     * onReady and onResult both end here. For example, onResult(false, 3, "Denied") closes any
     * showing dialog, then shows "Denied" as a toast. A success, or an empty message, only closes
     * the dialog.
     */
    protected void finish(final boolean success, final String errorMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (!success && !TextUtils.isEmpty(errorMsg) && !activity.isFinishing())
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void runOnUiThread(Runnable runnable) {
        // With a null activity, every UI step is skipped.
        if (activity == null)
            return;
        activity.runOnUiThread(runnable);
    }
}
