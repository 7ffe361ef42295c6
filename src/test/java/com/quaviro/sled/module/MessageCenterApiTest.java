/*
 * Exercises the message-centre API that other modules call. A second client, bob, is connected as
 * the peer user, and each send or share is checked on what bob receives. nextMessage gives bob's
 * next message as JSON. sent() checks its msg_type, and content() parses the content field.
 * shared() first walks the contact picker and confirm dialog that a share opens. The last test
 * logs in without a link connection and checks the chat-permission rules: it changes user and
 * account models and reads the refusal text left in an OObject. tearDown stops the link after
 * every test.
 */
package com.quaviro.sled.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.quaviro.contact.selector.ContactSelectorFragmentTest;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.tcp.link.LinkSupport;
import com.quaviro.sled.util.OObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The message-centre API as other modules use it: send and share into chats, mark read, delete, and who may be chatted with. */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterApiTest {

    /**
     * Stops the link so the next test starts with no connection.
     */
    @After
    public void tearDown() throws Exception {
        LinkSupport.stop();
    }

    @Test
    public void otherModulesSendReadAndDeleteChats() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        IMessageCenterApi api = ModuleApiManager.getMsgCenterApi();
        // Peer is used as a resource here, so bob's connection is closed even when an assertion
        // fails inside the block.
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            // Sending a text also starts the chat screen, whose intent carries the target in
            // talkWithId.
            api.sendTxtMessage(main, "quaviro.test", LinkSupport.PEER_ID, LinkSupport.PEER_NAME, 1, "sent from another module");
            JSONObject received = bob.nextMessage();
            assertEquals("sent from another module", received.getString("content"));
            Intent chat = TestApp.nextStartedActivity(5);
            assertEquals(LinkSupport.PEER_ID, chat.getStringExtra("talkWithId"));

            // sendMessage returns the id of bob's message. The wait requires both the stored
            // message and an unread count of 1 on the conversation.
            final String id = bob.sendMessage(TestApp.USER_ID, 1, 1, "unread for now");
            LinkSupport.await("unread counted", () -> DMessageModel.getById(id) != null
                    && ChatConversationManager.getInstance().find(LinkSupport.PEER_ID).getUnreadCount() == 1);
            // Marking the conversation read takes effect at once, with no waiting.
            api.setTargetTalkWithIdMessageReaded(LinkSupport.PEER_ID);
            assertEquals(0, ChatConversationManager.getInstance().find(LinkSupport.PEER_ID).getUnreadCount());

            // Deleting the conversation removes it from the manager, so find returns null.
            api.deleteChatConversation(LinkSupport.PEER_ID);
            assertNull(ChatConversationManager.getInstance().find(LinkSupport.PEER_ID));
        }
    }

    @Test
    public void otherModulesShareAndSendFilesIntoChats() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        IMessageCenterApi api = ModuleApiManager.getMsgCenterApi();
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            // shares: the user picks bob from the recent chats and confirms
            api.sendTxtMessage(main, "quaviro.test", LinkSupport.PEER_ID, LinkSupport.PEER_NAME, 1, "hi");
            bob.nextMessage();
            TestApp.nextStartedActivity(5);
            // Each share opens the picker. shared() picks bob, confirms, and requires the message
            // type: 1 for text, 10 for a link, 2 for an image, 3 for a file, 5 for a video, 6 for
            // voice and 14 for a disk share.
            api.shareTextToChat(main, "from the collection");
            assertEquals("from the collection", shared(bob, 1).getString("content"));
            api.shareLinkToChat(main, "An article", "read this", "http://x.test/a");
            assertEquals("http://x.test/a", content(shared(bob, 10)).getString("url"));
            api.shareImageToChat(main, "http://x.test/p.png", "p.png", 10L, "png");
            assertEquals("http://x.test/p.png", content(shared(bob, 2)).getString("download_url"));
            api.shareFileToChat(main, "http://x.test/f.pdf", "f.pdf", 20L, "pdf");
            assertEquals(20, content(shared(bob, 3)).getLong("size"));
            api.shareVideoToChat(main, "http://x.test/v.jpg", "http://x.test/v.mp4", "v.mp4", 30L, "mp4");
            assertEquals("http://x.test/v.jpg", content(shared(bob, 5)).getString("thumbnail"));
            api.shareVoiceToChat(main, "http://x.test/a.amr", "a.amr", 40L, "amr", 7);
            assertEquals(7, content(shared(bob, 6)).getInt("time_long"));
            api.shareDiskToChat(main, "s-1", "plans", "http://x.test/s/1", "http://x.test/", "pw", 50L);
            assertEquals("s-1", content(shared(bob, 14)).getString("shareId"));

            // sends: a local picture is re-encoded and uploaded; a file goes as its link (an mp4 as a video)
            File png = new File(main.getCacheDir(), "shot.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            String to = LinkSupport.PEER_ID, name = LinkSupport.PEER_NAME;
            api.sendImgMessage(main, "quaviro.test", to, name, 1, png.getPath());
            JSONObject image = content(sent(bob, 2));
            assertTrue(image.getString("extension").equals("jpeg") && image.getString("download_url").length() > 0);
            // An mp4 file link arrives as type 5, the same type a shared video arrived with, and
            // it carries the given URL.
            api.sendFileMessage(main, "quaviro.test", to, name, 1, "http://x.test/r.mp4", null, "mp4", "r.mp4", 60);
            assertEquals("http://x.test/r.mp4", content(sent(bob, 5)).getString("download_url"));
            // A disk message arrives as type 3, the file type, with its size of 80.
            api.sendDiskMessage(main, "quaviro.test", to, name, 1, "http://x.test/d.doc", "doc", "d.doc", 80);
            assertEquals(80, content(sent(bob, 3)).getLong("size"));
        }
    }

    @Test
    public void chatIsRefusedToDisabledOutsideAndUnjoinedTargets() throws Exception {
        // Login only, with no link connection, since these checks read local models.
        MainActivity main = TestApp.login();
        IMessageCenterApi api = ModuleApiManager.getMsgCenterApi();
        // An out-parameter that each check fills with its refusal text.
        OObject<String> why = new OObject<String>();
        DUserModel bob = DUserModel.getUserById(LinkSupport.PEER_ID), carol = DUserModel.getUserById("u-carol");
        assertTrue(api.isCanUserChat(bob, why));
        // A disabled user is refused, and the refusal text names that user.
        bob.setEnable(false);
        assertFalse(api.isCanUserChat(bob, why));
        assertTrue(why.get(), why.get().contains("Bob Li"));
        // someone of another company only as a friend
        bob.setEnable(true);
        // A user with another ecode is refused until marked as a friend.
        bob.setECode("partner.example");
        assertFalse(api.isCanUserChat(bob, why));
        bob.setFriend(true);
        assertTrue(api.isCanUserChat(bob, why));
        // picked together: all refused names are told at once
        bob.setFriend(false);
        carol.setECode("partner.example");
        // Two refused users around a group in one pick: the check fails, and the text joins the
        // refused names with "、".
        assertFalse(api.isCanChat(Arrays.asList(new SelectorModel(bob), new SelectorModel("g-project", "Project team", 2),
                new SelectorModel(carol)), why));
        assertTrue(why.get(), why.get().contains("Bob Li、Carol Wu"));
        // past 50 refused names the first 50 are told
        java.util.List<SelectorModel> many = new java.util.ArrayList<>();
        // Sixty refused outsiders: the text must list names up to Outsider 50, followed directly
        // by the and_n_people string formatted with 50.
        for (int i = 1; i <= 60; i++) {
            DUserModel outside = new DUserModel();
            outside.setUserId("u-outside-" + i);
            outside.setName("Outsider " + i);
            outside.setECode("partner.example");
            many.add(new SelectorModel(outside));
        }
        assertFalse(api.isCanChat(many, why));
        assertTrue(why.get(), why.get().contains("Outsider 49、Outsider 50" + main.getString(R.string.and_n_people, 50)));

        // a group only as a member, a department only one's own, an account only when it takes replies
        assertTrue(api.isCanChat(new SelectorModel("g-project", "Project team", 2), why));
        // g-devs, a group the user is not in, is refused, and the text is exactly
        // msgctr_chat_group_invalid.
        assertFalse(api.isCanGroupChat("g-devs", why));
        assertEquals(main.getString(R.string.msgctr_chat_group_invalid), why.get());
        // org-root is accepted while org-dev is refused.
        assertTrue(api.isCanChat(DOrganizationModel.getById("org-root"), why));
        assertFalse(api.isCanChat(new SelectorModel("org-dev", "Development", 4), why));
        // a-helpdesk is refused until allowReply is set and the account is saved.
        assertFalse(api.isCanAccountChat("a-helpdesk", why));
        DAccountModel helpdesk = DAccountModel.getById("a-helpdesk");
        helpdesk.setAllowReply(true);
        helpdesk.save();
        assertTrue(api.isCanAccountChat("a-helpdesk", why));
    }

    /**
     * The content field is itself a JSON string, so it is parsed a second time to reach the fields
     * of each type.
     */
    static JSONObject content(JSONObject message) throws Exception {
        return new JSONObject(message.getString("content"));
    }

    /** Picks bob in the picker the share opened, confirms, and returns what bob receives. */
    static JSONObject shared(LinkSupport.Peer bob, int type) throws Exception {
        // The share must have started the picker within nextStartedActivity(5). Tapping the peer's
        // name opens a confirm dialog, which must show that name.
        Activity picker = TestApp.start(TestApp.nextStartedActivity(5));
        ContactSelectorFragmentTest.tap(picker, LinkSupport.PEER_NAME);
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(LinkSupport.shows(confirm.getWindow().getDecorView(), LinkSupport.PEER_NAME));
        ContactSelectorFragmentTest.withText(confirm.getWindow().getDecorView(), picker.getString(R.string.ok)).performClick();
        // Confirming must finish the picker. It is then destroyed before the next share starts its
        // own picker.
        assertTrue(picker.isFinishing());
        TestApp.destroy(picker);
        return sent(bob, type);
    }

    static JSONObject sent(LinkSupport.Peer bob, int type) throws Exception {
        // Fails if bob's next message has a different msg_type, so the checks depend on messages
        // arriving in the order they were sent.
        JSONObject received = bob.nextMessage();
        assertEquals(type, received.getInt("msg_type"));
        return received;
    }
}
