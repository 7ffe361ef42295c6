package com.quaviro.sled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.quaviro.contact.selector.ContactSelectorFragmentTest;
import com.quaviro.link.business.MicroblogBusinessTest;
import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.http.BlogServiceV1Business;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.BlogPraiseModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.ShareMessageContent;
import com.quaviro.sled.service.action.ActionInvokerManager;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.BlogItemView;
import com.quaviro.tweet.MicroblogEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The blog from the program's start: the blog homepage, a service of the service market (the built-in action
 * DcMicroBlog), posting a blog from it, the post in the feed, its detail, a comment and a praise; a post opened
 * from its link, forwarded and shared to a chat. Native graphics: the legacy mode gives every line of text the same
 * fixed height (41 px) whatever its size, so a row's text could not be measured against its avatar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlogMainFragmentTest {

    /** Runs the main looper until the condition holds (or fails after the seconds). */
    static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (Boolean.TRUE.equals(condition.call()))
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return (T) f;
        throw new AssertionError("no " + type.getSimpleName() + " in " + activity);
    }

    static BlogItemView itemOf(RecyclerView list, String content) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof BlogItemView && ((BlogItemView) child).getModel() != null
                    && content.equals(((BlogItemView) child).getModel().getContent()))
                return (BlogItemView) child;
        }
        return null;
    }

    @Test
    public void postAppearsInFeedAndIsCommentedAndPraised() throws Exception {
        MainActivity main = TestApp.login();
        // the blog is a service of the service market (its action is the built-in DcMicroBlog)
        Activity market = TestApp.start(ModuleApiManager.getDiscoveryApi().makeServiceCategoryActivityIntent(main, null));
        View service = bingo.touch.link.LightAppTest.waitForText(market, "Microblog");
        while (!service.hasOnClickListeners())
            service = (View) service.getParent();
        service.performClick();
        final Activity home = TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 5));
        final BlogMainFragment blogMain = fragment(home, BlogMainFragment.class);
        final BlogListFragment feed = blogMain.blogListFragment;

        waitFor("first page", 20, () -> feed.dataList.contains(feed.loader));

        // write a post from the homepage's action
        blogMain.actionView.performClick();
        Intent editIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MicroblogEditActivity.class.getName(), editIntent.getComponent().getClassName());
        final MicroblogEditActivity editor = (MicroblogEditActivity) TestApp.start(editIntent);
        final String text = "Hello from the test #Robolectric#";
        ViewGroup field = editor.findViewById(R.id.microblog_edittext);
        ((EditText) field.getChildAt(0)).setText(text);
        editor.findViewById(R.id.btn_tick).performClick();
        waitFor("post sent", 20, () -> editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(home).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        // the feed reloads and shows it
        final RecyclerView list = feed.recyclerView;
        waitFor("post in the feed", 20, () -> itemOf(list, text) != null);
        // as the page lays it out: the tab bar one row high, the list below it showing the post
        list.requestLayout();
        waitFor("the page laid out", 5, () -> !list.isLayoutRequested());
        assertTrue(blogMain.tabView.getHeight() < list.getHeight() && list.getChildAt(0) instanceof BlogItemView);
        BlogItemView item = itemOf(list, text);
        final String blogId = item.getModel().getBlogId();

        // its detail
        item.performClick();
        final Activity detailActivity = TestApp.start(TestApp.nextStartedActivity(5));
        final BlogDetailed2Fragment detail = fragment(detailActivity, BlogDetailed2Fragment.class);
        waitFor("detail loaded", 20, () -> detail.blogModel != null);
        assertEquals(text, detail.blogModel.getContent());
        // its back arrow shows at the size of its place, not as a dot
        android.widget.ImageView back = detailActivity.findViewById(R.id.back_view);
        assertTrue(back.getDrawable().getIntrinsicHeight() * 2 >= back.getHeight());

        // comment
        detail.inputView.setText("Nice post");
        detail.sendCommentView.performClick();
        waitFor("comment stored", 20, () -> detailOnServer(blogId).getCommentCount() == 1);

        // praise from the item's operation popup
        detail.blogItemView.findViewById(R.id.operate_view).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        popup.getContentView().findViewById(R.id.praise_view).performClick();
        waitFor("praise stored", 20, () -> detailOnServer(blogId).isPraise());
        BlogModelV1<?> stored = detailOnServer(blogId);
        assertEquals(1, stored.getPraiseCount());
        assertEquals("Alice Chen", stored.getPraiseList().get(0).getUserName());

        // the praise line opens the list of who praised it
        detail.blogPraiseForwardView.getChildAt(0).performClick();
        Activity praises = TestApp.start(TestApp.nextStartedActivity(5));
        bingo.touch.link.LightAppTest.waitForText(praises, "Alice Chen");
        assertTrue(praises.findViewById(R.id.recyclerView).getHeight() > 0);
        // each row's avatar stands beside the name, at least as high as it
        assertTrue(praises.findViewById(R.id.photo_view).getHeight() >= praises.findViewById(R.id.name_view).getHeight());
    }

    /** Presses an entry of the operation popup of the detail's post. */
    static void operate(BlogDetailed2Fragment detail, int entry) {
        detail.blogItemView.findViewById(R.id.operate_view).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
    }

    @Test
    public void aPostOpenedFromItsLinkIsForwardedAndSharedToAChat() throws Exception {
        MainActivity main = TestApp.login();
        final String original = MicroblogBusinessTest.asUser("u-bob", "POST", "v1/blogs/user", "{\"content\":\"worth forwarding\"}")
                .getJSONObject("data").getJSONObject("blogInfo").getString("blogId");
        // the blog accounts alice writes as, as the app's SyncService fetches them (Robolectric runs no service)
        TestApp.background(() -> {
            ModuleApiManager.getMicroblogApi().syncBlogLabels(false);
            return null;
        });
        // the link a shared post carries opens its detail
        ActionInvokerManager.invoke(main, "[BlogMessage]\nblogId=" + original, (Map<String, String>) null, null, null);
        Activity page = TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 5));
        final BlogDetailed2Fragment detail = fragment(page, BlogDetailed2Fragment.class);
        waitFor("detail loaded", 20, () -> detail.blogModel != null);

        operate(detail, R.id.forward_view);
        final MicroblogEditActivity editor = (MicroblogEditActivity) TestApp.start(shadowOf(page).getNextStartedActivityForResult().intent);
        ((EditText) ((ViewGroup) editor.findViewById(R.id.microblog_edittext)).getChildAt(0)).setText("look");
        editor.findViewById(R.id.btn_tick).performClick();
        waitFor("forwarded", 20, () -> editor.isFinishing());
        assertEquals(1, detailOnServer(original).getForwardCount());
        assertEquals("Alice Chen", ((BlogPraiseModel) detailOnServer(original).getForwardList().get(0)).getUserName());

        // shared to Bob's chat: picked in the contact selector, then confirmed
        operate(detail, R.id.shared_view);
        Activity selector = TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 5));
        for (String step : new String[]{"Select from contacts", "组织架构", "Quaviro Test Works", "Development", "Bob Li"})
            ContactSelectorFragmentTest.tap(selector, step);
        ContactSelectorFragmentTest.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.ok)).performClick();
        DMessageModel sent = DMessageModel.getLastMsg();
        assertEquals("u-bob", sent.getTalkWithId());
        assertEquals("[BlogMessage]\nblogId=" + original, ((ShareMessageContent) sent.getMessageContent()).getActionParam());
    }

    /** A post with a comment, pulled down again: its list still holds the comment once, under one all-comments row. */
    @Test
    public void aPostPulledDownAgainListsItsCommentOnce() throws Exception {
        MainActivity main = TestApp.login();
        String blogId = MicroblogBusinessTest.asUser("u-bob", "POST", "v1/blogs/user", "{\"content\":\"pull me\"}")
                .getJSONObject("data").getJSONObject("blogInfo").getString("blogId");
        MicroblogBusinessTest.asUser("u-bob", "POST", "v1/comments", "{\"blogId\":\"" + blogId + "\",\"content\":\"first!\"}");
        ActionInvokerManager.invoke(main, "[BlogMessage]\nblogId=" + blogId, (Map<String, String>) null, null, null);
        final BlogDetailed2Fragment detail = fragment(TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 5)), BlogDetailed2Fragment.class);
        waitFor("the comment", 20, () -> texts(detail.container).contains("first!"));
        final Object shown = detail.blogModel;
        detail.onRefresh();
        waitFor("loaded again", 20, () -> detail.blogModel != shown);
        java.util.List<String> texts = texts(detail.container);
        assertEquals(1, java.util.Collections.frequency(texts, "first!"));
        assertEquals(1, java.util.Collections.frequency(texts, detail.mAllCommentNumView.getText().toString()));
    }

    /** The texts of a list laid out at 480 x 4000. */
    static java.util.List<String> texts(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        java.util.List<String> texts = new java.util.ArrayList<String>();
        com.quaviro.sled.StartTest.collectTexts(list, texts);
        return texts;
    }

    @Test
    public void aTopicListsItsPostsTheAuthorsCardFollowsHimAndAProjectShowsItsMembers() throws Exception {
        MainActivity main = TestApp.login();
        MicroblogBusinessTest.asUser("u-bob", "POST", "v1/blogs/user", "{\"content\":\"#Launch# we shipped\",\"topics\":[\"Launch\"]}");
        ActionInvokerManager.invoke(main, "[OpenBuiltIn]\nkey=TopicBlogList\ntopic=Launch", (Map<String, String>) null, null, null);
        Activity topic = TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 5));
        final RecyclerView list = fragment(topic, BlogMainFragment.class).blogListFragment.recyclerView;
        waitFor("the topic's post", 20, () -> itemOf(list, "#Launch# we shipped") != null);

        // the author's name opens his card: his counts, and a follow that the server keeps
        itemOf(list, "#Launch# we shipped").findViewById(R.id.username_view).performClick();
        Intent cardIntent = TestApp.waitFor(NormalFragmentActivity.class, 5);
        assertEquals(BlogCardFragment.class.getName(), cardIntent.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        final BlogCardFragment card = fragment(TestApp.start(cardIntent), BlogCardFragment.class);
        waitFor("bob's card", 20, () -> card.account != null);
        assertEquals("Bob Li", card.getTitle());
        assertEquals(String.format(main.getString(R.string.blog_card_counts), card.account.getBlogCount(), card.account.getFollowCount(), 0), card.countsView.getText().toString());
        assertTrue(card.account.getBlogCount() >= 1);
        card.followView.performClick();
        waitFor("followed", 20, () -> card.account.getIsFollow() == 1);
        assertEquals(1, card.account.getFunsCount());
        assertEquals(main.getString(R.string.blog_unfollow), card.followView.getText().toString());

        // a project's detail shows its members
        String projectId = TestApp.background(() -> {
            com.quaviro.link.business.SquareData.addProject("Apollo", new java.util.ArrayList<String>(java.util.Arrays.asList("u-bob")));
            return com.quaviro.link.business.SquareData.detailsDataByName("Apollo").getTopicId();
        });
        ActionInvokerManager.invoke(main, "[OpenBuiltIn]\nkey=ProjectDetail\nprojectId=" + projectId, (Map<String, String>) null, null, null);
        Intent members = TestApp.waitFor(NormalFragmentActivity.class, 10);
        assertEquals(ProjectDetailMembersFragment.class.getName(), members.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        bingo.touch.link.LightAppTest.waitForText(TestApp.start(members), "Bob Li");
    }

    /** A project's members page opened on a new project of alice's with bob in it. */
    static ProjectDetailMembersFragment membersPage(Activity main, String title) throws Exception {
        String projectId = TestApp.background(() -> {
            com.quaviro.link.business.SquareData.addProject(title, new java.util.ArrayList<String>(java.util.Arrays.asList("u-bob")));
            return com.quaviro.link.business.SquareData.detailsDataByName(title).getTopicId();
        });
        ActionInvokerManager.invoke(main, "[OpenBuiltIn]\nkey=ProjectDetail\nprojectId=" + projectId, (Map<String, String>) null, null, null);
        Activity page = TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 10));
        bingo.touch.link.LightAppTest.waitForText(page, "Bob Li");
        return fragment(page, ProjectDetailMembersFragment.class);
    }

    /** In delete mode a ticked member stays ticked when his row is bound again, and a second tap unticks him. */
    @Test
    public void aTickedMemberStaysTickedWhenHisRowComesBack() throws Exception {
        ProjectDetailMembersFragment members = membersPage(TestApp.login(), "Hermes");
        members.setMode(1);
        android.widget.ListView list = members.getActivity().findViewById(R.id.list_members);
        int bob = 0;
        while (!"u-bob".equals(((com.quaviro.sled.model.DUserModel) list.getAdapter().getItem(bob)).getUserId()))
            bob++;
        View row = list.getAdapter().getView(bob, null, list);
        row.performClick();
        row = list.getAdapter().getView(bob, row, list);
        assertTrue(((com.quaviro.sled.view.ProjectUserListItemView) row).selectView.isChecked());
        row.performClick();
        assertTrue(members.selectedList.isEmpty());
    }

    /** Members the server refuses to add are not listed. */
    @Test
    public void membersTheServerRefusesAreNotListed() throws Exception {
        final Activity main = TestApp.login();
        ProjectDetailMembersFragment members = membersPage(main, "Janus");
        final Activity page = members.getActivity();
        final android.widget.ListAdapter adapter = ((android.widget.ListView) page.findViewById(R.id.list_members)).getAdapter();
        int count = adapter.getCount();
        members.optionClick();
        ImageBrowserFragmentTest.click(ShadowDialog.getLatestDialog(), main.getString(R.string.add_project_members));
        Intent selector = shadowOf(page).getNextStartedActivityForResult().intent;
        TestApp.background(() -> com.quaviro.link.business.SquareData.deleteProject(members.getIntent().getStringExtra("prjectId")));
        java.util.ArrayList<com.quaviro.contact.selector.SelectorModel> picked = new java.util.ArrayList<>();
        picked.add(new com.quaviro.contact.selector.SelectorModel("u-carol", "Carol", 0));
        shadowOf(page).receiveResult(selector, Activity.RESULT_OK, new Intent().putExtra("user", picked));
        final String failed = main.getString(R.string.problem_with_network_please_check_and_retry);
        waitFor("the refusal", 20, () -> failed.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(count, adapter.getCount());
    }

    /** What is handed to the blog editor goes with the post: a picture shared from the picture browser, a page's labels. */
    @Test
    public void aSharedPictureAndAPagesLabelsArePosted() throws Exception {
        MainActivity main = TestApp.login();
        TestApp.background(() -> {
            ModuleApiManager.getMicroblogApi().syncBlogLabels(false); // the blog accounts, as SyncService fetches them
            return null;
        });
        com.quaviro.sled.model.FileModel picture = new com.quaviro.sled.model.FileModel();
        picture.setLocatedType(4);
        picture.setFileType(1);
        picture.setDiskId("store://f-board");
        Activity browser = TestApp.start(ModuleApiManager.getDiskApi().getPicBrowserIntent(main, java.util.Collections.singletonList(picture)));
        browser.findViewById(R.id.ic_operate_view).performClick();
        ImageBrowserFragmentTest.click(ShadowDialog.getLatestDialog(), main.getString(R.string.share_to_blog));
        assertEquals("store://f-board", posted(TestApp.nextStartedActivity(5)).getResourceList().get(0).getResourceUrl());

        ActionInvokerManager.invoke(main, "[OpenBuiltIn]\nkey=PublishMicroBlog\ncontent=From the wiki\nlabelIds=\"label-notice\"", (Map<String, String>) null, null, null);
        assertEquals("Notice", posted(TestApp.nextStartedActivity(5)).getLabelList().get(0).getName());
    }

    /** The labels the login sync stores are tabs beside the fixed ones, each listing the posts that carry its label. */
    @Test
    public void theStoredLabelsAreTabsListingTheirPosts() throws Exception {
        MainActivity main = TestApp.login();
        new com.raizlabs.android.dbflow.sql.language.Delete().from(com.quaviro.sled.model.DBlogLabelModel.class).execute(); // none stored yet, as for a new user
        MicroblogBusinessTest.asUser("u-bob", "POST", "v1/blogs/user", "{\"content\":\"office closed friday\",\"labels\":[\"label-notice\"]}");
        MicroblogBusinessTest.asUser("u-bob", "POST", "v1/blogs/user", "{\"content\":\"lunch anyone\"}");
        final Activity home = TestApp.start(ModuleApiManager.getMicroblogApi().getBlogMainActivityIntent(main));
        final BlogMainFragment blogMain = fragment(home, BlogMainFragment.class);
        waitFor("the fixed tabs", 5, () -> blogMain.tabView.getData().size() == 4);
        // the sync posts the changed label list; back on the page, its labels are tabs
        syncLabelsAndShowAgain(home);
        waitFor("the label tabs", 5, () -> blogMain.tabView.getData().size() == 6);
        ImageBrowserFragmentTest.find(blogMain.tabView, "Notice").performClick();
        final RecyclerView list = blogMain.blogListFragment.recyclerView;
        waitFor("the label's post", 20, () -> itemOf(list, "office closed friday") != null);
        assertNull(itemOf(list, "lunch anyone"));
    }

    /** A photo taken with the editor's camera button goes out with the post. */
    @Test
    public void aPhotoTakenInTheEditorIsPosted() throws Exception {
        MainActivity main = TestApp.login();
        TestApp.background(() -> {
            ModuleApiManager.getMicroblogApi().syncBlogLabels(false); // the blog accounts, as SyncService fetches them
            return null;
        });
        final MicroblogEditActivity editor = (MicroblogEditActivity) TestApp.start(ModuleApiManager.getMicroblogApi().getTweetActivityIntent(main));
        ((EditText) ((ViewGroup) editor.findViewById(R.id.microblog_edittext)).getChildAt(0)).setText("at the harbour");
        editor.findViewById(R.id.microblog_btn_take_photo).performClick();
        Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "harbour.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", photo.getAbsolutePath()));
        editor.findViewById(R.id.btn_tick).performClick();
        waitFor("post sent", 20, () -> editor.isFinishing());
        BlogModelV1<?> blog = detailOnServer(new org.json.JSONObject(shadowOf(editor).getResultIntent().getStringExtra("blogJson")).getString("blogId"));
        assertEquals(1, blog.getResourceList().size());
    }

    /** A place picked in the editor goes out with the post, named as its button shows it. */
    @Test
    public void aPickedPlaceIsPosted() throws Exception {
        MainActivity main = TestApp.login();
        TestApp.background(() -> {
            ModuleApiManager.getMicroblogApi().syncBlogLabels(false); // the blog accounts, as SyncService fetches them
            return null;
        });
        for (String addr : new String[]{"Canton Tower", ""}) {
            final MicroblogEditActivity editor = (MicroblogEditActivity) TestApp.start(ModuleApiManager.getMicroblogApi().getTweetActivityIntent(main));
            ((EditText) ((ViewGroup) editor.findViewById(R.id.microblog_edittext)).getChildAt(0)).setText("by the river");
            android.widget.TextView place = editor.findViewById(R.id.microblog_btn_loc_comm_fw);
            place.performClick();
            Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
            shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("location", "{\"latitude\":23.1,\"longitude\":113.3,\"addr\":\"" + addr + "\"}"));
            editor.findViewById(R.id.btn_tick).performClick();
            waitFor("post sent", 20, () -> editor.isFinishing());
            BlogModelV1<?> blog = detailOnServer(new org.json.JSONObject(shadowOf(editor).getResultIntent().getStringExtra("blogJson")).getString("blogId"));
            assertEquals(place.getText().toString(), blog.getLocation().getAddr());
        }
    }

    /** The quoted post of an old-style row opens that post's detail. */
    @Test
    public void anOldRowsQuotedPostOpensItsDetail() {
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        BlogModelV1.BaseBlogModel info = new BlogModelV1.BaseBlogModel();
        info.setBaseBlogId("b-quoted");
        BlogModelV1<?> blog = new BlogModelV1<Object>();
        blog.setBlogInfo(info);
        com.quaviro.sled.view.BlogItemViewOld row = new com.quaviro.sled.view.BlogItemViewOld(activity);
        row.setModel(blog);
        row.baseContentView.performClick();
        assertEquals("b-quoted", shadowOf(activity).getNextStartedActivity().getStringExtra(BlogDetailed2Fragment.INTENT_BLOG_ID));
    }

    /** A post's labels stand in its row as tags beside its author's name, which shows once. */
    @Test
    public void aPostsLabelsShowInItsRow() throws Exception {
        MainActivity main = TestApp.login();
        MicroblogBusinessTest.asUser("u-bob", "POST", "v1/blogs/user", "{\"content\":\"drill at noon\",\"labels\":[\"label-notice\"]}");
        final RecyclerView list = fragment(TestApp.start(ModuleApiManager.getMicroblogApi().getBlogMainActivityIntent(main)), BlogMainFragment.class).blogListFragment.recyclerView;
        waitFor("the post", 20, () -> itemOf(list, "drill at noon") != null);
        BlogItemView item = itemOf(list, "drill at noon");
        assertTrue(ImageBrowserFragmentTest.find(item.findViewById(R.id.tag_cloud_view), "Notice").getHeight() > 0);
        java.util.List<String> texts = new java.util.ArrayList<String>();
        com.quaviro.sled.StartTest.collectTexts(item, texts);
        assertEquals(1, java.util.Collections.frequency(texts, "Bob Li"));
    }

    /** A label renamed on the server and fetched again shows its new name on its tab. */
    @Test
    public void aRenamedLabelsTabShowsItsNewName() throws Exception {
        MainActivity main = TestApp.login();
        final Activity home = TestApp.start(ModuleApiManager.getMicroblogApi().getBlogMainActivityIntent(main));
        final BlogMainFragment blogMain = fragment(home, BlogMainFragment.class);
        syncLabelsAndShowAgain(home);
        waitFor("the label tabs", 5, () -> ImageBrowserFragmentTest.find(blogMain.tabView, "Experience") != null);
        Object blog = TestApp.server().state("blog", null);
        java.lang.reflect.Field labels = blog.getClass().getDeclaredField("labels");
        labels.setAccessible(true);
        ((org.json.JSONArray) labels.get(blog)).getJSONObject(1).put("name", "Lessons");
        syncLabelsAndShowAgain(home);
        waitFor("the new name", 5, () -> ImageBrowserFragmentTest.find(blogMain.tabView, "Lessons") != null);
    }

    /** A tab bar whose screen was destroyed is let go by the bus: a later label list no longer reaches it. */
    @Test
    public void aGoneScreensTabBarHearsNoLabelList() {
        org.robolectric.android.controller.ActivityController<Activity> screen = org.robolectric.Robolectric.buildActivity(Activity.class).setup();
        com.quaviro.sled.view.BlogTabView tabView = new com.quaviro.sled.view.BlogTabView(screen.get(), null);
        screen.get().setContentView(tabView);
        screen.destroy();
        com.quaviro.sled.model.DBlogLabelModel.AllBlogLabelModelList labels = new com.quaviro.sled.model.DBlogLabelModel.AllBlogLabelModelList();
        labels.setBlogLabelModels(java.util.Collections.singletonList(new com.quaviro.sled.model.DBlogLabelModel()));
        com.quaviro.sled.util.BlogEventBus.getInstance().getEventBus().post(labels);
        org.junit.Assert.assertFalse(tabView.isNeedNotify());
    }

    /** Fetches the labels as the sync does (it posts the label list), then shows the page again. */
    static void syncLabelsAndShowAgain(Activity home) throws Exception {
        TestApp.background(() -> {
            ModuleApiManager.getMicroblogApi().syncBlogLabels(false);
            return null;
        });
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnResume(home);
    }

    /** Sends the editor that the intent opens, with some text, and gives the new post as the server has it. */
    static BlogModelV1<?> posted(Intent editIntent) throws Exception {
        final MicroblogEditActivity editor = (MicroblogEditActivity) TestApp.start(editIntent);
        ((EditText) ((ViewGroup) editor.findViewById(R.id.microblog_edittext)).getChildAt(0)).append(" shared");
        editor.findViewById(R.id.btn_tick).performClick();
        waitFor("post sent", 20, () -> editor.isFinishing());
        return detailOnServer(new org.json.JSONObject(shadowOf(editor).getResultIntent().getStringExtra("blogJson")).getString("blogId"));
    }

    /** The blog as the server has it now, through the app's own detail call. */
    static BlogModelV1 detailOnServer(String blogId) {
        final BlogModelV1[] blog = new BlogModelV1[1];
        BlogServiceV1Business.getBlogDetail(blogId, true, model -> blog[0] = model, message -> {
            throw new AssertionError(message);
        });
        return blog[0];
    }
}
