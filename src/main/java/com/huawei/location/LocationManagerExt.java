/*
 * Wraps the system location service fetched at construction. Switching GPS uses a method looked up
 * and invoked by reflection on that service object, while the enabled check uses the public GPS
 * provider query.
 */
package com.huawei.location;

import android.content.Context;
import android.location.LocationManager;

public class LocationManagerExt {
    private static String TAG = LocationManagerExt.class.getSimpleName();
    private LocationManager mLocationManager = null;
    public LocationManagerExt(Context ctxt) {
        mLocationManager = (LocationManager) ctxt.getSystemService(Context.LOCATION_SERVICE);
    }

    public void changeGpsState(boolean bool) {
        // Huawei ROM method, absent from the public SDK: called by reflection.
        try {
            mLocationManager.getClass().getMethod("changeGpsState", boolean.class).invoke(mLocationManager, bool);
        } catch (Exception e) {
            // Any failure to find or invoke the method comes back as an unchecked exception that
            // keeps the cause.
            throw new RuntimeException("changeGpsState unsupported", e);
        }
    }

    public boolean isGpsEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
