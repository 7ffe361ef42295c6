/*
 * Exercises the main tab host after a login: switching tabs, a badge set through TabActivity's
 * static hook, the double back press that leaves the app, and the running-screen count kept in
 * CMBaseActivity. shows() searches a view tree for visible text, so the badge check does not
 * depend on the badge's view id.
 */
package com.quaviro.sled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.fragment.MessageCenterFragment;
import com.quaviro.sled.util.UITools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The main tab host: pressing a tab shows its page, a badge shows on its tab, and back twice leaves the app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns true only for a visible TextView reached through visible parents, since a hidden
     * view cuts off its whole subtree; the text must match in full, so "5" does not match "15".
     */
    public static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void tabsBadgesAndBackTwice() throws Exception {
        MainActivity main = TestApp.login();
        int last = main.tabMenu.items.size() - 1;
        // Clicking the last tab's menu view must move the view pager to that same index.
        main.tabMenu.items.get(last).getMenuItemView().performClick();
        TestApp.idle();
        assertEquals(last, main.viewPager.getCurrentItem());

        // as the message centre does for unread messages
        TabActivity.setMenuNotifyStatic(MessageCenterFragment.class, "5");
        TestApp.idle();
        assertTrue(shows(main.tabMenu.items.get(0).getMenuItemView(), "5"));

        // The first back press only shows the hint toast and keeps the task; the task moves to the
        // back on the second press.
        main.onBackPressed();
        assertEquals(UITools.getLocaleTextResource(com.quaviro.sled.R.string.click_once_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void screenPausedAndResumedUnderADialogIsNotRunningOnceStopped() throws Exception {
        TestApp.server();
        // The extra pause and resume copy a dialog covering the screen; if those steps moved
        // workingActivityNum unevenly, the count would not return to its start value after stop.
        int before = CMBaseActivity.workingActivityNum;
        Robolectric.buildActivity(LoginActivity.class).setup().pause().resume().pause().stop();
        assertEquals(before, CMBaseActivity.workingActivityNum);
    }
}
