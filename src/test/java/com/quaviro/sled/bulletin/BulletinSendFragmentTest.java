/*
 * Sends bulletins through BulletinSendFragment and checks both ends. On the sending device it
 * looks at the list or the send screen; on the other end it reads the message that a
 * LinkSupport.Peer receives over the message link. Each peer is opened in try-with-resources, so
 * its connection closes even when an assertion fails. The voice test also goes through the
 * audience screen, whose result has to be handed back with receiveResult because Robolectric does
 * not deliver it by itself. It then uses the raw HTTP API to check that a user outside the chosen
 * audience is refused.
 */
package com.quaviro.sled.bulletin;

import static com.quaviro.sled.bulletin.BulletinListFragmentTest.fragment;
import static com.quaviro.sled.bulletin.BulletinListFragmentTest.nextScreen;
import static com.quaviro.sled.bulletin.BulletinListFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import com.quaviro.link.business.MicroblogBusinessTest;
import com.quaviro.sled.R;
import com.quaviro.contact.selector.ContactSelectorFragmentTest;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.http.BulletinService;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.service.action.ActionInvokerManager;
import com.quaviro.sled.tcp.link.LinkSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;

/**
 * Writing bulletins: a group's from its bulletin list, which reaches the members over the message link, and a
 * service account's voice bulletin (the action StartBulletinVoice) to the audience chosen on its audience screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BulletinSendFragmentTest {

    @Test
    public void groupBulletinFromTheListReachesTheMembers() throws Exception {
        MainActivity main = TestApp.login();
        // Whatever the link delivers to this peer's user is read back below with nextMessage.
        try (LinkSupport.Peer bob = new LinkSupport.Peer("u-bob", "bob-phone")) {
            ActionInvokerManager.invoke(main, "[OpenBuiltIn]\nkey=GroupAnnouncementList\ngroupId=g-project", (Map<String, String>) null, null, null);
            Activity listScreen = TestApp.start(nextScreen());
            final ListView list = fragment(listScreen, BulletinListFragment.class).refreshListView.getListView();
            // the group's bulletins as the server has them now (an earlier class in the JVM may have deleted one)
            final int listed = BulletinService.api().getBulletins("g-project").blockingFirst().getData().size();
            waitFor("bulletins listed", () -> list.getAdapter().getCount() == listed);

            // send_view on the list screen opens the writing screen for the same group.
            listScreen.findViewById(R.id.send_view).performClick();
            final Activity sendScreen = TestApp.start(nextScreen());
            BulletinSendFragment send = fragment(sendScreen, BulletinSendFragment.class);
            send.titleView.setText("Lunch on Friday");
            send.contentView.setText("The team lunch is at noon.");
            send.sendView.performClick();
            // A finished send closes its screen, and the list, which is still open, gains exactly
            // one row.
            waitFor("sent and closed", sendScreen::isFinishing);
            waitFor("listed", () -> list.getAdapter().getCount() == listed + 1);

            JSONObject msg = bob.nextMessage();
            // Both tests expect msg_type 12 for a bulletin message; to_id is the group, and
            // content is itself a JSON string, so it is parsed a second time.
            assertEquals(12, msg.getInt("msg_type"));
            assertEquals("g-project", msg.getString("to_id"));
            assertEquals("Lunch on Friday", new JSONObject(msg.getString("content")).getString("title"));
        }
    }

    @Test
    public void voiceBulletinGoesToTheChosenAudience() throws Exception {
        MainActivity main = TestApp.login();
        try (LinkSupport.Peer carol = new LinkSupport.Peer("u-carol", "carol-phone")) {
            // defaultReceiveScope=2 opens the screen with a custom audience that has nobody in it
            // yet, as the refusal below shows.
            ActionInvokerManager.invoke(main, "[StartBulletinVoice]\naccountId=a-helpdesk\ndefaultReceiveScope=2", (Map<String, String>) null, null, null);
            final Activity screen = TestApp.start(nextScreen());
            final BulletinSendFragment send = fragment(screen, BulletinSendFragment.class);
            send.titleView.setText("Printer moved");
            // hold to talk for two seconds (the microphone's bytes are written into the recorder's file)
            send.recorderView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            send.recorderView.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 0, 0, 0));
            // Writes the AMR file header and two zero bytes to voicePath, so a readable recording
            // exists before the send.
            try (FileOutputStream out = new FileOutputStream(send.voicePath)) {
                out.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 0, 0});
            }

            // a custom audience with nobody in it is refused
            send.sendView.performClick();
            // The refusal comes as a toast; the screen stays open and the send button is enabled
            // again.
            waitFor("refused", () -> "Select the receivers".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(screen.isFinishing());
            assertTrue(send.sendView.isEnabled());

            // the fans (carol follows the account, bob does not), chosen on the audience screen
            MicroblogBusinessTest.asUser("u-carol", "POST", "v1/accounts/a-helpdesk/follow", null);
            standin.server.ContactRoutes.follow(TestApp.server(), "u-bob", "a-helpdesk", false);
            send.audienceView.performClick();
            // The audience screen is started for a result; its result intent is handed back to the
            // sending screen with receiveResult.
            Intent rangeIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
            Activity range = TestApp.start(rangeIntent);
            // Tapping the fans row and then tv_send_blog_label leaves the choice in the range
            // screen's result intent.
            range.findViewById(R.id.rl_fans_visible_range).performClick();
            range.findViewById(R.id.tv_send_blog_label).performClick();
            shadowOf(screen).receiveResult(rangeIntent, Activity.RESULT_OK, shadowOf(range).getResultIntent());
            assertEquals("Audience: Fans", send.audienceView.getText().toString());
            send.sendView.performClick();
            waitFor("sent and closed", screen::isFinishing);

            JSONObject msg = carol.nextMessage();
            assertEquals(12, msg.getInt("msg_type"));
            // from_id is the service account, not the logged-in user.
            assertEquals("a-helpdesk", msg.getString("from_id"));
            String id = new JSONObject(msg.getString("content")).getString("bulletinId");
            BulletinModel sent = BulletinService.api().getBulletin(id).blockingFirst().getData();
            assertEquals("Printer moved", sent.getTitle());
            assertTrue(String.valueOf(sent.getResources().get(0).get("resourceUrl")).startsWith("store://"));
            // A raw request made with a token issued for u-bob checks access outside the app
            // client; a user outside the fans audience gets code 403 in the JSON body.
            HttpURLConnection asBob = (HttpURLConnection) new URL(TestApp.server().url() + "uam/api/v1/bulletins/" + id).openConnection();
            asBob.setRequestProperty("Authorization", "Bearer " + TestApp.server().issueToken("u-bob", 60000));
            // With the \A delimiter, next() returns the whole response body in one piece.
            try (Scanner in = new Scanner(asBob.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                assertEquals("not for bob", 403, new JSONObject(in.next()).getInt("code"));
            }

            // the chooser of "your groups" lists the groups of the user
            range = TestApp.start(rangeIntent);
            // The same range intent starts a fresh audience screen, whose your-groups row opens a
            // group chooser started for a result.
            range.findViewById(R.id.rl_your_groups_visible_range).performClick();
            final Activity groups = TestApp.start(shadowOf(range).getNextStartedActivityForResult().intent);
            waitFor("groups listed", () -> ContactSelectorFragmentTest.withText(groups.getWindow().getDecorView(), "Project team") != null);
        }
    }
}
