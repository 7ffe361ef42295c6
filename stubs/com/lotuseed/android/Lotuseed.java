/* Stand-in for the Lotuseed analytics SDK (not served): keeps the settings, reports nothing. */
package com.lotuseed.android;

import android.content.Context;

public class Lotuseed {
    private static boolean debugMode;
    private static Context context;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void init(Context ctx) {
        context = ctx == null ? null : ctx.getApplicationContext();
    }

    public static boolean isInited() {
        return context != null;
    }
}
