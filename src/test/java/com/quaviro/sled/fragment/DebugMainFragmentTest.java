/*
 * Tests the debug console and the pages reachable from it under Robolectric. The first test opens
 * the about screen and holds a touch on its logo while advancing the main looper's clock, which
 * starts the console. It then toggles the logcat switch, opens the Weex launcher, and checks that
 * a bundle address is opened and written to the launcher's history database. The second test
 * enables HTTP records, loads the server configuration from the test server, and finds that call
 * in the record list. It then tries the check-code dialog on two pages. Started activities are
 * read in order from Robolectric's recorded queue, so each step consumes the activity the previous
 * one started.
 */
package com.quaviro.sled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.prateekj.snooper.networksnooper.activity.HttpCallListActivity;
import com.quaviro.contact.selector.ContactSelectorFragmentTest;
import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.LoginActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ServerConfigManager;
import com.quaviro.sled.util.SharedPrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import bingo.weex.WeexDevelopActivity;

/**
 * The debug console, reached by a long press on the about screen's logo: the logcat switch, the Weex developer launcher,
 * HTTP call records, the server-config page and the check-code guarded password login.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugMainFragmentTest {

    /**
     * Takes the next recorded activity intent, fails if there is none, and resolves its class by
     * name. It builds the activity through setup so that create, start and resume have run and its
     * views exist. The unchecked cast holds only if the named class is an Activity.
     */
    static Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void longPressOnTheLogoOpensTheConsole() throws Exception {
        // The bare activity serves only as a context for starting the about screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ModuleApiManager.getSettingApi().goAboutActivity(host);
        Activity about = next();
        View logo = about.findViewById(R.id.logo_view);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the touch stays held while the clock moves.
        logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the looper clock by 3100 ms with the touch still down has to exceed the hold
        // time the logo waits for before it starts the console.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        Activity console = next();

        View logcat = console.findViewById(R.id.logcat_enable_view);
        // The preference may carry over from earlier runs, so the test checks that the click flips
        // it rather than checking a fixed value.
        boolean before = SharedPrefManager.isLogcatRecordEnable(RuntimeEnvironment.getApplication());
        logcat.performClick();
        assertEquals(!before, SharedPrefManager.isLogcatRecordEnable(RuntimeEnvironment.getApplication()));

        console.findViewById(R.id.developer_layout).performClick();
        // Idling runs the work the click posted, so the launcher's start is recorded before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent developer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(developer != null && WeexDevelopActivity.class.getName().equals(developer.getComponent().getClassName()));

        // the Weex launcher opens a bundle address as a Weex page and keeps it in its history
        Activity weex = Robolectric.buildActivity(WeexDevelopActivity.class, developer).setup().get();
        String bundle = "http://127.0.0.1:8081/dist/index.js";
        ((android.widget.EditText) weex.findViewById(R.id.address_view)).setText(bundle);
        // The start button is expected to start the page activity with the typed address as its
        // data, and to record that address.
        weex.findViewById(R.id.start_view).performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(bingo.weex.WeexPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(bundle, page.getDataString());
        // The count must be exactly 1, so a missing history row fails, and so does a duplicate row
        // for the same address.
        android.database.Cursor c = bingo.weex.WeexDevSQLiteOpenHelper.getInstance().getReadableDatabase()
                .rawQuery("select count(*) from history where address=?", new String[]{bundle});
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }

    /** Presses the shown view of the dialog's window that reads the text. */
    static void press(Dialog dialog, String text) {
        // The whole view tree of the dialog's window is searched, so the button is found wherever
        // the dialog places it.
        View found = ContactSelectorFragmentTest.withText(dialog.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in the dialog", found);
        found.performClick();
        TestApp.idle();
    }

    @Test
    public void httpRecordsServerConfigAndPasswordLogin() throws Exception {
        // The page is expected to load its configuration from the test server's address, and later
        // assertions compare against this address.
        String configUrl = TestApp.server().url();
        Activity console = TestApp.start(NormalFragmentActivity.makeIntent(RuntimeEnvironment.getApplication(), DebugMainFragment.class));

        // with HTTP records on, the server-config page loads the configuration and the call is listed
        console.findViewById(R.id.http_record_enable_view).performClick();
        assertTrue(SharedPrefManager.isHttpRecordEnable(RuntimeEnvironment.getApplication()));
        console.findViewById(R.id.change_server_config_layout).performClick();
        // The config page is opened from the recorded queue because the click only records the
        // start.
        Activity config = TestApp.start(TestApp.nextStartedActivity(2));
        ContactSelectorFragmentTest.tap(config, "保存并加载");
        // Loading runs off the main thread, so the toast is polled up to 100 times with 50 ms
        // sleeps, about five seconds in all.
        for (int i = 0; i < 100 && !"服务器配置已更新".equals(ShadowToast.getTextOfLatestToast()); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        assertEquals("服务器配置已更新", ShadowToast.getTextOfLatestToast());
        assertEquals(configUrl, ServerConfigManager.getServerConfigUrl());
        console.findViewById(R.id.goto_http_record_list_layout).performClick();
        Activity records = TestApp.start(TestApp.nextStartedActivity(2));
        assertTrue(records instanceof HttpCallListActivity);
        // The record screen's content root holds the list as its first child.
        ListView list = (ListView) ((android.view.ViewGroup) records.findViewById(android.R.id.content)).getChildAt(0);
        String first = String.valueOf(list.getAdapter().getItem(0));
        // Each record's text begins with the status, the method and the URL, for example "200 GET
        // " followed by the config address. The assertion message shows the actual first record on
        // failure.
        assertTrue(first, first.startsWith("200 GET " + configUrl));

        // the check-code guarded password login: a wrong code is refused, the right one opens the login screen
        for (Class<?> page : new Class<?>[]{DebugMainFragment.class, DebugChangePasswordLoginFragment.class}) {
            // The console is reused for the first page; the second page is started in its own
            // activity.
            Activity screen = page == DebugMainFragment.class ? console
                    : TestApp.start(NormalFragmentActivity.makeIntent(console, DebugChangePasswordLoginFragment.class));
            screen.findViewById(R.id.password_login_layout).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edit_text)).setText("1234");
            press(dialog, console.getString(R.string.ok));
            assertEquals("校验码不对，请联系管理员", ShadowToast.getTextOfLatestToast());
            // An empty queue shows that the wrong code started no screen.
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            screen.findViewById(R.id.password_login_layout).performClick();
            dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edit_text)).setText("your_debug_code");
            press(dialog, console.getString(R.string.ok));
            // The correct code has to start the login activity itself, read from the queue.
            assertEquals(LoginActivity.class.getName(), TestApp.nextStartedActivity(2).getComponent().getClassName());
        }
    }
}
