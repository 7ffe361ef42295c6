/*
 * Records position fixes while recording is switched on. checkRecordLocationService starts or
 * stops the service from the config, and onStartCommand checks again through isRecordEnabled
 * before startRecord registers this listener with every enabled provider; each fix then arrives in
 * onLocationChanged. Subclasses override only isRecordEnabled and getIntervalMillis.
 * locationManager is set by startRecord and cleared by onDestroy, so repeated start commands never
 * register the listener twice.
 */
package com.quaviro.sled.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.tcp.link.send.LocationSendPackage;

/**
 * Records the device position while a user is logged in and the system config switches it on
 * ("RECORD_LOCATION" = "1"; "RECORD_LOCATION_INTERVAL" gives the interval in seconds, default
 * 300). Each fix goes to the server over the message link (LocationSendPackage); the last one is
 * kept in lastLongitude/lastLatitude (shown by the debug screen).
 */
public class RecordLocationService extends Service implements LocationListener {
    public static final String CONFIG_RECORD_LOCATION = "RECORD_LOCATION";
    public static final String CONFIG_RECORD_LOCATION_INTERVAL = "RECORD_LOCATION_INTERVAL";
    protected static final long DEFAULT_INTERVAL_SECONDS = 300;

    /**
     * Written by onLocationChanged on the main looper and read from other threads, hence volatile;
     * both stay 0 until the first fix.
     */
    public static volatile double lastLongitude;
    public static volatile double lastLatitude;

    protected LocationManager locationManager;

    /**
     * Starts the service when recording is on for the logged-in user, stops it otherwise.
     */
    public static void checkRecordLocationService() {
        // Null before the application object exists; then nothing is started or stopped.
        Context context = BaseApplication.Instance;
        if (context == null)
            return;
        try {
            Intent intent = new Intent(context, RecordLocationService.class);
            // This always targets RecordLocationService itself; stopping a service that is not
            // running has no effect.
            if (isConfigEnabled())
                context.startService(intent);
            else
                context.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The setting in the user's database, which is open from the login's check (before isLogin) until the logout. */
    protected static boolean isConfigEnabled() {
        try {
            return "1".equals(SystemConfigModel.getValue(CONFIG_RECORD_LOCATION));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected boolean isRecordEnabled() {
        return isConfigEnabled();
    }

    protected long getIntervalMillis() {
        long seconds = DEFAULT_INTERVAL_SECONDS;
        try {
            String value = SystemConfigModel.getValue(CONFIG_RECORD_LOCATION_INTERVAL);
            if (!TextUtils.isEmpty(value))
                seconds = Long.parseLong(value.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Worked example: "60" gives 60000 ms, and "0" or "-5" are raised to 1 s, which gives 1000
        // ms. An unparseable value throws before the assignment, so the default of 300 s gives
        // 300000 ms.
        return Math.max(1, seconds) * 1000;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked on every start, including a sticky restart, so a switch turned off in the
        // meantime stops the service; START_NOT_STICKY keeps the system from restarting it.
        if (!isRecordEnabled()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startRecord();
        return START_STICKY;
    }

    protected void startRecord() {
        // Already registered: a second start command must not add the listener again.
        if (locationManager != null)
            return;
        // Either permission is enough; with neither, the service stops instead of failing in
        // requestLocationUpdates.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // locationManager stays null here, so a later start command tries again.
        if (locationManager == null)
            return;
        try {
            // Only enabled providers are asked. The last known fix of each is reported at once, so
            // the server gets a position without waiting a whole interval; distance 0 means only
            // time limits the updates.
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null)
                    onLocationChanged(last);
                locationManager.requestLocationUpdates(provider, getIntervalMillis(), 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // A SecurityException ends the loop, but providers registered before it keep
            // reporting.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared so that a later startRecord registers again.
            locationManager = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null)
            return;
        lastLongitude = location.getLongitude();
        lastLatitude = location.getLatitude();
        // the package carries the logged-in user's identity (the map recording also runs logged out)
        if (ModuleApiManager.getAuthApi().isLogin())
            MessageService.getClient().sendPackage(new LocationSendPackage(lastLongitude, lastLatitude));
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

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
