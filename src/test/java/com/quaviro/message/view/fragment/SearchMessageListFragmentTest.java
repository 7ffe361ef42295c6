/*
 * Robolectric tests of message search. loginWithMessages seeds three messages from bob to alice,
 * two matching "lunch" in different letter case. The tests then search within bob's chat and on
 * the unified search page, check which rows show, and check that clicking a result starts a chat
 * whose intent carries the message as "toMsg" and the chat id as "talkWithId". The unified page
 * groups matches by chat, shows a "More chat history" row and, when nothing matches, lists the
 * interaction nodes synced at login. tearDown stops LinkSupport after every test.
 */
package com.quaviro.message.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.quaviro.message.search.MessageSearchByTalkWithFragment;
import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.UnitySearchFragment;
import com.quaviro.sled.model.DInteractionNodeModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkSupport;
import com.quaviro.sled.view.SearchBarView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Searching messages: within one chat, and the message section of the unified search page. */
@RunWith(RobolectricTestRunner.class)
public class SearchMessageListFragmentTest {

    @After
    public void tearDown() throws Exception {
        LinkSupport.stop();
    }

    /** Logs in and has bob send three messages, two of them about lunch. */
    static MainActivity loginWithMessages() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            bob.sendMessage(TestApp.USER_ID, 1, 1, "lunch at noon?");
            bob.sendMessage(TestApp.USER_ID, 1, 1, "see you");
            final String last = bob.sendMessage(TestApp.USER_ID, 1, 1, "LUNCH tomorrow then");
            // Only the last message's arrival is awaited before bob's peer is closed and the
            // activity is returned.
            LinkSupport.await("messages stored", () -> DMessageModel.getById(last) != null);
        }
        return main;
    }

    @Test
    public void searchInChatListsMatchesAndOpensTheChatAtOne() throws Exception {
        MainActivity main = loginWithMessages();
        // The message centre builds the in-chat search intent for chat type 1 with bob's id and
        // name.
        Intent intent = ModuleApiManager.getMsgCenterApi().generaSearchMessageIntent(main, 1, LinkSupport.PEER_ID, LinkSupport.PEER_NAME);
        Activity search = TestApp.start(intent);
        ((SearchBarView) search.findViewById(R.id.search_bar_view)).getTextboxView().setText("lunch");
        final View root = search.getWindow().getDecorView();
        // "lunch" must match both "lunch at noon?" and "LUNCH tomorrow then", so matching ignores
        // letter case, while "see you" is left out.
        LinkSupport.await("matches listed", () -> LinkSupport.rowShowing(root, "lunch at noon?") != null && LinkSupport.rowShowing(root, "LUNCH tomorrow then") != null);
        assertFalse(LinkSupport.shows(root, "see you"));

        LinkSupport.rowShowing(root, "lunch at noon?").performClick();
        Intent chat = TestApp.nextStartedActivity(5);
        // The chat is started with the clicked message as "toMsg", so it can open at that message,
        // and with bob as the talk-with id.
        assertEquals("lunch at noon?", ((DMessageModel) chat.getSerializableExtra("toMsg")).getContent());
        assertEquals(LinkSupport.PEER_ID, chat.getStringExtra("talkWithId"));
    }

    /** Types into the unified search page's box. */
    static View search(Activity page, String text) {
        ((SearchBarView) page.findViewById(R.id.search_bar_view)).getTextboxView().setText(text);
        // The decor view is returned so callers can wait on rows of the page after the text has
        // been set.
        return page.getWindow().getDecorView();
    }

    @Test
    public void unifiedSearchGroupsMessagesByChatAndOpensEachResult() throws Exception {
        MainActivity main = loginWithMessages();
        // three more chats with one newer match each: top three rows, then "more"
        try (LinkSupport.Peer carol = new LinkSupport.Peer("u-carol", "carol-phone");
             LinkSupport.Peer dave = new LinkSupport.Peer("w-dave@node-partner", "dave-phone")) {
            // The group message carries to_name "Project", which the result row must show as its
            // title.
            carol.sendMessage("g-project", 2, 1, "project lunch", new JSONObject().put("from_name", "Carol Wu").put("to_name", "Project"));
            carol.sendMessage(TestApp.USER_ID, 1, 1, "lunch is ready", new JSONObject().put("from_name", "Carol Wu"));
            final String last = dave.sendMessage(TestApp.USER_ID, 1, 1, "lunch with partners", new JSONObject().put("from_name", "Dave"));
            LinkSupport.await("messages stored", () -> DMessageModel.getById(last) != null);
        }
        Activity page = TestApp.start(NormalFragmentActivity.makeIntent(main, UnitySearchFragment.class));
        final View root = search(page, "lunch");
        LinkSupport.await("three chats and more", () -> LinkSupport.rowShowing(root, "More chat history") != null
                && LinkSupport.rowShowing(root, "lunch is ready") != null);
        assertTrue(LinkSupport.shows(root, "project lunch") && LinkSupport.shows(root, "lunch with partners"));
        // a group's match is titled with the group, not with its sender
        assertTrue(LinkSupport.find(LinkSupport.rowShowing(root, "project lunch"), android.widget.TextView.class, "Project") != null);
        // bob's chat, with two older matches, is not among the top three rows, so no "related
        // messages" row shows yet.
        assertFalse(LinkSupport.shows(root, "related messages"));

        LinkSupport.rowShowing(root, "lunch is ready").performClick();
        Intent chat = TestApp.nextStartedActivity(5);
        assertEquals("lunch is ready", ((DMessageModel) chat.getSerializableExtra("toMsg")).getContent());
        assertEquals("u-carol", chat.getStringExtra("talkWithId"));

        LinkSupport.rowShowing(root, "More chat history").performClick();
        final View all = TestApp.start(TestApp.nextStartedActivity(5)).getWindow().getDecorView();
        // On the full list, bob's two matches collapse into a single "2 related messages" row.
        LinkSupport.await("every chat", () -> LinkSupport.rowShowing(all, "2 related messages") != null && LinkSupport.shows(all, "lunch is ready"));
        LinkSupport.rowShowing(all, "2 related messages").performClick();
        Intent more = TestApp.nextStartedActivity(5);
        // That row starts NormalFragmentActivity hosting MessageSearchByTalkWithFragment, named in
        // the EXTRA_FRAGMENT_CLASS extra.
        assertEquals(MessageSearchByTalkWithFragment.class.getName(), more.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        final View list = TestApp.start(more).getWindow().getDecorView();
        LinkSupport.await("every match of the chat", () -> LinkSupport.shows(list, "lunch at noon?") && LinkSupport.shows(list, "LUNCH tomorrow then"));

        // an emptied box empties the list at once; no match shows the empty text
        search(page, "");
        // Checked with no wait: clearing the box must empty the results at once.
        assertFalse(LinkSupport.shows(root, "lunch is ready"));
        search(page, "dinner");
        // "dinner" matches no message, so the empty text must appear.
        LinkSupport.await("nothing found", () -> LinkSupport.shows(root, "No related content"));
    }

    /** The servers of the interconnected enterprises, synced from UAM at login, are offered when nothing matches. */
    @Test
    public void unifiedSearchOffersInteractionNodesWhenNothingMatches() throws Exception {
        MainActivity main = loginWithMessages();
        // The node short name synced at login must already be stored before the page opens.
        assertEquals("Partner", DInteractionNodeModel.getById("node-partner").getShortName());
        // opened with a search value (as a page's startSearch does): typed in half a second later
        Activity page = TestApp.start(NormalFragmentActivity.makeIntent(main, UnitySearchFragment.class)
                .putExtra(UnitySearchFragment.INTENT_KEY_SEARCH_VALUE, "lunch"));
        final View root = page.getWindow().getDecorView();
        // Before the search value is typed in, the page lists the nodes, including "Partner
        // Company" and "Supplier Works".
        LinkSupport.await("nodes listed", () -> LinkSupport.shows(root, "Partner Company") && LinkSupport.shows(root, "Supplier Works"));
        // Once "lunch" is typed in, bob's two matches show as one row and the node list is hidden.
        LinkSupport.await("matches hide the nodes", () -> LinkSupport.rowShowing(root, "2 related messages") != null);
        assertFalse(LinkSupport.shows(root, "Partner Company"));
        search(page, "dinner");
        // With no match for "dinner", the empty text and the node list show together.
        LinkSupport.await("nodes offered", () -> LinkSupport.shows(root, "No related content") && LinkSupport.shows(root, "Partner Company"));
    }
}
