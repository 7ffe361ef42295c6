/*
 * Tests the group bulletin screens end to end against the test server. A bulletin list is opened
 * through an OpenBuiltIn action, then its detail screen, where a bulletin is pinned through the
 * options popup and deleted after a confirm dialog. A second user's view of someone else's
 * bulletin is checked too. The helpers are static so that BulletinSendFragmentTest can import
 * waitFor, fragment and nextScreen. Each wait advances the main looper in 50 ms steps, so that
 * work posted to the main thread runs between checks.
 */
package com.quaviro.sled.bulletin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.http.BulletinService;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.service.action.ActionInvokerManager;
import com.quaviro.sled.view.CommonDialog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A group's bulletins from the built-in action GroupAnnouncementList: the list, a bulletin's detail,
 * pinning it (it then leads the list) and deleting it, which only its author may do.
 */
@RunWith(RobolectricTestRunner.class)
public class BulletinListFragmentTest {

    /**
     * Checks the condition up to 400 times, each time advancing the looper's clock by 50 ms and
     * sleeping 20 ms: at most 20 s of looper time and 8 s of real sleep. The last assertTrue
     * reports the label what if the condition still fails.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(what, condition.call());
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return (T) f;
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Skips the permission request screens the app opens on its way; the result is null once no
     * other screen starts within the wait.
     */
    static Intent nextScreen() throws Exception {
        Intent next = TestApp.nextStartedActivity(5);
        while (next != null && next.getComponent().getClassName().endsWith("PermissionRequestActivity"))
            next = TestApp.nextStartedActivity(5);
        return next;
    }

    /**
     * Searches the view tree depth-first for a Button whose text equals text exactly, and returns
     * null when none matches.
     */
    static View button(View view, String text) {
        if (view instanceof android.widget.Button && text.equals(((android.widget.Button) view).getText().toString()))
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = button(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static String firstTitle(ListView list) {
        // Item 0 is the bulletin shown first, which is where a pinned bulletin has to end up.
        return ((BulletinModel) list.getAdapter().getItem(0)).getTitle();
    }

    @Test
    public void listPinAndDelete() throws Exception {
        MainActivity main = TestApp.login();
        // The action text names the built-in screen and its group; no extra params or callbacks
        // are passed.
        ActionInvokerManager.invoke(main, "[OpenBuiltIn]\nkey=GroupAnnouncementList\ngroupId=g-project", (Map<String, String>) null, null, null);
        Activity listScreen = TestApp.start(nextScreen());
        final ListView list = fragment(listScreen, BulletinListFragment.class).refreshListView.getListView();
        // The test expects exactly two bulletins for g-project, with Holiday schedule first before
        // any pinning.
        waitFor("bulletins listed", () -> list.getAdapter().getCount() == 2);
        assertEquals("Holiday schedule", firstTitle(list));

        // alice's own bulletin: pin it from its detail
        list.performItemClick(null, 1, 1);
        final Activity detailScreen = TestApp.start(nextScreen());
        final BulletinDetailFragment detail = fragment(detailScreen, BulletinDetailFragment.class);
        waitFor("detail shown", () -> detail.contentLayout.getVisibility() == View.VISIBLE);
        assertEquals("Kick-off on Monday", detail.titleView.getText().toString());
        // The options button is visible for the bulletin's author; the second test checks that it
        // stays hidden for anyone else.
        assertEquals(View.VISIBLE, detail.optionView.getVisibility());
        detail.optionView.performClick();
        // The options popup is the latest PopupWindow that Robolectric recorded on the
        // application.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.set_to_top).performClick();
        // The pin is first confirmed on the detail's model; only after loadData reloads the list
        // is its new order checked.
        waitFor("pinned", () -> detail.model.isImportance());
        fragment(listScreen, BulletinListFragment.class).refreshListView.loadData();
        waitFor("pinned first", () -> "Kick-off on Monday".equals(firstTitle(list)));

        // delete it, after confirming
        detail.optionView.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.del_view).performClick();
        // The delete asks for confirmation in a CommonDialog2, and clicking its button labelled
        // with the ok string confirms it.
        CommonDialog2 confirm = (CommonDialog2) ShadowDialog.getLatestDialog();
        button(confirm.getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.ok)).performClick();
        // A successful delete finishes the detail screen, and the list, which is still open, drops
        // to one item.
        waitFor("closed after the delete", detailScreen::isFinishing);
        waitFor("gone from the list", () -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void othersBulletinsAreNotTheirs() throws Exception {
        TestApp.login("carol", "carol123");
        // bob's bulletin in carol's group: she sees it without the options, and the service refuses her delete
        Intent intent = new com.quaviro.sled.module.ContactApi().makeBulletinDetailActivityIntent(RuntimeEnvironment.getApplication(), "bl-2");
        // Opens the detail screen directly by bulletin id, without going through the list.
        final BulletinDetailFragment detail = fragment(TestApp.start(intent), BulletinDetailFragment.class);
        waitFor("detail shown", () -> detail.contentLayout.getVisibility() == View.VISIBLE);
        assertEquals("Holiday schedule", detail.titleView.getText().toString());
        assertFalse(detail.optionView.getVisibility() == View.VISIBLE);
        // blockingFirst waits for the call's first reply; the server does answer, but with
        // isSuccess false.
        assertFalse(BulletinService.api().deleteBulletin("bl-2").blockingFirst().isSuccess());
        // the bulletins of a group she is not in stay hidden
        assertFalse(BulletinService.api().getBulletins("g-unknown").blockingFirst().isSuccess());
    }
}
