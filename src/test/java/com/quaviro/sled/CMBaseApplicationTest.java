/*
 * Tests the application's broadcast receivers: the screen-off receiver that shows
 * FaceLockScreenFragment when the face lock is on, whether or not a running task is listed, and
 * the invoke-action receiver that acts only for a sender holding DUMP. Each test logs in through
 * TestApp and watches for started activities with TestApp.waitFor, which returns the start intent
 * or null once its wait runs out.
 */
package com.quaviro.sled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.FaceLockScreenFragment;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The application's receivers. The app lock: with the face lock on, turning the screen off while the app is in front locks it.
 */
@RunWith(RobolectricTestRunner.class)
public class CMBaseApplicationTest {

    @Test
    public void screenOffLocksTheAppWithTheFaceLock() throws Exception {
        MainActivity main = TestApp.login();
        ModuleApiManager.getSettingApi().setEnableFaceLock(main, true);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(main, MainActivity.class);
        // The shadow ActivityManager reports one task whose top is MainActivity, so the receiver
        // sees the app in front when the screen goes off.
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Intent lock = TestApp.waitFor(NormalFragmentActivity.class, 5);
        assertNotNull("the app was not locked", lock);
        assertEquals(FaceLockScreenFragment.class.getName(), lock.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        // The default true makes a missing canBack extra fail the check: the lock screen must not
        // offer back.
        assertFalse(lock.getBooleanExtra("canBack", true));
    }

    /** With no running task listed, turning the screen off does not crash the app: the lock shows when the app's screen comes back. */
    @Test
    public void screenOffWithNoTaskListedLocksWhenTheAppComesBack() throws Exception {
        MainActivity main = TestApp.login();
        ModuleApiManager.getSettingApi().setEnableFaceLock(main, true);
        // No tasks are set here, so the receiver finds none; the lock must instead appear once
        // MainActivity is paused and resumed.
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestApp.idle();
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        Intent lock = TestApp.waitFor(NormalFragmentActivity.class, 5);
        assertNotNull("the app was not locked", lock);
        assertEquals(FaceLockScreenFragment.class.getName(), lock.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
    }

    /** The action broadcast runs its action only for a sender that holds DUMP, as adb's shell does. */
    @Test
    public void theActionBroadcastRunsOnlyForASenderHoldingDump() throws Exception {
        TestApp.login();
        Application app = RuntimeEnvironment.getApplication();
        Intent broadcast = new Intent(CommonStatic.ACTION_INVOKE_ACTION_PARAMS)
                .putExtra("actionParams", "[OpenUrl]\nurl=" + TestApp.server().url() + "web/welcome.html");
        // Unregistering before registering leaves a single receiver, so each broadcast is handled
        // once under the current permission state.
        AppInit.unregistInvokeActionParams(app);
        AppInit.registInvokeActionParams(app);
        app.sendBroadcast(broadcast);
        // A null after the short wait means the broadcast opened nothing without DUMP; after
        // granting it the same broadcast must open the page.
        assertNull(TestApp.waitFor(LinkWebviewActivity.class, 3));
        shadowOf(app).grantPermissions(Manifest.permission.DUMP);
        app.sendBroadcast(broadcast);
        assertNotNull(TestApp.waitFor(LinkWebviewActivity.class, 10));
    }
}
