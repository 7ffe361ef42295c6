/*
 * Drives the app's password login end to end under Robolectric against the server from
 * TestApp.server(), then checks the auth module's state, the stored token, toasts and dialogs.
 * Each test starts from TestApp.login() or TestApp.loginScreen(), and screens that open are closed
 * with TestApp.destroy so they are not laid out again during a later test's logout. The tests that
 * switch LOGIN_ENCRYPT_TYPE or HAS_DEVICE_SECURITY reset them in finally, because those statics
 * outlive a test and would change every later login. The forced-logout tests send the local
 * broadcasts the message link uses, then idle the main looper so the receivers run.
 */
package com.quaviro.sled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UITools;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

import standin.server.StandInServer;
import standin.server.UamRoutes;

/** Password login from the login screen to the main tabs, its refusals, logout and forced logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void passwordLoginOpensMainTabs() throws Exception {
        // TestApp.login() submits the fixture user's credentials and returns the MainActivity it
        // opens. The checks below test that the auth module, the stored token and the server all
        // agree on the user.
        MainActivity main = TestApp.login();
        IAuthApi auth = ModuleApiManager.getAuthApi();
        assertTrue(auth.isLogin());
        assertEquals(TestApp.USER_ID, auth.getLoginInfo().getUserId());
        // the token the app keeps is one the SSO issued to this user
        String token = SharedPrefManager.getInstance(main).getAccessToken().token;
        // Resolving the token on the server ties it to TestApp.USER_ID on the server side, and not
        // only in the app's own login info.
        assertEquals(TestApp.USER_ID, TestApp.server().userOfToken(token));
        assertFalse(main.isFinishing());
        TestApp.destroy(main); // a screen left open is laid out again in the next test, after its logout
    }

    @Test
    public void enterpriseUiSettingsApplyAtTheFirstLogin() throws Exception {
        // Resetting COMMON_BG first means the assertion below can only pass if this login wrote
        // the enterprise colour; a value left by an earlier test would otherwise satisfy it.
        ATCompileUtil.ATColor.COMMON_BG = 0xff2e8ae6; // the built-in colour
        TestApp.destroy(TestApp.login());
        // users.json gives quaviro.test's indiviConfig the colour #1f7a4d
        assertEquals(0xff1f7a4d, ATCompileUtil.ATColor.COMMON_BG);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity login = TestApp.loginScreen();
        // The refusal is shown by a null from TestApp.submit together with isLogin() staying
        // false.
        assertNull(TestApp.submit(login, TestApp.USER, "not-" + TestApp.PASSWORD));
        assertFalse(ModuleApiManager.getAuthApi().isLogin());
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sm2SendsThePasswordEncrypted() throws Exception {
        // LOGIN_ENCRYPT_TYPE is a static that outlives the test, hence the reset to NONE in
        // finally; without it every later login would send SM2 and be refused.
        ATCompileUtil.ATLogin.LOGIN_ENCRYPT_TYPE = ATCompileUtil.LoginEncryptType.SM2;
        try {
            // the stand-in holds no SM2 key: it refuses what it cannot read, so the password did not go in plain text
            assertNull(TestApp.submit(TestApp.loginScreen(), TestApp.USER, TestApp.PASSWORD));
            assertEquals("SM2-encrypted passwords cannot be read by this server", ShadowToast.getTextOfLatestToast());
        } finally {
            ATCompileUtil.ATLogin.LOGIN_ENCRYPT_TYPE = ATCompileUtil.LoginEncryptType.NONE;
        }
    }

    @Test
    public void deviceSecurityBindsNewDevicesAndRefusesForbiddenOnes() throws Exception {
        StandInServer server = TestApp.server();
        // The id comes from the app's own DeviceUniqueIdFactory, so the server's device table is
        // read and seeded under the key this device's login sends.
        String device = DeviceUniqueIdFactory.generateDeviceUniqueId(RuntimeEnvironment.getApplication());
        ATCompileUtil.ATGlobal.HAS_DEVICE_SECURITY = true;
        try {
            // With device security on, a login from an unknown device registers it, so this user's
            // entry for the device must then read DEVICE_OK.
            TestApp.destroy(TestApp.login("bob", "bob123")); // its screen closes before the next login
            assertEquals(UamRoutes.DEVICE_OK, UamRoutes.devices(server, "u-bob").get(device).getInt("status"));

            // The second user's entry for the same device is seeded as DEVICE_FORBIDDEN before the
            // login, so the device check refuses a login whose password is right.
            UamRoutes.devices(server, "u-carol").put(device, new JSONObject().put("deviceId", device).put("status", UamRoutes.DEVICE_FORBIDDEN));
            assertNull(TestApp.submit(TestApp.loginScreen(), "carol", "carol123"));
            assertFalse(ModuleApiManager.getAuthApi().isLogin());
            assertEquals(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.forbid_login_msg), ShadowToast.getTextOfLatestToast());
        } finally {
            ATCompileUtil.ATGlobal.HAS_DEVICE_SECURITY = false;
        }
    }

    @Test
    public void loginOnAnotherDeviceLogsOutWithItsReason() throws Exception {
        TestApp.destroy(TestApp.login()); // the app is in the background
        // The extras name the other device and the time; the device name is what the test later
        // looks for in the dialog's message.
        Intent single = new Intent(CommonStatic.ACTION_SINGLE_DEVICE).putExtra("device", "Desktop PC").putExtra("time", new Date());
        CMBaseApplication.Instance.sendLocalBroadcast(single);
        // Idling runs the receiver, and the logout must be complete before the login screen is
        // started below.
        TestApp.idle();
        assertFalse(ModuleApiManager.getAuthApi().isLogin());
        // waitFor yields the Intent the forced logout started for LoginActivity; the dialog only
        // exists once TestApp.start has created that screen.
        TestApp.start(TestApp.waitFor(LoginActivity.class, 5));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Desktop PC"));
    }

    @Test
    public void forbiddenDeviceOrChangedPasswordLogsOut() throws Exception {
        // Each row pairs a broadcast action with the toast it must end in; only the
        // forbidden-device action also deletes the user's local data, which the wipes flag
        // selects.
        String[][] cases = {{CommonStatic.ACTION_FORBID_LOAD_TOAST, UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.current_user_forbid_device_login)},
                {CommonStatic.ACTION_CHANGE_PASSWORD_UNBIND_TOAST, UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.password_modified_login_again)}};
        for (String[] c : cases) {
            // Each round logs in again because the round before ended logged out.
            TestApp.destroy(TestApp.login());
            // The user's record must exist before the broadcast, so that its absence afterwards
            // shows a wipe.
            assertTrue(DUserModel.isExists(TestApp.USER_ID));
            boolean wipes = c[0].equals(CommonStatic.ACTION_FORBID_LOAD_TOAST);
            CMBaseApplication.Instance.sendLocalBroadcast(new Intent(c[0])); // as the message link does
            TestApp.idle();
            if (wipes)
                assertFalse("the local data stayed", DUserModel.isExists(TestApp.USER_ID));
            // idleFor advances the paused main looper's clock by 3 seconds, so work the logout
            // posted with a delay runs before the state and toast are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertFalse(ModuleApiManager.getAuthApi().isLogin());
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        MainActivity main = TestApp.login();
        String token = SharedPrefManager.getInstance(main).getAccessToken().token;
        // cancellation is the logout called with the main screen; the asserts below check that it
        // ended the login, finished that screen and emptied the stored token.
        ModuleApiManager.getAuthApi().cancellation(main);
        TestApp.destroy(main); // Android destroys the finished screens
        assertFalse(ModuleApiManager.getAuthApi().isLogin());
        assertTrue(main.isFinishing());
        assertTrue(SharedPrefManager.getInstance(main).isEmptyAccessToken());
        // The token read before logout was non-empty, so the empty store afterwards shows a clear
        // and not a store that never held a token.
        assertFalse(token.isEmpty());
    }
}
