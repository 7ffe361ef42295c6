/*
 * Drives the contact selector end to end under Robolectric. Each test opens it the way a caller
 * would: a discovery action, the contact API's intent builders, a blog's visible-range screen or a
 * Weex module call. It then moves through the selector's pages by visible text and checks the
 * result intent or the caller's screen. Server replies arrive asynchronously, so tap and the
 * inline wait loops poll up to 100 times, idling the app between tries. The static view and
 * fragment walkers are public or package-level, and MicroblogBusinessTest reuses withText and tap.
 */
package com.quaviro.contact.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.quaviro.link.business.SquareData;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.app.AppUtil;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.download.DownloadListener;
import com.quaviro.sled.fragment.BlogSelectVisibleRangeFragment;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.weex.core.BingoWXFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bingo.touch.link.LightAppTest;
import bingo.weex.WeexPageActivity;
import bingo.weex.WeexPageTest;
import standin.server.AppRoutes;

/** Several contacts of different kinds picked in one go, through the selector's pages, and handed back. */
@RunWith(RobolectricTestRunner.class)
public class ContactSelectorFragmentTest {

    /**
     * Depth-first search for a shown TextView whose whole text equals the given string; returns
     * the first match, or null when none is found.
     */
    public static View withText(View view, String text) {
        // isShown checks every ancestor's visibility as well. Text inside a hidden page or tab
        // therefore never matches, even though the recursion still descends into it.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps what shows the text: the nearest view that takes taps, waiting for it to be shown. */
    public static void tap(Activity activity, String text) throws Exception {
        // Up to 100 tries, 50 ms apart plus idle time, so roughly five seconds before failing.
        for (int i = 0; i < 100; i++) {
            TestApp.idle();
            View found = withText(activity.getWindow().getDecorView(), text);
            // Climbs from the label to the nearest ancestor with a click listener, because the
            // listener may sit on a container such as a list row. If no ancestor has one, found
            // ends as null and the loop tries again.
            while (found != null && !found.hasOnClickListeners())
                found = found.getParent() instanceof View ? (View) found.getParent() : null;
            if (found != null) {
                found.performClick();
                // Idling after the click lets posted work, such as page changes or fragment
                // commits, run before the caller inspects the screen.
                TestApp.idle();
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing to tap for " + text);
    }

    /** Types into the search bar shown on the selector's current page. */
    public static void search(Activity activity, String text) {
        // Precondition: a shown search bar must exist on the current page; otherwise bar is null
        // and setText fails.
        com.quaviro.sled.view.SearchBarView bar = shownSearchBar(activity.getWindow().getDecorView());
        bar.setText(text);
        TestApp.idle();
    }

    /**
     * Pre-order search in which the first shown SearchBarView in child order wins. This is the
     * opposite order from withText.
     */
    static com.quaviro.sled.view.SearchBarView shownSearchBar(View view) {
        if (view instanceof com.quaviro.sled.view.SearchBarView && view.isShown())
            return (com.quaviro.sled.view.SearchBarView) view;
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            com.quaviro.sled.view.SearchBarView found = shownSearchBar(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void groupAndUsersPickedTogetherThroughTreeAndSearches() throws Exception {
        Activity main = TestApp.login();
        // Opens the selector through the discovery API's built-in action text. The selector is
        // expected to start as NormalFragmentActivity hosting ContactSelectorFragment.
        ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=startContactSelector\ndataType=3", null);
        Intent intent = TestApp.nextStartedActivity(5);
        assertEquals(ContactSelectorFragment.class.getName(), intent.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        Activity selector = TestApp.start(intent);

        // the selector opens on the recent chats; its search asks the server for users
        search(selector, "carol");
        View results = null;
        // results is looked up again on every pass. On early passes the search fragment may not be
        // added yet, and a null results keeps the loop going.
        for (int i = 0; i < 100 && (results == null || withText(results, "Carol Wu") == null); i++) {
            TestApp.idle();
            Thread.sleep(50);
            results = added(((android.support.v4.app.FragmentActivity) selector).getSupportFragmentManager().getFragments(),
                    ContactSelectorSearchFragment.class).getView();
        }
        // The server-side search filters: the other fixture user must not be in the results for
        // this query.
        assertEquals(null, withText(results, "Bob Li"));
        tap(selector, "Carol Wu");
        // Searches for a query with no match. The wait ends when the empty-state text appears in
        // the same results view, which is reused from the first search.
        search(selector, "nobody");
        for (int i = 0; i < 100 && withText(results, "No related content") == null; i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        assertEquals(null, withText(results, "Carol Wu"));
        assertTrue(withText(results, "No related content") != null);
        // Clears the query so that the following taps reach the selector's normal pages rather
        // than the search results.
        search(selector, "");
        // the contacts are one tap further
        tap(selector, "Select from contacts");
        tap(selector, "群组");
        tap(selector, "Project team");
        // Back returns from the group list. The group ticked there stays in the selection, as the
        // final group result shows.
        selector.onBackPressed();
        tap(selector, "组织架构");
        // the organisation's search asks the server too, and shows whom another search chose as chosen
        search(selector, "Carol");
        // Searches the whole window, because the organisation page's results may sit in a fragment
        // other than the earlier results view.
        for (int i = 0; i < 100 && withText(selector.getWindow().getDecorView(), "Carol Wu") == null; i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        View carol = withText(selector.getWindow().getDecorView(), "Carol Wu");
        // Climbs from the name to its list item so the test can read the item's checkbox. The user
        // was picked through the first search, so the selection is shared across the selector's
        // pages.
        while (!(carol instanceof com.quaviro.sled.view.UserSelectorListItemView))
            carol = (View) carol.getParent();
        assertTrue(((com.quaviro.sled.view.UserSelectorListItemView) carol).checkedView.isChecked());
        search(selector, "");
        tap(selector, "Quaviro Test Works");
        tap(selector, "Development");
        tap(selector, "Bob Li");
        ((Button) withText(selector.getWindow().getDecorView(), "确定")).performClick();

        // The OK button finishes the selector and puts the choices in its result intent.
        assertTrue(selector.isFinishing());
        Intent result = shadowOf(selector).getResultIntent();
        ArrayList<SelectorModel> users = (ArrayList<SelectorModel>) result.getSerializableExtra(ContactSelectorFragment.RESULT_USER);
        ArrayList<SelectorModel> groups = (ArrayList<SelectorModel>) result.getSerializableExtra(ContactSelectorFragment.RESULT_GROUP);
        // Users come back in the order they were picked: the one from the recent-chats search
        // first, then the one from the organisation tree. Groups are returned separately under
        // RESULT_GROUP.
        assertEquals(2, users.size());
        assertEquals("u-carol", users.get(0).getId());
        assertEquals("u-bob", users.get(1).getId());
        assertEquals(1, groups.size());
        assertEquals("g-project", groups.get(0).getId());
    }

    @SuppressWarnings("unchecked")
    /** The opener's parameters and listener are gone with a recreated screen: the selector ends with no result. */
    @Test
    public void aRecreatedSelectorEndsWithoutAResult() throws Exception {
        Activity main = TestApp.login();
        Intent intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(main, new IContactApi.SelectorParamContext(), null);
        org.robolectric.android.controller.ActivityController<ContactSelectorActivity> selector =
                org.robolectric.Robolectric.buildActivity(ContactSelectorActivity.class, intent).setup();
        // recreate runs a full destroy-and-create cycle, as a configuration change would. Only
        // what the intent and saved state carry survives it.
        selector.recreate();
        assertTrue(selector.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selector.get()).getResultCode());
    }

    @Test
    public void mentionPicksAmongProjectMembersOnly() throws Exception {
        Activity main = TestApp.login();
        // a project of the microblog with Bob as participant
        final ArrayList<String> participants = new ArrayList<String>();
        participants.add("u-bob");
        // The project is created on a worker through TestApp.background, and 0 is the result the
        // test requires.
        assertEquals(0, (int) TestApp.background(() -> SquareData.addProject("Selector launch", participants)));
        String projectId = null;
        // The server assigns the project id, so it is found by title among the user's projects; if
        // no title matches, projectId stays null.
        for (BlogProjectTopicModel project : TestApp.background(() -> SquareData.myProjectData()))
            if ("Selector launch".equals(project.getTitle()))
                projectId = project.getTopicId();

        // as a light app asks to mention someone of the project
        IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
        // Limits the selector to the members of the project given by the next setting.
        paramContext.setOnlyAtProjectMembers(true);
        paramContext.setIdForAtProjectMembers(projectId);
        Activity selector = TestApp.start(ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(main, paramContext, null));
        for (int i = 0; i < 100 && withText(selector.getWindow().getDecorView(), "Bob Li") == null; i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        // A known user who is not a participant must be absent from the list.
        assertEquals("not in the project", null, withText(selector.getWindow().getDecorView(), "Carol Wu"));
        tap(selector, "Bob Li");
        // A single selector finishes on the first tap, with no OK press.
        assertTrue(selector.isFinishing());
        ArrayList<SelectorModel> users = (ArrayList<SelectorModel>) shadowOf(selector).getResultIntent()
                .getSerializableExtra(CSProjectUserSelectFragment.MULIT_SELECT_FLAG);
        assertEquals("u-bob", users.get(0).getId());
        assertEquals(1, users.get(0).getTalkWithType());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void labelPickedAsBlogVisibleRange() throws Exception {
        Activity main = TestApp.login();
        // a blog's visible range, opened as MicroblogBusiness does; its custom row opens the selector with labels
        Intent intent = NormalFragmentActivity.makeIntent(main, BlogSelectVisibleRangeFragment.class)
                .putExtra("blog_securities_managers", new BlogSelectVisibleRangeFragment.BlogSecuritiesManagers());
        Activity range = TestApp.start(intent);
        ((View) range.findViewById(com.quaviro.sled.microblog.R.id.iv_custom_visible_range).getParent()).performClick();
        // Robolectric only records started activities, so the selector is taken from the queue and
        // started by hand.
        Activity selector = TestApp.start(TestApp.nextStartedActivity(5));
        // Labels are picked in multi-select mode, so the choice is handed back only when OK is
        // pressed.
        tap(selector, "Select from labels");
        tap(selector, "Managers");
        ((Button) withText(selector.getWindow().getDecorView(), "确定")).performClick();
        assertTrue(selector.isFinishing());
        // The picked label's name is shown on the range screen once the selector returns.
        assertEquals("Managers", ((TextView) range.findViewById(com.quaviro.sled.microblog.R.id.visible_range_name_list)).getText().toString());

        // Sending finishes the range screen; its result intent carries the chosen ranges as
        // parcelables under CUSTOM_LIST_FLAG.
        range.findViewById(com.quaviro.sled.microblog.R.id.tv_send_blog_label).performClick();
        ArrayList<BlogSelectVisibleRangeFragment.BlogSecuritiesManagers> chosen = shadowOf(range).getResultIntent()
                .getParcelableArrayListExtra(BlogSelectVisibleRangeFragment.CUSTOM_LIST_FLAG);
        assertEquals("label-managers", chosen.get(0).getLabels().get(0).getAccountId());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void lightAppPageOfSelectorAddsItsOwnItems() throws Exception {
        // a Weex page opens the selector with a head item of its own, which shows the partner app as a page of the selector
        WeexPageTest.Page page = WeexPageTest.openPage("caller", "// caller");
        WeexPageActivity caller = page.activity;
        AppModel partners = new AppModel();
        // Publishes the partner app on the test server, fills an AppModel from the reply and
        // installs it. The selector's head item can then open the app locally.
        ModelHelper.fill(partners, AppRoutes.publish(TestApp.server(), new JSONObject().put("code", "partners").put("name", "partners")
                .put("appFrameworkType", 6).put("appUrl", "index.js").put("versionCode", "1"), LightAppTest.zip("index.js", "// partners")));
        AppUtil.install(caller, partners, new DownloadListener());
        // Calls the module as page script would. The arguments are a JSON array holding the title,
        // a 1, an options object with the extra head item, and the names of the success and
        // failure callbacks.
        page.instance.callModule("LinkModule", "startContactMulitSelector", "[[\"Invite\", 1, {\"extraHeadItems\":"
                + "[{\"title\":\"Partners\",\"action\":\"[OpenApp]\\nappCode=partners\\nappUrl=index.js\"}]}], \"ok\", \"fail\"]");
        // The caller used startActivityForResult, so the selector intent is peeked from that
        // queue; the same intent is later needed by receiveResult.
        Intent selectorIntent = shadowOf(caller).peekNextStartedActivityForResult().intent;
        Activity selector = TestApp.start(selectorIntent);
        tap(selector, "Partners");
        BingoWXFragment partnerPage = null;
        // Waits until a Weex fragment whose instance exists has been added somewhere in the
        // selector's fragment tree.
        for (int i = 0; i < 100 && partnerPage == null; i++) {
            TestApp.idle();
            Thread.sleep(50);
            partnerPage = findWeexPage(((android.support.v4.app.FragmentActivity) selector).getSupportFragmentManager().getFragments());
        }
        assertEquals("// partners", partnerPage.wxInstance.getTemplate());

        // the partner page adds one of its partners to the selection; OK hands it back to the caller page
        partnerPage.wxInstance.callModule("LinkModule", "addSelected_ContactSelector", "[[{\"id\":\"p-7\",\"name\":\"Ada of Partner\"}]]");
        ((Button) withText(selector.getWindow().getDecorView(), "确定")).performClick();
        // Robolectric does not deliver activity results itself. Handing the selector's code and
        // intent to the caller fires the page's ok callback, which await reads.
        shadowOf(caller).receiveResult(selectorIntent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        // Items added by the partner page come back as maps under the other key.
        List<Map<String, Object>> other = (List<Map<String, Object>>) ((Map<String, Object>) page.await("ok")).get("other");
        assertEquals("Ada of Partner", other.get(0).get("name"));
        assertEquals("p-7", other.get(0).get("id"));
    }

    /**
     * Depth-first search of the fragment tree for an added fragment of the given type. A fragment
     * that is not added is skipped together with its children.
     */
    static Fragment added(List<Fragment> fragments, Class<? extends Fragment> type) {
        for (Fragment fragment : fragments) {
            Fragment found = !fragment.isAdded() ? null : type.isInstance(fragment) ? fragment : added(fragment.getChildFragmentManager().getFragments(), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Returns the first BingoWXFragment whose wxInstance is already set, so a page that has not
     * yet made its instance is passed over. Unlike added, a match need not be added itself, but
     * only added fragments have their children searched.
     */
    static BingoWXFragment findWeexPage(List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof BingoWXFragment && ((BingoWXFragment) fragment).wxInstance != null)
                return (BingoWXFragment) fragment;
            BingoWXFragment found = fragment.isAdded() ? findWeexPage(fragment.getChildFragmentManager().getFragments()) : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
