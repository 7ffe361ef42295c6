/*
 * Measures how many bytes a bitmap takes once compressed, and uses that count to shrink its pixel
 * size toward a byte limit. scaledBitmap first asks getBitmapLength for the compressed size, then
 * scales both width and height by the ratio of the limit to that size.
 */
package com.quaviro.sdk.share.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * @ClassName BitmapUtils
 * @Description Bitmap工具类
 */
public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /**
     * Description : 获取bitmap数组流大小
     *
     * @param bitmap：需要获取大小的图片
     * @param format：压缩格式
     * @param quality：压缩质量
     * @return int
     */
    public static int getBitmapLength(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream output = null;
        int length = 0;
        try {
            // The bitmap is compressed into memory only to count the bytes. Any exception here,
            // including one from a null bitmap, is printed and leaves the length at 0.
            output = new ByteArrayOutputStream();
            bitmap.compress(format, quality, output);
            length = output.toByteArray().length;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return length;
    }

    /**
     * Description : 缩放图片大小
     *
     * @param bitmap：    将要缩放的图片
     * @param maxLength： 缩放到图片的最大限度
     * @return Bitmap
     */
    public static Bitmap scaledBitmap(Bitmap bitmap, int maxLength, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) {
            Log.i(TAG, "#scaledBitmap bitmap == null");
            return null;
        }

        if (maxLength <= 0) {
            Log.i(TAG, "#scaledBitmap maxLength <= 0");
            return bitmap;
        }

        // If measuring fails, the length is 0, which passes the check below, so the original
        // bitmap is returned.
        int length = getBitmapLength(bitmap, format, quality);
        Log.i(TAG, "#scaledBitmap bitmap.length = " + length);
        if (length <= maxLength) {
            Log.i(TAG, "#scaledBitmap length <= maxLength");
            return bitmap;
        }

        // The byte ratio is applied to each side, so the area shrinks by its square. For example,
        // a limit of 200000 bytes and a size of 800000 give 0.25, so a 1000x800 bitmap becomes
        // 250x200. The new bitmap's compressed size is not measured again.
        float scale = maxLength * 1.0f / length; //缩放比例
        Log.i(TAG, "#scaledBitmap scale = " + scale);

        Log.i(TAG, "#scaledBitmap bitmap.width = " + bitmap.getWidth() + " and bitmap.height = " + bitmap.getHeight());
        // Casting to int truncates, so sizes round down, but never below 1.
        int width = Math.max(1, (int) (bitmap.getWidth() * scale)), height = Math.max(1, (int) (bitmap.getHeight() * scale));
        Log.i(TAG, "#scaledBitmap width = " + width + " and height = " + height);
        // Filtering is on. The source bitmap is left as it is, not recycled.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
