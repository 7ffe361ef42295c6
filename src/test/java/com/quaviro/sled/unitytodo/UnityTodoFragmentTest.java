/*
 * Drives the unified to-do screen, opened through its action, against the test server and checks
 * how items move between its tabs. Each test logs in, invokes the UnityTodo action, and reaches
 * the UnityTodoFragment through the NormalFragmentActivity started from the next intent. List
 * contents arrive asynchronously, so every count check waits in DiskSupport.await before
 * asserting. The titles helpers reduce a list view or its rows to plain titles, keeping only
 * UnityTodoModel rows.
 */
package com.quaviro.sled.unitytodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.quaviro.contact.selector.ContactSelectorFragmentTest;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.disk.DiskSupport;
import com.quaviro.sled.http.UnityTodoService;
import com.quaviro.sled.model.UnityTodoModel;
import com.quaviro.sled.service.action.ActionInvokerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import rx.extension.RxHelper;

/** The unified to-do screen, opened by its action. */
@RunWith(RobolectricTestRunner.class)
public class UnityTodoFragmentTest {

    /**
     * The to-do tab lists the waiting items, newest first; a tap on a quick-deal item approves it,
     * and when the screen comes back the approved item leaves the list. The to-read tab lists its
     * items with their count; a tapped item opens its page, and once read it leaves the list on
     * resume. Both handled items are then in the done tab.
     */
    @Test
    public void handledItemsLeaveTheirTabsForTheDoneTab() throws Throwable {
        MainActivity main = DiskSupport.login();
        ActionInvokerManager.invoke(main, "UnityTodo", "", null, null);
        // Built with an ActivityController rather than started directly, so the test can pause and
        // resume the screen later; the handled items are only expected to leave their lists after
        // that round-trip.
        ActivityController<NormalFragmentActivity> controller =
                Robolectric.buildActivity(NormalFragmentActivity.class, TestApp.nextStartedActivity(5)).setup();
        final UnityTodoFragment fragment = (UnityTodoFragment) controller.get().getFragment();
        DiskSupport.await(() -> titles(fragment.todoView).size() == 3);
        assertEquals("[Approve travel request: Shanghai, 3 days, Review contract draft for supplier A, Sign off monthly expense report]",
                titles(fragment.todoView).toString());

        // Position 0 is the newest item, the travel request; the later status and done-list checks
        // expect its id to be t1.
        RecyclerView.ViewHolder first = fragment.todoView.recyclerView.findViewHolderForAdapterPosition(0);
        first.itemView.performClick();
        // The click only sends the approval; this waits until the server reports status 1 for t1,
        // before the list is expected to change.
        assertTrue(DiskSupport.await(() -> RxHelper.getNextFirstResult(UnityTodoService.getStatus("t1")) == 1));

        // After pause and resume the to-do list is expected to drop from three items to two.
        controller.pause().resume();
        assertTrue(DiskSupport.await(() -> titles(fragment.todoView).size() == 2));
        assertEquals("t1", RxHelper.getNextFirstResult(UnityTodoService.getDoneList(0, 10)).getData().get(0).getId());

        // Index 1 of tabTextViews is the to-read tab; the pager position check proves the click
        // switched pages.
        fragment.tabTextViews.get(1).performClick();
        assertEquals(1, fragment.listViewPager.getCurrentItem());
        DiskSupport.await(() -> titles(fragment.toReadView.dataList).size() == 2);
        assertEquals("[Notice: office move next Monday, Quarterly safety bulletin]", titles(fragment.toReadView.dataList).toString());
        // The head text ends with the item count in parentheses, so two items give "(2)", and
        // after the read below, "(1)".
        assertTrue(fragment.toReadHeadTextView.getText().toString().endsWith("(2)"));
        fragment.toReadView.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent page = TestApp.nextStartedActivity(5);
        assertEquals(LinkWebviewActivity.class.getName(), page.getComponent().getClassName());
        // what the web view does with the item's page
        final HttpURLConnection read = (HttpURLConnection) new URL(page.getStringExtra("url")).openConnection();
        assertEquals(200, (int) TestApp.background(() -> read.getResponseCode()));

        controller.pause().resume();
        assertTrue(DiskSupport.await(() -> titles(fragment.toReadView.dataList).size() == 1));
        assertTrue(fragment.toReadHeadTextView.getText().toString().endsWith("(1)"));

        // Index 2 is the done tab, expected to hold both the approved to-do item and the read
        // notice.
        fragment.tabTextViews.get(2).performClick();
        assertTrue(DiskSupport.await(() -> titles(fragment.doneView.dataList).size() == 2));
        assertEquals("[Approve travel request: Shanghai, 3 days, Notice: office move next Monday]",
                titles(fragment.doneView.dataList).toString());
    }

    /** The filter screen's keyword narrows the to-do list to the matching items. */
    @Test
    public void filterByKeyword() throws Throwable {
        MainActivity main = DiskSupport.login();
        ActionInvokerManager.invoke(main, "UnityTodo", "", null, null);
        NormalFragmentActivity screen = (NormalFragmentActivity) TestApp.start(TestApp.nextStartedActivity(5));
        UnityTodoFragment fragment = (UnityTodoFragment) screen.getFragment();

        // Checks that the filter button is shown before it is clicked.
        TestApp.assertButtonsShow(screen, R.id.filter_view_unity_to_do);
        screen.findViewById(R.id.filter_view_unity_to_do).performClick();
        // The filter screen is started by hand from the intent the screen launched, so its result
        // can be handed back below with receiveResult.
        Intent filterIntent = shadowOf(screen).getNextStartedActivity();
        NormalFragmentActivity filter = (NormalFragmentActivity) TestApp.start(filterIntent);
        // the start time's date dialog leaves its buttons room on the screen
        filter.findViewById(R.id.start_time_layout).performClick();
        TestApp.idle();
        android.view.View dates = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // withText finds the button by its label; a height above 0 means it was laid out with
        // room.
        assertTrue(ContactSelectorFragmentTest.withText(dates, filter.getString(R.string.ok)).getHeight() > 0);
        // Cancel dismisses the date dialog before the keyword is typed.
        ContactSelectorFragmentTest.withText(dates, filter.getString(R.string.cancel)).performClick();
        ((EditText) filter.findViewById(R.id.keyword_view)).setText("contract");
        filter.findViewById(R.id.ok_view).performClick();
        // Robolectric does not deliver an activity result by itself; passing the filter's result
        // code and intent back to the screen is what applies the filter.
        shadowOf(screen).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());

        final UnityTodoListView filtered = (UnityTodoListView) fragment.mFilterUnityListView;
        DiskSupport.await(() -> titles(filtered).size() == 1);
        assertEquals("[Review contract draft for supplier A]", titles(filtered).toString());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
    }

    static List<String> titles(UnityTodoListView view) {
        return titles(view.dataList);
    }

    /**
     * Rows that are not UnityTodoModel are skipped; an empty row list gives an empty result.
     */
    static List<String> titles(List<Object> rows) {
        List<String> titles = new ArrayList<String>();
        for (Object o : rows)
            if (o instanceof UnityTodoModel)
                titles.add(((UnityTodoModel) o).getTitle());
        return titles;
    }
}
