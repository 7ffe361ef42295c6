package com.quaviro.sled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.module.ModuleApiManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.server.SsoRoutes;

/** Confirming a QR-code login of a desktop: the scanned key is registered with the login ticket, then confirmed. */
@RunWith(RobolectricTestRunner.class)
public class LoginWebConfirmFragmentTest {

    @Test
    public void scannedDesktopLoginIsConfirmed() throws Exception {
        MainActivity main = TestApp.login();
        ModuleApiManager.getAuthApi().loginByQcode(main, "desk-key-1");
        Activity confirm = TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 5));
        View button = confirm.getWindow().getDecorView().findViewWithTag("confirm");
        for (int i = 0; i < 100 && !button.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        assertTrue("the scan was not taken", button.isEnabled());
        button.performClick();
        for (int i = 0; i < 100 && !confirm.isFinishing(); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        JSONObject code = SsoRoutes.qrCodes(TestApp.server()).get("desk-key-1");
        assertEquals("1", code.getString("status"));
        assertEquals(TestApp.USER_ID, code.getString("userId"));
        assertTrue(confirm.isFinishing());
    }
}
