/* Stand-in for the Baidu map SDK (not served): plain Java objects; the map view draws no tiles, searches use android.location.Geocoder where present and otherwise answer with no result. */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

/** An image for a marker. */
public class BitmapDescriptor {
    private Bitmap bitmap;

    public BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
