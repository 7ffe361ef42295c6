/*
 * Reaches the debug test screens through the debug console and checks each one. fromConsole opens
 * the console fragment, taps one of its rows and starts whatever activity that row launched. The
 * load-test cases pick a chat target through the contact selector, and one of them reads the
 * numbered messages a connected peer receives. The last case reloads the UI configuration from the
 * stored enterprise record, exercises the shortcut screen and drives the stored-file download
 * screen, whose log is polled with awaitLog.
 */
package com.quaviro.sled.fragment;

import static com.quaviro.contact.selector.ContactSelectorFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.HandleLinkShortcutActionActivity;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.tcp.link.LinkSupport;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.SharedPrefManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The test screens, opened from the debug console (the stored-file test as the app hosts its fragment screens): the
 * load test sending to a picked chat, the UI-config reload, the shortcut tests and the stored-file download test.
 */
@RunWith(RobolectricTestRunner.class)
public class PressureTestFragmentTest {

    /** Opens a test screen by its row of the debug console. */
    static Activity fromConsole(Activity main, int row) throws Exception {
        Activity console = TestApp.start(NormalFragmentActivity.makeIntent(main, DebugMainFragment.class));
        console.findViewById(row).performClick();
        // The tapped row starts another activity, which is waited for briefly and then started
        // here.
        return TestApp.start(TestApp.nextStartedActivity(2));
    }

    @Test
    public void loadTestSendsToThePickedChatUntilClosed() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            Activity screen = fromConsole(main, R.id.pressure_test_layout);
            assertTrue(screen.findViewById(R.id.tv_info_msg_pressure_test).getHeight() > 0);
            // Sending before any target is picked sends nothing and only shows the toast checked
            // next.
            screen.findViewById(R.id.btn_send_msg_msg_pressure_test).performClick();
            TestApp.idle();
            assertEquals("请选择一个聊天对象", ShadowToast.getTextOfLatestToast());

            screen.findViewById(R.id.btn_select_object_msg_pressure_test).performClick();
            Activity selector = TestApp.start(TestApp.nextStartedActivity(5));
            // The taps walk the contact selector from contacts through the organization tree down
            // to one person, which closes the selector.
            tap(selector, "Select from contacts");
            tap(selector, "组织架构");
            tap(selector, "Quaviro Test Works");
            tap(selector, "Development");
            tap(selector, "Bob Li");
            assertTrue(selector.isFinishing());
            assertEquals("消息发送给:Bob Li", ((TextView) screen.findViewById(R.id.tv_info_msg_pressure_test)).getText().toString());

            screen.findViewById(R.id.btn_send_msg_msg_pressure_test).performClick();
            // The peer reads the first two messages: the counter in the content starts at 0 and
            // rises by one per message, and each comes from the logged-in user.
            JSONObject first = bob.nextMessage();
            assertEquals("你收到了【0】条消息", first.getString("content"));
            assertEquals(TestApp.USER_ID, first.getString("from_id"));
            assertEquals("你收到了【1】条消息", bob.nextMessage().getString("content"));

            // leaving the screen ends the loop
            TestApp.destroy(screen);
            // The pause lets any send already in flight arrive before the queue is cleared, so
            // only frames sent after the screen closed are checked.
            Thread.sleep(500);
            bob.frames.clear();
            Object[] frame = bob.frames.poll(1, TimeUnit.SECONDS);
            assertTrue(frame == null || (Byte) frame[0] != 0x03);
        } finally {
            LinkSupport.stop();
        }
    }

    @Test
    public void loadTestTakesAGroup() throws Exception {
        // Only the chosen target is checked here, so a plain login without a link connection is
        // enough.
        Activity screen = fromConsole(TestApp.login(), R.id.pressure_test_layout);
        screen.findViewById(R.id.btn_select_object_msg_pressure_test).performClick();
        Activity selector = TestApp.start(TestApp.nextStartedActivity(5));
        tap(selector, "Select from contacts");
        tap(selector, "群组");
        tap(selector, "Project team");
        assertTrue(selector.isFinishing());
        assertEquals("消息发送给:Project team", ((TextView) screen.findViewById(R.id.tv_info_msg_pressure_test)).getText().toString());
    }

    @Test
    public void uiConfigReloadAndShortcutTests() throws Exception {
        MainActivity main = TestApp.login();
        // the enterprise's own UI configuration, as the server hands it out, is applied by the reload button
        String eCode = SharedPrefManager.getInstance(main).getECode();
        DEnterpriseModel enterprise = DEnterpriseModel.getEnterpriseByECode(eCode);
        // A missing enterprise record for the current code is created, so the reload always finds
        // a configuration to apply.
        if (enterprise == null) {
            // as the enterprise sync keeps it
            enterprise = new DEnterpriseModel();
            enterprise.setECode(eCode);
        }
        // The configuration turns HasAccount off, which the reload button must copy into
        // ATCompileUtil.
        enterprise.setIndiviConfig("<Contact><HasAccount>false</HasAccount></Contact>");
        enterprise.save();
        Activity common = fromConsole(main, R.id.common_test_layout);
        assertTrue(common.findViewById(R.id.send_message).getHeight() > 0);
        // The flag starts true; the finally block puts it back to true so later tests do not see
        // the changed value.
        assertTrue(ATCompileUtil.ATContact.HAS_ACCOUNT);
        try {
            common.findViewById(R.id.btn_load_ui_config).performClick();
            assertFalse(ATCompileUtil.ATContact.HAS_ACCOUNT);
        } finally {
            ATCompileUtil.ATContact.HAS_ACCOUNT = true;
        }

        Activity shortcuts = fromConsole(main, R.id.shortcut_test_layout);
        assertTrue(shortcuts.findViewById(R.id.start_handle_activity).getHeight() > 0);
        shortcuts.findViewById(R.id.set_status_bar_color).performClick();
        assertEquals(Color.BLUE, shortcuts.getWindow().getStatusBarColor());
        shortcuts.findViewById(R.id.start_handle_activity).performClick();
        // The shortcut button starts HandleLinkShortcutActionActivity, checked by the started
        // intent's class name.
        Intent handle = TestApp.nextStartedActivity(2);
        assertEquals(HandleLinkShortcutActionActivity.class.getName(), handle.getComponent().getClassName());

        // the stored-file test fetches a file of the store by its id, logging each step, and removes it again
        File probe = new File(main.getCacheDir(), "probe.bin");
        // A 3000-byte file of zeros is stored to get a real file id for the download screen.
        Files.write(probe.toPath(), new byte[3000]);
        String fileId = FileStorageClient.getInstance().putFile("probe.bin", probe, TestApp.USER_ID, 1, null).getFileId();
        Activity storage = TestApp.start(NormalFragmentActivity.makeIntent(main, TestStorageFileFragment.class));
        TextView log = (TextView) storage.findViewById(R.id.text_view);
        storage.findViewById(R.id.download_view).performClick();
        // With the id field empty, download logs nothing.
        assertEquals("", log.getText().toString());
        ((EditText) storage.findViewById(R.id.edit_view)).setText(fileId);
        storage.findViewById(R.id.download_view).performClick();
        awaitLog(log, "下载成功");
        assertTrue(log.getText().toString().contains("建立连接..."));
        // No test directory remains under the user's root after the success line, so the
        // downloaded file has been removed.
        assertFalse(new File(DirectoryUtil.getUserRootDir() + "/test").exists());
        ((EditText) storage.findViewById(R.id.edit_view)).setText("no-such-file");
        storage.findViewById(R.id.download_view).performClick();
        awaitLog(log, "下载失败:");
        assertFalse(log.getText().toString().contains("下载成功"));
    }

    /**
     * Polls the log up to 200 times, idling the app and sleeping 25 ms each round, and fails with
     * the whole log as the message if the line never appears.
     */
    static void awaitLog(TextView log, String line) throws Exception {
        for (int i = 0; i < 200 && !log.getText().toString().contains(line); i++) {
            TestApp.idle();
            Thread.sleep(25);
        }
        assertTrue(log.getText().toString(), log.getText().toString().contains(line));
    }
}
