/*
 * Robolectric tests for items of the chat's grid menu and message menus, run against the test
 * server with a LinkSupport peer. They cover sending a contact card with a note, a shake limit,
 * sending a collected item, a server-provided menu item, and turning a received voice message into
 * text through the speech plug-in. The helpers voiceMenu, pressDialog and tap find views by their
 * shown text and idle the main looper, retrying where binding or loading happens after the action
 * that triggers it. They build on ChatSendTest's openChat, press, bubble and voiceFrom and on
 * ChatFragmentTest.send. tearDown resets the static speech flag and uninstalls the plug-in that
 * one test sets up.
 */
package com.quaviro.message.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quaviro.contact.selector.ContactSelectorFragment;
import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.UnityCollectionFragment;
import com.quaviro.message.view.viewholder.MessageViewHolder;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMsgVoiceConvertTextModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.plugin.SpeechRecognitionPlugin;
import standin.server.StandInServer;


/** The typed items of the chat's grid menu: cards, shakes, collected items and the server's own items. */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so the static IS_FLYTEK_ENABLED flag and the installed speech
        // plug-in do not reach a later test.
        LinkSupport.stop();
        ATCompileUtil.IS_FLYTEK_ENABLED = false;
        com.qihoo360.replugin.RePlugin.uninstall(SpeechRecognitionPlugin.NAME);
    }

    /** Long-presses the bubble of the voice message and picks the item of the menu it opens. */
    static void voiceMenu(Activity chat, String msgId, String item) throws Exception {
        // a refresh may bind the row again while it is pressed, and then no menu shows: pressed again
        View found = null;
        // Up to 50 tries: each one idles the looper, long-presses the bubble again and looks for
        // the item's text in the latest popup window's content.
        for (int i = 0; i < 50 && found == null; i++) {
            TestApp.idle();
            ChatSendTest.bubble(chat, msgId).performLongClick();
            found = LinkSupport.find(shadowOf(chat.getApplication()).getLatestPopupWindow().getContentView(), TextView.class, item);
        }
        // The item is clicked and the looper idled so that its action has run before the caller
        // checks the result.
        found.performClick();
        TestApp.idle();
    }

    /** Presses the button or item of the open dialog that shows the text. */
    static void pressDialog(String text) {
        // Only the most recent dialog is searched, so the caller presses right after the action
        // that opened it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinkSupport.find(dialog.getWindow().getDecorView(), TextView.class, text).performClick();
        // what the press posts runs a moment later
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    /** Taps the nearest view taking taps around the shown text, waiting for it to be shown. */
    static void tap(Activity activity, String text) throws Exception {
        // Polls up to 100 times, each with 50 ms of looper time and 50 ms of real sleep, which
        // gives lists loading from the server about ten seconds to show the text.
        for (int i = 0; i < 100; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            View found = LinkSupport.find(activity.getWindow().getDecorView(), TextView.class, text);
            // Climbs from the text view to the nearest ancestor with a click listener, since the
            // text view itself may have none; a climb that leaves the view tree gives null, and
            // the loop tries again.
            while (found != null && !found.hasOnClickListeners())
                found = found.getParent() instanceof View ? (View) found.getParent() : null;
            if (found != null) {
                found.performClick();
                TestApp.idle();
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing to tap for " + text);
    }

    @Test
    public void cardOfAContactAndAShakeAreSent() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            Activity chat = ChatSendTest.openChat(main);
            // The card item must start a NormalFragmentActivity that hosts
            // ContactSelectorFragment, named in its fragment extra.
            ChatSendTest.press(chat, chat.getString(R.string.card));
            Intent intent = TestApp.nextStartedActivity(5);
            assertEquals(ContactSelectorFragment.class.getName(), intent.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
            Activity selector = TestApp.start(intent);
            // The selector is walked by the names it shows, one level per tap, down to the
            // contact; each tap waits for its entry to load.
            tap(selector, "组织架构");
            tap(selector, "Quaviro Test Works");
            tap(selector, "Development");
            tap(selector, "Carol Wu");
            ((android.widget.EditText) ShadowDialog.getLatestDialog().findViewById(R.id.leaving_message_view)).setText("ask her");
            // Choosing the contact opens a confirm dialog with a field for a note; the note is
            // typed before OK is pressed.
            pressDialog(chat.getString(R.string.ok));

            JSONObject card = bob.nextMessage();
            // The card arrives first, with type 19 and JSON content that names the chosen
            // contact's id in card_id; the note follows as its own message.
            assertEquals(19, card.getInt("msg_type"));
            JSONObject content = new JSONObject(card.getString("content"));
            assertEquals("u-carol", content.getString("card_id"));
            assertEquals("ask her", bob.nextMessage().getString("content"));

            // one shake in ten seconds: the second press sends nothing
            ChatSendTest.press(chat, chat.getString(R.string.shake_once));
            ChatSendTest.press(chat, chat.getString(R.string.shake_once));
            // Only one message of type 16 reaches the peer. The next message read is the text sent
            // after it, which proves the second press sent nothing.
            assertEquals(16, bob.nextMessage().getInt("msg_type"));
            ChatFragmentTest.send(chat, "hello?");
            assertEquals("hello?", bob.nextMessage().getString("content"));
        }
    }

    @Test
    public void collectedItemIsSentAfterConfirming() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            final String id = bob.sendMessage(TestApp.USER_ID, 1, 1, "kept recipe");
            LinkSupport.await("stored", () -> DMessageModel.getById(id) != null);
            Activity chat = ChatSendTest.openChat(main);
            final View root = chat.getWindow().getDecorView();
            LinkSupport.await("shown", () -> LinkSupport.rowShowing(root, "kept recipe") != null);
            // kept from the message's own menu
            LinkSupport.menu(root, "kept recipe", MessageViewHolder.getLongClickMenuCollection());
            // The server's favorites map is held by reference, and the await passes once it has an
            // entry for the user.
            final Map<?, ?> favorites = StandInServer.get().state("favorites", (Map<?, ?>) null);
            LinkSupport.await("collected", () -> favorites.get(TestApp.USER_ID) != null);

            // The favorite item must open a NormalFragmentActivity hosting
            // UnityCollectionFragment; tapping the kept item then asks for confirmation, and OK
            // sends it.
            ChatSendTest.press(chat, chat.getString(R.string.blog_menu_favorite));
            Intent intent = TestApp.waitFor(NormalFragmentActivity.class, 5);
            assertEquals(UnityCollectionFragment.class.getName(), intent.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
            Activity collections = TestApp.start(intent);
            tap(collections, "kept recipe");
            pressDialog(chat.getString(R.string.ok));
            JSONObject sent;
            while ((sent = bob.nextMessage()).getInt("msg_type") == 95) ; // read notices of bob's message, when the chat showed it in time
            assertEquals("kept recipe", sent.getString("content"));
            // The collected text goes out as a message of type 1, and the collection page finishes
            // itself.
            assertEquals(1, sent.getInt("msg_type"));
            assertTrue(collections.isFinishing());
        }
    }

    @Test
    public void serverMenuItemRunsItsAction() throws Exception {
        // the items of the chat menus come with the data sync after the login
        MainActivity main = LinkSupport.loginAndConnect();
        Activity chat = ChatSendTest.openChat(main);
        // the chat acts once it has loaded its user
        Intent intent = null;
        // Presses the server-provided item up to 10 times, waiting 1 for a started
        // NormalFragmentActivity after each press, and stops at the first press that starts one.
        for (int i = 0; i < 10 && intent == null; i++) {
            ChatSendTest.press(chat, "Team vote");
            intent = TestApp.waitFor(NormalFragmentActivity.class, 1);
        }
        // The item's action opens the contact selector.
        assertEquals(ContactSelectorFragment.class.getName(), intent.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
    }

    @Test
    public void receivedVoiceIsTurnedIntoTextByTheSpeechPlugin() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        // the build that carries the speech plug-in
        ATCompileUtil.IS_FLYTEK_ENABLED = true;
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            // The recording uploaded by voiceFrom ends with these words, and the checks below
            // expect exactly them back as the text.
            final String id = ChatSendTest.voiceFrom(bob, main, "lunch at noon");
            final Activity chat = ChatSendTest.openChat(main);
            LinkSupport.await("downloaded", () -> ChatSendTest.bubble(chat, id) != null && ChatSendTest.downloaded(id));
            // the plug-in is not installed yet
            voiceMenu(chat, id, MessageViewHolder.getLongClickMenuTurnText());
            // Without the plug-in, the conversion is refused with the conversion-failed toast.
            LinkSupport.await("refused", () -> chat.getString(R.string.conversion_failed).equals(ShadowToast.getTextOfLatestToast()));

            // Installs the plug-in for the rest of this test; the same menu item is then used
            // again.
            SpeechRecognitionPlugin.install(main);
            voiceMenu(chat, id, MessageViewHolder.getLongClickMenuTurnText());
            final View root = chat.getWindow().getDecorView();
            // Waits both for the text in the chat and for the stored conversion record under the
            // message id.
            LinkSupport.await("text shown", () -> LinkSupport.shows(root, "lunch at noon")
                    && DMsgVoiceConvertTextModel.getById(id) != null);
            assertEquals("lunch at noon", DMsgVoiceConvertTextModel.getById(id).getConvertedText());
            // packed up from the same menu, and kept so
            voiceMenu(chat, id, MessageViewHolder.getLongClickMenuPackUpText());
            LinkSupport.await("packed up", () -> !LinkSupport.shows(root, "lunch at noon"));
            // Packing up hides the text, and the stored record keeps isCollapse set.
            assertTrue(DMsgVoiceConvertTextModel.getById(id).isCollapse());
        }
    }
}
