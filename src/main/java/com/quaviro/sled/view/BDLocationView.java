/*
 * Shows a map with a fixed pin over its centre and keeps the place under that pin as the chosen
 * LocationInfo. A device fix (addCurrentLocationView, then onLocation) or a place passed to
 * moveToWithAnimate moves the map by code and sets the place directly. A user drag instead ends in
 * a reverse geocode, whose callback sets the place. The movingByCode flag, shared by these paths
 * and the map status listener, keeps moves made by code from being taken for drags. The owner must
 * forward onResume, onPause, destory and the state callbacks.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.quaviro.sled.BaseApplication;

/**
 * A map for picking a place: a pin stays in the middle of the map. {@link #addCurrentLocationView()}
 * locates the device and moves the map there; when dragging is allowed, the place under the pin
 * is looked up after each drag. The listener hears the chosen place, drags and failures.
 */
public class BDLocationView extends FrameLayout {

    /** A chosen place: address and coordinates. */
    public static class LocationInfo {
        /**
         * Fields are final, so a chosen place never changes; a new LocationInfo replaces it.
         */
        protected final String address;
        protected final double latitude;
        protected final double longitude;

        public LocationInfo(String address, double latitude, double longitude) {
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getAddress() {
            return address;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    public interface OnBDLocationViewListener {
        void onLocationInfoChanged(LocationInfo li);

        void onFail();

        /** A drag of the map starts from the given centre. */
        void onDragBefore(LatLng latLng);

        void onDragAfter(ReverseGeoCodeResult reverseGeoCodeResult);
    }

    public static class SimpleOnBDLocationViewListener implements OnBDLocationViewListener {
        @Override
        public void onLocationInfoChanged(LocationInfo li) {
        }

        @Override
        public void onFail() {
        }

        @Override
        public void onDragBefore(LatLng latLng) {
        }

        @Override
        public void onDragAfter(ReverseGeoCodeResult reverseGeoCodeResult) {
        }
    }

    public static final float DEFAULT_ZOOM = 17f;

    protected MapView mapView;
    protected TextView pinView;
    protected LocationClient locationClient;
    protected GeoCoder geoCoder;
    protected boolean canDrag = true;
    /**
     * True from a move made by code until the map reports that move finished; the finish callback
     * clears it.
     */
    protected boolean movingByCode;
    protected LocationInfo locationInfo;
    /**
     * Starts as a no-op listener, and setOnBDLocationViewListener swaps null for one again, so
     * calls on it need no null check.
     */
    protected OnBDLocationViewListener onBDLocationViewListener = new SimpleOnBDLocationViewListener();
    protected BDLocationListener bdLocationListener;

    public BDLocationView(Context context) {
        super(context);
        initialize();
    }

    public BDLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /** A location client asking for addresses, GPS allowed, in the map's coordinates. */
    public static LocationClient newLocationClient() {
        LocationClient client = new LocationClient(BaseApplication.Instance);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        // A scan span of 0 asks for a single fix, and onLocation stops the client after it, so
        // each request yields one fix.
        option.setScanSpan(0);
        client.setLocOption(option);
        return client;
    }

    protected void initialize() {
        mapView = new MapView(getContext());
        addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pinView = new TextView(getContext());
        // A text view centred over the map serves as the pin; the map centre under it is the
        // picked point.
        pinView.setText("\uD83D\uDCCD");
        pinView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        addView(pinView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                // Only a result with a location and a non-empty address replaces the chosen place.
                // The drag listener hears every result, including null or failed ones.
                if(result != null && result.getLocation() != null && !TextUtils.isEmpty(result.getAddress()))
                    setLocationInfo(new LocationInfo(result.getAddress(), result.getLocation().latitude, result.getLocation().longitude));
                onBDLocationViewListener.onDragAfter(result);
            }
        });
        mapView.getMap().setMyLocationEnabled(true);
        mapView.getMap().setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus status) {
                // The start of a move made by code, or of any move while dragging is off, is not
                // reported as a drag.
                if(!movingByCode && canDrag && status != null)
                    onBDLocationViewListener.onDragBefore(status.target);
            }

            @Override
            public void onMapStatusChange(MapStatus status) {
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus status) {
                // The first finish after a move by code only clears the flag. This keeps that move
                // from triggering a reverse geocode that would replace the place just set.
                if(movingByCode) {
                    movingByCode = false;
                    return;
                }
                // After a user drag, the new centre is looked up; the answer arrives in
                // onGetReverseGeoCodeResult.
                if(canDrag && status != null && status.target != null)
                    geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(status.target));
            }
        });
    }

    public MapView getMapView() {
        return mapView;
    }

    public LocationInfo getLocationInfo() {
        return locationInfo;
    }

    public void setCanDrag(boolean canDrag) {
        this.canDrag = canDrag;
    }

    public void setOnBDLocationViewListener(OnBDLocationViewListener listener) {
        this.onBDLocationViewListener = listener == null ? new SimpleOnBDLocationViewListener() : listener;
    }

    /** Also hears every fix of the device location. */
    public void setBDLocationListener(BDLocationListener listener) {
        this.bdLocationListener = listener;
    }

    /**
     * Every change of the chosen place goes through here, so the listener hears each one.
     */
    protected void setLocationInfo(LocationInfo info) {
        locationInfo = info;
        onBDLocationViewListener.onLocationInfoChanged(info);
    }

    /** Locates the device once and moves the map there. */
    public void addCurrentLocationView() {
        // The client and its listener are made once and reused on later calls, so the listener is
        // not registered twice.
        if(locationClient == null) {
            locationClient = newLocationClient();
            locationClient.registerLocationListener(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    onLocation(location);
                }
            });
        }
        // A client that is not running is started, which yields a fix; a running one is asked for
        // another.
        if(!locationClient.isStarted())
            locationClient.start();
        else
            locationClient.requestLocation();
    }

    protected void onLocation(BDLocation location) {
        // Stops the client after each fix, so the location is not tracked continuously.
        if(locationClient != null)
            locationClient.stop();
        // Only GPS, network, offline and cached fixes count. A null fix or any other type is
        // reported through onFail and leaves the map and the place as they are.
        if(location == null || (location.getLocType() != BDLocation.TypeGpsLocation
                && location.getLocType() != BDLocation.TypeNetWorkLocation
                && location.getLocType() != BDLocation.TypeOffLineLocation
                && location.getLocType() != BDLocation.TypeCacheLocation)) {
            onBDLocationViewListener.onFail();
            return;
        }
        // The extra listener hears the raw fix before the map moves.
        if(bdLocationListener != null)
            bdLocationListener.onReceiveLocation(location);
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The flag is set before animating, so the finish of this move is not taken for a drag.
        movingByCode = true;
        mapView.getMap().animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));
        setLocationInfo(new LocationInfo(location.getAddrStr(), location.getLatitude(), location.getLongitude()));
    }

    /** Moves the map to the place and makes it the chosen one. */
    public void moveToWithAnimate(PoiInfo poiInfo) {
        if(poiInfo == null || poiInfo.location == null)
            return;
        movingByCode = true;
        mapView.getMap().animateMapStatus(MapStatusUpdateFactory.newLatLng(poiInfo.location));
        // Falls back to the place's name when it has no address.
        String address = TextUtils.isEmpty(poiInfo.address) ? poiInfo.name : poiInfo.address;
        setLocationInfo(new LocationInfo(address, poiInfo.location.latitude, poiInfo.location.longitude));
    }

    public void onResume() {
        mapView.onResume();
    }

    public void onPause() {
        mapView.onPause();
    }

    /**
     * Stops and drops the location client, then frees the geocoder and the map; call this once
     * when the owner is destroyed.
     */
    public void destory() {
        if(locationClient != null) {
            locationClient.stop();
            locationClient = null;
        }
        geoCoder.destroy();
        mapView.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved while no place is chosen. The three keys hold the address, latitude and
        // longitude.
        if(locationInfo != null && outState != null) {
            outState.putString("bd_location_address", locationInfo.getAddress());
            outState.putDouble("bd_location_lat", locationInfo.getLatitude());
            outState.putDouble("bd_location_lng", locationInfo.getLongitude());
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the place only when a latitude was saved. It sets the field alone, so neither
        // the listener nor the map hears of it.
        if(savedInstanceState != null && savedInstanceState.containsKey("bd_location_lat"))
            locationInfo = new LocationInfo(savedInstanceState.getString("bd_location_address"),
                    savedInstanceState.getDouble("bd_location_lat"), savedInstanceState.getDouble("bd_location_lng"));
    }
}
