/*
 * Exercises LinkModule from a Weex page the way page script reaches it. Each call passes a JSON
 * array holding the method's own argument followed by success and failure callback ids, and
 * answers land in the Page listener from WeexPageTest. The helpers call, fails and run make fresh
 * ids from a shared static counter and wait for the matching callback while the main looper runs;
 * opened reads the activity started next. Tests cover directory lookups and tokens, native screens
 * the module opens, contact selection, messaging and unread counts, files, disk, media, sharing,
 * scanning and location. Screens started for a result are finished by feeding their result back to
 * the page's activity.
 */
package bingo.weex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.quaviro.contact.selector.ContactSelectorFragmentTest;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.app.AppUtil;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.download.DownloadListener;
import com.quaviro.sled.disk.DiskSupport;
import com.quaviro.sled.fragment.BDLocationSelectorFragment;
import com.quaviro.sled.fragment.MessageCenterFragment;
import com.quaviro.sled.fragment.StorageFileDetailFragment;
import com.quaviro.sled.fragment.UnitySearchFragment;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.tcp.link.LinkSupport;
import com.quaviro.sled.utils.ChatActionTipSharedPref;
import com.quaviro.weex.core.BingoWXFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import bingo.touch.link.LightAppTest;
import bingo.weex.WeexPageTest;
import bingo.weex.WeexPageTest.Page;
import standin.server.AppRoutes;

/** A Weex page calling LinkModule by name with JSON arguments, as the engine does for the page's script. */
@RunWith(RobolectricTestRunner.class)
public class LinkModuleTest {
    /**
     * Counts every helper call across the class, so each call gets a fresh id. Tests that must
     * await a later answer rebuild the id from this value right after run.
     */
    static int calls;

    /** Calls LinkModule.method([firstArg], ok, fail) and returns what came to ok; fails with what came to fail. */
    static Object call(Page page, String method, String firstArg) throws Exception {
        // For example, if the counter stood at 2, the success id becomes "getUserInfo3" and the
        // failure id "getUserInfo3-e".
        String id = method + (++calls);
        // firstArg is spliced in raw and must already be JSON: a string, array or object; "[]"
        // passes an empty argument list.
        page.instance.callModule("LinkModule", method, "[" + firstArg + ", \"" + id + "\", \"" + id + "-e\"]");
        // Stops at whichever of the two ids answers first, for up to 100 rounds of idle and 50 ms
        // sleep.
        for (int i = 0; i < 100 && !page.callbacks.containsKey(id) && !page.callbacks.containsKey(id + "-e"); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        // Failure is checked first so the assertion message shows the error payload the page
        // received.
        assertFalse(method + " failed: " + page.callbacks.get(id + "-e"), page.callbacks.containsKey(id + "-e"));
        assertTrue(method + " gave nothing", page.callbacks.containsKey(id));
        return page.callbacks.get(id);
    }

    /** The same for a call that fails: what came to fail. */
    static Object fails(Page page, String method, String firstArg) throws Exception {
        String id = method + (++calls);
        page.instance.callModule("LinkModule", method, "[" + firstArg + ", \"" + id + "\", \"" + id + "-e\"]");
        // Waits only for the failure id; a success that had also arrived is still caught by the
        // next assertion.
        Object error = page.await(id + "-e");
        assertFalse(method + " succeeded", page.callbacks.containsKey(id));
        assertNotNull(method + " did not fail", error);
        return error;
    }

    /** Calls a method that answers only when it fails, and checks it did not. */
    static void run(Page page, String method, String firstArg) throws Exception {
        String id = method + (++calls);
        page.instance.callModule("LinkModule", method, "[" + firstArg + ", \"" + id + "\", \"" + id + "-e\"]");
        // A single idle pass comes before the check, so this helper suits methods that report
        // failure on the main looper within that pass.
        TestApp.idle();
        assertFalse(method + " failed: " + page.callbacks.get(id + "-e"), page.callbacks.containsKey(id + "-e"));
    }

    static Map<?, ?> map(Object o) {
        return (Map<?, ?>) o;
    }

    /** The screen the page opened next. */
    static Intent opened() throws Exception {
        // 5 is the wait limit handed to TestApp; without a started screen the test stops with
        // "nothing opened".
        Intent intent = TestApp.nextStartedActivity(5);
        assertNotNull("nothing opened", intent);
        return intent;
    }

    @Test
    public void identityTokenAndConfig() throws Exception {
        Page page = WeexPageTest.openPage("who", "// who");
        // The first argument is a single user id, and the answer is a map of that user's fields;
        // an unknown id goes to the failure callback.
        assertEquals("bob@quaviro.test", map(call(page, "getUserInfo", "[\"u-bob\"]")).get("email"));
        fails(page, "getUserInfo", "[\"u-nobody\"]");
        List<?> users = (List<?>) call(page, "getUserListInfo", "[[\"u-alice\", \"u-bob\"]]");
        assertEquals("Bob Li", map(users.get(1)).get("userName"));
        assertEquals("u-bob", call(page, "getUserIdWithLoginId", "[\"bob\"]"));
        fails(page, "getUserIdWithLoginId", "[\"nobody\"]");
        assertEquals("u-bob", map(call(page, "getUserInfoByCellphoneOrEmail", "[\"13800000002\"]")).get("userId"));
        assertEquals("u-carol", map(call(page, "getUserInfoByCellphoneOrEmail", "[\"carol@quaviro.test\"]")).get("userId"));
        fails(page, "getUserInfoByCellphoneOrEmail", "[\"nobody@quaviro.test\"]");
        assertEquals("org-root", map(call(page, "getDeptInfoById", "[\"org-dev\"]")).get("parentId"));
        fails(page, "getDeptInfoById", "[\"org-none\"]");

        // The root unit's answer holds an OrgList of its two sub-units and a UserList of its
        // direct members.
        Map<?, ?> root = map(call(page, "getChildListByOrgId", "[\"org-root\", 0, -1]"));
        assertEquals(2, ((List<?>) root.get("OrgList")).size());
        assertEquals("u-alice", map(((List<?>) root.get("UserList")).get(0)).get("userId"));
        // the users of a unit with those of the units under it, as many as the page asks for
        page.instance.callModule("LinkModule", "getUserListByOrgId", "[[\"org-root\"], true, 0, 2, \"tree\", \"tree-e\"]");
        assertEquals(2, ((List<?>) map(page.await("tree")).get("UserList")).size());
        assertEquals(3, ((List<?>) call(page, "getGroupUsers", "[\"g-project\"]")).size());

        // A refreshed token still belongs to the logged-in user, as the server's lookup confirms.
        String refreshed = (String) map(call(page, "refreshToken", "[]")).get("accessToken");
        assertEquals(TestApp.USER_ID, TestApp.server().userOfToken(refreshed));

        assertEquals(AppGlobal.versionName, map(call(page, "getVersionInfo", "[]")).get("versionName"));
        // The page was opened with startApp as a standalone app, and the module reports false
        // here.
        assertEquals(false, call(page, "isTabApp", "[]"));
        // The theme colour comes as # followed by six lowercase hex digits.
        assertTrue(String.valueOf(map(call(page, "getThemeColor", "[]")).get("background_color")).matches("#[0-9a-f]{6}"));
        assertNotNull(call(page, "getLanguage", "[]"));
        // The method name is used exactly as the module registers it.
        assertNotNull(call(page, "getDeivceId", "[]"));
        assertTrue(map(call(page, "getServerConfigs", "[]")).size() > 0);
        assertNotNull(call(page, "getLoginCookies", "[]"));
        assertNotNull(call(page, "getDomainRequireAuthUrls", "[]"));
    }

    @Test
    public void opensNativeFeatures() throws Exception {
        Page page = WeexPageTest.openPage("opener", "// opener");
        // run suits these calls because they open a screen and answer only on failure; the chat
        // intent carries the user's id, display name and type.
        run(page, "startUserChat", "[\"u-bob\"]");
        Intent chat = opened();
        assertEquals("u-bob", chat.getStringExtra("talkWithId"));
        assertEquals("Bob Li", chat.getStringExtra("talkWithName"));
        assertEquals(1, chat.getIntExtra("talkWithType", 0));
        // The third argument, false, arrives as the showUnreadCount extra, and the group's name is
        // looked up for talkWithName.
        run(page, "startGroupChat", "[\"g-project\", \"\", false]");
        chat = opened();
        assertEquals("Project team", chat.getStringExtra("talkWithName"));
        assertFalse(chat.getBooleanExtra("showUnreadCount", true));
        fails(page, "startGroupChat", "[\"g-none\", \"\"]");
        run(page, "startServiceAccountChat", "[\"a-helpdesk\", \"\"]");
        assertEquals("IT Helpdesk", opened().getStringExtra("talkWithName"));
        fails(page, "startServiceAccountChat", "[\"a-none\", \"\"]");
        run(page, "startUserCard", "[\"u-bob\"]");
        // The card's extras are compared through their string form, since only the presence of the
        // user id matters here.
        assertTrue(String.valueOf(opened().getExtras()).contains("u-bob"));
        fails(page, "startGroupCard", "[\"g-none\"]");
        run(page, "startGroupCard", "[\"g-project\"]");
        assertEquals("g-project", opened().getStringExtra("groupId"));
        // a member adds a user to the group, at the server; one who is not a member is refused
        call(page, "joinGroup", "[\"g-project\", [\"u-dave\"]]");
        assertTrue(com.quaviro.sled.model.DGroupModel.getById("g-project").hasUser("u-dave"));
        fails(page, "joinGroup", "[\"g-devs\", [\"u-dave\"]]");
        // users the contacts lack come from the server
        assertEquals("Dave Park", map(((List<?>) call(page, "getUserListInfo", "[[\"u-bob\", \"u-dave\"]]")).get(1)).get("userName"));
        run(page, "startSearch", "[\"tea\"]");
        Intent search = opened();
        assertEquals(UnitySearchFragment.class.getName(), search.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        assertEquals("tea", search.getStringExtra("search_value"));
        // startMessageMain takes no argument array, only the two callback ids.
        page.instance.callModule("LinkModule", "startMessageMain", "[\"m\", \"m-e\"]");
        assertEquals(MessageCenterFragment.class.getName(), opened().getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        // an action of the app, as a string or as a dictionary
        run(page, "launchLinkService", "[\"[OpenBuiltIn]\\nkey=startContactSelector\\ndataType=3\", \"Pick\"]");
        assertEquals("com.quaviro.contact.selector.ContactSelectorFragment", opened().getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        // The dictionary form with the same key and dataType opens the same selector fragment.
        run(page, "launchLinkServiceWithDictionary", "[{\"key\":\"startContactSelector\",\"dataType\":3}]");
        assertEquals("com.quaviro.contact.selector.ContactSelectorFragment", opened().getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        assertEquals(true, call(page, "execSyncService", "[1]"));
        run(page, "openGroupBulletinDetail", "[{\"bulletinId\":\"bl-1\",\"groupId\":\"g-project\"}]");
        assertTrue(String.valueOf(opened().getExtras()).contains("bl-1"));
        run(page, "startGroupBulletinEdit", "[{\"groupId\":\"g-project\",\"title\":\"Lunch\"}]");
        assertEquals("g-project", opened().getStringExtra("groupId"));
        // a service of the market, once the services are synced
        assertEquals(true, call(page, "execSyncService", "[5]"));
        // Once syncing has finished, the service's code starts like an app and opens its own
        // fragment.
        assertEquals(true, call(page, "startApp", "[\"svc-blog\"]"));
        assertEquals("com.quaviro.sled.fragment.BlogMainFragment", opened().getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void contactSelectorFromAPage() throws Exception {
        Page page = WeexPageTest.openPage("picker", "// picker");
        // Outside the contact selector, the module refuses the request with this fixed message.
        assertEquals("Only for contact selector!", fails(page, "getSelectedList_ContactSelector", "[]"));
        // one colleague picked in the single selector comes back to the page
        page.instance.callModule("LinkModule", "startContactSingleSelector", "[[\"Pick one\", 1, {}], \"one\", \"one-e\"]");
        Intent intent = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        Activity selector = TestApp.start(intent);
        // The taps walk from the contact source through the organisation tree to one department
        // and pick one user.
        ContactSelectorFragmentTest.tap(selector, "Select from contacts");
        ContactSelectorFragmentTest.tap(selector, "组织架构");
        ContactSelectorFragmentTest.tap(selector, "Quaviro Test Works");
        ContactSelectorFragmentTest.tap(selector, "Development");
        ContactSelectorFragmentTest.tap(selector, "Bob Li");
        // Hands the selector's result code and intent back to the page's activity, as Android
        // would when the selector finishes.
        shadowOf(page.activity).receiveResult(intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        Map<?, ?> one = map(page.await("one"));
        assertEquals("u-bob", one.get("id"));
        assertEquals("Bob Li", one.get("name"));

        // a page shown in the multi selector reads and changes what is picked there
        AppModel picks = new AppModel();
        // This app is not silently installed, so it is installed explicitly to be ready when the
        // selector's head item opens it.
        ModelHelper.fill(picks, AppRoutes.publish(TestApp.server(), new JSONObject().put("code", "picks").put("name", "picks")
                .put("appFrameworkType", 6).put("appUrl", "index.js").put("versionCode", "1"), LightAppTest.zip("index.js", "// picks")));
        AppUtil.install(page.activity, picks, new DownloadListener());
        // The options preselect one user and add a head item whose action opens the picks app's
        // page inside the selector.
        page.instance.callModule("LinkModule", "startContactMulitSelector", "[[\"Invite\", 1, {\"userSelected\":[{\"userId\":\"u-carol\",\"name\":\"Carol Wu\"}],"
                + "\"extraHeadItems\":[{\"title\":\"Picks\",\"action\":\"[OpenApp]\\nappCode=picks\\nappUrl=index.js\"}]}], \"many\", \"many-e\"]");
        intent = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        selector = TestApp.start(intent);
        ContactSelectorFragmentTest.tap(selector, "Picks");
        BingoWXFragment inner = null;
        // The inner Weex page attaches asynchronously, so the fragment tree is searched again on
        // each round until one with an instance appears.
        for (int i = 0; i < 100 && inner == null; i++) {
            TestApp.idle();
            Thread.sleep(50);
            inner = weexPage(((FragmentActivity) selector).getSupportFragmentManager().getFragments());
        }
        // Only the instance is set on this listener; its activity stays null because no helper
        // used here reads it.
        Page picker = new Page();
        picker.instance = inner.wxInstance;
        inner.wxInstance.addPageListener(picker);
        // These two calls take only a list, with no callback ids, so an idle pass lets them apply
        // before the list is read.
        inner.wxInstance.callModule("LinkModule", "addSelected_ContactSelector", "[[{\"id\":\"p-7\",\"name\":\"Ada of Partner\"}]]");
        inner.wxInstance.callModule("LinkModule", "removeSelected_ContactSelector", "[[{\"id\":\"u-carol\",\"type\":1}]]");
        TestApp.idle();
        List<Map<String, Object>> selected = (List<Map<String, Object>>) call(picker, "getSelectedList_ContactSelector", "[]");
        // The preselected user was removed by id and type and one partner entry was added, leaving
        // exactly one.
        assertEquals(1, selected.size());
        assertEquals("p-7", selected.get(0).get("id"));
    }

    @Test
    public void emailReceiversArePickedSeveral() throws Exception {
        Page page = WeexPageTest.openPage("mail", "// mail");
        // selectType 1 in the options lets the selector take several users.
        page.instance.callModule("LinkModule", "startContactMulitSelector", "[[\"To\", 1, {\"selectType\":1}], \"to\", \"to-e\"]");
        Intent intent = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        Activity selector = TestApp.start(intent);
        // Taps the source, tree and department, two users, and finally the last label, after which
        // the selector's result is fed back.
        for (String text : new String[]{"Select from contacts", "组织架构", "Quaviro Test Works", "Development", "Bob Li", "Carol Wu", "确定"})
            ContactSelectorFragmentTest.tap(selector, text);
        shadowOf(page.activity).receiveResult(intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        // Both tapped users come back under the result's user list.
        assertEquals(2, ((List<?>) map(page.await("to")).get("user")).size());
    }

    /**
     * A depth-first search that returns the first BingoWXFragment whose instance is set. Child
     * managers are read only from added fragments, and the method returns null when nothing
     * matches.
     */
    static BingoWXFragment weexPage(List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof BingoWXFragment && ((BingoWXFragment) fragment).wxInstance != null)
                return (BingoWXFragment) fragment;
            BingoWXFragment found = fragment.isAdded() ? weexPage(fragment.getChildFragmentManager().getFragments()) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void messagingAndBadges() throws Exception {
        // loginAndConnect also opens the message link, and the Peer acts as the other user's
        // device, seeing what the page sends.
        Page page = WeexPageTest.openPage(LinkSupport.loginAndConnect(), "chatter", "// chatter");
        try (LinkSupport.Peer bob = new LinkSupport.Peer(LinkSupport.PEER_ID, "bob-phone")) {
            // For sendImMsg the first argument is a bare object, not an array; the peer receives
            // the content with the recipient's display name resolved.
            call(page, "sendImMsg", "{\"toId\":\"u-bob\",\"content\":\"hello from the page\"}");
            JSONObject got = bob.nextMessage();
            assertEquals("hello from the page", got.getString("content"));
            assertEquals("Bob Li", got.getString("to_name"));
            call(page, "sendInviteMessage", "[{\"toId\":\"u-bob\",\"toType\":1,\"title\":\"Join us\",\"action_params\":\"[OpenApp]\"}]");
            got = bob.nextMessage();
            // The invitation arrives as its own message type, and its content is a JSON string
            // that holds the title.
            assertEquals(11, got.getInt("msg_type"));
            assertEquals("Join us", new JSONObject(got.getString("content")).getString("title"));
            fails(page, "sendMessage", "[{\"toId\":\"u-none\",\"toType\":1,\"msgType\":1,\"content\":\"x\"}]");

            // a page that listens to the chat with Bob hears his message; the unread counts follow
            page.instance.callModule("LinkModule", "registerReceiver", "[[], \"r-e\"]");
            // An empty registration array is rejected at once with a message starting "parameter
            // error", so no wait is needed.
            assertTrue(String.valueOf(page.callbacks.get("r-e")).startsWith("parameter error"));
            // After registering for one user's chat, a message from that user reaches the page as
            // a global event named by the sender's id.
            page.instance.callModule("LinkModule", "registerReceiver", "[[1, \"u-bob\"], \"r2-e\"]");
            bob.sendMessage(TestApp.USER_ID, 1, 1, "hi alice");
            LinkSupport.await("bob's message", () -> page.globalEvents.containsKey("u-bob"));
            assertTrue(String.valueOf(page.globalEvents.get("u-bob").get("message")).contains("hi alice"));
            assertTrue((Integer) call(page, "getUnreadMessageCountById", "[\"u-bob\"]") > 0);
            assertTrue((Integer) call(page, "getUnreadMessageCount", "[]") > 0);
            // A user who sent nothing has no unread messages.
            assertEquals(0, call(page, "getUnreadMessageCountById", "[\"u-carol\"]"));
        }

        // This method takes only callback ids; a negative count from the email API is taken to
        // mean the page's failure callback.
        page.instance.callModule("LinkModule", "getEmailUnreadCount", "[\"em\", \"em-e\"]");
        int mails = ModuleApiManager.getEmailApi().getUnreadMessageCount();
        assertEquals(mails, page.await(mails >= 0 ? "em" : "em-e"));
        run(page, "setChatActionTip", "[\"u-bob\", \"typing\"]");
        assertEquals("typing", ChatActionTipSharedPref.getActionTip("u-bob"));
        final Intent[] heard = new Intent[1];
        // The receiver is registered before the badge update. Local broadcasts are delivered
        // through the main looper, which run's idle pass drives.
        LocalBroadcastManager.getInstance(page.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard[0] = intent;
            }
        }, new IntentFilter(CommonStatic.ACTION_MESSAGE_CENTER_TAB_UNREAD_COUNT_CHANGE));
        run(page, "updateMessageTabBadge", "[{\"appCode\":\"todo\",\"unReadCount\":3}]");
        // The broadcast carries the app code under "key" and the unread number under "count", both
        // taken from the page's dictionary.
        assertEquals("todo", heard[0].getStringExtra("key"));
        assertEquals(3, heard[0].getIntExtra("count", 0));

        // a blog comment sent from another screen reaches the page listening to that blog only
        page.instance.callModule("LinkModule", "registerSendBlogCommentReceiver", "[[\"onComment\", \"b-1\"], \"c-e\"]");
        for (String blogId : new String[]{"b-2", "b-1"})
            LocalBroadcastManager.getInstance(page.activity).sendBroadcast(new Intent(CommonStatic.WEEX_SEND_BLOG_COMMENT_OR_REPLY_SUCCESS_ACTION)
                    .putExtra(CommonStatic.WEEX_SEND_BLOG_COMMENT_OR_REPLY_SUCCESS_FLAG, "{\"blogId\":\"" + blogId + "\",\"commentId\":\"c-" + blogId + "\"}"));
        TestApp.idle();
        // Only the latest payload per event name is kept and b-1 was sent last, so the check finds
        // its comment id.
        assertTrue(String.valueOf(page.globalEvents.get("onComment").get("result")).contains("c-b-1"));
    }

    @Test
    public void filesDiskAndMedia() throws Throwable {
        // DiskSupport.login signs in with disk access, which the disk and sharing steps below
        // need.
        Page page = WeexPageTest.openPage(DiskSupport.login(), "files", "// files");
        ShadowActivity screen = shadowOf(page.activity);
        File notes = new File(page.activity.getFilesDir(), "notes.txt");
        FileOutputStream out = new FileOutputStream(notes);
        out.write("minutes".getBytes("UTF-8"));
        out.close();
        // The file is read with the encoding the page names.
        assertEquals("minutes", call(page, "readTextFromFile", "[\"" + notes + "\", \"UTF-8\"]"));
        fails(page, "readTextFromFile", "[\"" + notes + ".gone\", \"UTF-8\"]");
        // compressBitmap of a missing file fails with a message containing "not found".
        assertTrue(String.valueOf(fails(page, "compressBitmap", "[{\"filePath\":\"" + notes + ".gone\"}]")).contains("not found"));
        assertTrue(String.valueOf(call(page, "getSdcardAppDir", "[]")).startsWith("/"));

        call(page, "shareToSystem", "[{\"text\":\"look\",\"filePath\":\"file://" + notes + "\"}]");
        Intent send = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // A missing file fails with this fixed message instead of sharing the text alone.
        assertEquals("file not found!", fails(page, "shareToSystem", "[{\"text\":\"look\",\"filePath\":\"file://" + notes + ".gone\"}]"));
        call(page, "shareToSystem", "[{\"text\":\"look\"}]"); // text alone
        assertEquals("text/plain", screen.getNextStartedActivity().getType());
        call(page, "shareToSystem", "[{\"filePath\":\"" + notes + "\"}]"); // a plain path
        assertNotNull(screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));

        // The storage URL is handed to the detail screen as its fileId extra.
        run(page, "openStorageFileDetail", "[{\"url\":\"store://f-1\",\"fileName\":\"plan.doc\"}]");
        Intent detail = opened();
        assertEquals(StorageFileDetailFragment.class.getName(), detail.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        assertEquals("store://f-1", detail.getStringExtra("fileId"));

        // a file picked on the phone comes back to the page
        run(page, "chooseFile", "[]");
        Intent chooser = screen.getNextStartedActivityForResult().intent;
        // run consumed the counter, so the chooser's success id is rebuilt from it before the
        // result is fed back.
        String id = "chooseFile" + calls;
        // The chooser answers with the picked file's path under "path", and the page receives that
        // path.
        screen.receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("path", notes.getPath()));
        assertEquals(notes.getPath(), page.await(id));

        // a file of the disk: picked, shared, and its share opened
        String diskId = DiskSupport.upload("/", "budget.txt", "numbers".getBytes("UTF-8")).getRefDiskId();
        DiskModel budget = null;
        for (DiskModel m : TestApp.background(() -> DiskSdkClient.getInstance().getFileList("/", null, null, 0, 50)))
            if (diskId.equals(m.getId()))
                budget = m;
        run(page, "chooseDiskFile", "[]");
        id = "chooseDiskFile" + calls;
        chooser = screen.getNextStartedActivityForResult().intent;
        // The disk chooser's result carries the whole DiskModel under "model", and the page gets a
        // map with its name.
        screen.receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("model", budget));
        assertEquals("budget.txt", map(page.await(id)).get("name"));
        Map<?, ?> share = map(call(page, "createDiskFileShare", "[\"" + diskId + "\"]"));
        assertNotNull(share.get("shareId"));
        // The share map from createDiskFileShare is turned back into JSON and passed as the second
        // argument.
        run(page, "openDiskFileDetail", "[\"" + diskId + "\", " + new JSONObject(share) + "]");
        detail = opened();
        assertEquals(diskId, detail.getStringExtra("diskId"));
        assertEquals(share.get("shareId"), detail.getStringExtra("shareLink"));
        fails(page, "createDiskFileShare", "[\"no-such-file\"]");

        // position 1 becomes currIndex 1, and isOptionEnable false becomes the readOnly extra
        // true.
        run(page, "browseMultiMedia", "[{\"data\":[{\"url\":\"store://a\"},{\"url\":\"store://b\",\"fileType\":2}],\"position\":1,\"isOptionEnable\":false}]");
        Intent browser = opened();
        assertEquals(1, browser.getIntExtra("currIndex", 0));
        assertTrue(browser.getBooleanExtra("readOnly", false));

        run(page, "fileBrowse", "[{\"name\":\"notes.txt\",\"uri\":\"file://" + notes + "\"}]");
        Intent browse = opened();
        assertEquals(com.quaviro.sled.activity.FileBroswerActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("notes.txt", browse.getStringExtra("name"));
        run(page, "openFileDetailWithScheme", "[{\"url\":\"store://f-2\",\"fileName\":\"plan.doc\",\"sizeString\":\"2 KB\"}]");
        assertTrue(String.valueOf(opened().getExtras()).contains("plan.doc"));
        File photo = new File(page.activity.getFilesDir(), "photo.png");
        FileOutputStream png = new FileOutputStream(photo);
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        String toGallery = "[{\"path\":\"" + photo + "\",\"type\":1}]";
        // With external storage reported removed, saving to the gallery fails.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
        fails(page, "saveFileToGallery", toGallery); // no card
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        String saved = (String) call(page, "saveFileToGallery", toGallery);
        // The copy lands under DCIM/Camera with an IMG_ name and the same byte length as the
        // source.
        assertTrue(saved, saved.contains("/DCIM/Camera/IMG_") && new File(saved).length() == photo.length());
        // The 40 by 30 picture has 1200 pixels, more than the 300 allowed, and the compressed
        // result is written to a file that exists.
        assertTrue(new File((String) call(page, "compressBitmap", "[{\"filePath\":\"" + photo + "\",\"maxPixels\":300}]")).exists());

        // An empty netUrl is answered with an empty localUrl.
        Map<?, ?> none = map(call(page, "getNetImage", "[{\"netUrl\":\"\",\"extendData\":\"x\"}]"));
        assertEquals("", none.get("localUrl"));
        // Switching the core answers success with a null payload and sets the video player factory
        // to the system player manager.
        assertNull(call(page, "setMediaPlayerCore", "[\"system\"]"));
        assertEquals(com.shuyu.gsyvideoplayer.player.SystemPlayerManager.class,
                com.shuyu.gsyvideoplayer.player.PlayerFactory.getPlayManager().getClass());
    }

    /** A picture the page took or picked (a plain path) opens in the picture browser, from browseMultiMedia and from its picture row, and such a video plays. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the legacy mode decodes no picture
    public void aPagePictureOpensInTheBrowser() throws Exception {
        Page page = WeexPageTest.openPage(DiskSupport.login(), "album", "// album");
        File photo = new File(page.activity.getFilesDir(), "taken.png");
        // A 40 by 30 PNG serves as a picture the page took.
        try (FileOutputStream png = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        }
        run(page, "browseMultiMedia", "[{\"data\":[{\"url\":\"" + photo + "\"}]}]");
        Activity shown = TestApp.start(opened());
        android.view.View browser = shown.getWindow().getDecorView();
        // Waits until the browser's image view exists and either finishes loading or shows its
        // error layout, so the next line can report a failed load plainly.
        LinkSupport.await("the picture or its error", () -> !com.quaviro.sled.view.ViewUtil.findViewsByType(browser, com.quaviro.sled.view.BaseImageView.class).isEmpty()
                && (pictureOf(browser).isLoadSuccess() || pictureOf(browser).getErrorLayout().isShown()));
        assertTrue(pictureOf(browser).isLoadSuccess());
        // its menu saves it into the chosen disk folder under its name, and shares it to the blog with the picture
        shown.findViewById(com.quaviro.sled.R.id.ic_operate_view).performClick();
        com.quaviro.sled.fragment.ImageBrowserFragmentTest.click(org.robolectric.shadows.ShadowDialog.getLatestDialog(), shown.getString(com.quaviro.sled.R.string.save_file_to_cloud_storage));
        Intent folder = shadowOf(shown).getNextStartedActivity();
        Activity picker = TestApp.start(folder);
        picker.findViewById(com.quaviro.sled.R.id.ok_view).performClick();
        shadowOf(shown).receiveResult(folder, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Polls the disk root until an entry named like the picture appears with the same size as
        // the local file.
        LinkSupport.await("saved to the disk", () -> {
            for (DiskModel m : DiskSdkClient.getInstance().getFileList("/", null, null, 0, 50))
                if ("taken.png".equals(m.getName()))
                    return m.getSize() == photo.length();
            return false;
        });
        shown.findViewById(com.quaviro.sled.R.id.ic_operate_view).performClick();
        com.quaviro.sled.fragment.ImageBrowserFragmentTest.click(org.robolectric.shadows.ShadowDialog.getLatestDialog(), shown.getString(com.quaviro.sled.R.string.share_to_blog));
        // Sharing to the blog opens the editor; the strip is the first child of its field view,
        // where picture thumbnails go.
        android.view.ViewGroup strip = (android.view.ViewGroup) ((com.quaviro.tweet.MicroblogEditText) TestApp.start(shadowOf(shown).getNextStartedActivity())
                .findViewById(com.quaviro.sled.R.id.microblog_edittext)).getFieldView().getChildAt(0);
        // Waits until the first thumbnail's image view has a drawable, meaning the picture was
        // attached.
        LinkSupport.await("the picture in the editor", () -> strip.getChildCount() > 0
                && ((android.widget.ImageView) ((android.view.ViewGroup) strip.getChildAt(0)).getChildAt(0)).getDrawable() != null);
        // resourceType 0 with a plain path opens a viewer whose pager holds exactly one page.
        run(page, "openResourceFile", "[{\"resourceType\":0,\"resourceUrl\":\"" + photo + "\"}]");
        android.app.Activity row = TestApp.start(opened());
        assertEquals(1, ((android.support.v4.view.ViewPager) row.findViewById(com.quaviro.sled.R.id.view_pager)).getAdapter().getCount());
        File clip = new File(page.activity.getFilesDir(), "taken.mp4");
        // These bytes are not a real video; ShadowMediaPlayer is told the path is a source lasting
        // 1000 ms with no preparation delay, so playback can proceed.
        java.nio.file.Files.write(clip.toPath(), "....ftypmp42-video-".getBytes("UTF-8"));
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(clip.getPath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        run(page, "browseMultiMedia", "[{\"data\":[{\"url\":\"" + clip + "\",\"fileType\":2}]}]");
        com.quaviro.message.view.fragment.ChatFragmentTest.assertPlays(TestApp.start(opened())); // a video taken the same way plays
    }

    /**
     * Returns the first image view found; callers first wait until at least one exists.
     */
    static com.quaviro.sled.view.BaseImageView pictureOf(android.view.View browser) {
        return com.quaviro.sled.view.ViewUtil.findViewsByType(browser, com.quaviro.sled.view.BaseImageView.class).get(0);
    }

    /** A page's remote file is fetched with the app's client and opened from its local copy; a fetch that fails is told. */
    @Test
    public void aBrowsedRemoteFileOpensFromItsLocalCopy() throws Exception {
        Page page = WeexPageTest.openPage("browser", "// browser");
        File minutes = new File(page.activity.getCacheDir(), "minutes.txt");
        java.nio.file.Files.write(minutes.toPath(), "agreed".getBytes("UTF-8"));
        // Uploads the file off the main thread through the storage client and keeps its file id
        // for the download URL.
        String fileId = TestApp.background(() -> com.quaviro.sled.file.storage.FileStorageClient.getInstance().putFile("minutes.txt", minutes, null, null, null).getFileId());
        String url = TestApp.server().url() + "store/store/getFile?fileId=";
        String failed = page.activity.getString(com.quaviro.sled.R.string.download_fail);
        // A file id the server lacks makes the download fail, which the user is told by a toast.
        browse(page, url + "gone");
        LinkSupport.await("the failure told", () -> failed.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        browse(page, url + fileId);
        final Intent[] view = new Intent[1];
        // Keeps taking started activities until one is an ACTION_VIEW, meaning the local copy was
        // handed to a viewer app.
        LinkSupport.await("the local copy opened", () -> { // in a viewer app
            view[0] = shadowOf(page.activity.getApplication()).getNextStartedActivity();
            return view[0] != null && Intent.ACTION_VIEW.equals(view[0].getAction());
        });
        // Loads the stored browse record by URI to find the kept copy and the ETag it was fetched
        // with.
        com.quaviro.sled.model.FileBrowseModel kept = new com.quaviro.sled.model.FileBrowseModel();
        kept.setUri(url + fileId);
        kept.load();
        // The server's ETag is the file id in quotes, and the record keeps it as sent.
        assertEquals("\"" + fileId + "\"", kept.getEtag());
        assertTrue(view[0].getData().toString().endsWith(kept.getFile().getName()));
        assertEquals("agreed", new String(java.nio.file.Files.readAllBytes(kept.getFile().toPath()), "UTF-8"));
    }

    /** An image whose download breaks off partway is not handed to the page. */
    @Test
    public void anImageCutOffMidDownloadIsNotGiven() throws Exception {
        Page page = WeexPageTest.openPage("pictures", "// pictures");
        // Port 0 lets the system choose a free port; the backlog of 1 and the loopback address
        // keep the server to this single local client.
        try (java.net.ServerSocket cut = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (java.net.Socket client = cut.accept()) {
                    client.getInputStream().read(new byte[8192]);
                    // The header promises 1000 bytes but only the 7 of "partial" are sent before
                    // the socket closes, so the body is cut short.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\npartial".getBytes("UTF-8"));
                } catch (Exception ignored) {
                }
            }).start();
            // The truncated image must reach the page as a failure, never as a success.
            fails(page, "getImage", "[\"http://127.0.0.1:" + cut.getLocalPort() + "/picture.png\"]");
        }
    }

    /** Opens the page's file in the file browser and taps its Open. */
    static void browse(Page page, String uri) throws Exception {
        // fileBrowse opens the file browser, and tapping Open there fetches the file and opens it.
        run(page, "fileBrowse", "[{\"name\":\"minutes.txt\",\"uri\":\"" + uri + "\"}]");
        Activity browser = TestApp.start(opened());
        ContactSelectorFragmentTest.withText(browser.getWindow().getDecorView(), "Open").performClick();
    }

    @Test
    public void shareScanAndLocation() throws Exception {
        Page page = WeexPageTest.openPage("sharer", "// sharer");
        ShadowActivity screen = shadowOf(page.activity);
        // With isHandleResult false, the scanned text goes back to the page unprocessed, taken
        // from the result's "result" extra.
        page.instance.callModule("LinkModule", "scanCode", "[[{\"isHandleResult\":false}], \"scan\", \"scan-e\"]");
        Intent scan = screen.getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.CaptureActivity", scan.getComponent().getClassName());
        screen.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "ORDER-7"));
        assertEquals("ORDER-7", page.await("scan"));
        // share asks where to; to the blog, whose editor hands the new blog back to the page
        page.instance.callModule("LinkModule", "share", "[[{\"title\":\"Minutes\",\"content\":\"of the meeting\"}], \"sh\", \"sh-e\"]");
        TestApp.idle();
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ContactSelectorFragmentTest.withText(sheet.getWindow().getDecorView(),
                page.activity.getString(com.quaviro.sled.discovery.R.string.share_to_blog)).performClick();
        Intent editor = screen.getNextStartedActivityForResult().intent;
        assertEquals("com.quaviro.tweet.SharedToWbActivity", editor.getComponent().getClassName());
        // The editor receives the shared title and content as a JSON string in EXTRA_TEXT.
        assertEquals("Minutes", new JSONObject(editor.getStringExtra(Intent.EXTRA_TEXT)).getString("title"));
        screen.receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("blogJson", "{\"blogId\":\"b-9\"}"));
        assertTrue(String.valueOf(page.await("sh")).contains("b-9"));
        // Sharing to a message opens the contact selector, where the user picks the chat.
        run(page, "shareToMessage", "[{\"title\":\"Minutes\"}]"); // the user picks the chat
        assertEquals(com.quaviro.contact.selector.ContactSelectorActivity.class.getName(), opened().getComponent().getClassName());

        // The options are copied into the selector's extras, such as title and canDrag.
        page.instance.callModule("LinkModule", "startLocationSelect", "[[{\"canDrag\":true,\"canSearch\":false,\"title\":\"Where\"}], \"l\", \"l-e\"]");
        Intent select = screen.getNextStartedActivityForResult().intent;
        assertEquals(BDLocationSelectorFragment.class.getName(), select.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        assertEquals("Where", select.getStringExtra("title"));
        assertTrue(select.getBooleanExtra("canDrag", false));
        screen.receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("longitude", 113.3).putExtra("latitude", 23.1).putExtra("addr", "1 Loopback Road"));
        assertEquals("1 Loopback Road", map(page.await("l")).get("addr"));


        // the phone's position, once the user allows it
        shadowOf(page.activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // The GPS provider is enabled on the shadow manager so the module can ask it for updates
        // once permission is granted.
        ShadowLocationManager lm = shadowOf((LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page.instance.callModule("LinkModule", "getLocation", "[[], \"here\", \"here-e\"]");
        // The idle pass lets the module register for updates before the fix is simulated; a fix
        // sent earlier would reach no listener.
        TestApp.idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.1);
        fix.setLongitude(113.3);
        // The fix is stamped with the current time, so it counts as fresh.
        fix.setTime(System.currentTimeMillis());
        lm.simulateLocation(fix);
        // The longitude is compared within 1e-9 of the simulated value.
        assertEquals(113.3, (Double) map(page.await("here")).get("longitude"), 1e-9);
    }
}
