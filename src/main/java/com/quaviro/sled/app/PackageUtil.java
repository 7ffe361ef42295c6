package com.quaviro.sled.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Looks up installed Android packages; the native apps of the app market name their package
 * as the app model's correlate app code.
 */
public class PackageUtil {

    /**
     * The installed package, or null when it is not installed (or the name is empty).
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName))
            return null;
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isExistsApp(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }
}
