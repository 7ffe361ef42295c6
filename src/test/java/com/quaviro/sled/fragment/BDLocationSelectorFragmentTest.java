/*
 * Robolectric test of BDLocationSelectorFragment hosted in NormalFragmentActivity. Location
 * permissions are granted, and a GPS fix at 23.13, 113.26 is fed through the shadow
 * LocationManager both before the screen is built and while it runs. Pressing ok_view must finish
 * the activity with RESULT_OK and return the same coordinates as latitude and longitude extras.
 */
package com.quaviro.sled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.quaviro.sled.R;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.view.BDLocationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Picking a location on the map: the device's fix is offered and handed back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class BDLocationSelectorFragmentTest {

    @Test
    public void theCurrentLocationIsReturned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.13);
        fix.setLongitude(113.26);
        fix.setTime(System.currentTimeMillis());
        // Posting the fix before the screen exists gives the shadow manager a last known location
        // to hand out.
        shadowOf(locationManager).simulateLocation(fix);

        Intent intent = NormalFragmentActivity.makeIntent(app, BDLocationSelectorFragment.class);
        Activity screen = Robolectric.buildActivity(NormalFragmentActivity.class, intent).setup().get();
        // Each of the 40 rounds reposts the fix, advances the main looper 250 ms and sleeps 25 ms
        // of real time. That gives ten seconds of looper time in which a listener registered at
        // any point still gets a fix.
        for (int i = 0; i < 40; i++) {
            shadowOf(locationManager).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(25);
        }
        // The map view must have been laid out with a real height.
        assertTrue(((BDLocationView) screen.findViewById(R.id.bd_location_view_select_fragment)).getMapView().getHeight() > 0);
        screen.findViewById(R.id.ok_view).performClick();
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The default of 0 would fail, so the extras must be present, and a tolerance of 1e-6
        // absorbs rounding.
        assertEquals(23.13, shadow.getResultIntent().getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(113.26, shadow.getResultIntent().getDoubleExtra("longitude", 0), 1e-6);
    }
}
