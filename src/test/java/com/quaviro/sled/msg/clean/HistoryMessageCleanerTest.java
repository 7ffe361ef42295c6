package com.quaviro.sled.msg.clean;

import static org.junit.Assert.assertEquals;

import com.activeandroid.ActiveAndroid;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.fragment.MessageCenterFragment;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMessageModel_Table;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.LinkSupport;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** Trimming the history once the message table is full: per-chat quota, unread messages and the open chat are kept. */
@RunWith(RobolectricTestRunner.class)
public class HistoryMessageCleanerTest {

    @After
    public void tearDown() throws Exception {
        MessageCenterFragment.currTalkWithId = null;
        LinkSupport.stop();
        // the next test starts as a fresh process does
        HistoryMessageCleaner.getInstance().lastClearTime = 0;
    }

    static long count(String talkWithId) {
        return new Select(Method.count()).from(DMessageModel.class).where(DMessageModel_Table.talk_with_id.eq(talkWithId)).count();
    }

    /** n messages received from the user, one second apart; the one at unreadIndex is unread. */
    static void receive(String userId, int n, int unreadIndex) {
        long start = System.currentTimeMillis() - 86400000L;
        DMessageModel msg = null;
        for (int i = 0; i < n; i++) {
            msg = LinkMessageClient.createMsgModelStatic("quaviro.test", userId, userId, 1, 1, "message " + i).toDModel();
            msg.setSendTime(new Date(start + i * 1000L));
            msg.setReceived(true);
            msg.setRead(i != unreadIndex);
            msg.save();
        }
        ChatConversationManager.getInstance().receiveMessage(msg);
    }

    @Test
    public void fullTableIsTrimmedPerChat() throws Exception {
        TestApp.login();
        ActiveAndroid.beginTransaction();
        try {
            receive("u-bob", 8000, -1);
            receive("u-carol", 4000, 100);
            receive("u-dave", 3500, -1);
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        MessageCenterFragment.currTalkWithId = "u-dave";

        ModuleApiManager.getMsgCenterApi().clearHistoryMessageWhenTooMuch();

        // 9600 kept over 3 chats: 3200 each, plus the message at the cut (the chats are trimmed one after another)
        for (int i = 0; i < 600 && (count("u-bob") != 3201 || count("u-carol") != 3900); i++)
            Thread.sleep(50);
        assertEquals(3201, count("u-bob"));
        // from the oldest unread message on
        assertEquals(3900, count("u-carol"));
        // the chat on screen is left alone
        assertEquals(3500, count("u-dave"));
    }

    @Test
    public void receivedMessagesStartTheTrim() throws Exception {
        LinkSupport.loginAndConnect();
        ActiveAndroid.beginTransaction();
        try {
            receive("u-carol", 12000, -1);
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        // five minutes after the last pass (the messages of the login may have started one)
        HistoryMessageCleaner.getInstance().lastClearTime = 0;
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            bob.sendMessage(TestApp.USER_ID, 1, 1, "one more");
            // 9600 kept over at least 2 chats
            LinkSupport.await("trimmed", () -> count("u-carol") <= 4801
                    && HistoryMessageCleaner.getInstance().subscription.isDisposed());
        }
    }
}
