/*
 * Checks the dual-system extension classes against Robolectric's device services.
 * ContainerVpSwitchExt looks up a binder service by name. The test registers a fake under that
 * name and watches calls land on it. The fake's state feeds back through the query methods, and a
 * RemoteException comes out as a RuntimeException. NfcAdapterExt and LocationManagerExt read state
 * from the shadowed NFC adapter and location manager, and their ROM-only switches throw instead.
 */
package com.huawei.vpswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.IContainerVpSwitchService;
import android.os.RemoteException;

import com.huawei.location.LocationManagerExt;
import com.huawei.nfc.NfcAdapterExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowServiceManager;

/** The Huawei dual-system controls against the device: the container's vp switch service, NFC and GPS. */
@RunWith(RobolectricTestRunner.class)
public class ContainerVpSwitchExtTest {

    /** The device's vp switch service (a plain stand-in of the container ROM): two systems, one working. */
    static class Device extends IContainerVpSwitchService.Stub {
        /**
         * The starting state is working = true and vp = 1. Setting failing makes only
         * switchVpByForce throw.
         */
        boolean forbidden, working = true, failing;
        int vp = 1;

        @Override
        public void switchVpByForce() throws RemoteException {
            if (failing)
                throw new RemoteException("service died");
            // Each forced switch flips which system is working and keeps vp in step: working gives
            // 1, not working gives 0.
            working = !working;
            vp = working ? 1 : 0;
        }

        @Override
        public void switchVpForbidden() {
            forbidden = true;
        }

        @Override
        public void switchVpForbiddenRelieve() {
            forbidden = false;
        }

        @Override
        public boolean isWorkingSystem() {
            return working;
        }

        @Override
        public int isVpActive() {
            return vp;
        }
    }

    @Test
    public void vpSwitchGoesToTheContainerService() {
        Device device = new Device();
        // The extension finds the service by this name, so it must be registered before the
        // extension is constructed.
        ShadowServiceManager.addBinderService("containerVpSwitchService", IContainerVpSwitchService.class, device);
        ContainerVpSwitchExt ext = new ContainerVpSwitchExt(RuntimeEnvironment.getApplication());
        assertTrue(ext.isWorkingSystem());
        assertTrue(ext.isVpActive());
        ext.switchVpForbidden();
        assertTrue(device.forbidden);
        ext.switchVpForbiddenRelieve();
        assertFalse(device.forbidden);
        // One forced switch flips the fake's state, so both queries below turn false.
        ext.switchVpByForce();
        assertFalse(ext.isWorkingSystem());
        assertFalse(ext.isVpActive());
        // only 1 means up
        device.vp = 2;
        // A value of 2 is neither 1 nor 0, and it still reads as inactive.
        assertFalse(ext.isVpActive());
        // With the service failing, its RemoteException must come out as a RuntimeException
        // carrying this exact message.
        device.failing = true;
        try {
            ext.switchVpByForce();
            fail();
        } catch (RuntimeException e) {
            assertEquals("vpswitch switchVpByForce exception", e.getMessage());
        }
    }

    @Test
    public void nfcAndGpsStatesComeFromTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // The NFC feature flag and the hardware flag are set before NfcAdapterExt is built, so
        // getDefaultAdapter returns an adapter whose shadow can be toggled.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapterExt nfc = new NfcAdapterExt(app);
        shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        assertTrue(nfc.isEnabledExt());
        shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        assertFalse(nfc.isEnabledExt());

        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        LocationManagerExt gps = new LocationManagerExt(app);
        // Network location being on does not count. Only the GPS provider decides isGpsEnabled.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(gps.isGpsEnabled());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(gps.isGpsEnabled());

        // the switches are the Huawei ROM's own: on another device they are refused, not silently skipped
        try {
            nfc.enableExt();
            fail();
        } catch (RuntimeException e) {
            assertEquals("enableExt unsupported", e.getMessage());
        }
        try {
            // The switch is refused even when turning GPS off.
            gps.changeGpsState(false);
            fail();
        } catch (RuntimeException e) {
            assertEquals("changeGpsState unsupported", e.getMessage());
        }
    }
}
