/*
 * Runs one permission request for the listeners held by PermissionUtil. onCreate either answers at
 * once or asks the system for the names not yet granted, and onRequestPermissionsResult ends the
 * round in deliver, or in cancel when no result came. Both endings clear
 * PermissionUtil.isRequesting, call each listener, clear the listener list and finish with no
 * animation.
 */
package com.quaviro.sled.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An invisible activity that asks the system for the permissions in the extra
 * "request_permissions_key" (String[]) and hands the answers to PermissionUtil's listeners, then
 * closes.
 */
public class PermissionRequestActivity extends Activity {
    public static final String EXTRA_PERMISSIONS = "request_permissions_key";
    protected static final int REQUEST_CODE = 0x5051;
    /**
     * All names from the intent; resultMap reports every one of them, not only those that were
     * asked.
     */
    protected String[] permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        // With no names the round still ends through onComplete, here with an empty map.
        if (permissions == null || permissions.length == 0) {
            deliver(new HashMap<String, Boolean>());
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String p : permissions)
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED)
                missing.add(p);
        // With nothing missing, or below API 23 where there is no runtime request, the map holds
        // the current state of each name.
        if (missing.isEmpty() || Build.VERSION.SDK_INT < 23) {
            deliver(resultMap(null, null));
            return;
        }
        // A recreated activity (savedInstanceState set) does not ask again, so one round opens one
        // system dialog.
        if (savedInstanceState == null)
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * Starts from the current state of every name, then the grant results overwrite the asked
     * ones: names [A, B], A already granted, asked [B] and denied, gives {A=true, B=false}.
     */
    protected HashMap<String, Boolean> resultMap(String[] asked, int[] grantResults) {
        HashMap<String, Boolean> map = new HashMap<>();
        for (String p : permissions)
            map.put(p, ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED);
        if (asked != null && grantResults != null)
            for (int i = 0; i < asked.length && i < grantResults.length; i++)
                map.put(asked[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        return map;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] asked, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, asked, grantResults);
        if (requestCode != REQUEST_CODE)
            return;
        // An empty result means the request was interrupted, so listeners get onCancel instead of
        // a map.
        if (grantResults == null || grantResults.length == 0)
            cancel();
        else
            deliver(resultMap(asked, grantResults));
    }

    /** The request was interrupted (no answer): listeners get onCancel. */
    protected void cancel() {
        PermissionUtil.isRequesting = false;
        List<PermissionListener> listeners = PermissionUtil.getInstance().getListener();
        if (listeners != null) {
            // A copy is iterated, so a listener that changes the list while being called does not
            // break the loop. Each call is caught, so one failing listener neither stops the
            // others nor skips the clearing and finishing below.
            for (PermissionListener l : new ArrayList<>(listeners)) {
                try {
                    l.onCancel();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        PermissionUtil.getInstance().clearListener();
        finish();
        overridePendingTransition(0, 0);
    }

    protected void deliver(HashMap<String, Boolean> map) {
        PermissionUtil.isRequesting = false;
        List<PermissionListener> listeners = PermissionUtil.getInstance().getListener();
        if (listeners != null) {
            for (PermissionListener l : new ArrayList<>(listeners)) {
                try {
                    l.onComplete(map);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        PermissionUtil.getInstance().clearListener();
        finish();
        overridePendingTransition(0, 0);
    }
}
