package com.evdalix.android.phone.framework.net.util;

import android.util.Log;

/**
 * Logging of the network framework; debug output can be switched off.
 */
public class MyLog {
    private static final String TAG = "FrameworkNet";
    public static boolean enabled = true;

    public static void i(String msg) {
        if (enabled)
            Log.i(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        if (enabled)
            Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
