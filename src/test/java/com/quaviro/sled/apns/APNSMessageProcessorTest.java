/*
 * Drives the app's incoming-message handling over a live link: LinkSupport.loginAndConnect logs in
 * and connects, then messages arrive either from a LinkSupport.Peer client or pushed by the link
 * server through deliver(). Each test waits with LinkSupport.await on conditions read from the
 * message store, posted notifications, local broadcasts, the vibrator and the media player,
 * because the handling runs after the send returns. command() and cmd() build control messages
 * (message type 0 with a cmd number and params) that reach each processor. tearDown stops the link
 * after every test, so the next test connects afresh.
 */
package com.quaviro.sled.apns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Base64;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.model.ApplyFriendUserModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.GroupInviteModel;
import com.quaviro.sled.module.ISettingApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.AutoAnswerManager;
import com.quaviro.sled.utils.MessageNotificationManager;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.tcp.link.LinkSupport;
import com.quaviro.sled.util.UserSettingUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.StandInServer;
import standin.server.UamRoutes;

/** Incoming messages as the processor handles them: stored, notified, and control messages acted on. */
@RunWith(RobolectricTestRunner.class)
public class APNSMessageProcessorTest {

    @After
    public void tearDown() throws Exception {
        // Stopping the link after each test keeps one test's connection and queued messages from
        // reaching the next.
        LinkSupport.stop();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static boolean notified(String text) {
        // Searches every posted notification's title and text for the substring. String.valueOf
        // turns a missing extra into "null" instead of throwing, so notifications without a title
        // or text are simply passed over.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            CharSequence body = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (String.valueOf(body).contains(text) || String.valueOf(title).contains(text))
                return true;
        }
        return false;
    }

    @Test
    public void receivedMessageIsNotifiedUntilItsChatIsCleared() throws Exception {
        LinkSupport.loginAndConnect();
        final List<String> toLightApps = new CopyOnWriteArrayList<String>();
        // Records the key extra of every broadcast on this action; a copy-on-write list lets the
        // receiver add while the test thread reads it in await.
        BaseApplication.Instance.registerLocalBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                toLightApps.add(intent.getStringExtra("key"));
            }
        }, new IntentFilter("com.quaviro.action.BT_BROADCAST"));
        // try-with-resources closes the peer's client at the end even when an await fails.
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            // The returned id finds the stored message, while the notice is matched by its text.
            final String id = bob.sendMessage(TestApp.USER_ID, 1, 1, "are you there?");
            LinkSupport.await("notified", () -> DMessageModel.getById(id) != null && notified("are you there?"));
            LinkSupport.await("told light apps", () -> toLightApps.contains("link_receiveMessage"));
            // Cancelling the notifications for the peer's chat must remove the notice posted
            // above.
            APNSMessageProcessor.getInstance(RuntimeEnvironment.getApplication()).cancelNotification(LinkSupport.PEER_ID);
            LinkSupport.await("cleared", () -> !notified("are you there?"));
        }
    }

    @Test
    public void controlMessagesRecallAndTellOfTheDesktop() throws Exception {
        LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            final String id = bob.sendMessage(TestApp.USER_ID, 1, 1, "sent by mistake");
            LinkSupport.await("stored", () -> DMessageModel.getById(id) != null);
            // A cmd 99 control message names the message ids to recall; its params are a JSON
            // string, not a nested object, and it travels as message type 0 instead of 1.
            JSONObject revoke = new JSONObject().put("cmd", 99).put("params", new JSONObject().put("msgIds", id).toString());
            bob.sendMessage(TestApp.USER_ID, 1, 0, revoke.toString());
            final String withdrawn = RuntimeEnvironment.getApplication().getString(R.string.message_has_withdrawn);
            // Recall replaces the stored content with the app's withdrawn text, and the row
            // remains, as getById(id) still finds it.
            LinkSupport.await("withdrawn", () -> withdrawn.equals(DMessageModel.getById(id).getContent()));
        }
        assertFalse(UserSettingUtil.isPcOnline());
        // A second client under the user's own id with the pc device type makes the app report a
        // desktop online; closing it must clear that state and leave nothing queued for the user
        // on the server.
        LinkSupport.Peer pc = new LinkSupport.Peer(TestApp.USER_ID, "alice-pc", "pc");
        LinkSupport.await("desktop online", UserSettingUtil::isPcOnline);
        assertTrue(LinkSupport.tcp().isOnline(TestApp.USER_ID));
        pc.close();
        LinkSupport.await("desktop gone", () -> !UserSettingUtil.isPcOnline());
        assertEquals(0, LinkSupport.tcp().pendingFor(TestApp.USER_ID));
    }

    /** A control message (type 0) from the server to alice, delivered as the link delivers server notices. */
    static String command(String fromId, int fromType, String toId, int toType, JSONObject body) throws Exception {
        // Control messages are message type 0 and carry no extra fields.
        return deliver(0, fromId, fromType, toId, toType, body.toString(), new JSONObject());
    }

    /** A message the server delivers to alice (extra: further fields such as at_user_ids). */
    static String deliver(int msgType, String fromId, int fromType, String toId, int toType, String content,
                          JSONObject extra) throws Exception {
        // A random UUID without dashes gives each message its own id; it is returned so callers
        // can look the stored message up.
        String msgId = UUID.randomUUID().toString().replace("-", "");
        // The message is built in the link's wire shape: companies fixed to the test tenant,
        // unread, sent now, and the content Base64-encoded from UTF-8 without line breaks. Fields
        // in extra are put afterwards and replace these, as to_name and send_time do in the
        // mention test.
        JSONObject msg = new JSONObject().put("msg_id", msgId).put("msg_type", msgType)
                .put("from_id", fromId).put("from_name", fromId).put("from_type", fromType).put("from_company", "quaviro.test")
                .put("to_id", toId).put("to_name", "Alice Chen").put("to_type", toType).put("to_company", "quaviro.test")
                .put("send_time", System.currentTimeMillis()).put("is_read", 0).put("is_count_unread", false)
                .put("content", Base64.encodeToString(content.getBytes("UTF-8"), Base64.NO_WRAP));
        for (java.util.Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            msg.put(key, extra.get(key));
        }
        // push hands the message to the link server for delivery on the user's connection; callers
        // still have to await its effect.
        LinkSupport.tcp().push(TestApp.USER_ID, msg);
        return msgId;
    }

    static JSONObject cmd(int cmd, Object params) throws Exception {
        // params is put as given: a JSONObject nests as an object, while a String such as a JSON
        // array text stays a string.
        return new JSONObject().put("cmd", cmd).put("params", params);
    }

    @Test
    public void controlCommandsOfEachProcessorTakeEffect() throws Exception {
        LinkSupport.loginAndConnect();
        // Collects the bulletin-delete, user-context-change and forbidden-device broadcasts in
        // arrival order; the size checks below expect each step to add exactly one.
        final List<Intent> heard = new CopyOnWriteArrayList<Intent>();
        IntentFilter filter = new IntentFilter(CommonStatic.ACTION_BULLETIN_DELETE);
        filter.addAction("action_user_context_change");
        filter.addAction(CommonStatic.ACTION_FORBID_LOAD_TOAST);
        BaseApplication.Instance.registerLocalBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        String alice = TestApp.USER_ID;
        // service account (AccountProcessor): a friend request and a group invitation are kept for the user
        String apply = command("a-helpdesk", 5, alice, 1, cmd(0x0f, new JSONObject().put("applicantId", "u-carol")
                .put("applicantName", "Carol Wu").put("content", "hello")));
        // The command before this one is a friend request (0x0f) and this one a group invitation
        // (0x11), both from a service account, which is from type 5.
        command("a-helpdesk", 5, alice, 1, cmd(0x11, new JSONObject().put("inviterId", LinkSupport.PEER_ID)
                .put("inviterName", "Bob Li").put("groupId", "g-devs").put("groupName", "Developers")));
        // Once the invitation is kept, the friend request is checked by its stored applicant and
        // by the stored message's keyword, which must name the applicant.
        LinkSupport.await("invite kept", () -> GroupInviteModel.getSingle("g-devs", LinkSupport.PEER_ID, alice) != null);
        assertTrue(ApplyFriendUserModel.isExists("u-carol"));
        assertTrue(DMessageModel.getById(apply).getKeyword().contains("Carol Wu"));
        // private (PrivateProcessor): the inviter withdraws the invitation; the user's data is synced again
        command(LinkSupport.PEER_ID, 1, alice, 1, cmd(20, new JSONObject().put("groupId", "g-devs")));
        // cmd 20 from the inviter sets the invitation's status to 3; the record is updated in
        // place, since getSingle must still find it.
        LinkSupport.await("invite withdrawn", () -> GroupInviteModel.getSingle("g-devs", LinkSupport.PEER_ID, alice).getStatus() == 3);
        command("system", 1, alice, 1, cmd(14, ""));
        // cmd 14 with empty params starts a resync of the user's data, seen as the first
        // broadcast, action_user_context_change.
        LinkSupport.await("user synced", () -> heard.size() == 1 && "action_user_context_change".equals(heard.get(0).getAction()));
        // group (GroupProcessor): a member added by bob is told in the group's chat
        String joined = command(LinkSupport.PEER_ID, 1, "g-project", 2,
                cmd(0, "[{\"user_id\":\"u-dave\",\"user_name\":\"Dave Ma\"}]"));
        // The member-add command goes to the group (to type 2), and its notice is stored in the
        // group's chat, as getTalkWithId shows below.
        LinkSupport.await("member change", () -> DMessageModel.getById(joined) != null
                && DMessageModel.getById(joined).getKeyword().contains("Dave Ma"));
        assertEquals("g-project", DMessageModel.getById(joined).getTalkWithId());
        // organisation (OrgProcessor): a bulletin deleted on the server is dropped
        command("org-dev", 4, alice, 4, cmd(9, "[{\"bulletinId\":\"bl-1\"}]"));
        // cmd 9 from the organisation lists bulletin ids; the deletion is broadcast with the id,
        // as the second broadcast heard.
        LinkSupport.await("bulletin deleted", () -> heard.size() == 2 && "bl-1".equals(heard.get(1).getStringExtra("id")));
        // device security: a command for another device is ignored; one for this device, forbidden on the server, logs out
        String deviceId = DeviceUniqueIdFactory.generateDeviceUniqueId(RuntimeEnvironment.getApplication());
        String other = command("system", 1, alice, 1, cmd(3, new JSONObject().put("deviceId", "another-device")));
        // For another device's id the cmd 3 message is only stored, so the wait is on the stored
        // message and not on a logout.
        LinkSupport.await("other device", () -> DMessageModel.getById(other) != null);
        // The server lists this device as forbidden before the second cmd 3, so that command must
        // log the user out with the forbidden-device toast.
        UamRoutes.devices(StandInServer.get(), alice).put(deviceId, new JSONObject().put("deviceId", deviceId)
                .put("userId", alice).put("status", UamRoutes.DEVICE_FORBIDDEN));
        command("system", 1, alice, 1, cmd(3, new JSONObject().put("deviceId", deviceId)));
        final String forbidden = RuntimeEnvironment.getApplication().getString(R.string.current_user_forbid_device_login);
        LinkSupport.await("logged out", () -> forbidden.equals(ShadowToast.getTextOfLatestToast())
                && !ModuleApiManager.getAuthApi().isLogin());
        // Three broadcasts in all, the resync, the bulletin and the forbidden device: the command
        // for another device added none.
        assertEquals(3, heard.size());
    }

    @Test
    public void notificationsFollowDoNotDisturbVibrationRingLevelAndCategory() throws Exception {
        LinkSupport.loginAndConnect();
        Context app = RuntimeEnvironment.getApplication();
        ISettingApi settings = ModuleApiManager.getSettingApi();
        // Sound and vibration are on and do-not-disturb is off at the start, so the first notice
        // must vibrate with the pattern in buzz.
        settings.setSoundState(app, true);
        settings.setVibrateState(app, true);
        UserSettingUtil.setNoDisturbing(false);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern a vibrating notice is expected to use; each check compares it with the last
        // pattern the vibrator shadow recorded.
        long[] buzz = {100, 200, 100, 300};
        String alice = TestApp.USER_ID;
        // a notice grouped by category: its own title and text, vibrates, and goes when its category is cancelled
        deliver(1, "a-helpdesk", 5, alice, 1, new JSONObject().put("groupBy", new JSONObject().put("id", "wf-1")
                .put("sourceId", "workflow").put("title", "Approvals").put("description", "Leave request")).toString(), new JSONObject());
        LinkSupport.await("grouped notice", () -> notified("Approvals") && notified("Leave request")
                && java.util.Arrays.equals(buzz, shadowOf(vibrator).getPattern()));
        // Cancelling by the groupBy sourceId, workflow, must remove that category's notice.
        ModuleApiManager.getMsgCenterApi().cancelMsgNtfByCategoryId("workflow");
        LinkSupport.await("category cleared", () -> !notified("Approvals"));
        // do-not-disturb over the whole day, then vibration switched off: notified, but no buzz
        UserSettingUtil.setNoDisturbingStartTime("00:00");
        UserSettingUtil.setNoDisturbingEndTime("23:59");
        UserSettingUtil.setNoDisturbing(true);
        // Resetting the vibrator shadow clears the recorded pattern, so the final assert shows
        // whether the quiet or the silent notice vibrated.
        ShadowVibrator.reset();
        deliver(1, LinkSupport.PEER_ID, 1, alice, 1, "quiet hours", new JSONObject());
        LinkSupport.await("quiet notice", () -> notified("quiet hours"));
        UserSettingUtil.setNoDisturbing(false);
        settings.setVibrateState(app, false);
        deliver(1, LinkSupport.PEER_ID, 1, alice, 1, "no buzz", new JSONObject());
        LinkSupport.await("silent notice", () -> notified("no buzz"));
        // an account of a grade rings with the grade sound (ring level above all others)
        DAccountModel helpdesk = DAccountModel.getById("a-helpdesk");
        // Grade 1 on the account's stored record makes its next notice ring with the grade sound.
        helpdesk.setGrade(1);
        helpdesk.save();
        Uri gradeSound = Uri.parse("android.resource://" + app.getPackageName() + "/" + com.quaviro.sled.messagecenter.R.raw._grade_notify);
        // Robolectric's media player needs media info registered for a data source before it can
        // play it; 600000 ms keeps the sound playing while await polls isPlaying.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, gradeSound), new ShadowMediaPlayer.MediaInfo(600000, 0));
        deliver(1, "a-helpdesk", 5, alice, 1, "server down", new JSONObject());
        LinkSupport.await("grade ring", () -> notified("server down") && new MessageNotificationManager().isPlaying());
        // (checked once later batches have run: the quiet and silent ones never buzzed)
        assertFalse(java.util.Arrays.equals(buzz, shadowOf(vibrator).getPattern()));
    }

    @Test
    public void chatNotificationsOffStillNotifyAccountMessages() throws Exception {
        LinkSupport.loginAndConnect();
        // With chat notices off, the chat message delivered first is expected to be handled by the
        // time the account notice shows, so the assert after the wait reads the settled state.
        ModuleApiManager.getSettingApi().setChatMsgState(RuntimeEnvironment.getApplication(), false);
        deliver(1, LinkSupport.PEER_ID, 1, TestApp.USER_ID, 1, "chat while off", new JSONObject());
        deliver(1, "a-helpdesk", 5, TestApp.USER_ID, 1, "ticket closed", new JSONObject());
        LinkSupport.await("account notice", () -> notified("ticket closed"));
        assertFalse(notified("chat while off"));
    }

    @Test
    public void incomingMentionsAndAutoAnswers() throws Exception {
        // the helpdesk takes replies (as its account record on the server says)
        org.json.JSONArray accounts = TestApp.server().state("contacts", new JSONObject()).getJSONArray("accounts");
        // The helpdesk account is marked as taking replies in the server's contact data before
        // login, so the app loads it with that flag.
        for (int i = 0; i < accounts.length(); i++)
            if ("a-helpdesk".equals(accounts.getJSONObject(i).getString("accountId")))
                accounts.getJSONObject(i).put("isAllowReply", true);
        com.quaviro.sled.activity.MainActivity main = LinkSupport.loginAndConnect();
        String alice = TestApp.USER_ID;
        // an @ in a muted group still notifies, marked as such; an @all tags the chat too
        final String first = deliver(1, LinkSupport.PEER_ID, 1, "g-project", 2, "lunch?", new JSONObject().put("to_name", "Project team"));
        LinkSupport.await("group message", () -> DMessageModel.getById(first) != null && notified("lunch?"));
        // Muting the chat and clearing its earlier notice means any notice seen next comes from
        // the messages below.
        ChatConversationManager.getInstance().find("g-project").setNoNotify(true);
        APNSMessageProcessor.getInstance(RuntimeEnvironment.getApplication()).cancelNotification("g-project");
        LinkSupport.await("cleared", () -> !notified("lunch?"));
        deliver(1, LinkSupport.PEER_ID, 1, "g-project", 2, "muted chatter", new JSONObject().put("to_name", "Project team"));
        // (sent later than the chatter: one notice per chat shows its newest message)
        deliver(1, LinkSupport.PEER_ID, 1, "g-project", 2, "@Alice Chen please review", new JSONObject().put("at_user_ids", alice)
                .put("to_name", "Project team").put("send_time", System.currentTimeMillis() + 1000));
        // The mention notice's title is the someone_at_me text followed by the group's to_name,
        // here "Project team".
        final String atMe = RuntimeEnvironment.getApplication().getString(R.string.someone_at_me);
        LinkSupport.await("mention notified", () -> notified("please review") && notified(atMe + "Project team"));
        assertTrue(ChatConversationManager.getInstance().find("g-project").hasAtTag());
        // at_user_ids of ALL addresses every member, and the g-devs chat must then carry an @ tag.
        deliver(1, LinkSupport.PEER_ID, 1, "g-devs", 2, "@all release today", new JSONObject().put("at_user_ids", "ALL"));
        LinkSupport.await("at all", () -> ChatConversationManager.getInstance().find("g-devs") != null
                && ChatConversationManager.getInstance().find("g-devs").hasAtTag());
        // a service account's auto-answer table: typed keys map to the params of its entries
        JSONObject answers = new JSONObject().put("type", 6).put("contents", new org.json.JSONArray()
                .put(new JSONObject().put("action_param", "[Q1]\nkey=1\nparams=vpn"))
                .put(new JSONObject().put("action_param", "[Q2]\nkey=2\nparams=printer")));
        // Message type 99 from the account carries its auto-answer table: type 6, with entries
        // whose action_param gives a section, its key and its params.
        deliver(99, "a-helpdesk", 5, alice, 1, answers.toString(), new JSONObject());
        LinkSupport.await("answers kept", () -> AutoAnswerManager.getInstance().get("a-helpdesk") != null);
        // typing a key in the account's chat sends the answer request in its place
        try (LinkSupport.Peer helpdesk = new LinkSupport.Peer("a-helpdesk", "helpdesk-server")) {
            // Opening the account's chat and sending the key 2 must produce a type 13 request to
            // the helpdesk client, with value 2 and params printer taken from the Q2 entry.
            ModuleApiManager.getMsgCenterApi().goToActivityChat(main, "quaviro.test", "a-helpdesk", "IT Helpdesk", 5);
            final android.app.Activity chat = TestApp.start(TestApp.nextStartedActivity(10));
            ((android.widget.EditText) chat.findViewById(R.id.chat_edit_text)).setText("2");
            chat.findViewById(R.id.chat_btn_send_view).performClick();
            // nextMessage reads the next message the helpdesk client receives, which must be the
            // answer request in place of a chat text.
            JSONObject request = helpdesk.nextMessage();
            assertEquals(13, request.getInt("msg_type"));
            JSONObject answer = new JSONObject(request.getString("content"));
            assertEquals("2", answer.getString("value"));
            assertEquals("printer", answer.getString("params"));
        }
    }
}
