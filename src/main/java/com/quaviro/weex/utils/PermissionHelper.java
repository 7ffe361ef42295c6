package com.quaviro.weex.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runs an action when a permission is held; otherwise asks for it (the action does not run then, the
 * caller tries again after the user answered).
 */
public class PermissionHelper {
    public interface PermissionCallback {
        void onGranted();
    }

    public static void requestReadPhoneState(Context context, int requestCode, PermissionCallback callback) {
        request(context, Manifest.permission.READ_PHONE_STATE, requestCode, callback);
    }

    public static void requestCallPhone(Context context, int requestCode, PermissionCallback callback) {
        request(context, Manifest.permission.CALL_PHONE, requestCode, callback);
    }

    public static void request(Context context, String permission, int requestCode, PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            if (callback != null)
                callback.onGranted();
        } else if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
        }
    }
}
