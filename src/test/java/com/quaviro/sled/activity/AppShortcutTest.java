/*
 * Publishes a light app named "trip" on the test server with silent installation, logs in, and
 * installs it through AppUtil, waiting for the DownloadListener success callback. A shadowed
 * ShortcutManager that reports pin support then receives the shortcut from CreateShortcutHelper.
 * The pinned shortcut's intent must target HandleLinkShortcutActionActivity. Starting it must
 * lead, possibly through other screens, to BingoTouchLinkActivity with a startUrl for the app's
 * index page.
 */
package com.quaviro.sled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.app.AppUtil;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.download.DownloadListener;
import com.quaviro.sled.model.AppModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import bingo.touch.link.BingoTouchLinkActivity;
import bingo.touch.link.LightAppTest;

/** A home-screen shortcut to a light app (made once it is installed) opens it through HandleLinkShortcutActionActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppShortcutTest {

    @Test
    public void appShortcutOpensTheApp() throws Exception {
        JSONObject app = LightAppTest.publishLightApp("trip").put("isSilentInstallation", true);
        Activity main = TestApp.login();
        AppModel model = new AppModel();
        ModelHelper.fill(model, app);
        // A one-element array lets the anonymous listener set a flag that the test reads, since
        // captured locals must be effectively final.
        final boolean[] installed = {false};
        AppUtil.install(main, model, new DownloadListener() {
            @Override
            public void downloadSuccess() {
                installed[0] = true;
            }
        });
        // Up to 200 rounds of 50 ms, about ten seconds; the main looper is idled each round so
        // install work posted there can finish.
        for (int i = 0; i < 200 && !installed[0]; i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        assertTrue(installed[0]);
        ShortcutManager shortcutManager = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        shadowOf(shortcutManager).setIsRequestPinShortcutSupported(true); // a launcher that pins shortcuts
        final JSONObject[] pinned = {null};
        // Nothing is idled before the next assertion, so the result callback must run before
        // createApp returns.
        CreateShortcutHelper.createApp(main, model, result -> pinned[0] = result, null);
        assertNotNull("the shortcut was not pinned", pinned[0]);

        List<ShortcutInfo> shortcuts = shortcutManager.getPinnedShortcuts();
        assertEquals(1, shortcuts.size());
        Intent launch = shortcuts.get(0).getIntent();
        assertEquals(HandleLinkShortcutActionActivity.class.getName(), launch.getComponent().getClassName());
        LightAppTest.forgetStarted(null);
        TestApp.start(launch);
        Intent run = null;
        // Up to ten waits of at most five seconds each; intents for other screens are skipped
        // until BingoTouchLinkActivity starts. A wait that returns null leaves run null and the
        // loop tries again.
        for (int i = 0; i < 10 && (run == null || !run.getComponent().getClassName().equals(BingoTouchLinkActivity.class.getName())); i++)
            run = TestApp.nextStartedActivity(5);
        assertNotNull(run);
        // The URL itself is the failure message, so a mismatch shows what was started.
        assertTrue(run.getStringExtra("startUrl"), run.getStringExtra("startUrl").endsWith("trip/1/index.html"));
    }
}
