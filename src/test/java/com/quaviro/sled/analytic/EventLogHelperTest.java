package com.quaviro.sled.analytic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.atcompile.ATCompileUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/** Usage analytics: events written by the app's service into its log file, then uploaded to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventLogHelperTest {

    /** Runs the intents the app handed to EventIntentService, as Android would. */
    static void runEventService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && EventIntentService.class.getName().equals(intent.getComponent().getClassName()))
                Robolectric.buildIntentService(EventIntentService.class, intent).create().handleIntent();
        }
    }

    static File[] finishedLogs() {
        return RuntimeEnvironment.getApplication().getFilesDir().listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.getName().endsWith(".txt");
            }
        });
    }

    @Test
    public void eventsAreLoggedThenUploadedAndAFailedUploadIsRetried() throws Exception {
        TestApp.login();
        List<JSONObject> received = TestApp.server().state("uam.analysisLogs", null);
        received.clear();
        runEventService(); // what the login queued

        // off by the app's setting: nothing is recorded
        ATCompileUtil.ATGlobal.USER_BEHAVIOR_ENABLED = false;
        EventLogHelper.onEvent(Event.ModuleCategory.Device, "设备", "解绑", "", "", "d0", "phone 0");
        assertNull("recorded although user behaviour logging is off", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        ATCompileUtil.ATGlobal.USER_BEHAVIOR_ENABLED = true;
        EventLogHelper.onEvent(Event.ModuleCategory.Device, "设备", "解绑", "设置", "{\"a\":1}", "d1", "phone 1");
        EventLogHelper.onEvent(Event.ModuleCategory.Group, "群组", "创建", "通讯录", "", "g1", "team");
        runEventService();

        // the server cannot be reached: the finished file stays for the next send
        String uam = ATCompileUtil.UAM_URL;
        ATCompileUtil.UAM_URL = "http://127.0.0.1:1/uam/";
        try {
            EventIntentService.checkAndSendLog();
            runEventService();
        } finally {
            ATCompileUtil.UAM_URL = uam;
        }
        assertEquals(1, finishedLogs().length);
        assertEquals(0, received.size());
        // the failed upload frees its key in its own thread's finally, after the caller was woken
        for (int i = 0; i < 250 && !com.quaviro.sled.http.file.FileUploader.uploadManager.isEmpty(); i++)
            Thread.sleep(20);

        EventIntentService.checkAndSendLog();
        runEventService();
        assertEquals(0, finishedLogs().length);
        assertEquals(2, received.size());
        JSONObject first = received.get(0);
        assertEquals("设备管理", first.getString("moduleCategory"));
        assertEquals("d1", first.getString("targetId"));
        assertEquals(TestApp.USER_ID, first.getString("operatorId"));
        assertEquals("群组", received.get(1).getString("moduleName"));
    }
}
