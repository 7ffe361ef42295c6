package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.quaviro.link.business.MicroblogBusinessTest;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.MainActivityTest;
import com.quaviro.sled.http.BlogServiceV1;
import com.quaviro.sled.service.action.ActionInvokerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * A notice about a comment (action BlogMessage with the comment's id) opens the comment's page with
 * its text.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogCommentDetailedFragmentTest {

    @Test
    public void commentNoticeOpensTheComment() throws Exception {
        MainActivity main = TestApp.login();
        JsonObject blog = new JsonObject();
        blog.addProperty("content", "comment me");
        String blogId = BlogServiceV1.Instance.sendUserBlog(blog).blockingFirst().getData().getBlogId();
        String commentId = MicroblogBusinessTest.asUser("u-bob", "POST", "v1/comments",
                new JSONObject().put("blogId", blogId).put("content", "well written").toString()).getJSONObject("data").getString("commentId");

        ActionInvokerManager.invoke(main, "[BlogMessage]\nblogId=" + blogId + "\ncommentId=" + commentId, (Map<String, String>) null, null, null);
        Intent next = TestApp.nextStartedActivity(5);
        while (next.getComponent().getClassName().endsWith("PermissionRequestActivity"))
            next = TestApp.nextStartedActivity(5);
        final Activity page = TestApp.start(next);
        BlogMainFragmentTest.waitFor("comment shown", 20, () -> {
            View root = page.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 2000);
            return MainActivityTest.shows(root, "well written");
        });
    }
}
