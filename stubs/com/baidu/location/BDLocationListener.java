/* Stand-in for the Baidu location SDK (not served): fixes come from android.location (GPS/network), addresses from android.location.Geocoder where present. Coordinates stay WGS84. */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);

    /** Older SDKs also reported POIs here; nothing calls it in the stand-in. */
    default void onReceivePoi(BDLocation poiLocation) {
    }
}
