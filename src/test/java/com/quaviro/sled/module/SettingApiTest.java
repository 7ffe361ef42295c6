/*
 * Walks the settings API after login through its screens and checks where each effect lands: in
 * the test server's state, in local models or in Robolectric shadows. open() reaches a screen by
 * dropping intents started earlier, running the API call and starting the intent it produced.
 * Server round trips are awaited with waitFor(), and blocking HTTP calls run through offMain().
 * Rows are found by their visible label with switchOf(), and dialogs are answered with
 * pressDialog(). The second test sets the stored language back to Locale.ROOT at its end.
 */
package com.quaviro.sled.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.util.DirectoryUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The settings jobs after login: bound devices, feedback, the system configuration sync, text size, clearing local data. */
@RunWith(RobolectricTestRunner.class)
public class SettingApiTest {

    /**
     * Polls up to 200 times, calling TestApp.idle and sleeping 25 ms each round, which is about 5
     * s of sleep. It returns without failing when time runs out, so callers assert the condition
     * themselves afterwards.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            TestApp.idle();
            Thread.sleep(25);
        }
    }

    /** What the app runs off its main thread (its HTTP client refuses the main thread). */
    static <T> T offMain(java.util.concurrent.Callable<T> call) throws Exception {
        // Runs the call on a new single-thread executor and blocks for its result. An exception
        // from the call comes back wrapped in ExecutionException.
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(call).get();
    }

    /** Opens the screen that the call starts (what was started before is dropped). */
    static Activity open(Runnable call) throws Exception {
        // Drains intents already recorded, so the one read after the call is the one that call
        // started.
        while (org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
            ;
        call.run();
        // Must yield an intent within nextStartedActivity(5), or the call opened no screen.
        Intent intent = TestApp.nextStartedActivity(5);
        assertNotNull(intent);
        return TestApp.start(intent);
    }

    @Test
    public void boundDevicesFeedbackConfigSyncAndClearData() throws Exception {
        final MainActivity main = TestApp.login();
        final ISettingApi settings = ModuleApiManager.getSettingApi();

        // bound devices: this device, bound as the login's bind step does, is listed
        assertTrue(offMain(() -> com.quaviro.sled.httpclient.HttpRequestClient.bindDevice()));
        final Activity devices = open(() -> settings.goBindDevicesActivity(main));
        final LinearLayout list = (LinearLayout) devices.findViewById(R.id.devices_llyt);
        waitFor(() -> list.getChildCount() > 0);
        assertTrue("no bound device listed", list.getChildCount() > 0);
        assertEquals(View.VISIBLE, devices.findViewById(R.id.unbind_btn).getVisibility());

        // feedback: typed and sent to the server; an empty text is not sent
        List<JSONObject> advices = TestApp.server().state("uam.advices", null);
        int before = advices.size();
        Activity advice = open(() -> settings.goAdvicesActivity(main));
        TestApp.assertButtonsShow(advice, R.id.back_img, R.id.ok_img);
        ((EditText) advice.findViewById(R.id.advice_et)).setText("   ");
        advice.findViewById(R.id.ok_img).performClick();
        ((EditText) advice.findViewById(R.id.advice_et)).setText("字体太小了");
        advice.findViewById(R.id.ok_img).performClick();
        waitFor(() -> advices.size() > before);
        assertEquals(before + 1, advices.size());
        // The newest advice must carry the typed text and the signed-in user's id.
        assertEquals("字体太小了", advices.get(advices.size() - 1).getString("content"));
        assertEquals(TestApp.USER_ID, advices.get(advices.size() - 1).getString("user"));

        // the system configuration set on the server reaches the app
        List<JSONObject> configs = TestApp.server().state("uam.systemConfigs", null);
        // The server's list is cleared and refilled so that only these two codes are served.
        configs.clear();
        configs.add(new JSONObject().put("code", "SHOW_CHAT_WATERMARK").put("value", "1"));
        configs.add(new JSONObject().put("code", "USER_DATA_SYNC_MODE").put("value", "1"));
        assertTrue(offMain(() -> settings.syncSystemConfigData()));
        assertTrue(SystemConfigModel.isShowChatWatermark());
        // A USER_DATA_SYNC_MODE of "1" must read back as AS_NEEDED_USER_DATA_SYNC_MODE.
        assertEquals(SystemConfigModel.AS_NEEDED_USER_DATA_SYNC_MODE, SystemConfigModel.getUserDataSyncMode());
        // Changing the first entry to "0" and syncing again turns the watermark off, so each sync
        // overwrites the stored value.
        configs.set(0, new JSONObject().put("code", "SHOW_CHAT_WATERMARK").put("value", "0"));
        assertTrue(offMain(() -> settings.syncSystemConfigData()));
        assertFalse(SystemConfigModel.isShowChatWatermark());

        // text size: the big size chosen on its screen scales the app's texts by 1.4, the small one by 0.9
        Activity textSize = open(() -> settings.goTextSizeSettingActivity(main));
        textSize.findViewById(R.id.textsize_item_big).performClick();
        // The big size gives a factor of 1.4, so a 20 px label becomes 28 px.
        assertEquals(1.4f, settings.getTextSizeMultiple(), 0.001f);
        android.widget.TextView label = new android.widget.TextView(main);
        label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 20);
        com.quaviro.sled.util.TextSizeChangeUtil.changeTextSize(label);
        assertEquals(28f, label.getTextSize(), 0.01f);
        textSize.findViewById(R.id.textsize_item_small).performClick();
        // After choosing small, the label reads 18 = 20 × 0.9, not 28 × 0.9 = 25.2. Scaling
        // therefore starts from the label's first size, not from its current size.
        assertEquals(0.9f, settings.getTextSizeMultiple(), 0.001f);
        com.quaviro.sled.util.TextSizeChangeUtil.changeTextSize(label);
        assertEquals(18f, label.getTextSize(), 0.01f);
        // a text added later beside the scaled one (a row bound again) is scaled too
        LinearLayout row = new LinearLayout(main);
        row.addView(label);
        android.widget.TextView added = new android.widget.TextView(main);
        added.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 20);
        row.addView(added);
        // Scaling the row reaches both children: the new 20 px text becomes 18, and the already
        // scaled label stays at 18 instead of shrinking again.
        com.quaviro.sled.util.TextSizeChangeUtil.changeTextSize(row);
        assertEquals(18f, label.getTextSize(), 0.01f);
        assertEquals(18f, added.getTextSize(), 0.01f);

        // new-message alerts: switched on their screen, kept by the server, read by the notification code
        Activity alerts = open(() -> settings.goMessageAlertSettingActivity(main));
        // The vibrate and sound switches both read false after one click each, so both start
        // switched on.
        switchOf(alerts, "振动").performClick();
        switchOf(alerts, "声音").performClick();
        switchOf(alerts, "@我的消息提醒").performClick();
        assertFalse(settings.getVibrateState(main));
        assertFalse(settings.getSoundState(main));
        android.os.Vibrator vibrator = (android.os.Vibrator) main.getSystemService(android.content.Context.VIBRATOR_SERVICE);
        // The reset clears the recorded pattern. With vibration off, vibrate(false) records none.
        org.robolectric.shadows.ShadowVibrator.reset();
        com.quaviro.sled.utils.MessageNotificationManager.vibrate(false);
        assertNull(org.robolectric.Shadows.shadowOf(vibrator).getPattern());
        // playMedia writes into useSound, which stays false while sound is off.
        com.quaviro.sled.util.OObject<Boolean> useSound = new com.quaviro.sled.util.OObject<Boolean>(false);
        com.quaviro.sled.utils.MessageNotificationManager.playMedia(useSound, -1);
        assertFalse(useSound.get());
        final java.util.Map<String, java.util.Map<String, JSONObject>> kept = TestApp.server().state("uam.userSetts", null);
        // Waits until the server has kept two settings for the user. Vibrate is stored as the
        // string "0".
        waitFor(() -> kept.containsKey(TestApp.USER_ID) && kept.get(TestApp.USER_ID).size() == 2);
        assertEquals("0", kept.get(TestApp.USER_ID).get("NoDisturbing/vibrate").getString("dataValue"));
        // another device's change comes back by the sync; the screen shows what is set
        com.quaviro.sled.model.UserSettingModel.setValue("NoDisturbing", "vibrate", "1");
        assertTrue(offMain(() -> com.quaviro.sled.util.UserSettingUtil.syncUserSetting()));
        assertFalse(settings.getVibrateState(main));
        // A reopened screen must reflect the stored state: the @-mention alert is off, and
        // receiving new-message alerts is on.
        alerts = open(() -> settings.goMessageAlertSettingActivity(main));
        assertFalse(switchOf(alerts, "@我的消息提醒").isChecked());
        assertTrue(switchOf(alerts, "接收新消息通知").isChecked());
        // Vibrate is switched back on. vibrate(true) still records no pattern, while
        // vibrate(false) records 100, 200, 100, 300.
        switchOf(alerts, "振动").performClick();
        com.quaviro.sled.utils.MessageNotificationManager.vibrate(true);  // inside the do-not-disturb hours
        assertNull(org.robolectric.Shadows.shadowOf(vibrator).getPattern());
        com.quaviro.sled.utils.MessageNotificationManager.vibrate(false);
        assertArrayEquals(new long[]{100, 200, 100, 300}, org.robolectric.Shadows.shadowOf(vibrator).getPattern());
        // the communication mode (voice through the earpiece) is switched by its built-in action, mirrored for light apps
        boolean mode = settings.isCommunicationModeEnable(main);
        ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=EnableCommunicationMode", null);
        assertEquals(!mode, settings.isCommunicationModeEnable(main));
        assertEquals(mode ? "0" : "1", com.quaviro.sled.util.ACache.get(main).getAsString("OpenBuiltIn->EnableCommunicationMode"));

        // clearing local data removes the app's files
        File stray = new File(DirectoryUtil.getRootDirectory(), "cached.bin");
        stray.getParentFile().mkdirs();
        assertTrue(stray.createNewFile());
        settings.clearData(main);
        assertFalse(stray.exists());
        assertNotNull(ModuleApiManager.getAuthApi().getLoginInfo());
    }

    /** The switch of the settings row with the label. */
    static android.widget.Switch switchOf(Activity activity, String label) {
        // Finds the TextView with the label and returns its parent's second child, so each row
        // must place its switch right after its label.
        View text = com.quaviro.sled.tcp.link.LinkSupport.find(activity.getWindow().getDecorView(), android.widget.TextView.class, label);
        return (android.widget.Switch) ((android.view.ViewGroup) text.getParent()).getChildAt(1);
    }

    /** Presses the button of the dialog shown last. */
    static void pressDialog(String button) {
        // Searches only the dialog shown last, so the button must belong to it.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        com.quaviro.sled.tcp.link.LinkSupport.find(dialog.getWindow().getDecorView(), android.widget.Button.class, button).performClick();
    }

    @Test
    public void aboutAnotherDeviceUnboundAndLanguageChangeSyncs() throws Exception {
        final MainActivity main = TestApp.login();
        final ISettingApi settings = ModuleApiManager.getSettingApi();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();

        // about: the version, and ten taps on the logo turn the developer mode on
        com.quaviro.sled.util.UserSettingUtil.setDevelopMode(false);
        Activity about = open(() -> settings.goAboutActivity(main));
        assertEquals("V" + com.quaviro.sled.AppGlobal.versionName,
                ((android.widget.TextView) about.findViewById(R.id.version_tx)).getText().toString());
        for (int i = 0; i < 9; i++)
            about.findViewById(R.id.logo_view).performClick();
        assertFalse(com.quaviro.sled.util.UserSettingUtil.isDevelopMode());
        about.findViewById(R.id.logo_view).performClick();
        assertTrue(com.quaviro.sled.util.UserSettingUtil.isDevelopMode());

        // bound devices: another device of alice's is unbound from its row's menu
        assertTrue(offMain(() -> com.quaviro.sled.httpclient.HttpRequestClient.bindDevice()));
        // The server's map of the user's bound devices, keyed by device id. A second device is
        // added so the list shows two rows.
        java.util.Map<String, JSONObject> bound = standin.server.UamRoutes.devices(TestApp.server(), TestApp.USER_ID);
        bound.put("tablet-2", new JSONObject().put("id", "d-tablet").put("userId", TestApp.USER_ID).put("userName", "Alice Chen")
                .put("deviceId", "tablet-2").put("deviceType", "Tablet").put("bindDate", "2026-01-01 08:00:00").put("status", 1));
        Activity devices = open(() -> settings.goBindDevicesActivity(main));
        final LinearLayout list = (LinearLayout) devices.findViewById(R.id.devices_llyt);
        waitFor(() -> list.getChildCount() == 2);
        View tablet = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (com.quaviro.sled.tcp.link.LinkSupport.shows(list.getChildAt(i), "Tablet"))
                tablet = list.getChildAt(i);
        // Builds the row's context menu by hand and runs its first item, which asks for
        // confirmation in a dialog.
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(devices);
        tablet.createContextMenu(menu);
        menu.performItemAction(menu.getItem(0), 0);
        pressDialog(app.getString(R.string.ok));
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(1, list.getChildCount());
        // Unbinding removes the tablet from the server's map and its row from the list, leaving
        // only this device.
        assertFalse(bound.containsKey("tablet-2"));
        assertEquals(1, bound.size());

        // a language change syncs the server's data again: a service account renamed here comes back
        com.quaviro.sled.model.DAccountModel account = new com.raizlabs.android.dbflow.sql.language.Select().from(com.quaviro.sled.model.DAccountModel.class).querySingle();
        final String accountId = account.getAccountId(), name = account.getName();
        account.setName("stale");
        account.save();
        Activity language = open(() -> settings.startChangeLanguageFragment(main));
        com.quaviro.contact.selector.ContactSelectorFragmentTest.tap(language, "English");
        Intent sync;
        // Skips started services until it finds SyncService with an action.
        do
            sync = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
        while (sync.getComponent() == null || !com.quaviro.sled.service.SyncService.class.getName().equals(sync.getComponent().getClassName())
                || sync.getAction() == null); // the login's sync screen binds it without an action
        assertEquals(com.quaviro.sled.service.SyncService.SYNC_CHANGE_LANGUAGE, sync.getAction());
        // Robolectric only records started services, so the service is built and started here with
        // the captured intent.
        org.robolectric.Robolectric.buildService(com.quaviro.sled.service.SyncService.class, sync).create().startCommand(0, 1);
        waitFor(() -> name.equals(com.quaviro.sled.model.DAccountModel.getById(accountId).getName()));
        assertEquals(name, com.quaviro.sled.model.DAccountModel.getById(accountId).getName());
        // Resets the stored language so the English choice made above does not carry over.
        com.quaviro.sled.util.SharedPrefManager.getInstance(app).setStoreLanguage(java.util.Locale.ROOT);
    }
}
