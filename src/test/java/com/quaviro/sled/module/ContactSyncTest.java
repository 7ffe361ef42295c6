/*
 * Checks what the sync after login writes into the local database from the test server's contact
 * data, and how later partial syncs follow changes made on the server. Most tests log in through
 * TestApp, which runs that sync, and then read the stored models directly. Calls that block go
 * through background(), which runs them off the main thread and rethrows anything as an Exception.
 * Server data is edited in place through state("contacts") and ContactRoutes, and these edits are
 * undone in finally blocks.
 */
package com.quaviro.sled.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.SyncDataActivity;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DInteractionNodeModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserOrgRelationModel;
import com.quaviro.sled.model.EntityFieldModel;
import com.quaviro.sled.model.FriendCompanyModel;
import com.quaviro.sled.tcp.link.LinkSupport;
import com.quaviro.sled.util.ServerConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.ContactRoutes;

/** The data sync that follows a login (SyncDataActivity -> SyncService), its contact data and system settings, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

    /**
     * Like Callable, but may throw any Throwable, so app calls that declare Throwable can be
     * passed as lambdas.
     */
    interface Call<T> {
        T call() throws Throwable;
    }

    /** Runs a call of the app off the main thread, as its callers do (requests may not run on the main thread). */
    static <T> T background(Call<T> call) throws Exception {
        // Exceptions pass through unchanged so tests can compare their messages. Other Throwables,
        // such as errors, are wrapped in an Exception.
        return TestApp.background(() -> {
            try {
                return call.call();
            } catch (Exception e) {
                throw e;
            } catch (Throwable e) {
                throw new Exception(e);
            }
        });
    }

    /**
     * Returns the server's own JSON entry for a service account, so a put on it changes what the
     * next sync is served. An id not present fails the test with that id.
     */
    static JSONObject account(String accountId) throws Exception {
        JSONArray accounts = TestApp.server().state("contacts", new JSONObject()).getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.getJSONObject(i).getString("accountId").equals(accountId))
                return accounts.getJSONObject(i);
        throw new AssertionError(accountId);
    }

    @Test
    public void loginSyncsContactsIntoLocalDatabase() throws Throwable {
        java.util.List<JSONObject> configs = TestApp.server().state("uam.systemConfigs", null);
        // The entry is added before login, so it is the login's own sync that must bring the
        // watermark setting down.
        configs.add(new JSONObject().put("code", "SHOW_CHAT_WATERMARK").put("value", "1"));
        TestApp.login();
        // and the system settings, as Me > sync loads them
        assertTrue(com.quaviro.sled.model.SystemConfigModel.isShowChatWatermark());
        assertTrue(ModuleApiManager.getContactApi().hasBaseData(TestApp.USER_ID));
        // units and users, with the user-unit relations
        assertEquals("Sales", DOrganizationModel.getById("org-sales").getName());
        assertEquals(2, DOrganizationModel.getById("org-root").getChildOrgCount());
        assertEquals("Bob Li", DUserModel.getUserById("u-bob").getName());
        assertEquals(2, DUserOrgRelationModel.getUserIds("org-dev").size());
        // only the groups of the signed-in user, with their members
        DGroupModel group = DGroupModel.getById("g-project");
        assertEquals("Project team", group.getName());
        assertTrue(group.hasUser("u-carol"));
        assertNull(DGroupModel.getById("g-devs"));
        // enabled service accounts only, followed or not
        assertTrue(DAccountModel.getById("a-helpdesk").isFollow());
        assertFalse(DAccountModel.getById("a-news").isFollow());
        assertNull(DAccountModel.getById("a-old"));
        assertEquals("Partner Company", FriendCompanyModel.getFriendCompanyModelByEcode("partner.example").getName());
        assertEquals(3, EntityFieldModel.getByEntityName("user").size());
        // the unified search's interaction nodes
        assertEquals("Partner", DInteractionNodeModel.getById("node-partner").getShortName());
    }

    /** A failed login sync offers retry and log out and leaves no base-data mark; a retry that succeeds opens the main screen. */
    @Test
    public void failedLoginSyncIsRetried() throws Throwable {
        // submit returns the intent of the next screen without starting it. That leaves room to
        // break the config URL before the sync screen runs.
        Intent next = TestApp.submit(TestApp.loginScreen(), TestApp.USER, TestApp.PASSWORD);
        assertEquals(SyncDataActivity.class.getName(), next.getComponent().getClassName());
        // A config URL with no route behind it makes the sync fail.
        ServerConfigManager.saveServerConfigUrl(TestApp.server().url() + "no-such-config");
        View screen = TestApp.start(next).getWindow().getDecorView();
        View retry = screen.findViewWithTag("retry_button");
        // Waits until both the retry and log-out buttons are shown, which is how the failure state
        // appears on screen.
        LinkSupport.await("failed", () -> retry.getVisibility() == View.VISIBLE && screen.findViewWithTag("logout_button").getVisibility() == View.VISIBLE);
        assertFalse(ModuleApiManager.getContactApi().hasBaseData(TestApp.USER_ID));

        TestApp.server();
        retry.performClick();
        // The retry must reach MainActivity, and only after that is the base-data mark checked as
        // set.
        assertEquals(MainActivity.class.getName(), TestApp.waitFor(MainActivity.class, 60).getComponent().getClassName());
        assertTrue(ModuleApiManager.getContactApi().hasBaseData(TestApp.USER_ID));
    }

    @Test
    public void accountSyncFollowsServerChanges() throws Throwable {
        TestApp.login();
        // Kept so its original name can be restored in finally.
        JSONObject news = account("a-news");
        try {
            // an account the server disables is removed; one refreshed alone takes the server's values
            account("a-helpdesk").put("isEnabled", false);
            // Makes the user follow a-news on the server, so the full sync below must store it as
            // followed.
            ContactRoutes.follow(TestApp.server(), TestApp.USER_ID, "a-news", true);
            background(() -> {
                ModuleApiManager.getContactApi().syncAccountData(false);
                return null;
            });
            assertNull(DAccountModel.getById("a-helpdesk"));
            assertTrue(DAccountModel.getById("a-news").isFollow());
            news.put("name", "Company News Daily");
            // Refreshing one account returns the updated model and also stores it, so both the
            // returned name and the stored name change.
            assertEquals("Company News Daily", background(() -> ModuleApiManager.getContactApi().syncAccountData("a-news")).getName());
            assertEquals("Company News Daily", DAccountModel.getById("a-news").getName());
        } finally {
            // Undoes all three server edits so the fixture data is as it was before this test.
            account("a-helpdesk").put("isEnabled", true);
            ContactRoutes.follow(TestApp.server(), TestApp.USER_ID, "a-news", false);
            news.put("name", "Company News");
        }
        try {
            // An id the server does not know must throw, and the message is compared exactly.
            background(() -> ModuleApiManager.getContactApi().syncAccountData("a-none"));
            fail("an unknown account was synced");
        } catch (Exception e) {
            assertEquals("service account not found", e.getMessage());
        }
    }

    @Test
    public void groupAndEnterpriseLookups() throws Throwable {
        TestApp.login();
        // refreshing one group: a group the user is in is stored with its members, another one is not kept
        ModuleApiManager.getContactApi().syncGroupData("g-project");
        assertTrue(DGroupUserRelationModel.isExists("g-project", "u-bob"));
        ModuleApiManager.getContactApi().syncGroupData("g-devs");
        // g-devs is refreshed just like g-project, yet nothing is kept, because the user is not
        // one of its members.
        assertNull(DGroupModel.getById("g-devs"));

        // The enterprise is looked up by its ecode, and its name and ecode come back from the
        // server.
        DEnterpriseModel enterprise = background(() -> ModuleApiManager.getContactApi().getSelfEnterpriseSync("quaviro.test"));
        assertEquals("Quaviro Test Works", enterprise.getName());
        assertEquals("quaviro.test", enterprise.getECode());
        try {
            // An ecode the server does not know throws, with a message that is checked exactly.
            background(() -> ModuleApiManager.getContactApi().getSelfEnterpriseSync("other.example"));
            fail("an unknown enterprise was found");
        } catch (Exception e) {
            assertEquals("enterprise not found", e.getMessage());
        }
    }

    @Test
    public void aUserOfAnUnknownUnitHasNoBranchUnits() throws Throwable {
        TestApp.login();
        // A fresh user whose org id matches no stored unit: getBranchOrgans must return an empty
        // list instead of throwing.
        DUserModel user = new DUserModel();
        user.setOrgId("org-gone");
        assertTrue(user.getBranchOrgans().isEmpty());
    }
}
