/*
 * Tests the blog rules in MicroblogBusiness, BlogHelper and MicroblogTweetManager against the test
 * server's blog service while signed in as the test user. Each outcome is read back through
 * BlogServiceV1 or shared preferences. Other users act through asUser, which sends raw HTTP with a
 * token issued for them. Work that ends in callbacks is awaited with waitFor, which advances the
 * main looper between checks. Menu-driven tests open the post's long-press popup and then tap
 * through the screen it starts, using the view helpers of ContactSelectorFragmentTest.
 */
package com.quaviro.link.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.quaviro.contact.selector.ContactSelectorFragmentTest;
import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.R;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.entity.TopBlogModel;
import com.quaviro.sled.fragment.BlogSelectVisibleRangeFragment;
import com.quaviro.sled.model.BlogCommentModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.tcp.link.LinkSupport;
import com.quaviro.sled.view.BlogItemView;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.http.BlogServiceV1;
import com.quaviro.sled.http.BlogServiceV1Business;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.SharedPrefManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import standin.server.StandInServer;

/**
 * The blog business rules on the stand-in blog service, signed in as alice: following feeds the
 * attention list, only the author deletes a blog, comments and mentions by others count as unread
 * until read, the author pins, labels and narrows a post from its menu, and a post carries its
 * pictures, topics, mentions (told over the message link) and visible range.
 */
@RunWith(RobolectricTestRunner.class)
public class MicroblogBusinessTest {
    /**
     * A bare activity, made anew before each test. It gives the business calls a context and hosts
     * the anchor view for the long-press menu.
     */
    Activity activity;

    /**
     * Runs before every test, so each one starts signed in with a fresh activity.
     */
    @Before
    public void login() throws Exception {
        TestApp.login();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Another user's call to the blog service (what bob does on his own phone). */
    public static JSONObject asUser(String userId, String method, String path, String json) throws Exception {
        StandInServer server = TestApp.server();
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "blog/" + path).openConnection();
        c.setRequestMethod(method);
        // The token is issued by the server for the given user id, so the service treats the call
        // as that user's own.
        c.setRequestProperty("Authorization", "Bearer " + server.issueToken(userId, 60000));
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // With \A as delimiter, which matches only at the start of input, next returns the whole
        // reply body in one token. HttpURLConnection throws IOException on an error status of 400
        // or above, so a refused call surfaces as an exception.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next());
        }
    }

    /**
     * Posts as the signed-in user and blocks for the first emission, returning the id the server
     * gave the new blog.
     */
    static String post(String content) {
        JsonObject blog = new JsonObject();
        blog.addProperty("content", content);
        blog.addProperty("blogScopeType", 1);
        return BlogServiceV1.Instance.sendUserBlog(blog).blockingFirst().getData().getBlogId();
    }

    static List<BlogModelV1<?>> attentionList() {
        return list(MicroblogBusiness.DisplayTypeV1.ATTENTION);
    }

    /**
     * Asks for at most 50 entries, so a blog beyond the first 50 of the list reads as absent to
     * contains.
     */
    static List<BlogModelV1<?>> list(MicroblogBusiness.DisplayTypeV1 type) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("limit", 50);
        DataResult2<List<JsonObject>> page = (DataResult2<List<JsonObject>>) type.getObservable(params).blockingFirst();
        return (List) BlogHelper.jsonToBlogModel(page.getData());
    }

    static boolean contains(List<BlogModelV1<?>> blogs, String blogId) {
        for (BlogModelV1<?> blog : blogs)
            if (blogId.equals(blog.getBlogId()))
                return true;
        return false;
    }

    @Test
    public void followingFeedsTheAttentionList() throws Exception {
        // Starts by cancelling any follow, so the checks below do not depend on state left by
        // earlier tests.
        String bobs = asUser("u-bob", "POST", "v1/blogs/user", "{\"content\":\"bob writes\"}").getJSONObject("data").getJSONObject("blogInfo").getString("blogId");
        MicroblogBusiness.cancelAttention("u-bob", 0);
        assertFalse(MicroblogBusiness.isAttention("u-bob"));
        assertFalse(contains(attentionList(), bobs));

        assertTrue(MicroblogBusiness.attention("u-bob", 0));
        assertTrue(MicroblogBusiness.isAttention("u-bob"));
        assertTrue(contains(attentionList(), bobs));

        assertTrue(MicroblogBusiness.cancelAttention("u-bob", 0));
        assertFalse(contains(attentionList(), bobs));
        // following oneself is refused, with the server's reason when asked for it
        assertFalse(MicroblogBusiness.attention(TestApp.USER_ID, 0));
        try {
            MicroblogBusiness.attention(TestApp.USER_ID, 0, true);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().length() > 0);
        }
    }

    @Test
    public void onlyTheAuthorDeletesABlog() throws Exception {
        String bobs = asUser("u-bob", "POST", "v1/blogs/user", "{\"content\":\"not yours\"}").getJSONObject("data").getJSONObject("blogInfo").getString("blogId");
        // An array lets the callback lambda store its outputs: index 0 holds the ok flag, index 1
        // the message.
        final Object[] result = new Object[2];
        MicroblogBusiness.deleteBlog(activity, bobs, (ok, message) -> {
            result[0] = ok;
            result[1] = message;
        });
        waitFor(() -> result[0] != null);
        assertEquals(false, result[0]);
        assertTrue(((String) result[1]).length() > 0);

        String mine = post("mine to delete");
        result[0] = null;
        MicroblogBusiness.deleteBlog(activity, mine, (ok, message) -> result[0] = ok);
        waitFor(() -> result[0] != null);
        assertEquals(true, result[0]);
        // the detail of a deleted blog fails
        BlogServiceV1Business.getBlogDetail(mine, true, blog -> fail("deleted blog shown"), message -> result[1] = message);
        assertNotNull(result[1]);
    }

    @Test
    public void commentsAndMentionsByOthersAreUnreadUntilRead() throws Exception {
        BlogAccountModel me = new BlogAccountModel();
        me.setAccountId(TestApp.USER_ID);
        me.setAccountType(0);
        // Marks comments as read first, so the unread counts below start from what this test adds.
        assertTrue(background(() -> MicroblogBusiness.setCommentMeBlogRead(me)));
        String mine = post("comment on this");
        asUser("u-bob", "POST", "v1/comments", new JSONObject().put("blogId", mine).put("content", "a comment").toString());
        // The user's own reply is not counted, which is why the comment count below is 1, not 2.
        asUser(TestApp.USER_ID, "POST", "v1/comments", new JSONObject().put("blogId", mine).put("content", "my own reply").toString());
        asUser("u-bob", "POST", "v1/blogs/user", "{\"content\":\"hi @{\\\"id\\\":\\\"u-alice\\\",\\\"name\\\":\\\"Alice\\\"}\",\"atAccountIds\":[\"u-alice\"]}");

        assertTrue(background(() -> ModuleApiManager.getMicroblogApi().syncSelfNotReadCount(RuntimeEnvironment.getApplication())));
        SharedPrefManager prefs = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication());
        // Both counts are stored under the user id with 0 appended.
        assertEquals(1, prefs.getDynamicCommentNum(TestApp.USER_ID + "0"));
        assertEquals(1, prefs.getDynamicMentionNum(TestApp.USER_ID + "0"));

        // After marking read and syncing again, the comment count drops to 0.
        assertTrue(background(() -> MicroblogBusiness.setCommentMeBlogRead(me)));
        assertTrue(background(() -> ModuleApiManager.getMicroblogApi().syncSelfNotReadCount(RuntimeEnvironment.getApplication())));
        assertEquals(0, prefs.getDynamicCommentNum(TestApp.USER_ID + "0"));
    }

    @Test
    public void aReplyFromTheDetailHangsUnderItsComment() throws Exception {
        String blogId = post("discuss");
        String commentId = asUser("u-bob", "POST", "v1/comments", new JSONObject().put("blogId", blogId).put("content", "first").toString())
                .getJSONObject("data").getString("commentId");
        // as BlogDetailed2Fragment sends a reply: the comment's blogId is the replied comment's id
        BlogCommentModel reply = new BlogCommentModel();
        // A reply is sent with the comment's id in its blogId field, while the first argument of
        // comment still names the post.
        reply.setBlogId(commentId);
        reply.setContent("agreed");
        BlogHelper.comment(blogId, reply, null, null);
        // Polls until the comment's detail reports exactly one reply; the three 3s are passed as
        // they stand.
        waitFor(() -> BlogServiceV1.Instance.getCommentDetail(commentId, 3, 3, 3).blockingFirst().getData().getReplyCount() == 1);
        assertEquals("agreed", BlogServiceV1.Instance.getCommentDetail(commentId, 3, 3, 3).blockingFirst().getData().getReplyList().get(0).getContent());
    }

    /** Whoever sends a comment learns how it went: the comment's id once the server took it, null when the post is gone. */
    @Test
    public void aCommentsSenderLearnsItsOutcome() throws Exception {
        final List<String> outcomes = new java.util.ArrayList<String>();
        BlogCommentModel comment = new BlogCommentModel();
        comment.setCommentId("c-outcome");
        comment.setContent("noted");
        // The comment id is preset, so a successful send reports it back; the same model is then
        // sent to a post id the server does not have.
        BlogHelper.comment(post("tell me"), comment, null, outcomes::add);
        waitFor(() -> outcomes.size() == 1);
        BlogHelper.comment("b-gone", comment, null, outcomes::add);
        waitFor(() -> outcomes.size() == 2);
        assertEquals(java.util.Arrays.asList("c-outcome", null), outcomes);
    }

    /**
     * Returns whatever the success callback stored before getBlogDetail returned, so null comes
     * back if the callback has not run by then.
     */
    static BlogModelV1 detail(String blogId) {
        final BlogModelV1[] blog = new BlogModelV1[1];
        BlogServiceV1Business.getBlogDetail(blogId, true, model -> blog[0] = model, null);
        return blog[0];
    }

    void menu(String blogId, int item) throws Exception {
        menu(detail(blogId), item);
    }

    /** Picks an entry of the long-press menu of the author's own post. */
    void menu(BlogModelV1 blog, int item) throws Exception {
        // The anchor is made the activity's content so it is attached to a window before the popup
        // is shown against it.
        View anchor = new View(activity);
        activity.setContentView(anchor);
        // The true argument is what the tests use for the author's own post, so the popup offers
        // the author's entries. The entry is then clicked in the latest popup window.
        MicroblogBusiness.showBlogLongClickOperations(activity, anchor, null, true, blog, null);
        ContactSelectorFragmentTest.withText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                activity.getString(item)).performClick();
    }

    /** Taps what shows the text on the next screen opened. */
    static Activity onNextScreen(String... texts) throws Exception {
        // Waits for the next NormalFragmentActivity started by the menu and starts it.
        Activity screen = TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 5));
        for (String text : texts) {
            // Advances the main looper 500 ms before each tap so the screen's delayed work has
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            ContactSelectorFragmentTest.tap(screen, text);
        }
        return screen;
    }

    /**
     * Scans every level of the pinned list returned by the server for the blog id.
     */
    static boolean pinned(String blogId) {
        for (TopBlogModel level : BlogServiceV1.Instance.getTopBlogList().blockingFirst().getData())
            for (BlogModelV1 blog : level.getBlogList())
                if (blogId.equals(blog.getBlogId()))
                    return true;
        return false;
    }

    @Test
    public void theAuthorPinsLabelsAndNarrowsAPostFromItsMenu() throws Exception {
        final String id = post("manage me");
        menu(id, R.string.set_blog_top_action);
        // Picks the pin option on the pin screen, then polls the server's pinned list.
        onNextScreen("永久置顶");
        waitFor(() -> pinned(id));

        menu(id, R.string.set_label);
        // Ticks the label on the label page; sending saves it, and the blog detail then lists one
        // label.
        Activity labels = onNextScreen("Notice");
        labels.findViewById(R.id.tv_send_blog_label).performClick();
        waitFor(() -> detail(id).getLabelList().size() == 1);

        menu(id, R.string.blog_share_to);
        // Choosing colleagues as the visible range and sending sets the blog's scope type to 2.
        Activity range = onNextScreen(activity.getString(R.string.colleagues_visible));
        range.findViewById(R.id.tv_send_blog_label).performClick();
        waitFor(() -> detail(id).getBlogScopeType() == 2);

        // Unpinning runs straight from the menu with no screen in between.
        menu(id, R.string.cancel_the_top);
        waitFor(() -> !pinned(id));
    }

    /** A label renamed on the server since the post was loaded is still the post's own on its Set label page (labels match by id): Done keeps it once. */
    @Test
    public void aLabelRenamedSinceThePostWasLoadedIsSetOnce() throws Exception {
        final String id = asUser(TestApp.USER_ID, "POST", "v1/blogs/user", "{\"content\":\"relabel me\",\"labels\":[\"label-notice\"]}")
                .getJSONObject("data").getJSONObject("blogInfo").getString("blogId");
        BlogModelV1 loaded = detail(id);
        // Reaches the server's blog state through reflection to its labels JSONArray. The first
        // label is renamed so the page shows the new name while the loaded post still holds the
        // old one.
        Object blog = TestApp.server().state("blog", null);
        java.lang.reflect.Field labels = blog.getClass().getDeclaredField("labels");
        labels.setAccessible(true);
        JSONObject notice = ((org.json.JSONArray) labels.get(blog)).getJSONObject(0);
        notice.put("name", "Notice board");
        try {
            menu(loaded, R.string.set_label);
            Activity page = onNextScreen("Notice board");
            page.findViewById(R.id.tv_send_blog_label).performClick();
            // Done is pressed and the page finishes; the post must end with exactly one label, not
            // the old and the renamed one side by side.
            waitFor(page::isFinishing);
            assertEquals(1, detail(id).getLabelList().size());
        } finally {
            // Restores the name in finally so later tests see the label as before, even if an
            // assertion failed.
            notice.put("name", "Notice");
        }
    }

    /** The odata calls refuse the main thread; the app makes them from its workers. */
    static <T> T background(java.util.concurrent.Callable<T> call) throws Exception {
        // Each call makes a new single-thread executor and blocks on get, so any exception from
        // the call comes back wrapped in ExecutionException.
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(call).get();
    }

    @Test
    public void favouritesMakeTheFavourList() throws Exception {
        String id = post("keep this");
        // setBlogFavor updates the model it is given, so isFavor is read from the same object.
        final BlogModelV1[] blog = {detail(id)};
        BlogItemView item = new BlogItemView(activity);
        item.setModel(blog[0]);
        item.setOnBlogItemListener(new BlogItemView.SimpleOnBlogItemListener());
        final Boolean[] done = new Boolean[1];
        MicroblogBusiness.setBlogFavor(activity, true, blog[0], true, item, ok -> done[0] = ok);
        waitFor(() -> done[0] != null);
        assertTrue(done[0]);
        assertTrue(blog[0].isFavor());
        assertTrue(contains(list(MicroblogBusiness.DisplayTypeV1.FAVOR), id));

        done[0] = null;
        MicroblogBusiness.setBlogFavor(activity, false, blog[0], true, item, ok -> done[0] = ok);
        waitFor(() -> done[0] != null);
        assertFalse(contains(list(MicroblogBusiness.DisplayTypeV1.FAVOR), id));
    }

    @Test
    public void aPostCarriesItsPictureTopicMentionAndRangeAndAGroupPostNeedsItsGroup() throws Exception {
        // Connects a message-link peer as the other user, so the mention notice sent to that user
        // can be read below.
        LinkSupport.Peer bob = new LinkSupport.Peer("u-bob", "bob-phone");
        java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            // Writes a 4 by 4 PNG into the cache folder to serve as the post's picture file.
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        TweetInfo info = new TweetInfo();
        info.setContent("with a picture #Harbour# @{\"id\":\"u-bob\",\"name\":\"Bob Li\"}");
        info.addTweetPic(picture.getPath());
        BlogSelectVisibleRangeFragment.BlogSecuritiesManagers colleagues = new BlogSelectVisibleRangeFragment.BlogSecuritiesManagers();
        // Private type 2 is expected to come back as blog scope type 2.
        colleagues.setPrivateType(2);
        info.setBlogSecurity(colleagues);
        final Object[] outcome = new Object[1];
        MicroblogTweetManager.MicroblogTweetListener listener = new MicroblogTweetManager.MicroblogTweetListener() {
            public void onTweetSuccess(String blogId, String blogInfo, List<BlogResourceModel> resources) {
                outcome[0] = blogId;
            }

            public void onTweetFailed(int failCode, String errorMessage) {
                outcome[0] = failCode;
            }
        };
        MicroblogTweetManager.getInstance(activity).tweetMicroblog(info, 0, listener);
        waitFor(() -> outcome[0] != null);
        BlogModelV1 blog = detail((String) outcome[0]);
        // The picture is uploaded before the post is made, so its resource URL points into the
        // server's store rather than at the local file.
        assertTrue(((BlogResourceModel) blog.getResourceList().get(0)).getResourceUrl().startsWith("store://"));
        assertEquals(2, blog.getBlogScopeType());
        assertEquals(1, blog.getTopicList().size());
        // Bob hears of the mention over the message link (the blog account's command 98, action 4 "@")
        JSONObject notice = new JSONObject(bob.nextMessage().getString("content"));
        assertEquals(4, notice.getInt("actionType"));
        assertEquals(outcome[0], notice.getString("blogId"));
        bob.close();

        // a post to a group without its group is not sent
        info = new TweetInfo();
        info.setContent("for the group");
        // Private type 0 with no group set makes tweetMicroblog call onTweetFailed with
        // TWEET_ERROR instead of sending.
        info.setPrivateType(0);
        outcome[0] = null;
        MicroblogTweetManager.getInstance(activity).tweetMicroblog(info, 0, listener);
        waitFor(() -> outcome[0] != null);
        assertEquals(MicroblogTweetManager.TWEET_ERROR, outcome[0]);
    }

    /**
     * Checks up to 400 times. Each pass advances the main looper by 50 ms and sleeps 20 ms in real
     * time, so both posted main-thread work and worker threads can move on. The final assertTrue
     * fails the test if the condition still does not hold.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }
}
