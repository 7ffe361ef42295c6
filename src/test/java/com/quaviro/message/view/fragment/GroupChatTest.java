/*
 * Robolectric tests drive a group conversation, "g-project" with to_type 2, from a logged-in
 * MainActivity against peers that LinkSupport connects. They check that a message typed in the
 * chat reaches each member with the group as target and that members' replies show in the open
 * chat. They also check that the @ and unread tips scroll the list to the right rows, that a
 * mention and a face end up in the sent content, and that read receipts from a member update the
 * stored receipt rows, the members screen and the open chat's count. Every test starts with
 * LinkSupport.loginAndConnect, and tearDown stops LinkSupport after each one.
 */
package com.quaviro.message.view.fragment;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.support.v7.widget.LinearLayoutManager;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.R;
import com.quaviro.sled.model.DReadReceiptMessage;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.msgctr.MessageHelper;
import com.quaviro.sled.tcp.link.LinkSupport;
import com.quaviro.sled.util.StringUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RobolectricTestRunner;

/** A group conversation of the synced contacts: opened from the message centre, sent to, and answered by a member. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    /**
     * Runs after every test, failing ones included, so the link opened by loginAndConnect never
     * carries over into the next test.
     */
    @After
    public void tearDown() throws Exception {
        LinkSupport.stop();
    }

    @Test
    public void groupMessageReachesEveryMemberAndTheirAnswerIsShown() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        // The peers are try-with-resources, so both are closed when the block ends, even on a
        // failed assertion.
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone");
             LinkSupport.Peer carol = new LinkSupport.Peer("u-carol", "carol-phone")) {
            Activity chat = ChatFragmentTest.openChat(main, "g-project", "Project team", 2);
            ChatFragmentTest.send(chat, "standup at 10");
            // Each member must get the same message, addressed to the group id with to_type 2
            // rather than to the member personally.
            for (LinkSupport.Peer member : new LinkSupport.Peer[]{bob, carol}) {
                JSONObject received = member.nextMessage();
                assertEquals("standup at 10", received.getString("content"));
                assertEquals("g-project", received.getString("to_id"));
                assertEquals(2, received.getInt("to_type"));
            }

            // The returned id is used to look up the stored copy; its talk-with id must be the
            // group, not bob, so the reply is filed under the group conversation.
            final String id = bob.sendMessage("g-project", 2, 1, "on my way");
            final View root = chat.getWindow().getDecorView();
            LinkSupport.await("answer shown", () -> LinkSupport.shows(root, "on my way"));
            assertEquals("g-project", DMessageModel.getById(id).getTalkWithId());
            // carol also receives bob's reply, so a member's message is fanned out to the other
            // members too.
            assertEquals("on my way", carol.nextMessage().getString("content"));
        }
    }

    @Test
    public void tipsJumpToTheMentionThenToTheFirstUnread() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        String last = null;
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            // 3 messages, one @ alice, then 16 more: more than the first page (15) shows
            for (int i = 0; i < 20; i++) {
                // A short pause separates consecutive sends in time; the test later relies on rows
                // appearing in send order.
                Thread.sleep(3);
                last = bob.sendMessage("g-project", 2, 1, i == 3 ? "@Alice Chen please review" : "note " + i,
                        new JSONObject().put("at_user_ids", i == 3 ? TestApp.USER_ID : ""));
            }
        }
        final String newest = last;
        // Only the newest message's arrival is awaited before the chat is opened, so all twenty
        // arrive while the chat is closed and count as unread.
        LinkSupport.await("all stored", () -> DMessageModel.getById(newest) != null);
        Activity chat = ChatFragmentTest.openChat(main, "g-project", "Project team", 2);
        final View root = chat.getWindow().getDecorView();
        final ChatRecycleView list = chat.findViewById(R.id.chat_recycler_view);
        final TextView atMe = chat.findViewById(R.id.new_at_me_view), unread = chat.findViewById(R.id.new_unread_count_view);
        LinkSupport.await("@ tip", () -> atMe.isShown());
        // Of messages 0 to 19, the first page of 15 holds 5 to 19, so "note 4" and the mention
        // (index 3) are not loaded yet.
        assertFalse(LinkSupport.shows(root, "note 4"));
        atMe.performClick();
        // Clicking the @ tip must load older rows until the mention shows and leave the list
        // scrolled to its oldest loaded row.
        LinkSupport.await("at the mention", () -> LinkSupport.rowShowing(root, "please review") != null && topmost(list));
        // "please review" (index 3) must sit above "note 4" (index 4), which confirms time order.
        assertTrue("in time order", above(root, "please review", "note 4"));
        // the 3 before the mention are still unread: the next tip counts them and leads to the first
        LinkSupport.await("unread tip", () -> unread.isShown());
        assertTrue(unread.getText().toString(), unread.getText().toString().contains("3"));
        unread.performClick();
        final String hint = chat.getString(R.string.the_following_is_new_message);
        // Clicking the unread tip must show the "new messages follow" hint with the list at its
        // oldest row; the hint sits above note 0, which sits above note 2.
        LinkSupport.await("at the first unread", () -> LinkSupport.shows(root, hint) && topmost(list));
        assertTrue(above(root, hint, "note 0") && above(root, "note 0", "note 2"));
    }

    /**
     * Compares row tops in pixels: a smaller top lies higher on screen. Both texts must be
     * showing, because each row is read without a null check.
     */
    static boolean above(View root, String upper, String lower) {
        return LinkSupport.rowShowing(root, upper).getTop() < LinkSupport.rowShowing(root, lower).getTop();
    }

    /** The list shows its oldest loaded row (the reversed list's last position). */
    static boolean topmost(ChatRecycleView list) {
        return ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() == list.getAdapter().getItemCount() - 1;
    }

    /**
     * The click is repeated inside the wait until the edit box is empty, so a send counts as done
     * only once the box has been cleared.
     */
    static void pressSend(final Activity chat) throws Exception {
        LinkSupport.await("sent", () -> {
            chat.findViewById(R.id.chat_btn_send_view).performClick();
            return ((EditText) chat.findViewById(R.id.chat_edit_text)).getText().length() == 0;
        });
    }

    @Test
    public void mentionEmojiAndReceiptMessagesFromTheGroupChat() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone");
             LinkSupport.Peer carol = new LinkSupport.Peer("u-carol", "carol-phone")) {
            Activity chat = ChatFragmentTest.openChat(main, "g-project", "Project team", 2);
            EditText edit = chat.findViewById(R.id.chat_edit_text);
            // typing "@" opens the member picker; bob is picked
            edit.getText().insert(0, "@");
            // Typing "@" must start the member picker for a result; the result is then fed back
            // with the id and name extras the chat reads to build the mention.
            ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
            shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK,
                    new Intent().putExtra("id", LinkSupport.PEER_ID).putExtra("name", LinkSupport.PEER_NAME));
            edit.getText().append("look ");
            // a face from the expression panel
            chat.findViewById(R.id.chat_btn_toggle_face_view).performClick();
            GridView faces = (GridView) ((ViewGroup) chat.findViewById(R.id.chat_expressions_layout)).getChildAt(0);
            TestApp.idle();
            // the second row of faces lies whole in the panel
            assertTrue(faces.getChildCount() > faces.getNumColumns() && faces.getChildAt(faces.getNumColumns()).getBottom() <= faces.getHeight());
            // Clicking position 0 appends the first face; the sent content must then end with
            // "look " followed by that face character.
            faces.performItemClick(null, 0, 0);
            pressSend(chat);
            JSONObject mention = bob.nextMessage();
            assertEquals(LinkSupport.PEER_ID, mention.getString("at_user_ids"));
            String content = mention.getString("content");
            assertTrue(content, content.contains(LinkSupport.PEER_NAME) && content.endsWith("look \uD83D\uDE00"));
            // carol's copy of the mention is discarded so that her next read message is the
            // receipt-required one.
            carol.nextMessage();

            // a receipt-required message: carol reads it; the members screen lists who has and has not
            ChatSendTest.press(chat, chat.getString(R.string.rec_receipt_message));
            edit.getText().append("sign the form");
            pressSend(chat);
            JSONObject receipt = bob.nextMessage();
            assertTrue(receipt.getBoolean("is_need_read_receipt"));
            assertEquals("sign the form", receipt.getString("content"));
            final String id = carol.nextMessage().getString("msg_id");
            // carol sends alice a payload with cmd 2 that names the message id in readMsgIds,
            // marking it read.
            carol.sendMessage(TestApp.USER_ID, 1, 95, new JSONObject().put("cmd", 2).put("readMsgIds", id)
                    .put("readMsgTypes", "1").toString());
            LinkSupport.await("read by carol", () -> DReadReceiptMessage.getSingle(id, "u-carol") != null
                    && DReadReceiptMessage.getSingle(id, "u-carol").isReaded());
            // alice's app builds the message's receipt rows only now (late, on a busy phone): carol's read stays
            MessageHelper.createRecReceiptMessageModel(DMessageModel.getById(id));
            final View root = chat.getWindow().getDecorView();
            LinkSupport.await("row", () -> LinkSupport.rowShowing(root, "sign the form") != null);
            LinkSupport.rowShowing(root, "sign the form").findViewById(R.id.rec_receipt_text_view).performClick();
            Activity members = TestApp.start(TestApp.nextStartedActivity(5));
            final View list = members.getWindow().getDecorView();
            // With two members, one unread (bob) and one read (carol) must each be listed with a
            // count of 1.
            final String unread = chat.getString(R.string.unreaded) + "(1)", read = chat.getString(R.string.readed) + "(1)";
            // Today's date in MM-dd form must appear in carol's row as the time she read the
            // message.
            final String today = android.text.format.DateFormat.format("MM-dd", new java.util.Date()).toString();
            // carol's row carries the time she read it
            LinkSupport.await("members", () -> LinkSupport.shows(list, unread) && LinkSupport.shows(list, read)
                    && LinkSupport.shows(list, today));
            assertFalse(DReadReceiptMessage.getSingle(id, LinkSupport.PEER_ID).isReaded());
        }
    }

    /** The open chat's receipt row follows each member's read: its unread count goes down as carol reads. */
    @Test
    public void openChatsReceiptCountFollowsAMembersRead() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        try (LinkSupport.Peer carol = new LinkSupport.Peer("u-carol", "carol-phone")) {
            Activity chat = ChatFragmentTest.openChat(main, "g-project", "Project team", 2);
            ChatSendTest.press(chat, chat.getString(R.string.rec_receipt_message));
            ((EditText) chat.findViewById(R.id.chat_edit_text)).getText().append("sign the form");
            pressSend(chat);
            final String id = carol.nextMessage().getString("msg_id");
            final View root = chat.getWindow().getDecorView();
            // A format string filled with the unread count; it reads 2 right after sending to the
            // two members and 1 once carol has read.
            final String unread = chat.getString(R.string.unreaded_person_count);
            LinkSupport.await("2 unread", () -> LinkSupport.rowShowing(root, "sign the form") != null
                    && LinkSupport.shows(LinkSupport.rowShowing(root, "sign the form"), StringUtil.format(unread, "2")));
            carol.sendMessage(TestApp.USER_ID, 1, 95, new JSONObject().put("cmd", 2).put("readMsgIds", id)
                    .put("readMsgTypes", "1").toString());
            LinkSupport.await("1 unread", () -> LinkSupport.shows(LinkSupport.rowShowing(root, "sign the form"), StringUtil.format(unread, "1")));
        }
    }
}
