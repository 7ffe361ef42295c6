/*
 * Converts sizes and sorts screens into levels using the display metrics of a Context.
 * getScreenLevel and getPixelsScreenLevel place a pixel area into levels 1–5 with the same
 * thresholds, and getScreenLevelMaxPixel gives an area for each level. getScreenLevel stores its
 * answer in the static screenLevel, so the metrics seen on the first call decide the result for
 * every later call.
 */
package com.quaviro.sled.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtil {

    /**
     * These match the type argument of getScreenSize.
     */
    public static final int WIDTH_TYPE=0;
    public static final int HEIGHT_TYPE=1;

    /**
     * Several level names share a value (1, 3 and 5 each have two). So the switch in
     * getScreenLevelMaxPixel names only one constant per value.
     */
    public static final int SCREEN_LEVEL_LOWEST = 1;//(scrent_480_320--SCREEN_LEVEL_LOWEST)
    public static final int SCREEN_LEVEL_HVGA = 1;//(scrent_480_320--SCREEN_LEVEL_HVGA)
    public static final int SCREEN_LEVEL_VGA = 2;//(scrent_640_480--SCREEN_LEVEL_VGA)
    public static final int SCREEN_LEVEL_SAFT_LEVEL = 3;//安全级别视频显示级别 (scrent_800_600--SCREEN_LEVEL_SAFT_LEVEL)
    public static final int SCREEN_LEVEL_SVGA = 3;//(scrent_800_600--SCREEN_LEVEL_SVGA)
    public static final int SCREEN_LEVEL_WXGA = 4;//(scrent_1280_800--SCREEN_LEVEL_WXGA)
    public static final int SCREEN_LEVEL_HIGHTEST = 5;// (scrent_1920_1080--SCREEN_LEVEL_WUGA)
    public static final int SCREEN_LEVEL_WUGA = 5;// (scrent_1920_1080--SCREEN_LEVEL_WUGA)

    /**
     * A value of 0 means no level has been computed yet. Any positive value is returned as is.
     */
    public static int screenLevel = 0;

    /**
     * Multiplies by density and truncates. For example, 15 at density 1.5 gives 22.5, which
     * becomes 22.
     */
    public static int getRealSize(Context context, int realSize) {
        DisplayMetrics dm;
        int returnSize;
        dm = context.getResources().getDisplayMetrics();
        returnSize = (int) ((realSize * dm.density));
        return returnSize;
    }

    //type :0=width,1=height
    public static int getScreenSize(Context context, int type) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Any type other than 0 or 1 gives 0.
        if (0 == type) {
            return dm.widthPixels;
        } else if (1 == type) {
            return dm.heightPixels;
        } else {
            return 0;
        }
    }

    /**
     * Scales against a 320x480 baseline using the smaller ratio. On 720x1280 the ratios are 2.25
     * and about 2.67, so a size of 10 becomes Math.round(22.5) = 23.
     */
    public static int getDifferentScrentSize(Context context, int size) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        float xScale = (float) screenWidth / 320f;
        float yScale = (float) screenHeight / 480f;
        float scale = Math.min(xScale, yScale);
        int result = 0;
        result = Math.round((float) size * scale);
        LogPrint.debug("result", result + ":");
        return result;
    }

    public static int getScreenLevel(Context context) {
        if (screenLevel > 0) return screenLevel;
        // Every branch below overwrites this starting value.
        screenLevel = SCREEN_LEVEL_VGA;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int widthPixel = dm.widthPixels;
        int heightPixel = dm.heightPixels;
        // The area limits are 153600, 307200, 480000 and 1296000. A 720x1280 screen (921600) is
        // level 4, and a 1080x1920 screen (2073600) is level 5.
        if (heightPixel * widthPixel <= SCREEN_LEVEL_LOWEST * 153600) {
            screenLevel = 1;
        } else if (heightPixel * widthPixel <= SCREEN_LEVEL_VGA * 153600) {
            screenLevel = 2;
        } else if (heightPixel * widthPixel <= SCREEN_LEVEL_SVGA * 160000) {
            screenLevel = 3;
        } else if (heightPixel * widthPixel <= SCREEN_LEVEL_WXGA * 324000) {
            screenLevel = 4;
        } else {
            screenLevel = 5;
        }

        return screenLevel;
    }

    public static int getPixelsScreenLevel(int pixels) {
        int level = SCREEN_LEVEL_VGA;
        // Uses the same limits as getScreenLevel, applied to a given area without caching.
        if (pixels <= SCREEN_LEVEL_LOWEST * 153600) {
            level = 1;
        } else if (pixels <= SCREEN_LEVEL_VGA * 153600) {
            level = 2;
        } else if (pixels <= SCREEN_LEVEL_SVGA * 160000) {
            level = 3;
        } else if (pixels <= SCREEN_LEVEL_WXGA * 324000) {
            level = 4;
        } else {
            level = 5;
        }

        return level;
    }

    public static int getScreenLevelMaxPixel(int screenLevel) {
        int maxPixels = 0;
        // Levels 1–4 return the same limits used for classification, and level 5 returns 2073600.
        // Any other input returns 0.
        switch (screenLevel) {
            case SCREEN_LEVEL_HVGA:
                maxPixels = SCREEN_LEVEL_HVGA * 153600;
                LogPrint.debug("320*480");
                break;
            case SCREEN_LEVEL_VGA:
                maxPixels = SCREEN_LEVEL_VGA * 153600;
                LogPrint.debug("480*640");
                break;
            case SCREEN_LEVEL_SVGA:
                maxPixels = SCREEN_LEVEL_SVGA * 160000;
                LogPrint.debug("600*800");
                break;
            case SCREEN_LEVEL_WXGA:
                maxPixels = SCREEN_LEVEL_WXGA * 324000;
                LogPrint.debug("1440*900");
                break;
            case SCREEN_LEVEL_WUGA:
                maxPixels = SCREEN_LEVEL_WUGA * 414720;
                LogPrint.debug("1920*1080");
                break;
        }
        return maxPixels;
    }

    /**
     * 获取状态栏高度
     * @param context context
     * @return 状态栏高度的像素值
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen, so the height stays 0.
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
