package com.quaviro.weex.utils;

import android.os.Environment;

/**
 * Storage locations.
 */
public class StorageHelper {
    /** The external storage root when mounted, otherwise the data directory. */
    public static String getSDPath() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return Environment.getDataDirectory().getAbsolutePath();
    }
}
