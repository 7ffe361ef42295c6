/* Stand-in for the Baidu location SDK (not served): fixes come from android.location (GPS/network), addresses from android.location.Geocoder where present. Coordinates stay WGS84. */
package com.baidu.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Asks android.location for fixes (GPS when the option opens it, and the network provider) and hands
 * each one to the listeners on the main thread: once when scanSpan is 0, otherwise until stop. Without a
 * location permission or any provider, listeners get one BDLocation of type TypeCriteriaException; when
 * no fix came within the option's timeout, one of type TypeNetWorkException.
 */
public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private boolean gotFix;
    private Location lastLocation;

    private final LocationListener systemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location, false);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (started && !gotFix) {
                BDLocation l = new BDLocation();
                l.setLocType(BDLocation.TypeNetWorkException);
                deliver(l);
                if (option.getScanSpan() == 0) {
                    stop();
                }
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public LocationClient(Context context, LocationClientOption option) {
        this(context);
        setLocOption(option);
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option == null ? new LocationClientOption() : option;
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public boolean isStarted() {
        return started;
    }

    private boolean hasPermission() {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission")
    public void start() {
        if (started) {
            return;
        }
        started = true;
        gotFix = false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<String>();
        if (lm != null && hasPermission()) {
            if (option.isOpenGps() && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                providers.add(LocationManager.NETWORK_PROVIDER);
            }
        }
        if (providers.isEmpty()) {
            BDLocation l = new BDLocation();
            l.setLocType(BDLocation.TypeCriteriaException);
            started = false;
            deliver(l);
            return;
        }
        long minTime = Math.max(LocationClientOption.MIN_SCAN_SPAN, option.getScanSpan());
        for (String provider : providers) {
            try {
                lm.requestLocationUpdates(provider, minTime, 0, systemListener, Looper.getMainLooper());
            } catch (RuntimeException e) {
                // provider refused; the others may still answer
            }
        }
        if (!option.disableCache) {
            for (String provider : providers) {
                Location last = lm.getLastKnownLocation(provider);
                if (last != null) {
                    onFix(last, true);
                    break;
                }
            }
        }
        handler.postDelayed(timeout, option.timeOut > 0 ? option.timeOut : 12000);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(timeout);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(systemListener);
        }
    }

    /** Asks for a new fix (the next one is delivered); returns 0 when started, 1 otherwise. */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        if (lastLocation != null) {
            onFix(lastLocation, true);
        }
        return 0;
    }

    public BDLocation getLastKnownLocation() {
        return lastLocation == null ? null : toBDLocation(lastLocation, true);
    }

    private void onFix(Location location, boolean cached) {
        if (!started || location == null) {
            return;
        }
        gotFix = true;
        lastLocation = location;
        final BDLocation l = toBDLocation(location, cached);
        if (option.isNeedAddress || option.isNeedLocationDescribe) {
            new Thread("bd-geocode") {
                @Override
                public void run() {
                    fillAddress(context, l);
                    deliver(l);
                }
            }.start();
        } else {
            deliver(l);
        }
        // Only a scanSpan of exactly 0 stops after the first fix. The Baidu SDK treats any
        // scanSpan below 1000 ms as a single fix, but here a value such as 500 keeps updates
        // coming at MIN_SCAN_SPAN until stop().
        if (option.getScanSpan() == 0) {
            stop();
        }
    }

    static BDLocation toBDLocation(Location location, boolean cached) {
        BDLocation l = new BDLocation();
        l.setLatitude(location.getLatitude());
        l.setLongitude(location.getLongitude());
        l.setRadius(location.hasAccuracy() ? location.getAccuracy() : 0);
        l.setDirection(location.hasBearing() ? location.getBearing() : -1);
        l.setSpeed(location.hasSpeed() ? location.getSpeed() * 3.6f : 0);
        l.setAltitude(location.hasAltitude() ? location.getAltitude() : 0);
        l.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(location.getTime())));
        if (cached) {
            l.setLocType(BDLocation.TypeCacheLocation);
        } else {
            l.setLocType(LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
        }
        return l;
    }

    /** Fills the address from android.location.Geocoder when the device has one. */
    static void fillAddress(Context context, BDLocation l) {
        if (!Geocoder.isPresent()) {
            return;
        }
        try {
            List<android.location.Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(l.getLatitude(), l.getLongitude(), 1);
            if (list == null || list.isEmpty()) {
                return;
            }
            android.location.Address a = list.get(0);
            Address address = new Address();
            address.country = a.getCountryName();
            address.province = a.getAdminArea();
            address.city = a.getLocality();
            address.district = a.getSubLocality();
            address.street = a.getThoroughfare();
            address.streetNumber = a.getSubThoroughfare();
            address.address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
            l.setAddress(address);
            l.setLocationDescribe(a.getFeatureName());
            if (a.getFeatureName() != null) {
                // The POI list holds at most this single entry, built from the Geocoder feature
                // name. The Baidu SDK fills the list with nearby places from its own service.
                List<Poi> pois = new ArrayList<Poi>();
                pois.add(new Poi("", a.getFeatureName(), 1));
                l.setPoiList(pois);
            }
        } catch (Exception e) {
            // no address; the fix is still delivered
        }
    }

    private void deliver(final BDLocation l) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BDLocationListener listener : listeners) {
                    listener.onReceiveLocation(l);
                }
            }
        });
    }
}
