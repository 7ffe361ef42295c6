/*
 * Robolectric test of paging in BlogListFragment under MyDynamicFragment. Twelve posts are
 * created, the server's total for the user is read with a limit of 1000, and the page is opened
 * from the settings API. Once the first page holds ten posts, the list is laid out tall enough to
 * reach the loader row until the loader reports END. The test then checks the total count and that
 * no blog id repeats.
 */
package com.quaviro.sled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.http.BlogServiceV1;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.LoaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * "My dynamics" (the Me tab's row) lists the user's posts ten at a time: showing the loader row
 * fetches the next page after the last post shown, without repeats, until the end.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogListFragmentTest {

    @Test
    public void pagesByCursorWithoutRepeats() throws Exception {
        MainActivity main = TestApp.login();
        for (int i = 0; i < 12; i++) {
            JsonObject blog = new JsonObject();
            blog.addProperty("content", "post " + i);
            BlogServiceV1.Instance.sendUserBlog(blog).blockingFirst();
        }
        Map<String, Object> all = new HashMap<String, Object>();
        all.put("limit", 1000);
        // This total also counts posts the user already had, so it can exceed 12. The list must
        // end with exactly this many posts.
        final int mine = BlogServiceV1.Instance.getMyProfileBlogList(all).blockingFirst().getData().size();

        ModuleApiManager.getSettingApi().goMyDynamicActivity(main);
        Intent next = TestApp.nextStartedActivity(5);
        while (next.getComponent().getClassName().endsWith("PermissionRequestActivity"))
            next = TestApp.nextStartedActivity(5);
        Activity page = TestApp.start(next);
        MyDynamicFragment dynamics = BlogMainFragmentTest.fragment(page, MyDynamicFragment.class);
        final BlogListFragment list = (BlogListFragment) dynamics.getChildFragmentManager().findFragmentByTag("blogs");
        // The first page must hold exactly ten posts.
        BlogMainFragmentTest.waitFor("first page", 20, () -> blogs(list) == 10);

        // scrolling to the loader row asks for the following pages
        BlogMainFragmentTest.waitFor("all pages", 30, () -> {
            // A 100000 px tall layout binds every row, including the loader, on each poll. With 12
            // posts in all, this loads 10, then 2, then END.
            list.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
            list.recyclerView.layout(0, 0, 480, 100000);
            return list.loader.getStatus() == LoaderView.Status.END;
        });
        assertEquals(mine, blogs(list));
        Set<String> ids = new HashSet<String>();
        for (Object row : list.dataList)
            if (row instanceof BlogModelV1)
                assertTrue("repeated", ids.add(((BlogModelV1) row).getBlogId()));
    }

    /**
     * Only BlogModelV1 rows are counted, because dataList also holds the loader and other non-post
     * rows.
     */
    static int blogs(BlogListFragment list) {
        int n = 0;
        for (Object row : list.dataList)
            if (row instanceof BlogModelV1)
                n++;
        return n;
    }
}
