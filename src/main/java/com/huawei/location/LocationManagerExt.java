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
        mLocationManager.changeGpsState( bool);
    }

    public boolean isGpsEnabled() {
        // Only the GPS provider is checked; network location being on does not make this true.
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
