package com.quaviro.weex.module.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers of the camera module: reading, scaling to a target size, JPEG quality and saving.
 */
public class ImageFactory {

    public static Bitmap getBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Scales the image down, keeping its ratio, so it fits in targetWidth x targetHeight (a side of -1 or
     * less is free). Returns null when neither side is given or the file is not an image; never scales up.
     */
    public static Bitmap ratioCompressed(String path, int targetWidth, int targetHeight) {
        if (targetWidth <= 0 && targetHeight <= 0)
            return null;
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null)
            return null;
        int w = source.getWidth();
        int h = source.getHeight();
        float scale = 1f;
        if (targetWidth > 0)
            scale = Math.min(scale, targetWidth / (float) w);
        if (targetHeight > 0)
            scale = Math.min(scale, targetHeight / (float) h);
        if (scale >= 1f)
            return source;
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
        if (scaled != source)
            source.recycle();
        return scaled;
    }

    /** Re-encodes the bitmap as JPEG at quality (0-100) and decodes the result. */
    public static Bitmap qualityCompressed(Bitmap bitmap, int quality) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(0, Math.min(100, quality)), bos);
        byte[] data = bos.toByteArray();
        Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length);
        return result == null ? bitmap : result;
    }

    /** Saves the bitmap as a JPEG file at path, replacing it. */
    public static void storeImage(Bitmap bitmap, String path) throws FileNotFoundException {
        if (bitmap == null)
            throw new FileNotFoundException("no image to save to " + path);
        FileOutputStream fos = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } finally {
            try {
                fos.close();
            } catch (IOException ignored) {
            }
        }
    }
}
