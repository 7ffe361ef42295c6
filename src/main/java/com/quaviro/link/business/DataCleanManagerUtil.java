package com.quaviro.link.business;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Clears the app's cache directories (the "clear cache" setting).
 */
public class DataCleanManagerUtil {

    /**
     * Deletes the contents of /data/data/<package>/cache.
     */
    public static void cleanInternalCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    /**
     * Deletes the contents of the external cache dir, when external storage is mounted.
     */
    public static void cleanExternalCache(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    /**
     * Deletes everything inside dir (dir itself stays).
     */
    protected static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory())
            return;
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                deleteContents(file);
            file.delete();
        }
    }
}
