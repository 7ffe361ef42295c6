/*
 * Tests background location recording, which the RECORD_LOCATION entry of the server's system
 * configuration switches on and off. syncConfig rewrites that configuration, syncs it, and returns
 * the RecordLocationService start intent that the sync caused, if there was one. recordLocation
 * finds that service's intent in a queue of started or stopped services. The tests cover starting
 * at login and stopping at logout, and a GPS fix reaching RecordLocationService.lastLatitude and
 * the server. They also cover the RecordLocation built-in toggling MapLocationService on and off
 * across pauses and resumes, and the GPS open and close of SzgaGpsController.
 */
package com.quaviro.sled.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/** Background location recording, switched on by the server's system configuration after a sync and at each login, off at logout. */
@RunWith(RobolectricTestRunner.class)
public class RecordLocationServiceTest {

    /**
     * Returns null when the sync started no RecordLocationService. The interval entry is set to 60
     * on every call, so only the switch value changes between calls.
     */
    static Intent syncConfig(String recordLocation) throws Exception {
        List<JSONObject> configs = TestApp.server().state("uam.systemConfigs", null);
        configs.clear();
        configs.add(new JSONObject().put("code", "RECORD_LOCATION").put("value", recordLocation));
        configs.add(new JSONObject().put("code", "RECORD_LOCATION_INTERVAL").put("value", "60"));
        Application app = RuntimeEnvironment.getApplication();
        // Empties the started-service queue first, so a returned intent can only come from this
        // sync.
        while (shadowOf(app).getNextStartedService() != null)
            ;
        // Blocks until the sync ends on its own thread, so any service start it causes is already
        // queued when the queue is scanned.
        Executors.newSingleThreadExecutor().submit(() -> ModuleApiManager.getSettingApi().syncSystemConfigData()).get();
        return recordLocation(shadowOf(app)::getNextStartedService);
    }

    /** The first intent of RecordLocationService among the started or stopped services that next gives, or null. */
    static Intent recordLocation(Supplier<Intent> next) {
        Intent intent;
        // Takes intents off the queue up to and including the match. Intents read before the match
        // are gone for later reads.
        while ((intent = next.get()) != null)
            if (intent.getComponent() != null && RecordLocationService.class.getName().equals(intent.getComponent().getClassName()))
                return intent;
        return null;
    }

    /** A login whose stored settings switch recording on starts it (no sync on the way: the base data is there), a logout stops it. */
    @Test
    public void recordingStartsAtLoginAndStopsAtLogout() throws Exception {
        com.quaviro.sled.activity.MainActivity main = TestApp.login();
        // Recording is confirmed on before logging out, so the stop checked next comes from the
        // logout.
        assertNotNull(syncConfig("1"));
        Application app = RuntimeEnvironment.getApplication();
        // Empties the stopped-service queue, so only a stop caused by the logout can match.
        while (shadowOf(app).getNextStoppedService() != null)
            ;
        ModuleApiManager.getAuthApi().cancellation(main);
        TestApp.destroy(main);
        // Polls until a stopped-service intent for RecordLocationService appears.
        LinkSupport.await("stopped at logout", () -> recordLocation(shadowOf(app)::getNextStoppedService) != null);
        while (shadowOf(app).getNextStartedService() != null)
            ;
        TestApp.login();
        Intent started = null; // LinkSupport.await would hand the started services on first
        // Polls for up to 30 seconds (600 × 50 ms). The sleep is in the update clause, so it runs
        // only after a failed check.
        for (int i = 0; i < 600 && started == null; i++, Thread.sleep(50))
            started = recordLocation(shadowOf(app)::getNextStartedService);
        assertNotNull("started at login", started);
    }

    @Test
    public void recordingFollowsTheConfigurationAndKeepsTheLastFix() throws Exception {
        com.quaviro.sled.activity.MainActivity main = LinkSupport.loginAndConnect();
        Application app = RuntimeEnvironment.getApplication();
        // Grants fine location permission and enables the GPS provider, so that the service built
        // below can take in simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // With RECORD_LOCATION at "0" the sync must start no recording.
        assertNull("recording started although switched off", syncConfig("0"));
        Intent start = syncConfig("1");
        assertNotNull(start);
        // The shadow application only records service starts and does not run them, so the service
        // is created and started from the returned intent here.
        Robolectric.buildService(RecordLocationService.class, start).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.54);
        fix.setLongitude(114.05);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        TestApp.idle();
        // The simulated fix is stored in the service's static lastLatitude, compared to within
        // 1e-9.
        assertEquals(22.54, RecordLocationService.lastLatitude, 1e-9);
        // and sent over the message link, where the server keeps it as the user's position
        LinkSupport.await("the fix on the server", () -> LinkSupport.tcp().positions.containsKey("u-alice"));
        // The server side of the link keeps positions by user id, and the stored longitude must
        // match the fix.
        assertEquals(114.05, LinkSupport.tcp().positions.get("u-alice").getDouble("longitude"), 1e-9);

        // the user's own switch: the RecordLocation built-in starts the map recording, whatever the configuration
        syncConfig("0");
        // The configuration was just switched off, so the MapLocationService start checked below
        // can only come from the built-in's own switch.
        ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=RecordLocation", null);
        Intent map = shadowOf(app).getNextStartedService();
        assertEquals(MapLocationService.class.getName(), map.getComponent().getClassName());
        // The switch is stored as "1" in ACache under the key OpenBuiltIn->RecordLocation.
        assertEquals("1", com.quaviro.sled.util.ACache.get(main).getAsString("OpenBuiltIn->RecordLocation"));
        Robolectric.buildService(MapLocationService.class, map).create().startCommand(0, 1);
        fix.setLatitude(31.23);
        shadowOf(locationManager).simulateLocation(fix);
        TestApp.idle();
        // MapLocationService also writes RecordLocationService.lastLatitude: the fix with latitude
        // 31.23 replaces the 22.54 stored earlier.
        assertEquals(31.23, RecordLocationService.lastLatitude, 1e-9);
        // a screen coming back while it is on starts it again; the second press stops it
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // A pause followed by a resume of the main screen restarts MapLocationService while the
        // stored switch is "1".
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        assertEquals(MapLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Empties the stopped-service queue, so the next stop that is read comes from the second
        // press.
        while (shadowOf(app).getNextStoppedService() != null)
            ;
        // The second invocation turns the stored switch off and stops MapLocationService.
        ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=RecordLocation", null);
        assertEquals(MapLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        // With the switch off, a resume starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
        LinkSupport.stop();
    }

    @Test
    public void specialDeviceGpsIsOpenedWhenOffAndClosedOnRequest() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is disabled first so that the controller starts from the closed state.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        com.quaviro.szga.SzgaGpsController gps = com.quaviro.szga.SzgaGpsController.newInstance();
        assertFalse(gps.isGpsOpen());
        // precheckGpsOpen turns GPS on when it is off, and closeGps turns it off again.
        gps.precheckGpsOpen();
        assertTrue(gps.isGpsOpen());
        gps.closeGps();
        assertFalse(gps.isGpsOpen());
    }
}
