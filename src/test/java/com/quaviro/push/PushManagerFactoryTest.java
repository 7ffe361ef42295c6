/*
 * Tests that push start-up picks the manager matching SystemInfo.system and the SYSTEM_PUSH
 * config, and that the id it gets lands in SharedPrefManager. They also cover how the vendor
 * receivers and failed registrations behave. Each test sets the static system and config, drives
 * the real start-up by reflection, and polls for the result through startPush; reset() then clears
 * every static these tests touch so the next test begins bare. Broadcasts go to the app's own
 * package and take effect only when the main looper is idled, so each check of their effect
 * follows an idle().
 */
package com.quaviro.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quaviro.push.emui.EmuiPushManager;
import com.quaviro.push.flyme.FlymePushManager;
import com.quaviro.push.miui.MiuiPushManager;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.util.SharedPrefManager;
import com.huawei.android.pushagent.PushReceiver;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The app's push start-up: the vendor's manager chosen by ROM and settings, its token handed back to the app. */
@RunWith(RobolectricTestRunner.class)
public class PushManagerFactoryTest {

    @After
    public void reset() {
        // SystemInfo.system and the manager settings are statics that outlive a test in the same
        // JVM; clearing them keeps one test's system or keys from making createPushManager choose
        // a manager in the next.
        SystemInfo.system = null;
        MiuiPushManager.setting(null, null);
        FlymePushManager.setting(null, null);
        EmuiPushManager.setting(false);
        // Tests that run start-up assign their own list, so an empty one here means no push is
        // configured.
        ATCompileUtil.ATApp.SYSTEM_PUSH = new ArrayList<HashMap<String, String>>();
    }

    /**
     * Builds one SYSTEM_PUSH entry; appId and appKey are put only when appId is non-null, so
     * push("emui", null, null) yields a map with just the type key, while a non-null appId with a
     * null appKey still stores both keys.
     */
    static HashMap<String, String> push(String type, String appId, String appKey) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("type", type);
        if (appId != null) {
            item.put("appId", appId);
            item.put("appKey", appKey);
        }
        return item;
    }

    /** Runs the application's own push start-up (a thread of its own) and waits for the push id it stores. */
    static String startPush(Application app) throws Exception {
        // initPushManager is looked up with getDeclaredMethod and made accessible, so it need not
        // be public; it is invoked on the application under test.
        Method init = CMBaseApplication.class.getDeclaredMethod("initPushManager");
        init.setAccessible(true);
        init.invoke(app);
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds, idling the main looper each
        // round so results posted there are applied; a null or empty id counts as not yet set, and
        // running out of rounds returns null for the caller's assertion to report.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            String pushId = SharedPrefManager.getInstance(app).getPushId();
            if (pushId != null && !pushId.isEmpty())
                return pushId;
        }
        return null;
    }

    @Test
    public void miuiDeviceRegistersAndTheAppKeepsTheRegId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SystemInfo.system = SystemInfo.SYS_MIUI;
        List<HashMap<String, String>> config = new ArrayList<HashMap<String, String>>();
        // Both a miui and a flyme entry are configured; with the system set to MIUI the test
        // expects the miui one to be chosen.
        config.add(push("miui", "2882303761", "5601"));
        config.add(push("flyme", "110", "abc"));
        ATCompileUtil.ATApp.SYSTEM_PUSH = config;
        String pushId = startPush(app);
        assertNotNull("no push id reached the app", pushId);
        // Created after start-up: noManagerWithoutSettingsOrOnOtherSystems shows createPushManager
        // returns null on MIUI without settings, so this instance relies on the settings start-up
        // took from the config.
        AbstractPushManager manager = PushManagerFactory.createPushManager();
        assertTrue(manager instanceof MiuiPushManager);
        assertEquals("XIAOMI", manager.getDeviceOs());

        // a pass-through message reaches the app's receiver without disturbing the registration
        MiPushMessage message = new MiPushMessage();
        message.setTopic("news");
        message.setContent("hello");
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
        // so do a notification that arrived and one the user clicked (one with an alias, no topic)
        message.setTopic(null);
        message.setAlias("alice");
        for (String kind : new String[]{"arrived", "clicked"})
            app.sendBroadcast(new Intent("com.xiaomi.mipush.MESSAGE_ARRIVED").setPackage(app.getPackageName())
                    .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message).putExtra(PushMessageReceiver.EXTRA_MESSAGE_KIND, kind));
        // The broadcasts are delivered only once the main looper is idled, so the id comparison
        // after this covers all three receptions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pushId, SharedPrefManager.getInstance(app).getPushId());
    }

    @Test
    public void emuiAndFlymeDevicesGetTheirTokens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SystemInfo.system = SystemInfo.SYS_EMUI;
        // The emui entry carries no appId or appKey, so start-up must obtain a token without them.
        ATCompileUtil.ATApp.SYSTEM_PUSH = new ArrayList<HashMap<String, String>>(Collections.singletonList(push("emui", null, null)));
        assertNotNull(startPush(app));

        // opening a push notification (or its button) clears it from the tray; one without an id clears none
        android.app.NotificationManager tray = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Two notifications, 42 and 43: the opened event names 42 in pushNotifyId and the button
        // event names none, so afterwards 42 is gone and 43 remains.
        tray.notify(42, new android.app.Notification());
        tray.notify(43, new android.app.Notification());
        app.sendBroadcast(new Intent(PushReceiver.ACTION_PUSH_STATE).setPackage(app.getPackageName())
                .putExtra(PushReceiver.EXTRA_EVENT, "NOTIFICATION_OPENED").putExtra("pushNotifyId", 42).putExtra("pushMsg", "open"));
        app.sendBroadcast(new Intent(PushReceiver.ACTION_PUSH_STATE).setPackage(app.getPackageName())
                .putExtra(PushReceiver.EXTRA_EVENT, "NOTIFICATION_CLICK_BTN"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(tray).getNotification(42));
        assertNotNull(shadowOf(tray).getNotification(43));

        // Clearing the stored id first makes startPush wait for the Flyme token instead of
        // returning the EMUI one already stored.
        SharedPrefManager.getInstance(app).setPushId(null);
        SystemInfo.system = SystemInfo.SYS_FLYME;
        ATCompileUtil.ATApp.SYSTEM_PUSH = new ArrayList<HashMap<String, String>>(Collections.singletonList(push("flyme", "110", "abc")));
        String flymeId = startPush(app);
        assertNotNull(flymeId);
        assertEquals(flymeId, PushManagerFactory.createPushManager().getPushId());
    }

    @Test
    public void noManagerWithoutSettingsOrOnOtherSystems() {
        SystemInfo.system = SystemInfo.SYS_MIUI;
        // Four cases in turn: MIUI with no settings, MIUI with an empty key, an unsupported system
        // even with both MIUI and EMUI settings, and EMUI with its flag set; only the last yields
        // a manager.
        assertNull(PushManagerFactory.createPushManager());
        MiuiPushManager.setting("id", "");
        assertNull(PushManagerFactory.createPushManager());
        SystemInfo.system = SystemInfo.SYS_OTHER;
        MiuiPushManager.setting("id", "key");
        EmuiPushManager.setting(true);
        assertNull(PushManagerFactory.createPushManager());
        SystemInfo.system = SystemInfo.SYS_EMUI;
        assertTrue(PushManagerFactory.createPushManager() instanceof EmuiPushManager);
    }

    @Test
    public void failedRegistrationReportsFailureAndOldEmuiHasNoPushNotification() {
        // Index 0 records onInitSuccess and index 1 onInitFail; an array lets the anonymous
        // listeners write to them.
        final boolean[] outcome = new boolean[2];
        // reset() left the MIUI settings null, so this manager registers with no app id or key.
        MiuiPushManager manager = new MiuiPushManager();
        manager.init(RuntimeEnvironment.getApplication(), new AbstractPushManager.PushManagerListener() {
            public void onInitSuccess() {
                outcome[0] = true;
            }

            public void onInitFail() {
                outcome[1] = true;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // registration without app keys fails and no id is taken
        assertFalse(outcome[0]);
        assertTrue(outcome[1]);
        assertNull(manager.getPushId());
        // so on Flyme: the push service's feedback carries no id
        outcome[1] = false;
        new FlymePushManager().init(RuntimeEnvironment.getApplication(), new AbstractPushManager.PushManagerListener() {
            public void onInitSuccess() {
                outcome[0] = true;
            }

            public void onInitFail() {
                outcome[1] = true;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(outcome[0]);
        assertTrue(outcome[1]);

        // Overriding getDeviceOsVersion makes the manager see an old EMUI version string without a
        // real device; init is given a null listener, which the test expects it to accept.
        EmuiPushManager emui = new EmuiPushManager() {
            @Override
            public String getDeviceOsVersion() {
                return "EmotionUI_3.1";
            }
        };
        emui.init(RuntimeEnvironment.getApplication(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(emui.isPushNotification());
    }
}
