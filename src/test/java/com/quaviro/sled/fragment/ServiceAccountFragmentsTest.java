/*
 * Tests the service-account screens by opening each one through the discovery API's built-in
 * action after a test login, then searching the rendered view tree for text. Lists and searches
 * load in the background, so the tests call settle() after opening a screen and after each change
 * to the search text, before asserting. The follow and apply tests also change state on the test
 * server. The apply test reads the server's "contacts" state before and after to check that
 * exactly one application was added.
 */
package com.quaviro.sled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.quaviro.contact.selector.ContactSelectorFragmentTest;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.listview.AccountAttentListView;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.TotalCountView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Service accounts, as their built-in actions open them: the followed ones listed and searched, and applying for a new one. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAccountFragmentsTest {

    /**
     * Returns true when ContactSelectorFragmentTest.withText finds a view with this text somewhere
     * under root, and false when it returns null.
     */
    static boolean shows(View root, String text) {
        return ContactSelectorFragmentTest.withText(root, text) != null;
    }

    /**
     * Gives background loading time to reach the screen: 30 rounds of idling the app with a 30 ms
     * sleep between them, about 0.9 s of real time, so results posted from other threads get
     * handled in a later round.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            TestApp.idle();
            Thread.sleep(30);
        }
    }

    /** The screen a built-in action opens, after login. */
    static Activity open(String key) throws Exception {
        // The action text is an [OpenBuiltIn] section with a key line. The screen it opens is
        // taken as the next started activity, with the 5 that nextStartedActivity takes as its
        // wait, and is then started.
        ModuleApiManager.getDiscoveryApi().invoke(TestApp.login(), "[OpenBuiltIn]\nkey=" + key, null);
        return TestApp.start(TestApp.nextStartedActivity(5));
    }

    @Test
    public void followedAccountsListedAndSearched() throws Exception {
        Activity screen = open("ServiceAccountList");
        settle();
        View root = screen.getWindow().getDecorView();
        // Only accounts the logged-in user follows are listed.
        assertTrue(shows(root, "IT Helpdesk"));
        assertFalse("not followed", shows(root, "Company News"));

        SearchBarView search = (SearchBarView) root.findViewById(R.id.search_bar_view);
        // A query that matches no account must empty the list.
        search.getTextboxView().setText("nothing like it");
        settle();
        assertFalse(shows(root, "IT Helpdesk"));
        // This query is not part of the account's name, so a match shows that the filter also
        // looks at the description.
        search.getTextboxView().setText("ask the it");
        settle();
        assertTrue("found by its description", shows(root, "IT Helpdesk"));
    }

    @Test
    public void followedAccountIsListedAlsoAfterLoggingInAgain() throws Exception {
        // bob follows (alice's follows stay as the other tests have them)
        ModuleApiManager.getDiscoveryApi().invoke(TestApp.login("bob", "bob123"), "[OpenBuiltIn]\nkey=FollowServiceAccount\nserviceAccountId=a-news", null);
        // The follow finishes asynchronously, so this polls up to 10 settle rounds until the local
        // model for a-news reports it as followed. Without this wait the list could be checked
        // before the follow lands.
        for (int i = 0; i < 10 && !com.quaviro.sled.model.DAccountModel.getById("a-news").isFollow(); i++)
            settle();
        // Two passes, each destroying every activity and logging in again, so the followed account
        // must still be listed in a new session and not only in the screens of the first one.
        for (int login = 0; login < 2; login++) {
            TestApp.destroyAll();
            ModuleApiManager.getDiscoveryApi().invoke(TestApp.login("bob", "bob123"), "[OpenBuiltIn]\nkey=ServiceAccountList", null);
            View root = TestApp.start(TestApp.nextStartedActivity(5)).getWindow().getDecorView();
            // Settles after the screen is started; root is the same decor view, so the check below
            // sees the rows loaded into it.
            settle();
            assertTrue(shows(root, "Company News"));
        }
        // Closes bob's screens so that no activity from this test is left for the next one.
        TestApp.destroyAll();
    }

    /** The followed-accounts list ends with the line counting them. */
    @Test
    public void theFollowedAccountsEndWithTheirCount() throws Exception {
        // Builds the list view directly for the logged-in activity, without opening a screen.
        final AccountAttentListView list = new AccountAttentListView(TestApp.login());
        list.loadData();
        // loadData works in the background; this waits, with 5 as the limit, until the list
        // reports that it is no longer loading.
        BlogMainFragmentTest.waitFor("loaded", 5, () -> !list.isLoading());
        java.util.List<Object> data = list.getDataList();
        // Reads the last entry, so the list must not be empty: with no entries, get(-1) would
        // throw.
        assertTrue(data.get(data.size() - 1) instanceof TotalCountView.Count);
        // The count must equal the number of entries before it. For example, three accounts give
        // four entries, the last one a Count of 3.
        assertEquals(data.size() - 1, ((TotalCountView.Count) data.get(data.size() - 1)).count);
    }

    @Test
    public void applyingForAccountNeedsNewName() throws Exception {
        Activity screen = open("AddServiceAccount");
        View root = screen.getWindow().getDecorView();
        // Falls back to an empty object if the server has no contacts state, and "applications"
        // may not exist before the first application, in which case before is 0.
        JSONArray applications = TestApp.server().state("contacts", new JSONObject()).optJSONArray("applications");
        int before = applications == null ? 0 : applications.length();

        ((EditText) root.findViewById(R.id.name_view)).setText("IT Helpdesk");
        // The name typed just above belongs to an existing account, so the screen must refuse it
        // and stay open.
        root.findViewById(R.id.ok_view).performClick();
        settle();
        assertFalse("an account of a taken name was applied for", screen.isFinishing());

        ((EditText) root.findViewById(R.id.name_view)).setText("  Travel Desk ");
        ((EditText) root.findViewById(R.id.description_view)).setText("Book trips");
        ((ContactAccountCreateFragment) ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager().getFragments().get(0))
                .photoBitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        // Before this click the name was typed with spaces around it and a 4x4 bitmap was set as
        // the fragment's photo, bypassing the picker. The later check that the stored name is
        // "Travel Desk" shows the name is trimmed.
        root.findViewById(R.id.ok_view).performClick();
        // the success message shows for a moment before the screen closes
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            // Each round advances the main looper by 100 ms of virtual time and sleeps 50 ms, for
            // up to 100 rounds, until the screen closes after its success message.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // getJSONArray is used here, not optJSONArray, because the application must now exist; it
        // throws if the array is absent.
        applications = TestApp.server().state("contacts", new JSONObject()).getJSONArray("applications");
        assertEquals(before + 1, applications.length());
        // The newest application is the last element, at index length() - 1.
        JSONObject applied = applications.getJSONObject(applications.length() - 1);
        assertEquals("Travel Desk", applied.getString("name"));
        assertEquals("Book trips", applied.getString("description"));
        assertEquals(TestApp.USER_ID, applied.getString("applicant"));
        // the photo went up first; the application names it, and it is served at its address
        java.net.HttpURLConnection photo = (java.net.HttpURLConnection) new java.net.URL(HttpRequestClient.getFileUrl(applied.getString("icon"))).openConnection();
        assertEquals(200, photo.getResponseCode());
        // read() returns -1 at end of stream, so at least one byte must be served.
        assertTrue(photo.getInputStream().read() >= 0);
    }
}
