/*
 * Robolectric tests that log in against the test server with LinkSupport.loginAndConnect and check
 * how a conversation opens, shows its messages and sends text. A LinkSupport.Peer connects as the
 * other party. It sends messages whose ids the tests poll in DMessageModel, and nextMessage reads
 * what the client sent back to it. The tests wait on the chat activity's view tree or the Messages
 * tab of MainActivity with LinkSupport.await, then act through clicks, long-press menus and picker
 * results. The static helpers openChat, send, storedVideo and assertPlays are also used by
 * ChatMenuTest and ChatSendTest, so changing them changes those tests. LinkSupport.stop is called
 * after every test.
 */
package com.quaviro.message.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.message.view.viewholder.MessageViewHolder;
import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.ChatFragmentInstanceActivity;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.tcp.link.LinkSupport;
import com.quaviro.sled.view.MyVideoView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Map;

/** A conversation opened as the app opens it (message-centre API), its history, and sending from it. */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    /**
     * JUnit runs this after every test, including a failing one, so LinkSupport.stop is reached
     * even when an assertion throws inside a test.
     */
    @After
    public void tearDown() throws Exception {
        LinkSupport.stop();
    }

    /**
     * Asks the message-centre API to open the chat the way the app does, with the app id
     * "quaviro.test" and the given conversation id, name and type passed through unchanged
     * (callers use types 1, 2 and 5). Robolectric records started activities without launching
     * them, so the next started Intent is taken with TestApp.nextStartedActivity(10) and launched
     * by hand with TestApp.start, which returns the activity.
     */
    static Activity openChat(MainActivity main, String id, String name, int type) throws Exception {
        ModuleApiManager.getMsgCenterApi().goToActivityChat(main, "quaviro.test", id, name, type);
        return TestApp.start(TestApp.nextStartedActivity(10));
    }

    @Test
    public void openChatShowsMessageAndSendsText() throws Exception {
        // Every test in this class begins by logging in, and the returned MainActivity hosts the
        // Messages tab that some tests inspect.
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            // sendMessage returns the new message's id, which is polled in DMessageModel until the
            // client has stored it, so the chat opens with that message already in its local
            // history.
            final String id = bob.sendMessage(TestApp.USER_ID, 1, 1, "hello alice");
            LinkSupport.await("message stored", () -> DMessageModel.getById(id) != null);

            final Activity chat = openChat(main, LinkSupport.PEER_ID, LinkSupport.PEER_NAME, 1);
            final View root = chat.getWindow().getDecorView();
            // LinkSupport.shows is evaluated on the decor view again at each poll, so the check
            // passes once the list has bound the row.
            LinkSupport.await("message shown", () -> LinkSupport.shows(root, "hello alice"));
            // The face toggle and the grid-menu toggle of the input bar must both be shown in a
            // one-to-one chat.
            TestApp.assertButtonsShow(chat, R.id.chat_btn_toggle_face_view, R.id.chat_btn_toggle_grid_menu_view);

            send(chat, "hi bob");
            // nextMessage returns the next message the peer receives, as JSON; its content field
            // holds the typed text unchanged.
            JSONObject received = bob.nextMessage();
            assertEquals("hi bob", received.getString("content"));
            LinkSupport.await("sent message shown", () -> LinkSupport.shows(root, "hi bob"));
            // The older received message must still be shown after the list has added the sent
            // one.
            assertTrue(LinkSupport.shows(root, "hello alice"));
        }
    }

    @Test
    public void conversationTappedInTheMessagesTabOpensItsChat() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            // The message is stored while the peer is connected; the peer is closed before the tab
            // is inspected, so the tab works from local data.
            final String id = bob.sendMessage(TestApp.USER_ID, 1, 1, "lunch at noon");
            LinkSupport.await("stored", () -> DMessageModel.getById(id) != null);
        }
        final View tab = main.getWindow().getDecorView();
        // The row is looked up again for the click instead of reusing the awaited one, since
        // rowShowing walks the current view tree at each call.
        LinkSupport.await("listed", () -> LinkSupport.rowShowing(tab, "lunch at noon") != null);
        LinkSupport.rowShowing(tab, "lunch at noon").performClick();
        // The click starts the chat by Intent, which is picked up within 10 and started by hand
        // like in openChat.
        final View root = TestApp.start(TestApp.nextStartedActivity(10)).getWindow().getDecorView();
        LinkSupport.await("message shown", () -> LinkSupport.shows(root, "lunch at noon"));
    }

    @Test
    public void messagesTabShowsTheRenameTip() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            // Two group messages under the id g-project: an ordinary text that names the group in
            // to_name, then one whose content is the JSON object with cmd 5 and whose to_name is
            // the new name.
            bob.sendMessage("g-project", 2, 1, "a new name?", new JSONObject().put("to_name", "Project team"));
            final String id = bob.sendMessage("g-project", 2, 0, "{\"cmd\":5}", new JSONObject().put("to_name", "Renamed team"));
            // Only the second message's id is awaited; the first one was sent earlier on the same
            // connection.
            LinkSupport.await("stored", () -> DMessageModel.getById(id) != null);
        }
        final View tab = main.getWindow().getDecorView();
        // The expected text is built from the app's own string resource with the peer's name and
        // the new group name, so the check follows the resource's wording.
        final String tip = main.getString(R.string.who_modify_group_named, LinkSupport.PEER_NAME, "Renamed team");
        LinkSupport.await("tip listed", () -> LinkSupport.shows(tab, tip));
    }

    /** A long press on a Messages tab row pins the chat to the top and unpins it, on the server too, and deletes it from the tab. */
    @Test
    public void messagesTabRowIsPinnedAndDeletedByLongPress() throws Exception {
        // Logs in, then has the peer create two conversations in order: the one-to-one chat first,
        // then the group chat, so the group row is the newer one.
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            final String older = bob.sendMessage(TestApp.USER_ID, 1, 1, "pin me");
            LinkSupport.await("stored", () -> DMessageModel.getById(older) != null);
            final String newer = bob.sendMessage("g-project", 2, 1, "newer in the group", new JSONObject().put("to_name", "Project team"));
            LinkSupport.await("stored", () -> DMessageModel.getById(newer) != null);
        }
        final View tab = main.getWindow().getDecorView();
        // The first RecyclerView found in the main window is taken as the conversation list;
        // getChildAt(0) is its topmost attached row, which the checks below use to read the order.
        final ViewGroup list = (ViewGroup) LinkSupport.find(tab, RecyclerView.class, null);
        // Before any pin the list is ordered newest first, so the group row must be on top.
        LinkSupport.await("newest first", () -> LinkSupport.shows(list.getChildAt(0), "newer in the group"));
        LinkSupport.menu(tab, "pin me", main.getString(R.string.top_message));
        LinkSupport.await("pinned first", () -> LinkSupport.shows(list.getChildAt(0), "pin me"));
        // The server's live pin map, keyed by user id and then conversation id, is held by
        // reference, so the awaits below see the server's later changes.
        final Map<String, Map<String, Long>> sticks = TestApp.server().state("msgSticks", null);
        // A missing user entry and a missing conversation key both count as not yet pinned, so the
        // await keeps polling until the pin request has reached the server.
        LinkSupport.await("pinned on the server", () -> sticks.get(TestApp.USER_ID) != null && sticks.get(TestApp.USER_ID).containsKey(LinkSupport.PEER_ID));
        LinkSupport.menu(tab, "pin me", main.getString(R.string.cancel_top));
        // Unpinning must restore the newest-first order and remove the key from the same map; the
        // user's inner map exists since the pin, so it is not checked for null here.
        LinkSupport.await("unpinned", () -> LinkSupport.shows(list.getChildAt(0), "newer in the group") && !sticks.get(TestApp.USER_ID).containsKey(LinkSupport.PEER_ID));

        LinkSupport.menu(tab, "pin me", main.getString(R.string.delete_message));
        // Deleting removes only the long-pressed row; the group row must stay listed.
        LinkSupport.await("deleted", () -> LinkSupport.rowShowing(tab, "pin me") == null && LinkSupport.rowShowing(tab, "newer in the group") != null);
    }

    /** A group muted, made sticky and pinned on the server before its first message here: the conversation that message creates takes all three. */
    @Test
    public void newConversationTakesTheServersMuteAndPins() throws Exception {
        // Edits the first group of the server's contacts state in place, before logging in. The
        // same state object is reset in the finally block.
        JSONObject project = TestApp.server().state("contacts", new JSONObject()).getJSONArray("groups").getJSONObject(0);
        final Map<String, Map<String, Long>> sticks = TestApp.server().state("msgSticks", null);
        project.put("msgReceiveType", 1).put("isSticky", true);
        // Stores a pin time of 1000 for g-project under the user; the singleton map is copied into
        // a HashMap because singletonMap alone cannot be modified.
        sticks.put(TestApp.USER_ID, new java.util.HashMap<>(java.util.Collections.singletonMap("g-project", 1000L)));
        try {
            LinkSupport.loginAndConnect();
            try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
                bob.sendMessage("g-project", 2, 1, "muted and pinned", new JSONObject().put("to_name", "Project team"));
                // find returns null until the incoming message has created the conversation.
                LinkSupport.await("listed", () -> ChatConversationManager.getInstance().find("g-project") != null);
            }
            DChatConversationModel conversation = ChatConversationManager.getInstance().find("g-project");
            // The client's new conversation must carry both flags set on the server group, and its
            // top time must be the 1000 stored in msgSticks.
            assertTrue(conversation.isNoNotify() && conversation.isForcedTop());
            assertEquals(1000L, conversation.getTopTime().getTime());
            // The conversation is muted, so its unread message adds nothing and the total unread
            // count stays 0.
            assertEquals("its unread is not in the tab badge", 0, ChatConversationManager.getInstance().getUnreadCount());
        } finally {
            // The server state outlives this test, so the two group flags and the user's pins are
            // removed even when an assertion above fails.
            project.remove("msgReceiveType");
            project.remove("isSticky");
            sticks.remove(TestApp.USER_ID);
        }
    }

    /** A chat with a service account the server no longer knows (its sync fails): a text typed there is still sent. */
    @Test
    public void textIsSentToAServiceAccountThatDidNotSync() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        // Opens a chat with the id acct-closed, the name "Closed account" and type 5, with no peer
        // connected.
        Activity chat = openChat(main, "acct-closed", "Closed account", 5);
        send(chat, "is this still read?");
        final View root = chat.getWindow().getDecorView();
        // The sent text must appear as a row in the chat.
        LinkSupport.await("shown", () -> LinkSupport.rowShowing(root, "is this still read?") != null);
    }

    /** A long sent text wraps inside the screen beside one's photo, its bubble shown whole. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longSentTextLiesInsideTheScreen() throws Exception {
        // The native graphics mode makes Robolectric measure and lay out text, so the bubble's
        // real width and wrapping can be compared with the window.
        MainActivity main = LinkSupport.loginAndConnect();
        Activity chat = openChat(main, LinkSupport.PEER_ID, LinkSupport.PEER_NAME, 1);
        final String text = "V6-sign here: kiln rota for next week, and the glaze order";
        send(chat, text);
        final View root = chat.getWindow().getDecorView();
        LinkSupport.await("shown", () -> LinkSupport.rowShowing(root, text) != null);
        // The bubble is the content_layout view inside the row that shows the text.
        View bubble = LinkSupport.rowShowing(root, text).findViewById(R.id.content_layout);
        android.graphics.Rect shown = new android.graphics.Rect();
        // getGlobalVisibleRect returns false when no part of the view is visible. The visible
        // width must equal the bubble's full width, so nothing is clipped. Its right edge must
        // also be within the window width.
        assertTrue(bubble.getGlobalVisibleRect(shown) && shown.width() == bubble.getWidth() && shown.right <= root.getWidth());
    }

    /** One's own last message in a group reads "Me: text" (a file "Me: [File]name") in the Messages tab, as another sender's reads "name: text". */
    @Test
    public void ownGroupMessageIsPrefixedMeInTheMessagesTab() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        // Opens the group g-project as a chat of type 2 so that the tab's last-message line
        // carries a sender prefix.
        Activity chat = openChat(main, "g-project", "Project team", 2);
        send(chat, "standup at 10");
        final View tab = main.getWindow().getDecorView();
        LinkSupport.await("listed", () -> LinkSupport.shows(tab, "Me: standup at 10"));
        ChatSendTest.press(chat, chat.getString(R.string.file));
        // The file item starts a picker for a result; the test answers it directly with a paths
        // array holding one cache file, the form this chat takes from the file picker.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("paths", new String[]{ChatSendTest.file(chat, "rota.csv", "kiln,Mon".getBytes("UTF-8")).getAbsolutePath()}));
        // The tab's line must change from the text to the file summary, which shows the file name
        // after the prefix.
        LinkSupport.await("the file listed", () -> LinkSupport.shows(tab, "Me: [File]rota.csv"));
    }

    /** A video bob sends, tapped, opens on the video page and plays, as one's own sent video does. */
    @Test
    public void receivedVideoPlays() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            // The content names the stored file id as download_url, so the player opens the same
            // address that storedVideo registered with ShadowMediaPlayer.
            final String id = bob.sendMessage(TestApp.USER_ID, 1, 5, new JSONObject().put("download_url", storedVideo(main))
                    .put("file_name", "clip.mp4").put("extension", "mp4").toString());
            LinkSupport.await("stored", () -> DMessageModel.getById(id) != null);
        }
        final View root = openChat(main, LinkSupport.PEER_ID, LinkSupport.PEER_NAME, 1).getWindow().getDecorView();
        // Waits until a row with a video thumbnail view has been bound.
        LinkSupport.await("shown", () -> root.findViewById(R.id.thumb_view) != null);
        root.findViewById(R.id.thumb_view).performClick();
        // The tap starts a NormalFragmentActivity; waitFor takes its Intent within 10, and the
        // started page is handed to assertPlays.
        assertPlays(TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 10)));
    }

    /** A short video in the file store, its id; the device's player opens it at the store's address (Robolectric decodes nothing). */
    public static String storedVideo(Context context) throws Exception {
        // Writes a few bytes to clip.mp4 in the cache directory and uploads them through
        // FileStorageClient. It then registers media info of 1000 ms length with no preparation
        // delay for the test server's getFile address of that id. The player can only prepare that
        // source when the address it is given matches this one exactly. Returns the file id, which
        // a message names as download_url.
        java.io.File clip = new java.io.File(context.getCacheDir(), "clip.mp4");
        java.nio.file.Files.write(clip.toPath(), "....ftypmp42-video-".getBytes("UTF-8"));
        String fileId = FileStorageClient.getInstance().putFile("clip.mp4", clip, null, null, null).getFileId();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestApp.server().url() + "store/store/getFile?fileId=" + fileId),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        return fileId;
    }

    /** The page's video plays once the screen gives it its surface. */
    public static void assertPlays(Activity page) throws Exception {
        // Robolectric draws nothing, so the surface callback is called by hand with a new
        // SurfaceTexture and a 320 by 240 size, and the test then polls isPlaying until the view
        // reports playback.
        final MyVideoView video = page.findViewById(R.id.video_view);
        video.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        LinkSupport.await("playing", video::isPlaying);
    }

    /**
     * Sets the text once, then clicks send at every poll until the input field is empty. Retrying
     * covers any click that leaves the text in place. An empty field is taken as proof the text
     * was taken for sending, and callers then read it on the peer side.
     */
    static void send(final Activity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.chat_edit_text)).setText(text);
        LinkSupport.await("sent", () -> {
            chat.findViewById(R.id.chat_btn_send_view).performClick();
            return ((EditText) chat.findViewById(R.id.chat_edit_text)).getText().length() == 0;
        });
    }

    @Test
    public void copyReplyRecallAndDeleteFromTheMessageMenu() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            final String id = bob.sendMessage(TestApp.USER_ID, 1, 1, "meeting at 3");
            LinkSupport.await("stored", () -> DMessageModel.getById(id) != null);
            Activity chat = openChat(main, LinkSupport.PEER_ID, LinkSupport.PEER_NAME, 1);
            final View root = chat.getWindow().getDecorView();
            LinkSupport.await("shown", () -> LinkSupport.rowShowing(root, "meeting at 3") != null);

            // The long-press menu labels come from MessageViewHolder, so the test uses the same
            // wording as the menu.
            LinkSupport.menu(root, "meeting at 3", MessageViewHolder.getLongClickMenuCopy());
            ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
            // String.valueOf turns a missing clip into the text "null", so the comparison fails
            // instead of throwing.
            assertEquals("meeting at 3", String.valueOf(clipboard.getText()));

            LinkSupport.menu(root, "meeting at 3", MessageViewHolder.getLongClickMenuReply());
            send(chat, "fine by me");
            JSONObject reply = bob.nextMessage();
            // The reply menu puts the chat into reply mode, so the next sent text carries the id
            // of the message replied to in reply_msg_id.
            assertEquals(id, reply.getString("reply_msg_id"));

            final String mine = reply.getString("msg_id");
            // The own message must reach send status 3 and be shown before it can be recalled from
            // its menu.
            LinkSupport.await("own message sent", () -> DMessageModel.getById(mine).getSendStatus() == 3
                    && LinkSupport.rowShowing(root, "fine by me") != null);
            LinkSupport.menu(root, "fine by me", MessageViewHolder.getLongClickMenuCancel());
            JSONObject revoke = bob.nextMessage();
            // The recall reaches the peer as a message of type 66 whose content is the recalled
            // message's id.
            assertEquals(66, revoke.getInt("msg_type"));
            assertEquals(mine, revoke.getString("content"));
            final String withdrawn = chat.getString(R.string.you_withdraw_a_msg);
            // The recalled row is replaced by the app's withdrawn notice, and the original text is
            // no longer shown.
            LinkSupport.await("recalled", () -> LinkSupport.shows(root, withdrawn) && !LinkSupport.shows(root, "fine by me"));

            // deleted at once; the server keeps its copy, which a later page of its history may bring back
            final android.support.v4.widget.SwipeRefreshLayout paging = chat.findViewById(R.id.swipe_refresh_layout);
            // Waits for any history page load to end, so no page that is still loading brings the
            // server's copy back before the deletion is checked.
            LinkSupport.await("paged", () -> !paging.isRefreshing());
            LinkSupport.menu(root, "meeting at 3", MessageViewHolder.getLongClickMenuDelete());
            // The local message is gone right after the menu action, checked without waiting.
            assertNull(DMessageModel.getById(id));
        }
    }

    @Test
    public void draftStaysAndServerHistoryLoads() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        final String id;
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            id = bob.sendMessage(TestApp.USER_ID, 1, 1, "kept on the server");
            LinkSupport.await("stored", () -> DMessageModel.getById(id) != null);
        }
        ModuleApiManager.getMsgCenterApi().goToActivityChat(main, "quaviro.test", LinkSupport.PEER_ID, LinkSupport.PEER_NAME, 1);
        // The chat is built with Robolectric.buildActivity instead of TestApp.start so the test
        // keeps its controller and can take the activity through its lifecycle.
        ActivityController<?> first = Robolectric.buildActivity(ChatFragmentInstanceActivity.class, TestApp.nextStartedActivity(10)).setup();
        ((EditText) first.get().findViewById(R.id.chat_edit_text)).setText("half written");
        // The full pause, stop and destroy sequence lets the chat keep the half-written text, and
        // the check after reopening depends on that.
        first.pause().stop().destroy();

        // the local copy is gone; the chat pages it back from the server
        DMessageModel.delete(LinkSupport.PEER_ID);
        Activity chat = openChat(main, LinkSupport.PEER_ID, LinkSupport.PEER_NAME, 1);
        // The draft is in the input field as soon as the new activity is started, with no waiting.
        assertEquals("half written", ((EditText) chat.findViewById(R.id.chat_edit_text)).getText().toString());
        final View root = chat.getWindow().getDecorView();
        // The message is no longer stored locally, so whatever shows it later has come from the
        // server.
        assertNull(DMessageModel.getById(id));
        final ChatRecycleView list = chat.findViewById(R.id.chat_recycler_view);
        // Each poll either finds the row or asks the list to load another page, so pages keep
        // being requested until the server's message is shown.
        LinkSupport.await("history loaded", () -> {
            if (LinkSupport.rowShowing(root, "kept on the server") != null)
                return true;
            list.load();
            return false;
        });
        // Loading the page also stores the message locally again under the same id, with its
        // content unchanged.
        assertEquals("kept on the server", DMessageModel.getById(id).getContent());
    }

    @Test
    public void burnAfterReadingIsShownOnceAndReported() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            // The extra field is_delete_after_read is set to true on this one message.
            final String id = bob.sendMessage(TestApp.USER_ID, 1, 1, "the door code is 4711",
                    new JSONObject().put("is_delete_after_read", true));
            LinkSupport.await("stored", () -> DMessageModel.getById(id) != null);
            // the Messages tab does not show it either
            final View tab = main.getWindow().getDecorView();
            // The tab shows the resource's burn label in square brackets in place of the content.
            final String burnMark = "[" + main.getString(R.string.delete_after_read_message) + "]";
            LinkSupport.await("marked in the tab", () -> LinkSupport.rowShowing(tab, burnMark) != null);
            // No part of the secret text may appear in the tab, or below in the chat, before the
            // message is opened.
            assertFalse(LinkSupport.shows(tab, "4711"));
            Activity chat = openChat(main, LinkSupport.PEER_ID, LinkSupport.PEER_NAME, 1);
            final View root = chat.getWindow().getDecorView();
            final String label = chat.getString(R.string.p4_burn_after_reading_tap);
            // The chat shows the row as a label to tap instead of the text.
            LinkSupport.await("collapsed", () -> LinkSupport.shows(root, label));
            assertFalse(LinkSupport.shows(root, "4711"));

            ((View) LinkSupport.find(LinkSupport.rowShowing(root, label), android.widget.TextView.class, label).getParent()).performClick();
            // The tap went to the label's parent, found through the row showing the label. The
            // viewer it starts is built with its controller kept, so it can be torn down after its
            // close button is clicked.
            ActivityController<?> viewer = Robolectric.buildActivity(NormalFragmentActivity.class, TestApp.nextStartedActivity(5)).setup();
            final View shown = viewer.get().getWindow().getDecorView();
            LinkSupport.await("shown once", () -> LinkSupport.shows(shown, "the door code is 4711"));
            viewer.get().findViewById(R.id.close_view).performClick();
            viewer.pause().stop().destroy();
            // bob is told it was read, then that it is gone (cmd 1: his copy is deleted too)
            assertFalse(new JSONObject(bob.nextMessage().getString("content")).has("cmd"));
            // nextMessage reads in order, so the read notice, whose content has no cmd field, must
            // come before the second message, which carries cmd 1 and the read message id in
            // readMsgIds.
            JSONObject burnt = new JSONObject(bob.nextMessage().getString("content"));
            assertEquals(1, burnt.getInt("cmd"));
            assertEquals(id, burnt.getString("readMsgIds"));
            // the instruction comes back to alice too, and her copy is deleted; the emptied chat leaves the Messages tab
            LinkSupport.await("reader's copy deleted", () -> DMessageModel.getById(id) == null);
            // Once the chat is empty, neither the burn label nor the peer's id may be shown
            // anywhere in the main window.
            LinkSupport.await("left the tab", () -> LinkSupport.rowShowing(tab, burnMark) == null && !LinkSupport.shows(tab, LinkSupport.PEER_ID));
        }
    }
}
