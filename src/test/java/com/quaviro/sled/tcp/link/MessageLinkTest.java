/*
 * Each test drives the app's message link from login onward and checks the result on the server
 * side. It logs in with LinkSupport.loginAndConnect, which returns once MessageService's static
 * client is ServerOk and stays the same client. It then acts through service intents, broadcasts,
 * the client or MessageHelper API, or a LinkSupport.Peer socket. It checks the server's counters
 * (verifies, isOnline, pendingFor), stored DMessageModel rows or event-bus results.
 * LinkSupport.await is the usual wait: it hands recorded service starts to MessageService and
 * advances the main looper until the condition holds.
 */
package com.quaviro.sled.tcp.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.LoginActivity;
import com.quaviro.sled.eventbus.BGEventBus;
import com.quaviro.sled.eventbus.event.message.MessageSendResultEvent;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.receiver.PhoneBootCompleteReceiver;
import com.quaviro.sled.tcp.Client;
import com.quaviro.sled.tcp.send.SendPackage;
import com.google.common.eventbus.Subscribe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/** The message link from the program's start: login, the service's client, verify, and messages through the server. */
@RunWith(RobolectricTestRunner.class)
public class MessageLinkTest {

    @After
    public void tearDown() throws Exception {
        // The client and its thread are static in MessageService, so they are stopped after every
        // test, failed ones too; otherwise the next test's login would find the old link still
        // running.
        LinkSupport.stop();
    }

    /**
     * Under Robolectric this start is only recorded; MessageService sees it when
     * LinkSupport.runStartedServices (run inside await) hands it over, and only actions containing
     * ".action.APNS_" are handed on.
     */
    static void startService(String action) {
        Intent intent = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        RuntimeEnvironment.getApplication().startService(intent);
    }

    @Test
    public void linkVerifiesKeepsAliveAndReconnects() throws Exception {
        LinkSupport.loginAndConnect();
        assertTrue(LinkSupport.tcp().isOnline(TestApp.USER_ID));
        final LinkMessageClient client = (LinkMessageClient) MessageService.getClient();

        // the screen turns on: a heartbeat goes out and the server's answer starts it over
        final SendPackage heartbeat = client.getHeartbeatPackage();
        // Taken before the broadcast, so lastSendTime >= before proves a heartbeat was sent after
        // the screen turned on, and tryCount back at 0 proves the server's answer reset it.
        final long before = System.currentTimeMillis();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        LinkSupport.await("heartbeat answered", () -> heartbeat.getLastSendTime() >= before && heartbeat.getTryCount() == 0);

        // a reconnect asked of the service drops the socket and verifies again
        final int verifies = LinkSupport.tcp().verifies.get();
        // The verify count is captured first, so a rise shows a fresh verify and not the one from
        // login.
        startService(CommonStatic.ACTION_APNS_RECONNECT_SERVICE);
        LinkSupport.await("verified again", () -> LinkSupport.tcp().verifies.get() > verifies
                && client.getConnectionState() == ConnectionState.ServerOk);
        // The reconnect reuses the same client object rather than building a new one.
        assertTrue(MessageService.getClient() == client);

        // after the phone boots, the receiver starts the service again
        new PhoneBootCompleteReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver's start is only recorded and not run here, so its action is read from the
        // queue of started services.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CommonStatic.ACTION_APNS_START_SERVICE, started.getAction());
    }

    @Test
    public void aReturningNetworkRebuildsTheLink() throws Exception {
        LinkSupport.loginAndConnect();
        final LinkMessageClient client = (LinkMessageClient) MessageService.getClient();
        final int verifies = LinkSupport.tcp().verifies.get();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        LinkSupport.await("verified again", () -> LinkSupport.tcp().verifies.get() > verifies
                && client.getConnectionState() == ConnectionState.ServerOk);
    }

    @Test
    public void messageGoesBetweenTwoUsers() throws Exception {
        LinkSupport.loginAndConnect();
        // Filled by the subscriber while await's condition reads it.
        final List<MessageModel> results = new CopyOnWriteArrayList<MessageModel>();
        Object listener = new Object() {
            @Subscribe
            public void result(MessageSendResultEvent event) {
                results.add(event.getMsg());
            }
        };
        // Unregistered in finally so the listener does not pick up send results in later tests.
        BGEventBus.getInstance().registerEventBus(listener);
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            MessageModel msg = LinkMessageClient.createMsgModelStatic("quaviro.test", LinkSupport.PEER_ID, LinkSupport.PEER_NAME, 1, 1, "hello bob");
            // Both callbacks are null; the outcome is observed only through the
            // MessageSendResultEvent caught above.
            MessageService.getClient().sendDMessage(msg.toDModel(), null, null);
            // nextMessage also acknowledges the frame with a 0x0d receipt, so nothing stays kept
            // for bob.
            JSONObject received = bob.nextMessage();
            assertEquals("hello bob", received.getString("content"));
            assertEquals(TestApp.USER_ID, received.getString("from_id"));
            LinkSupport.await("send result", () -> !results.isEmpty());
            assertEquals(3, results.get(0).getSendStatus());
            // The stored send time must equal the send_time that reached bob.
            assertEquals(received.getLong("send_time"), results.get(0).getSendTime());

            final String id = bob.sendMessage(TestApp.USER_ID, 1, 1, "hello alice");
            LinkSupport.await("message stored", () -> DMessageModel.getById(id) != null);
            DMessageModel stored = DMessageModel.getById(id);
            assertEquals("hello alice", stored.getContent());
            assertEquals(LinkSupport.PEER_ID, stored.getTalkWithId());
            // the receipt for it reached the server: nothing is kept for alice any more
            LinkSupport.await("receipt", () -> LinkSupport.tcp().pendingFor(TestApp.USER_ID) == 0);
        } finally {
            BGEventBus.getInstance().unregisterEventBus(listener);
        }
    }

    @Test
    public void offlineMessagesArriveInSectionsAfterStart() throws Exception {
        LinkSupport.loginAndConnect();
        final Client<?> old = (Client<?>) MessageService.getClient();
        // Waiting until the old client's thread ended and the server shows alice offline makes the
        // server keep bob's messages instead of pushing them.
        startService(CommonStatic.ACTION_APNS_STOP_SERVICE);
        LinkSupport.await("link stopped", () -> !old.isRunning() && !LinkSupport.tcp().isOnline(TestApp.USER_ID));
        String last = null;
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            for (int i = 0; i < 25; i++)
                last = bob.sendMessage(TestApp.USER_ID, 1, 1, "while away " + i);
            final String lastId = last;
            // Exactly 25 kept proves none slipped through to alice before the restart.
            LinkSupport.await("kept for alice", () -> LinkSupport.tcp().pendingFor(TestApp.USER_ID) == 25);
            startService(CommonStatic.ACTION_APNS_START_SERVICE);
            // The last id stored and nothing kept means every one of the 25 arrived and was
            // acknowledged after the new start.
            LinkSupport.await("all delivered", () -> DMessageModel.getById(lastId) != null
                    && LinkSupport.tcp().pendingFor(TestApp.USER_ID) == 0);
            assertFalse(((LinkMessageClient) MessageService.getClient()).isOffLine());
        }
    }

    @Test
    public void clearingTheHistoryTellsTheServer() throws Exception {
        com.quaviro.sled.activity.MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            final String id = bob.sendMessage(TestApp.USER_ID, 1, 1, "old news");
            // stored; its receipt waits for the service (not run here), so the server still keeps it
            for (int i = 0; i < 300 && DMessageModel.getById(id) == null; i++) {
                TestApp.idle();
                Thread.sleep(50);
            }
            assertEquals(1, LinkSupport.tcp().pendingFor(TestApp.USER_ID));
            ModuleApiManager.getSettingApi().goClearChatFragment(main);
            android.app.Activity clear = TestApp.start(TestApp.nextStartedActivity(5));
            java.util.ArrayList<android.view.View> found = new java.util.ArrayList<android.view.View>();
            clear.getWindow().getDecorView().findViewsWithText(found, "清空聊天记录", android.view.View.FIND_VIEWS_WITH_TEXT);
            // Several views may show the text; only the one with a click listener is clicked.
            for (android.view.View view : found)
                if (view.hasOnClickListeners())
                    view.performClick();
            // Confirms the clear in its dialog.
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Again without running services, so pending falling to 0 can only come from the clear
            // itself telling the server.
            for (int i = 0; i < 300 && LinkSupport.tcp().pendingFor(TestApp.USER_ID) > 0; i++) {
                TestApp.idle();
                Thread.sleep(50);
            }
            assertEquals(0, LinkSupport.tcp().pendingFor(TestApp.USER_ID));
            assertEquals(null, DMessageModel.getById(id));
        }
    }

    @Test
    public void recallAndReadReceiptReachThePeer() throws Exception {
        LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            MessageModel msg = LinkMessageClient.createMsgModelStatic("quaviro.test", LinkSupport.PEER_ID, LinkSupport.PEER_NAME, 1, 1, "oops");
            final DMessageModel mine = msg.toDModel();
            // Unlike sendDMessage above, this both stores the message and sends it, so it has a
            // local row to recall.
            com.quaviro.sled.msgctr.MessageHelper.saveAndSendMessage(mine);
            bob.nextMessage();
            final AtomicBoolean recalled = new AtomicBoolean();
            com.quaviro.sled.msgctr.MessageHelper.cancelMessage(mine, () -> recalled.set(true), null);
            JSONObject revoke = bob.nextMessage();
            // The recall reaches bob as a message of msg_type 66 whose content is the recalled
            // message's id.
            assertEquals(66, revoke.getInt("msg_type"));
            assertEquals(mine.getMsgId(), revoke.getString("content"));
            LinkSupport.await("recall confirmed", recalled::get);

            // a message of bob: alice cannot recall it, and reading it sends bob a read notice
            final String id = bob.sendMessage(TestApp.USER_ID, 1, 1, "please confirm");
            LinkSupport.await("stored", () -> DMessageModel.getById(id) != null);
            // A one-element array lets the lambda set the failure text while the local stays
            // effectively final.
            final String[] failure = new String[1];
            // No success callback is given; the refusal shows up only through the failure
            // callback.
            com.quaviro.sled.msgctr.MessageHelper.cancelMessage(DMessageModel.getById(id), null, error -> failure[0] = error);
            LinkSupport.await("recall of another's message refused", () -> failure[0] != null);
            com.quaviro.sled.msgctr.MessageHelper.sendRecReceiptReadedInstruct(DMessageModel.getById(id));
            JSONObject read = bob.nextMessage();
            assertEquals(95, read.getInt("msg_type"));
            // The read notice's content is JSON whose readMsgIds holds just this one id.
            assertEquals(id, new JSONObject(read.getString("content")).getString("readMsgIds"));
        }
    }

    @Test
    public void loginOnAnotherDeviceLogsOut() throws Exception {
        LinkSupport.loginAndConnect();
        // The peer verifies with alice's own user id from a second device, which logs out the
        // app's session.
        try (LinkSupport.Peer other = new LinkSupport.Peer(TestApp.USER_ID, "alice-tablet")) {
            LinkSupport.await("logged out", () -> !ModuleApiManager.getAuthApi().isLogin());
            assertNotNull(LoginActivity.forceLogoutInfo);
            // "android" is the DeviceName the Peer sent in its verify, so the logout reports the
            // device that logged in.
            assertEquals("android", LoginActivity.forceLogoutInfo.device);
        }
    }

    @Test
    public void logoutIsConfirmed() throws Exception {
        LinkSupport.loginAndConnect();
        final AtomicBoolean done = new AtomicBoolean();
        // Logout finishes in two steps: the success callback first, then the server dropping
        // alice's session.
        MessageService.getClient().logout(() -> done.set(true), null);
        LinkSupport.await("logout confirmed", done::get);
        LinkSupport.await("session closed", () -> !LinkSupport.tcp().isOnline(TestApp.USER_ID));
    }
}
