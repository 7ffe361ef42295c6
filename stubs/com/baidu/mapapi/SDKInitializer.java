/* Stand-in for the Baidu map SDK (not served): plain Java objects; the map view draws no tiles, searches use android.location.Geocoder where present and otherwise answer with no result. */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public static Context getContext() {
        return appContext;
    }
}
