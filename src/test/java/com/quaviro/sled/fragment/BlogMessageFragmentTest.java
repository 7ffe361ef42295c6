/*
 * Tests the blog notice flow under Robolectric. The first test logs in and connects the message
 * link, then posts a blog as the logged-in user. A second user comments on it through the
 * business-layer helper. The test waits for the link to start the notice service, runs that
 * service by hand, and checks that the about-me list shows the notice. The second test stores a
 * notice directly, deletes its post, and polls storage until the notice is flagged. The first test
 * stops the link in a finally block so that a failed assertion does not leave it connected for
 * later tests.
 */
package com.quaviro.sled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.google.gson.JsonObject;
import com.quaviro.link.business.MicroblogBusinessTest;
import com.quaviro.sled.http.BlogServiceV1;
import com.quaviro.sled.model.BlogMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.service.BlogMessageService;
import com.quaviro.sled.tcp.link.LinkSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Bob comments on alice's post: the blog service tells her over the message link (the blog account's
 * command 98, which AccountProcessor hands to BlogMessageService), and her "about me" page lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogMessageFragmentTest {

    @Test
    public void commentNoticeArrivesOverTheLinkAndIsListed() throws Exception {
        // The returned main activity later serves as the context for opening the about-me page.
        MainActivity main = LinkSupport.loginAndConnect();
        try {
            JsonObject blog = new JsonObject();
            blog.addProperty("content", "my post");
            // blockingFirst waits for the first emission of the send call; the resulting blog id
            // is what the listed notice must carry.
            String blogId = BlogServiceV1.Instance.sendUserBlog(blog).blockingFirst().getData().getBlogId();
            MicroblogBusinessTest.asUser("u-bob", "POST", "v1/comments", new JSONObject().put("blogId", blogId).put("content", "nice one").toString());

            // The lambda can only capture effectively final locals, so it stores the found intent
            // in this one-element array.
            final Intent[] started = new Intent[1];
            BlogMainFragmentTest.waitFor("notice handed to the service", 20, () -> {
                // Robolectric records started services instead of running them, so each poll scans
                // the recorded intents for one aimed at the notice service.
                for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
                    if (intent.getComponent() != null && BlogMessageService.class.getName().equals(intent.getComponent().getClassName()))
                        started[0] = intent;
                return started[0] != null;
            });
            // Replaying the recorded intent in a built IntentService runs handleIntent
            // synchronously, so the notice is stored before the page opens.
            Robolectric.buildIntentService(BlogMessageService.class, started[0]).create().handleIntent();

            ModuleApiManager.getMicroblogApi().startBlogAboutMeActivity(main, null, null, null);
            Intent next = TestApp.nextStartedActivity(5);
            // Permission request screens may be started ahead of the about-me page, so they are
            // skipped until another activity appears.
            while (next.getComponent().getClassName().endsWith("PermissionRequestActivity"))
                next = TestApp.nextStartedActivity(5);
            Activity aboutMe = TestApp.start(next);
            final ListView list = aboutMe.findViewById(R.id.message_lv);
            // The list's adapter is filled asynchronously, so the test polls until at least one
            // row exists.
            BlogMainFragmentTest.waitFor("notice listed", 10, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            BlogMessageModel shown = (BlogMessageModel) list.getAdapter().getItem(0);
            assertEquals("Bob Li", shown.getFromName());
            assertEquals("nice one", shown.getText());
            assertEquals(blogId, shown.getBlogId());
            assertEquals(BlogMessageModel.TIP_COMMENT, shown.getActionType());
            // the row's default photo is no dot: more than half as high as the name's line
            TestApp.idle();
            View row = list.getChildAt(0);
            assertTrue(row.findViewById(R.id.img_icon).getHeight() * 2 > row.findViewById(R.id.tv_name).getHeight());
        } finally {
            LinkSupport.stop();
        }
    }

    /** Alice deletes her post before she has opened her "about me" page: its stored notice is marked deleted. */
    @Test
    public void aPostDeletedBeforeThePageWasOpenedMarksItsNotice() throws Exception {
        TestApp.destroyAll(); // the screens of an earlier test are gone, as after the process ends
        TestApp.login();
        BlogMessageModel notice = new BlogMessageModel();
        notice.setMsgId("m-deleted-post");
        notice.setBlogId("b-deleted-post");
        notice.setActionType(BlogMessageModel.TIP_COMMENT);
        notice.setText("nice one");
        notice.setTime(System.currentTimeMillis());
        // Saving puts the notice in storage, where the delete handler must find it because no
        // message page is on screen.
        notice.save();

        BlogMessageFragment.doBlogDelete(new BlogMessageFragment.BlogDelete("b-deleted-post", null, null));
        // Marking may happen off the calling thread, so the stored list is polled.
        BlogMainFragmentTest.waitFor("notice marked deleted", 10, () -> {
            for (BlogMessageModel stored : BlogMessageModel.getMessageList())
                if ("b-deleted-post".equals(stored.getBlogId()))
                    return stored.getDeleteState() == 1;
            return false;
        });
    }
}
