/*
 * Drives the legacy group-member selector that the contact API opens for single picks in group
 * g-project. row waits until the loaded member list shows a row with the given text, and hasText
 * finds that text anywhere inside the row. The test clicks the signed-in user's own row and
 * expects a refusal toast with the screen still open. It then clicks another member and expects
 * the listener to be called, the screen to finish, and the result intent to carry the id and a
 * SelectorModel.
 */
package com.quaviro.sled.selectorold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Picking one member of a group (as the group chat does to mention someone) in the legacy group-member selector. */
@RunWith(RobolectricTestRunner.class)
public class CSGroupUserActivityTest {

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals the given text
     * exactly.
     */
    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** The list row showing the text, waiting for the members to load. */
    static View row(Activity activity, String text) throws Exception {
        // Up to 100 tries 50 ms apart, about five seconds, running the main looper each time
        // because the members load asynchronously. Only rows that are currently laid out as
        // children of the list are checked.
        for (int i = 0; i < 100; i++) {
            TestApp.idle();
            // The list is looked up again on every try, so it is found even if it is created after
            // the screen opens.
            AbsListView list = (AbsListView) activity.findViewById(com.quaviro.sled.contact.R.id.list_view);
            for (int j = 0; j < list.getChildCount(); j++)
                if (hasText(list.getChildAt(j), text))
                    return list.getChildAt(j);
            Thread.sleep(50);
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void memberPickedIsHandedBackButNotOneself() throws Exception {
        Activity main = TestApp.login();
        final List<String> picked = new ArrayList<String>();
        Intent intent = ModuleApiManager.getContactApi().makeContactGroupUserSingleSelectorIntent(main, "g-project",
                new IContactApi.SelectorParamContext(), new IContactApi.OnSingleSelectedListener() {
                    @Override
                    public boolean onSelected(Activity selectorActivity, String id, String name, Object model) {
                        // Each pick is recorded as "id name", so the final check sees exactly one
                        // entry.
                        picked.add(id + " " + name);
                        // The listener returns false, and the assertions below expect the selector
                        // to finish and set its own result after the pick.
                        return false;
                    }
                });
        Activity selector = TestApp.start(intent);

        row(selector, "Alice Chen").performClick();
        TestApp.idle();
        // Picking the signed-in user must leave the selector open and only show the
        // can_not_at_self text.
        assertFalse("the signed-in user was picked", selector.isFinishing());
        assertEquals(com.quaviro.sled.util.UITools.getLocaleTextResource(com.quaviro.sled.contact.R.string.can_not_at_self),
                ShadowToast.getTextOfLatestToast());

        row(selector, "Carol Wu").performClick();
        assertTrue(selector.isFinishing());
        assertEquals("[u-carol Carol Wu]", picked.toString());
        Intent result = shadowOf(selector).getResultIntent();
        assertEquals("u-carol", result.getStringExtra("id"));
        // selectorData holds the picked member as a serialized SelectorModel, and its name must
        // match the row that was clicked.
        assertEquals("Carol Wu", ((SelectorModel) result.getSerializableExtra("selectorData")).getName());
    }
}
