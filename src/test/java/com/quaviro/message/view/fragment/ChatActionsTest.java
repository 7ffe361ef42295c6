/*
 * Drives the chat screen after LinkSupport.loginAndConnect, with LinkSupport.Peer objects sending
 * to and receiving from the logged-in user over the link. The tests forward selected messages one
 * by one and merged, and let the link drop a send until it fails before resending it from the
 * message menu. They also tap link, app, location and complex messages to check what each opens,
 * and store a message while ChatConversationManager's lock is held. tearDown empties the link's
 * losing set and stops the link, so neither state leaks into the next test.
 */
package com.quaviro.message.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckedTextView;

import com.google.common.eventbus.Subscribe;
import com.quaviro.message.view.viewholder.MessageViewHolder;
import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.eventbus.BGEventBus;
import com.quaviro.sled.eventbus.event.message.MessageSendResultEvent;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.tcp.link.LinkSupport;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.tcp.send.SendPackage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Acting on messages of a chat: several forwarded at once, a message the link lost retried and resent, rich messages opened. */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest {

    /**
     * The losing set is emptied before the link stops, so a test that fails while dropping
     * messages cannot hand a lossy link to the next test.
     */
    @After
    public void tearDown() throws Exception {
        LinkSupport.tcp().losing.clear();
        LinkSupport.stop();
    }

    @Test
    public void selectedMessagesAreForwardedToAnotherUser() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone");
             LinkSupport.Peer carol = new LinkSupport.Peer("u-carol", "carol-phone")) {
            // sendMessage returns the message id, which the later store lookups use.
            final String first = bob.sendMessage(TestApp.USER_ID, 1, 1, "minutes: ship friday");
            final String second = bob.sendMessage(TestApp.USER_ID, 1, 1, "owner: dana");
            // Both messages must be in the local store before the chat opens, so its list already
            // holds them.
            LinkSupport.await("stored", () -> DMessageModel.getById(first) != null && DMessageModel.getById(second) != null);
            Activity chat = ChatSendTest.openChat(main);
            final View root = chat.getWindow().getDecorView();
            // Waiting for the newer message's row shows the list has been drawn.
            LinkSupport.await("shown", () -> LinkSupport.rowShowing(root, "owner: dana") != null);

            // "more" selects the first; the second is ticked in the list
            LinkSupport.menu(root, "minutes: ship friday", MessageViewHolder.getLongClickMenuMore());
            // Lets selection mode settle before the second row's tick box is clicked.
            TestApp.idle();
            // The null text filter takes the row's CheckedTextView, whatever its text, and the
            // click adds that message to the selection.
            LinkSupport.find(LinkSupport.rowShowing(root, "owner: dana"), CheckedTextView.class, null).performClick();
            chat.findViewById(R.id.forward_selected_view).performClick();
            // Single forwarding sends the selected messages separately, so carol receives two
            // messages.
            ChatMenuTest.pressDialog(chat.getString(R.string.single_forwarding));

            pickCarol(chat);
            // Both contents are joined and checked with contains, so the test does not depend on
            // their order.
            String texts = carol.nextMessage().getString("content") + "\n" + carol.nextMessage().getString("content");
            assertTrue(texts, texts.contains("minutes: ship friday") && texts.contains("owner: dana"));

            // merged: one text message, oldest first, each line under its sender's name
            LinkSupport.menu(root, "minutes: ship friday", MessageViewHolder.getLongClickMenuMore());
            TestApp.idle();
            LinkSupport.find(LinkSupport.rowShowing(root, "owner: dana"), CheckedTextView.class, null).performClick();
            chat.findViewById(R.id.forward_selected_view).performClick();
            ChatMenuTest.pressDialog(chat.getString(R.string.merge_forwarding));
            pickCarol(chat);
            // Each line is the sender's display name, a colon and the text, joined by newlines:
            // two lines for two messages.
            String merged = "Bob Li:minutes: ship friday\nBob Li:owner: dana";
            JSONObject received = carol.nextMessage();
            // The merged result goes out as one plain text message, type 1.
            assertEquals(1, received.getInt("msg_type"));
            assertEquals(merged, received.getString("content"));

            // alice's copy in the chat with carol opens (a double tap) to the full text
            Activity toCarol = ChatFragmentTest.openChat(main, "u-carol", "Carol Wu", 1);
            // The row is found by part of its text, and the TextView inside it must hold the whole
            // merged text.
            View row = LinkSupport.rowShowing(toCarol.getWindow().getDecorView(), "Bob Li:owner: dana");
            View text = LinkSupport.find(row, android.widget.TextView.class, merged);
            // Two clicks in a row count as the double tap that opens the full-screen text view.
            text.performClick();
            text.performClick();
            assertEquals(merged, ((android.widget.TextView) toCarol.findViewById(R.id.chat_txt_full_screen_view)).getText().toString());
        }
    }

    /**
     * Takes the next started activity, the selector opened by forwarding, walks it to carol and
     * confirms the closing dialog with ok.
     */
    static void pickCarol(Activity chat) throws Exception {
        Activity selector = TestApp.start(TestApp.nextStartedActivity(5));
        // The items are tapped in this order because each tap opens the next level of the
        // selector.
        for (String item : new String[]{"Select from contacts", "组织架构", "Quaviro Test Works", "Development", "Carol Wu", "确定"})
            ChatMenuTest.tap(selector, item);
        ChatMenuTest.pressDialog(chat.getString(R.string.ok));
    }

    @Test
    public void lostMessageIsTriedFiveTimesThenResentFromItsMenu() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        // A copy-on-write list lets the event bus add results from another thread while await
        // reads them.
        final List<MessageModel> results = new CopyOnWriteArrayList<MessageModel>();
        Object listener = new Object() {
            @Subscribe
            public void result(MessageSendResultEvent event) {
                results.add(event.getMsg());
            }
        };
        // The listener is registered before the send, so the failure event cannot be missed; the
        // finally block unregisters it.
        BGEventBus.getInstance().registerEventBus(listener);
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            Activity chat = ChatSendTest.openChat(main);
            final View root = chat.getWindow().getDecorView();
            // From here the link drops every package the test user sends.
            LinkSupport.tcp().losing.add(TestApp.USER_ID);
            ChatFragmentTest.send(chat, "are you there");
            final String id = DMessageModel.getLastMsg().getMsgId();
            // the package's own retry interval, shortened from 10 s so the test does not wait a minute
            SendPackage pkg = ((MessageClient) MessageService.getClient()).findPackageByMsgId(id);
            // Only this package's interval is shortened, so only this send retries quickly.
            pkg.setTryInterval(100);
            LinkSupport.await("given up", () -> !results.isEmpty());
            // The lost list records each dropped try, so five entries for the id mean five tries.
            assertEquals(5, java.util.Collections.frequency(LinkSupport.tcp().lost, id));
            assertEquals(id, results.get(0).getMsgId());
            // Send status 2 marks the failed send, as the await below confirms for the stored
            // message.
            assertEquals(2, results.get(0).getSendStatus());
            LinkSupport.await("shown as failed", () -> DMessageModel.getById(id).getSendStatus() == 2);

            // the link carries again; the user resends from the message's menu
            LinkSupport.tcp().losing.clear();
            // Waits for ServerOk so that the resend goes out on a working link.
            LinkSupport.await("link back", () -> MessageService.getClient().getConnectionState()
                    == com.quaviro.sled.tcp.link.ConnectionState.ServerOk);
            LinkSupport.menu(root, "are you there", MessageViewHolder.getLongClickMenuResend());
            JSONObject received = bob.nextMessage();
            // The resend keeps the original msg_id and does not create a new message.
            assertEquals(id, received.getString("msg_id"));
            // Status 3 marks the message as sent.
            LinkSupport.await("sent", () -> DMessageModel.getById(id).getSendStatus() == 3);
        } finally {
            BGEventBus.getInstance().unregisterEventBus(listener);
        }
    }

    @Test
    public void sharedLinkAppMessageAndLocationOpenWhatTheyCarry() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            String url = TestApp.server().url() + "news/42";
            // the brief is what lists show (and a message without one is not shown)
            bob.sendMessage(TestApp.USER_ID, 1, 10, new JSONObject().put("url", url).put("brief", "Figures")
                    .put("msgContent", "Quarterly figures").toString());
            // The action_param is a bracketed action line followed by key=value lines, here asking
            // for the built-in contact selector.
            final String id = bob.sendMessage(TestApp.USER_ID, 1, 11, new JSONObject().put("title", "Pick a reviewer")
                    .put("brief", "Review").put("action_param", "[OpenBuiltIn]\nkey=startContactSelector\ndataType=3").toString());
            final String place = bob.sendMessage(TestApp.USER_ID, 1, 7, new JSONObject().put("addr", "Harbour Office")
                    .put("latitude", 31.2).put("longitude", 121.5).toString());
            // Waits only for the later two messages before opening the chat.
            LinkSupport.await("stored", () -> DMessageModel.getById(id) != null && DMessageModel.getById(place) != null);
            Activity chat = ChatSendTest.openChat(main);

            ChatMenuTest.tap(chat, "Quarterly figures");
            // waitFor returns the intent that started an activity of the given class, with 5 as
            // its limit.
            android.content.Intent web = TestApp.waitFor(com.quaviro.sled.activity.LinkWebviewActivity.class, 5);
            assertEquals(url, web.getStringExtra("url"));

            ChatMenuTest.tap(chat, "Pick a reviewer");
            android.content.Intent app = TestApp.waitFor(com.quaviro.sled.activity.NormalFragmentActivity.class, 5);
            assertEquals(com.quaviro.contact.selector.ContactSelectorFragment.class.getName(),
                    app.getStringExtra(com.quaviro.sled.activity.NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));

            // a location opens on the map screen
            ((com.quaviro.message.view.ChatRecycleView) chat.findViewById(R.id.chat_recycler_view)).scrollToSpecifyMessage(place);
            ChatMenuTest.tap(chat, "Harbour Office");
            android.content.Intent map = TestApp.waitFor(com.quaviro.sled.activity.NormalFragmentActivity.class, 5);
            assertEquals(com.quaviro.sled.activity.BDLocationViewFragment.class.getName(),
                    map.getStringExtra(com.quaviro.sled.activity.NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
            // The latitude must match within 1e-9.
            assertEquals(31.2, map.getDoubleExtra("latitude", 0), 1e-9);
            assertEquals("Harbour Office", map.getStringExtra("addr"));
            // Starts the map screen from the captured intent, so its fragment is actually created.
            TestApp.start(map);
        }
    }

    @Test
    public void receivedMessageIsStoredWhileTheConversationListIsBusy() throws Exception {
        LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            // Reads ChatConversationManager's private lock field by reflection and holds it on the
            // test thread.
            java.lang.reflect.Field lock = com.quaviro.sled.tcp.link.ChatConversationManager.class.getDeclaredField("lock");
            lock.setAccessible(true);
            // held as by a receipt recounting a conversation's unread messages: the store must not keep the database meanwhile
            synchronized (lock.get(com.quaviro.sled.tcp.link.ChatConversationManager.getInstance())) {
                final String id = bob.sendMessage(TestApp.USER_ID, 1, 1, "are you free");
                // The store is polled every 50 ms on a separate thread, because the test thread
                // holds the lock and must not wait on it itself.
                java.util.concurrent.FutureTask<Boolean> stored = new java.util.concurrent.FutureTask<Boolean>(() -> {
                    while (DMessageModel.getById(id) == null)
                        Thread.sleep(50);
                    return true;
                });
                new Thread(stored).start();
                // Waits at most 600 × 50 ms, 30 s, for the stored message to appear.
                for (int i = 0; i < 600 && !stored.isDone(); i++)
                    Thread.sleep(50);
                assertTrue("the database was held until the conversation list was free", stored.isDone());
            }
        }
    }

    /**
     * Builds a type 99 body: the subtype under "type" and the items as the "contents" array.
     */
    static String complex(int type, JSONObject... items) throws Exception {
        return new JSONObject().put("type", type).put("contents", new org.json.JSONArray(java.util.Arrays.asList(items))).toString();
    }

    /**
     * Each item carries its content, action_type 1 and its action_param.
     */
    static JSONObject item(Object content, String action) throws Exception {
        return new JSONObject().put("content", content).put("action_type", 1).put("action_param", action);
    }

    @Test
    public void receivedKindsAreShownByTheirHoldersAndTapsOpenWhatTheyCarry() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        String url = TestApp.server().url();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            String form = new JSONObject().put("key", new JSONObject().put("align", "left")).put("value", new JSONObject()
                    .put("align", "right")).put("data", new org.json.JSONArray().put(new JSONObject().put("key", "Amount").put("value", "120"))).toString();
            String pic = url + "pics/site.png";
            // type, content, holder, the text it shows, the web address a tap on that text opens (none: no tap)
            Object[][] kinds = {
                    {99, complex(2, item("Approvals", url + "approvals"), item("Leave form", url + "leave")), "ComplexFormat", "Approvals", url + "approvals"},
                    {99, complex(3, item("Expense claim", url + "claim").put("display_type", 0), item(form, url + "claim")
                            .put("display_type", 3)), "ComplexLinear", "Expense claim", url + "claim"},
                    {99, complex(5, item(new JSONObject().put("title", "Launch day").put("brief", "All hands at ten"), url + "launch")),
                            "ComplexRichText", "Launch day", url + "launch"},
                    {18, new JSONObject().put("brief", "[Red packet]").put("comments", "Happy new year")
                            .put("action_param", "[OpenUrl]\nurl=" + url + "packet/7").toString(), "RedPacket", "Happy new year", url + "packet/7"},
                    {13, new JSONObject().put("key", "ivr_input").put("value", "Menu please").toString(), "Event", "Menu please", null},
                    {96, new org.json.JSONArray().put(new JSONObject().put("msg_type", 1).put("content", "Site photos")).put(new JSONObject()
                            .put("msg_type", 2).put("content", new JSONObject().put("download_url", pic).toString())).toString(), "Mix", "Site photos", null},
                    {99, new JSONObject(complex(6, item("Price", "[RequestAnswer]\nkey=1\nparams=price"))).put("brief", "Choose a topic")
                            .toString(), "ComplexAutoAnswer", "Choose a topic\r\n【1】Price", null},
                    {99, complex(1, item("<b>Weekly report</b>", url + "report")), "ComplexHtml", null, url + "report"}};
            // Ids are kept in table order, so index i of ids matches row i of kinds.
            final List<String> ids = new java.util.ArrayList<String>();
            for (Object[] kind : kinds)
                ids.add(bob.sendMessage(TestApp.USER_ID, 1, (Integer) kind[0], (String) kind[1]));
            // Waits only for the last message sent.
            LinkSupport.await("stored", () -> DMessageModel.getById(ids.get(ids.size() - 1)) != null);
            Activity chat = ChatSendTest.openChat(main);
            View root = chat.getWindow().getDecorView();
            com.quaviro.message.view.ChatRecycleView list = (com.quaviro.message.view.ChatRecycleView) chat.findViewById(R.id.chat_recycler_view);
            for (int i = 0; i < kinds.length; i++) {
                // Each message is scrolled to first, so its row is bound before it is looked up.
                list.scrollToSpecifyMessage(ids.get(i));
                TestApp.idle();
                String shown = (String) kinds[i][3];
                // The html kind has no shown text (null), so its row is found as the AppWebView
                // instead.
                View row = shown != null ? LinkSupport.rowShowing(root, shown)
                        : LinkSupport.find(root, com.quaviro.message.view.viewholder.ComplexHtmlMessageViewHolder.AppWebView.class, null);
                assertTrue(kinds[i][2] + " not shown", row != null);
                // The holder's class name is the kind name followed by MessageViewHolder, for
                // example ComplexFormatMessageViewHolder.
                assertEquals(kinds[i][2] + "MessageViewHolder", list.findContainingViewHolder(row).getClass().getSimpleName());
                // Kinds with no web address are only checked for their holder, not tapped.
                if (kinds[i][4] == null)
                    continue;
                if (shown != null) {
                    ChatMenuTest.tap(chat, shown);
                } else {
                    // the html is drawn by a web view, which takes a touch (down, up) as a tap
                    assertTrue(org.robolectric.Shadows.shadowOf((android.webkit.WebView) row).getLastLoadDataWithBaseURL().data.contains("Weekly report"));
                    // obtain takes downTime 0, eventTime 0, the action, x 1, y 1 and metaState 0.
                    row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
                    row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
                }
                android.content.Intent web = TestApp.waitFor(com.quaviro.sled.activity.LinkWebviewActivity.class, 5);
                assertEquals(kinds[i][2] + " opened", kinds[i][4], web.getStringExtra("url"));
            }
            // Back at the linear message: its form item, display_type 3, shows the row key Amount.
            list.scrollToSpecifyMessage(ids.get(1));
            TestApp.idle();
            assertTrue(LinkSupport.shows(LinkSupport.rowShowing(root, "Expense claim"), "Amount"));

            // a picture of the mixed message opens in the picture browser
            list.scrollToSpecifyMessage(ids.get(5));
            TestApp.idle();
            ((View) LinkSupport.rowShowing(root, "Site photos").findViewById(R.id.image_view).getParent()).performClick();
            android.content.Intent browser = TestApp.waitFor(com.quaviro.sled.activity.NormalFragmentActivity.class, 5);
            assertEquals(com.quaviro.sled.fragment.ImageBrowserFragment.class.getName(),
                    browser.getStringExtra(com.quaviro.sled.activity.NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
            // The top of fileDataStack holds the browser's files; the one at currIndex has the
            // picture's download url as its disk id.
            assertEquals(pic, com.quaviro.sled.fragment.ImageBrowserFragment.fileDataStack.peek()
                    .get(browser.getIntExtra("currIndex", -1)).getDiskId());

            // the auto-answer's key typed in the chat goes back as an event message carrying it
            ((android.widget.EditText) chat.findViewById(R.id.chat_edit_text)).setText("1");
            chat.findViewById(R.id.chat_btn_send_view).performClick();
            JSONObject answer;
            while ((answer = bob.nextMessage()).getInt("msg_type") == 95) ; // read receipts of what alice saw
            assertEquals(13, answer.getInt("msg_type"));
            // The event content carries the typed key as value and the params from the matching
            // action_param.
            JSONObject content = new JSONObject(answer.getString("content"));
            assertEquals("1", content.getString("value"));
            assertEquals("price", content.getString("params"));
        }
    }
}
