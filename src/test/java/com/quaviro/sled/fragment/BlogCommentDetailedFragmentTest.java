package com.quaviro.sled.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.common.eventbus.Subscribe;
import com.google.gson.JsonObject;
import com.quaviro.link.business.MicroblogBusinessTest;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.MainActivityTest;
import com.quaviro.sled.http.BlogServiceV1;
import com.quaviro.sled.model.BlogMessageModel;
import com.quaviro.sled.service.action.ActionInvokerManager;
import com.quaviro.sled.util.BlogEventBus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import standin.server.StandInServer;

/**
 * A notice about a comment (action BlogMessage with the comment's id) opens the comment's page with
 * its text.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogCommentDetailedFragmentTest {

    @Test
    public void commentNoticeOpensTheComment() throws Exception {
        MainActivity main = TestApp.login();
        String blogId = postBlog("comment me");
        // The new comment's id is read from data.commentId in the server's JSON answer.
        String commentId = MicroblogBusinessTest.asUser("u-bob", "POST", "v1/comments",
                new JSONObject().put("blogId", blogId).put("content", "well written").toString()).getJSONObject("data").getString("commentId");

        // An action is a "[BlogMessage]" header followed by key=value lines separated by newlines.
        openNotice(main, "[BlogMessage]\nblogId=" + blogId + "\ncommentId=" + commentId, "well written");
    }

    /** A reply notice opened while the server cannot give the comment's replies: nothing is told deleted. */
    @Test
    @SuppressWarnings("unchecked")
    public void aReplyListThatFailsDeletesNothing() throws Exception {
        MainActivity main = TestApp.login();
        String blogId = postBlog("reply to me");
        String commentId = MicroblogBusinessTest.asUser("u-bob", "POST", "v1/comments",
                new JSONObject().put("blogId", blogId).put("content", "busy day").toString()).getJSONObject("data").getString("commentId");
        // the server fails this comment's reply list (its route goes before the usual one)
        StandInServer server = TestApp.server();
        // This route answers the reply list with status 500 and the message "busy".
        server.route("GET", "/blog/+v1/comments/" + commentId + "/replies", ex -> ex.dataResult2(500, "busy", null, 0));
        // The private routes list is reached by reflection. The route just added sits at the end
        // and is moved to the front, so it is matched before the usual handler.
        java.lang.reflect.Field field = StandInServer.class.getDeclaredField("routes");
        field.setAccessible(true);
        List<Object> routes = (List<Object>) field.get(server);
        routes.add(0, routes.remove(routes.size() - 1));
        // A failed reply list must produce no BlogDelete events at all.
        assertTrue(openNotice(main, "[BlogMessage]\nblogId=" + blogId + "\ncommentId=r-some-reply\nsrcCommentId=" + commentId, "busy day").isEmpty());
    }

    /** A reply notice whose reply is gone from the comment's replies: the reply's notice is told deleted. */
    @Test
    public void aGoneReplyIsToldDeletedUnderItsComment() throws Exception {
        MainActivity main = TestApp.login();
        String blogId = postBlog("reply here");
        String commentId = MicroblogBusinessTest.asUser("u-bob", "POST", "v1/comments",
                new JSONObject().put("blogId", blogId).put("content", "quiet day").toString()).getJSONObject("data").getString("commentId");
        // The second comment is a reply to the first, so the reply list comes back non-empty but
        // without r-gone-reply.
        MicroblogBusinessTest.asUser("u-bob", "POST", "v1/comments",
                new JSONObject().put("blogId", blogId).put("replyCommentId", commentId).put("content", "still here").toString());
        List<BlogMessageFragment.BlogDelete> deletes = openNotice(main, "[BlogMessage]\nblogId=" + blogId + "\ncommentId=r-gone-reply\nsrcCommentId=" + commentId, "quiet day");
        // The notice is rebuilt with the same three ids so each event can be asked whether it
        // marks this reply deleted.
        BlogMessageModel notice = new BlogMessageModel();
        notice.setBlogId(blogId);
        notice.setCommentId("r-gone-reply");
        notice.setSrcCommentId(commentId);
        // At least one deletion must have been announced, and every announced one must concern
        // this reply.
        assertFalse(deletes.isEmpty());
        for (BlogMessageFragment.BlogDelete delete : deletes)
            assertTrue(delete.isReplyDeleted(notice));
    }

    static String postBlog(String content) {
        JsonObject blog = new JsonObject();
        blog.addProperty("content", content);
        // blockingFirst waits for the server's answer before reading the new blog's id.
        return BlogServiceV1.Instance.sendUserBlog(blog).blockingFirst().getData().getBlogId();
    }

    /** Runs a notice's action, waits until its page shows the given text, and gives the deletions told meanwhile. */
    static List<BlogMessageFragment.BlogDelete> openNotice(MainActivity main, String action, String shown) throws Exception {
        // A thread-safe list is used because the bus delivers on whichever thread posts the event.
        final List<BlogMessageFragment.BlogDelete> deletes = new java.util.concurrent.CopyOnWriteArrayList<BlogMessageFragment.BlogDelete>();
        Object listener = new Object() {
            @Subscribe
            public void onDelete(BlogMessageFragment.BlogDelete delete) {
                deletes.add(delete);
            }
        };
        // The listener is registered before the action runs, so no deletion posted during loading
        // is missed.
        BlogEventBus.getInstance().registerEventBus(listener);

        ActionInvokerManager.invoke(main, action, (Map<String, String>) null, null, null);
        Intent next = TestApp.nextStartedActivity(5);
        // Permission request screens started along the way are skipped until the notice's own page
        // appears.
        while (next.getComponent().getClassName().endsWith("PermissionRequestActivity"))
            next = TestApp.nextStartedActivity(5);
        final Activity page = TestApp.start(next);
        // On every poll the decor view is measured and laid out by hand at 480 x 2000, so the page
        // creates its rows and the text can be found.
        BlogMainFragmentTest.waitFor("comment shown", 20, () -> {
            View root = page.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 2000);
            return MainActivityTest.shows(root, shown);
        });
        BlogEventBus.getInstance().unregisterEventBus(listener);
        return deletes;
    }
}
