package com.quaviro.weex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

/**
 * Image helpers for the camera module.
 */
public class ImageUtils {
    /**
     * Reads an image file (a "file://" prefix is accepted), scales it down to at most 1280 px on its long
     * side and returns it as Base64 JPEG text at the given quality (0-100).
     */
    public static String bitmapToString(String filePath, int quality) throws FileNotFoundException {
        String path = filePath.startsWith("file://") ? filePath.substring("file://".length()) : filePath;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new FileNotFoundException("not an image: " + filePath);
        }
        int longSide = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while ((longSide + sample - 1) / sample > 1280) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new FileNotFoundException("cannot decode " + filePath);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(0, Math.min(100, quality)), bos);
        bitmap.recycle();
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }
}
