package com.quaviro.sled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.AppSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Auto-login at start: a stored session opens the main screen without the login screen; none after a logout. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * The app starts again as a new process does (the statics outlive a test, so the new process is made here): the
     * session that lived in memory is gone, AuthManager's load tries the stored one, and the launcher opens the
     * welcome screen, a later start of the same version.
     */
    public static String restart() throws Exception {
        IAuthApi auth = ModuleApiManager.getAuthApi();
        auth.setLoginInfo(null);
        auth.tryAutoLogin(false);
        AppSharedPreferences.isNewApp = false;
        AppSharedPreferences.isNewVersion = false;
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
            ; // screens of the process before
        Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return TestApp.nextStartedActivity(15).getComponent().getClassName();
    }

    @Test
    public void storedSessionLogsInAutomaticallyAtStart() throws Exception {
        MainActivity main = TestApp.login();
        TestApp.destroy(main);
        assertEquals(MainActivity.class.getName(), restart());
        IAuthApi auth = ModuleApiManager.getAuthApi();
        assertTrue(auth.isLogin());
        assertEquals(TestApp.USER_ID, auth.getLoginInfo().getUserId());

        // a logout ends the stored session too: the next start asks for the login
        auth.logout();
        TestApp.idle();
        assertEquals(LoginActivity.class.getName(), restart());
        assertFalse(auth.isLogin());
    }
}
