package com.quaviro.enterprisemanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.quaviro.contact.selector.ContactSelectorFragment;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DOrganizationModel_Table;
import com.quaviro.sled.module.IContactApi;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The enterprise admin adds a department: the parent is picked in the contact selector (organisation tree,
 * single select), which hands its choice back to the screen; saving adds the unit on the server and syncs it.
 * No screen or action of the app opens it (its admin console is not in the tree): it is hosted as the app hosts
 * its pages, in NormalFragmentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseAddOrganFragmentTest {

    /** The innermost view whose own text is the given one. */
    static View viewWithText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A row of a list on the screen showing the given text, or null. */
    static View row(View view, String text) {
        if (view instanceof AbsListView) {
            for (int i = 0; i < ((AbsListView) view).getChildCount(); i++)
                if (viewWithText(((AbsListView) view).getChildAt(i), text) != null)
                    return ((AbsListView) view).getChildAt(i);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Waits for a row of the given text to be shown. */
    static View row(Activity activity, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            TestApp.idle();
            View found = row(activity.getWindow().getDecorView(), text);
            if (found != null)
                return found;
            Thread.sleep(50);
        }
        throw new AssertionError("no row " + text);
    }

    static <T extends View> T child(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = child(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void parentPickedInSelectorThenDepartmentAdded() throws Exception {
        TestApp.login();
        Activity screen = TestApp.start(NormalFragmentActivity.makeIntent(RuntimeEnvironment.getApplication(), EnterpriseAddOrganFragment.class));
        View root = screen.getWindow().getDecorView();
        root.findViewById(com.quaviro.sled.contact.R.id.siv_parent_organ_enterprise_add_organ).performClick();

        // the selector: the tree starts at the top unit; open it and tick "Sales"
        Intent selectorIntent = TestApp.nextStartedActivity(5);
        assertEquals(ContactSelectorFragment.class.getName(), selectorIntent.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        Activity selector = TestApp.start(selectorIntent);
        row(selector, "Quaviro Test Works").performClick();
        child(row(selector, "Sales"), CheckedTextView.class).performClick();
        TestApp.idle();

        assertTrue(selector.isFinishing());
        Intent result = shadowOf(selector).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        assertEquals("org-sales", result.getStringExtra(IContactApi.ID));
        assertEquals("Sales", ((SelectorModel) result.getSerializableExtra(IContactApi.SELECTOR_DATA)).getName());
        assertNotNull(viewWithText(root, "Sales"));

        // the new department goes under the chosen parent, on the server and then locally
        child(root.findViewById(com.quaviro.sled.contact.R.id.liv_organ_name_enterprise_add_organ), EditText.class).setText("Key Accounts");
        root.findViewById(com.quaviro.sled.contact.R.id.btn_save_enterprise_add_organ).performClick();
        DOrganizationModel added = null;
        for (int i = 0; i < 100 && added == null; i++) {
            TestApp.idle();
            Thread.sleep(50);
            added = new Select().from(DOrganizationModel.class).where(DOrganizationModel_Table.name.eq("Key Accounts")).querySingle();
        }
        assertNotNull("the department did not reach the local database", added);
        assertEquals("org-sales", added.getParentId());
        // the server keeps it (removed again for the other tests)
        JSONArray orgs = TestApp.server().state("contacts", new JSONObject()).getJSONArray("organizations");
        assertEquals(added.getOrgId(), orgs.getJSONObject(orgs.length() - 1).getString("orgId"));
        orgs.remove(orgs.length() - 1);
    }

    @Test
    public void parentGivenAsModelOnlyIsTheParentSent() throws Exception {
        TestApp.login();
        DOrganizationModel parent = new DOrganizationModel();
        parent.setOrgId("org-sales");
        parent.setName("Sales");
        Intent intent = NormalFragmentActivity.makeIntent(RuntimeEnvironment.getApplication(), EnterpriseAddOrganFragment.class);
        intent.putExtra(EnterpriseAddOrganFragment.INTENT_PARENT_ORGAN_MODEL_FLAG, parent);
        Activity screen = TestApp.start(intent);
        View root = screen.getWindow().getDecorView();
        assertNotNull(viewWithText(root, "Sales"));

        child(root.findViewById(com.quaviro.sled.contact.R.id.liv_organ_name_enterprise_add_organ), EditText.class).setText("Key Partners");
        root.findViewById(com.quaviro.sled.contact.R.id.btn_save_enterprise_add_organ).performClick();
        DOrganizationModel added = null;
        for (int i = 0; i < 100 && added == null; i++) {
            TestApp.idle();
            Thread.sleep(50);
            added = new Select().from(DOrganizationModel.class).where(DOrganizationModel_Table.name.eq("Key Partners")).querySingle();
        }
        assertNotNull("the department did not reach the local database", added);
        JSONArray orgs = TestApp.server().state("contacts", new JSONObject()).getJSONArray("organizations");
        orgs.remove(orgs.length() - 1);
        assertEquals("org-sales", added.getParentId());
    }
}
