/*
 * Runs action strings made of a bracketed name and key=value lines through the discovery API's
 * invoke. Each test checks what an action does: the screen it opens, the message it sends over the
 * chat link, the value it hands to an ICallback, or the exception it throws. The helpers find
 * views by type or text, pick an item from the latest dialog, record callback answers in call
 * order, and reduce the next started activity to its fragment's simple name or to a chat's id and
 * type. Most tests log in through TestApp and rely on the data its test server provides. The After
 * hook destroys every screen a test opened.
 */
package com.quaviro.sled.service.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.text.ClipboardManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import bingo.lightapp.ICallback;
import bingo.touch.link.BingoTouchLinkActivity;
import bingo.touch.link.LightAppTest;

import com.quaviro.contact.selector.ContactSelectorFragmentTest;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.BlogFromSharedActivityNormal;
import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.exception.ActionUnsupportedException;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.LinkSupport;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.tweet.SharedToWbActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** Action strings ("[Name]\nkey=value") run through the discovery API's dispatcher and its invokers. */
@RunWith(RobolectricTestRunner.class)
public class ActionInvokerManagerTest {
    /** The screens a test opened close with it: one left open is laid out again in the next test, after its logout. */
    @After
    public void closeScreens() {
        TestApp.destroyAll();
    }

    /**
     * A thin wrapper over the three-argument invoke. Values in defaults fill in parameters that
     * the action string leaves out. The return value is whatever the invoker produces, for example
     * a MessageModel for RequestAnswer, or null when it has nothing to return.
     */
    static Object invoke(Context context, String action, Map<String, String> defaults) throws Exception {
        return ModuleApiManager.getDiscoveryApi().invoke(context, action, defaults);
    }

    /**
     * Depth-first search returning the first WebView under the given view, or null when there is
     * none.
     */
    static WebView webView(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void openUrlShowsServerPageSignedInThenSharesIt() throws Exception {
        Activity main = TestApp.login();
        // The page comes from the test server, so the cookies and the fetch below go to the same
        // host.
        String url = TestApp.server().url() + "web/welcome.html";
        invoke(main, "[OpenUrl]\ntitle=Welcome\nurl=" + url, null);
        Intent next = TestApp.nextStartedActivity(5);
        // OpenUrl starts LinkWebviewActivity with the url and does not load the page in the
        // calling screen.
        assertEquals(LinkWebviewActivity.class.getName(), next.getComponent().getClassName());
        Activity browser = TestApp.start(next);
        WebView webView = webView(browser.getWindow().getDecorView());
        // Polls up to 100 times, 50 ms apart, until the web view reports the url as its last load.
        for (int i = 0; i < 100 && !url.equals(shadowOf(webView).getLastLoadedUrl()); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // The load carries "Bearer " followed by the stored access token as its Authorization
        // header.
        assertEquals("Bearer " + SharedPrefManager.getInstance(browser).getAccessToken().token,
                shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization"));

        // the page as the web view asks for it: with the login cookies the browser was given, it knows the user
        String cookies = CookieManager.getInstance().getCookie(url);
        assertNotNull("no login cookies for the page", cookies);
        // Fetches the page outside the web view, sending only the cookie header. The greeting in
        // the response shows that the server recognises the user from the cookies alone.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Cookie", cookies);
        InputStream in = connection.getInputStream();
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as a single token.
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        assertTrue(page, page.contains("Hello, Alice Chen"));

        // the options sheet of the browser copies the page's link
        browser.findViewById(com.quaviro.sled.common.R.id.option_view).performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (View copy : sheet.getTouchables())
            if (copy instanceof TextView && "Copy link".equals(((TextView) copy).getText().toString()))
                copy.performClick();
        // The copied text is the url followed by one trailing space.
        assertEquals(url + " ", ((ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        // sharing the page to the microblog opens the share screen with the content
        invoke(browser, "[Share]\nkey=ShareToBlog\njson={\"title\":\"Welcome\",\"url\":\"" + url + "\"}", null);
        Intent share = TestApp.nextStartedActivity(5);
        assertEquals(SharedToWbActivity.class.getName(), share.getComponent().getClassName());
        // The share screen's EXTRA_TEXT must contain the page url.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(url));

        // a built-in data action answers from the synced contacts: the units and users of a unit
        invoke(browser, "[OpenBuiltIn]\nkey=getChildListByOrgId\norgId=org-root", null);
        // This built-in data action shows its answer as JSON in a toast, which is parsed back
        // here.
        JSONObject children = new JSONObject(ShadowToast.getTextOfLatestToast());
        assertEquals(2, children.getJSONArray("OrgList").length());
        // The root unit has two child units, with Development first, and its own user list is read
        // from the synced contacts.
        assertEquals("Development", children.getJSONArray("OrgList").getJSONObject(0).getString("orgName"));
        assertEquals("Alice Chen", children.getJSONArray("UserList").getJSONObject(0).getString("userName"));
    }

    @Test
    public void dataActionsAnswerByKeyAndUrlsOpenFromTheBroadcast() throws Exception {
        Activity main = TestApp.login();
        List<Object> results = new ArrayList<Object>();
        String users = "[Data]\nkey=getUserListByOrgId\norgId=org-root";
        // The four-argument invoke reports through the ICallback, and recorder appends each answer
        // to results in the order it arrives.
        ModuleApiManager.getDiscoveryApi().invoke(main, users, null, recorder(results));
        ModuleApiManager.getDiscoveryApi().invoke(main, users + "\nisChildInclude=1", null, recorder(results));
        ModuleApiManager.getDiscoveryApi().invoke(main, users + "\nisChildInclude=1\npageNum=1\npageSize=2", null, recorder(results));
        ModuleApiManager.getDiscoveryApi().invoke(main, "[Data]\nkey=getDeptInfoByOrgId\norgId=org-dev", null, recorder(results));
        // The assertions run straight after the four calls, so all four data actions must have
        // answered before invoke returned.
        assertEquals(4, results.size());
        // Without isChildInclude only the root's single user is listed. With isChildInclude=1 the
        // users of the units below are added, which gives 3.
        assertEquals(1, ((JSONObject) results.get(0)).getJSONArray("UserList").length());
        assertEquals("Alice Chen", ((JSONObject) results.get(0)).getJSONArray("UserList").getJSONObject(0).getString("userName"));
        assertEquals(3, ((JSONObject) results.get(1)).getJSONArray("UserList").length());
        // With pageNum=1 and pageSize=2 the page starts at a different user than the unpaged list
        // does.
        assertEquals("Carol Wu", ((JSONObject) results.get(2)).getJSONArray("UserList").getJSONObject(0).getString("userName"));
        // getDeptInfoByOrgId answers with the unit's own fields, such as orgName.
        assertEquals("Development", ((JSONObject) results.get(3)).getString("orgName"));

        // an action sent by the INVOKE_ACTION_PARAMS broadcast runs on the application: the page opens in a task of its own
        String url = TestApp.server().url() + "web/welcome.html";
        // The application context has no activity task, so the started page must carry
        // FLAG_ACTIVITY_NEW_TASK, as checked below.
        invoke(RuntimeEnvironment.getApplication(), "[OpenUrl]\nurl=" + url, null);
        Intent page = TestApp.waitFor(LinkWebviewActivity.class, 10);
        assertNotNull("no page from the broadcast", page);
        assertEquals(url, page.getStringExtra("url"));
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** [OpenBuiltIn] keys and the screen each opens (the fragment, for the fragment hosts). */
    static final String[][] BUILT_IN_SCREENS = {
            {"MessageCenter", "MessageCenterFragment"}, {"MySelf", "MySelfFragment"}, {"EditPersonInfo", "PersonalInfoFragment"},
            {"StartNewDisk", "Disk2MainFragment"}, {"MyDisk", "Disk2MainFragment"}, {"StartDiskShare\nlink=abc", "Disk2SharedFileMainFragment"},
            {"DcMicroBlog", "BlogMainFragment"}, {"MyMicroBlog", "MyDynamicFragment"}, {"BlogDetail\nblogId=b1", "BlogDetailed2Fragment"},
            {"MicroFavorBlog", "BlogMainFragment"}, {"BlogSquare", "MicroblogProjectTopicListFragment"}, {"TopicBlogList\ntopic=Launch", "BlogMainFragment"},
            {"BlogCard\naccountId=u-bob", "BlogCardFragment"}, {"MyBlogCard", "BlogCardFragment"}, {"GroupBlogList\ngroupId=g-project", "BlogMainFragment"},
            {"MyCheckIn", "SignInListFragment"}, {"CheckInList\ngroupId=g-project", "SignInListFragment"}, {"CheckinDetail\ncheckinId=c1", "SignInDetailFragment"},
            {"PublishMicroBlog\ncontent=hi", "MicroblogEditActivity"}, {"DcService", "DcAppCategoryMainFragment"},
            {"ServiceMarket", "DcAppCategoryMainFragment"}, {"ServiceMarketDesktop", "DcServiceMarketDesktopSearchFragment"},
            {"AppMarket", "AppMarketFragment"}, {"AppDesktop", "AppDesktopFragment"}, {"AppDetail\nAppCode=x", "AppDetailFragment"},
            {"MyAbout", "AboutFragment"}, {"MyDeveloper", "BTDevelopActivity"}, {"WeexDeveloper", "WeexDevelopActivity"},
            {"StNotification", "MessageAlertSettingFragment"}, {"StGestureLock", "LockScreenSettingsFragment"},
            {"StDevice", "BindDevicesFragment"}, {"StSync", "SyncFragmentNew"}, {"StCleanCache", "ClearCacheFragment"},
            {"StQrcode", "ScanFragment"}, {"StReplace", "ReplcePhoneFragment"}, {"StFont", "TextSizeSettingFragment"},
            {"changeLanguage", "ChangeLanguageFragment"}, {"gotoClearApp", "ClearAppFragment"}, {"StModifyPassword", "ChangePwdFragment"},
            {"StInvite", "ContactSelectorFragment"}, {"startContactSelector", "ContactSelectorFragment"},
            {"UserCard\nid=u-bob", "ContactUserCardFragment"}, {"ServiceAccountList", "ContactAccountAttentFragment"},
            {"AddServiceAccount", "ContactAccountCreateFragment"}, {"GroupAnnouncementList\ngroupId=g-project", "BulletinListFragment"},
            {"PublishGroupAnnouncement\ngroupId=g-project", "BulletinSendFragment"},
            {"SendBulletin\nbulletinType=1\naccountId=a-helpdesk", "BulletinSendFragment"}, {"ForgetPW", "ForgetPwdActivity"},
            {"SendBulletin\nbulletinType=3\naccountId=a-helpdesk", "BulletinSendFragment"}, {"Contact", "ContactSelectorFragment"},
            {"MyOrganizationList", "ContactSelectorFragment"}, {"FriendUserList", "ContactFriendUsersFragment"},
            {"InviteUser", "ContactInviteFragment"}, {"OnlineServicer", "ChatFragment"},
            {"Feedback", "AdviceFragment"}, {"NetWorkCheck", "DiagosisMainFragment"}, {"showNetworkErrorLog", "LogNetworkInfoFragment"},
            {"ScanCode", "CaptureActivity"}, {"VideoCapture", "VideoRecordStartActivity"}, {"PlayVideo\nurl=v.mp4", "ImageBrowserFragment"},
            {"SearchMessage\ntalkWithType=1\nuserId=u-bob\nuserName=Bob Li", "SearchMessageListFragment"},
            {"StartEmail", "MainActivity"}, {"SendEmail", "EditEmailActivity"}, {"MyFavorites", "UnityCollectionFragment"},
            {"ServerConfigSetting", "ServerConfigSettingFragment"}, {"SpeechAssistant", "SpeechAssistantFragment"},
            {"newUser", "RegisteUserFirstStepFragment"},
            {"startFragmentActivity\nclass=com.quaviro.sled.fragment.AboutFragment", "AboutFragment"}};

    /** Picks the item of the latest sheet (dialog) that shows the text. */
    static void pick(int text) {
        // Only the most recent dialog is searched, and the label is the resource's text compared
        // exactly.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String label = RuntimeEnvironment.getApplication().getString(text);
        for (View item : sheet.getTouchables())
            if (item instanceof TextView && label.equals(((TextView) item).getText().toString())) {
                item.performClick();
                return;
            }
        // Fails the test when no touchable TextView in the sheet shows the label.
        fail("no item " + label);
    }

    /**
     * success() is recorded as the string "success", success(val) as val itself, and error(val) as
     * "error " followed by val. One list then shows both the order and the kind of each answer.
     */
    static ICallback recorder(final List<Object> results) {
        return new ICallback() {
            public void success() {
                results.add("success");
            }

            public void success(Object val) {
                results.add(val);
            }

            public void error(Object val) {
                results.add("error " + val);
            }
        };
    }

    @Test
    public void appActionsStartTheMarketAppOrThePageAndEmptyModulesOpenNothing() throws Exception {
        Activity main = TestApp.login();
        // Publishes the light app memo on the test server and marks it for silent installation.
        LightAppTest.publishLightApp("memo").put("isSilentInstallation", true);
        LightAppTest.forgetStarted(null);
        invoke(main, "[OpenApp]\nappCode=memo\nformId=42", null);
        // Opening the app ends with BingoTouchLinkActivity started for the app code.
        Intent run = TestApp.waitFor(BingoTouchLinkActivity.class, 20);
        assertEquals("memo", run.getStringExtra("appCode"));
        // startUrl points at the installed app's index.html.
        assertTrue(run.getStringExtra("startUrl"), run.getStringExtra("startUrl").endsWith("/index.html"));
        // Parameters other than appCode reach the app in the extraParams map, here formId mapped
        // to the string "42".
        assertEquals("42", ((Map<?, ?>) run.getSerializableExtra("extraParams")).get("formId"));

        // a remote page runs as it is, in debug mode, with the other params
        String page = TestApp.server().url() + "web/welcome.html";
        // BingoTouch takes a remote url as the start page, with no app code.
        invoke(main, "[BingoTouch]\nurl=" + page + "\nformId=7", null);
        run = TestApp.waitFor(BingoTouchLinkActivity.class, 5);
        assertEquals(page, run.getStringExtra("startUrl"));
        // IsDebugMode is set for a page started this way.
        assertTrue(run.getBooleanExtra("IsDebugMode", false));
        // The url itself is left out of extraParams, so only formId remains: "{formId=7}".
        assertEquals("{formId=7}", String.valueOf(run.getSerializableExtra("extraParams")));

        // a built-in app: unknown codes open nothing and the caller hears why; a configured one whose package is missing says it failed
        try {
            // An app code that is not in BUILT_IN_APPS throws CustomException, and no activity is
            // started.
            invoke(main, "[OpenBuiltinApp]\nappCode=handbook\nappUrl=index.html", null);
            fail("unknown built-in app accepted");
        } catch (CustomException expected) {
        }
        assertNull(TestApp.nextStartedActivity(1));
        HashMap<String, String> handbook = new HashMap<String, String>();
        handbook.put("appCode", "handbook");
        handbook.put("builtinUrl", "handbook.zip");
        handbook.put("builtinVersion", "1");
        // Adds handbook to the static list of built-in apps. The finally block removes it so later
        // tests see the list as before.
        ATCompileUtil.ATApp.BUILT_IN_APPS.add(handbook);
        try {
            invoke(main, "[OpenBuiltinApp]\nappCode=handbook\nappUrl=index.html", null);
            String fail = main.getString(com.quaviro.sled.discovery.R.string.app_open_fail);
            // Polls up to 100 times, 50 ms apart, until the app_open_fail toast appears, because
            // the configured package for handbook is not there.
            for (int i = 0; i < 100 && !fail.equals(ShadowToast.getTextOfLatestToast()); i++) {
                TestApp.idle();
                Thread.sleep(50);
            }
            assertEquals(fail, ShadowToast.getTextOfLatestToast());
        } finally {
            ATCompileUtil.ATApp.BUILT_IN_APPS.remove(handbook);
        }
    }

    @Test
    public void teamWorkActionsOpenOnesWorkAndTheProcessForm() throws Exception {
        Activity main = TestApp.login();
        // The AffairTodo action and the MyWork key must both open UnityTodoFragment in the
        // fragment host.
        for (String action : new String[]{"[AffairTodo]\ntaskId=t1", "[OpenBuiltIn]\nkey=MyWork"}) {
            invoke(main, action, null);
            Intent work = TestApp.nextStartedActivity(2);
            assertNotNull(action + " opened nothing", work);
            assertEquals(com.quaviro.sled.unitytodo.UnityTodoFragment.class.getName(),
                    work.getStringExtra(com.quaviro.sled.activity.NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        }
        String form = TestApp.server().url() + "web/welcome.html";
        // The processId value is used as the page url and opened in LinkWebviewActivity together
        // with the title.
        invoke(main, "[OpenProcess]\nprocessId=" + form + "\ntitle=Leave request", null);
        Intent page = TestApp.nextStartedActivity(2);
        assertEquals(LinkWebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(form, page.getStringExtra("url"));
        assertEquals("Leave request", page.getStringExtra("title"));
    }

    @Test
    public void checkInAtThePickedPlaceThenItIsListedAndShown() throws Exception {
        Activity main = TestApp.login();
        invoke(main, "[OpenBuiltIn]\nkey=CheckIn", null);
        Activity screen = TestApp.start(TestApp.nextStartedActivity(2));
        View page = screen.getWindow().getDecorView();
        // the place is the one the location picker hands back
        ((View) LightAppTest.waitForText(screen, "Location").getParent()).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(com.quaviro.sled.fragment.BDLocationSelectorFragment.class.getName(), picker.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        // Delivers the picked place as the selector's result, with longitude, latitude and addr
        // extras.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("longitude", 113.3).putExtra("latitude", 23.1).putExtra("addr", "1 Tianhe Road"));
        LightAppTest.forgetStarted(null);
        LightAppTest.find(page, android.widget.EditText.class, null).setText("client visit");
        ((ViewGroup) page.findViewById(com.quaviro.sled.common.R.id.head_bar_layout)).getChildAt(2).performClick();
        // Waits up to 10 seconds (200 × 50 ms) for the submission to finish the screen.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result's signinJson must carry the address picked earlier.
        assertEquals("1 Tianhe Road", new JSONObject(shadowOf(screen).getResultIntent().getStringExtra("signinJson")).getString("address"));

        // one's check-ins list it; a tap shows the check-in
        invoke(main, "[OpenBuiltIn]\nkey=MyCheckIn", null);
        Intent list = TestApp.waitFor(NormalFragmentActivity.class, 5);
        assertEquals(com.quaviro.sled.fragment.SignInListFragment.class.getName(), list.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        ((View) LightAppTest.waitForText(TestApp.start(list), "1 Tianhe Road").getParent()).performClick();
        Activity detail = TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 5));
        LightAppTest.waitForText(detail, "client visit");
        LightAppTest.waitForText(detail, "Alice Chen");
    }

    @Test
    public void chatActionsOpenTheChatOrSendOverTheLink() throws Exception {
        MainActivity main = LinkSupport.loginAndConnect();
        // The peer is signed in as the chat partner, so messages the app sends to that id arrive
        // at nextMessage.
        try (LinkSupport.Peer bob = new LinkSupport.Peer("u-bob", "bob-phone")) {
            LightAppTest.forgetStarted(null);
            invoke(main, "[OpenChat]\ncompany=quaviro.test\nid=u-bob\nname=Bob Li\ntargetType=1", null);
            assertEquals("u-bob", TestApp.nextStartedActivity(5).getStringExtra("talkWithId"));
            // FileTransfer opens the chat whose talkWithId is the signed-in user's own id.
            invoke(main, "[FileTransfer]\na=1", null); // the chat with oneself
            assertEquals(TestApp.USER_ID, TestApp.nextStartedActivity(5).getStringExtra("talkWithId"));

            // a menu action and an answer go to the chat as command messages (shown in the chat with withUI=1)
            invoke(main, "[Message]\nactionId=menu-1\ntalkWithId=u-bob\ntalkWithName=Bob Li\ntalkWithType=1", null);
            JSONObject msg = bob.nextMessage();
            // A menu action is sent as message type 8, and its content JSON has the actionId as
            // key.
            assertEquals(8, msg.getInt("msg_type"));
            assertEquals("menu-1", new JSONObject(msg.getString("content")).getString("key"));
            Object answer = invoke(main, "[RequestAnswer]\nkey=2\nparams=p\nwithUI=1\ntalkWithId=u-bob\ntalkWithName=Bob Li\ntalkWithType=1", null);
            msg = bob.nextMessage();
            // An answer is sent as type 13. Its content holds key ivr_input, the pressed key as
            // value, and the params. The returned MessageModel has the same id as the sent
            // message.
            assertEquals(13, msg.getInt("msg_type"));
            assertEquals("{\"key\":\"ivr_input\",\"value\":\"2\",\"params\":\"p\"}", msg.getString("content"));
            assertEquals(msg.getString("msg_id"), ((MessageModel) answer).getMsgId());
            // Without the talkWith parameters there is no chat to send to, and invoke returns
            // null.
            assertNull("no chat, no answer", invoke(main, "[RequestAnswer]\nkey=2", null));

            // share to chat: the user picks the chat and confirms; a website goes to it as a link, and the caller hears
            // it was sent; the picker left without a send, the share fails
            List<Object> results = new ArrayList<Object>();
            String share = "[Share]\nkey=share\ntype=website\ntitle=Hi\ncontent=http://x.test/a";
            ModuleApiManager.getDiscoveryApi().invoke(main, share, null, recorder(results));
            // Picks share-to-chat from the sheet, which opens the contact picker.
            pick(com.quaviro.sled.discovery.R.string.share_to_chat);
            Activity picker = TestApp.start(TestApp.nextStartedActivity(5));
            ContactSelectorFragmentTest.tap(picker, "Bob Li");
            // The confirm dialog is accepted through its OK label.
            ContactSelectorFragmentTest.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), picker.getString(com.quaviro.sled.R.string.ok)).performClick();
            JSONObject link = bob.nextMessage();
            // A website share arrives as message type 10, with the url in its content JSON.
            assertEquals(10, link.getInt("msg_type"));
            assertEquals("http://x.test/a", new JSONObject(link.getString("content")).getString("url"));
            LinkSupport.await("the share answered", () -> !results.isEmpty());
            // The callback got success(true), which is recorded as the Boolean true.
            assertEquals("[true]", results.toString());
            ModuleApiManager.getDiscoveryApi().invoke(main, share, null, recorder(results));
            pick(com.quaviro.sled.discovery.R.string.share_to_chat);
            // The picker's result is delivered to main as cancelled. The callback then records an
            // error with the share_fail text, the second entry in results.
            shadowOf(main).receiveResult(TestApp.nextStartedActivity(5), Activity.RESULT_CANCELED, null);
            assertEquals("error " + main.getString(com.quaviro.sled.discovery.R.string.share_fail), results.get(1));
        } finally {
            LinkSupport.stop();
        }
    }

    @Test
    public void builtInKeysOpenTheScreensTheyName() throws Exception {
        Activity main = TestApp.login();
        for (String[] row : BUILT_IN_SCREENS) {
            invoke(main, "[OpenBuiltIn]\nkey=" + row[0], null);
            Intent next = TestApp.nextStartedActivity(2);
            assertNotNull(row[0] + " opened nothing", next);
            // Fragment hosts name their fragment in EXTRA_FRAGMENT_CLASS, and other screens are
            // named by their component. Both are compared by simple class name.
            String target = next.getStringExtra(com.quaviro.sled.activity.NormalFragmentActivity.EXTRA_FRAGMENT_CLASS);
            target = target != null ? target : next.getComponent().getClassName();
            assertEquals(row[0], row[1], target.substring(target.lastIndexOf('.') + 1));
            Activity screen = TestApp.start(next);
            // Each screen must stay open after start-up, and it is destroyed before the next row
            // so only one is open at a time.
            assertFalse(row[0] + " closed at once", screen.isFinishing());
            TestApp.destroy(screen);
        }
    }

    /** Opens the built-in key's screen and returns it once it shows the text (the cards load from the server). */
    static Activity openShowing(Activity from, String key, String text) throws Exception {
        invoke(from, "[OpenBuiltIn]\nkey=" + key, null);
        return awaitShown(TestApp.start(TestApp.nextStartedActivity(5)), text);
    }

    static Activity awaitShown(Activity screen, String text) throws Exception {
        // Polls up to 200 times, 50 ms apart, about ten seconds, for a view showing the text.
        for (int i = 0; i < 200 && ContactSelectorFragmentTest.withText(screen.getWindow().getDecorView(), text) == null; i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        assertNotNull(screen + " does not show " + text, ContactSelectorFragmentTest.withText(screen.getWindow().getDecorView(), text));
        return screen;
    }

    static Activity openAndTap(Activity from, String key, String text) throws Exception {
        Activity screen = openShowing(from, key, text);
        ContactSelectorFragmentTest.tap(screen, text);
        return screen;
    }

    /** The next screen started (past permission requests), which must be the fragment host of that page, or a chat with that id and type. */
    static Intent next(String page) throws Exception {
        Intent next = TestApp.nextStartedActivity(10);
        // Permission request screens can be started before the target, so they are skipped.
        while (next != null && next.getComponent().getClassName().endsWith(".PermissionRequestActivity"))
            next = TestApp.nextStartedActivity(10);
        assertNotNull("nothing opened for " + page, next);
        String target = next.getStringExtra(com.quaviro.sled.activity.NormalFragmentActivity.EXTRA_FRAGMENT_CLASS);
        // Chats are reduced to talkWithId/talkWithType unless ChatFragment itself is asked for.
        // For example, talkWithId g-project with type 2 gives "g-project/2".
        target = next.hasExtra("talkWithId") && !page.equals("ChatFragment") ? next.getStringExtra("talkWithId") + "/" + next.getIntExtra("talkWithType", 0) : target;
        // The part after the last '.' is kept. A chat key such as "a-helpdesk/5" has no dot and is
        // compared whole.
        assertEquals(page, target.substring(target.lastIndexOf('.') + 1));
        return next;
    }

    @Test
    public void cardsOfGroupUnitAndServiceAccountShowTheServersData() throws Exception {
        Activity main = TestApp.login();
        Activity card = openAndTap(main, "GroupCard\ngroupId=g-project", "Bob Li"); // a member opens the user's card
        assertEquals("u-bob", next("ContactUserCardFragment").getStringExtra("userId"));
        // Tapping this label on the group card opens the group's chat, of type 2.
        ContactSelectorFragmentTest.tap(card, "发消息");
        next("g-project/2");
        // a group the user is not in: joining instead of the chat
        openShowing(main, "GroupCard\ngroupId=g-open", "加入群");
        openAndTap(main, "OrganizationCard\norgId=org-dev", "Carol Wu");
        assertEquals("u-carol", next("ContactUserCardFragment").getStringExtra("userId"));
        // The service account's card shows its description, which the server provides.
        card = openShowing(main, "ServiceAccountCard\naccountId=a-helpdesk", "Ask the IT desk");
        ContactSelectorFragmentTest.tap(card, "进入服务号");
        // This label opens the service account's chat, of type 5.
        next("a-helpdesk/5");

        // the settings of a group's chat: its card, where a picture becomes the chat's background
        invoke(main, "[OpenChat]\ncompany=quaviro.test\nid=g-project\nname=Project team\ntargetType=2", null);
        // The chat card view of a group chat opens the group's card.
        TestApp.start(next("g-project/2")).findViewById(com.quaviro.sled.messagecenter.R.id.chat_card_view).performClick();
        card = awaitShown(TestApp.start(next("ContactGroupCardFragment")), "设置聊天背景");
        ContactSelectorFragmentTest.tap(card, "设置聊天背景");
        // The background button starts a file picker for a result.
        Intent pick = shadowOf(card).getNextStartedActivityForResult().intent;
        java.io.File picture = java.io.File.createTempFile("background", ".png");
        java.nio.file.Files.write(picture.toPath(), new byte[]{1, 2, 3});
        com.quaviro.sled.model.FileModel file = new com.quaviro.sled.model.FileModel();
        file.setFilePath(picture.getPath());
        // The picked file is returned as a list holding one FileModel under fileData. The file is
        // a three-byte temporary file.
        shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("fileData", new ArrayList<Object>(java.util.Collections.singletonList(file))));
        awaitToast("聊天背景已设置");
        // The chat background is stored under the group id.
        assertNotNull(com.quaviro.sled.util.UserSettingUtil.getChatBackgroudImage("g-project"));
    }

    @Test
    public void onlineServicerOpensTheServiceDesksChat() throws Exception {
        invoke(TestApp.login(), "[OpenBuiltIn]\nkey=OnlineServicer", null);
        next("a-service/5"); // not the e-mail notices, also a system account
    }

    @Test
    public void contactListsOpenTheCardOfWhatIsTapped() throws Exception {
        Activity main = TestApp.login();
        openAndTap(main, "GroupList", "Project team");
        // Tapping a group opens its card with the groupId extra, and tapping a unit opens the unit
        // card with orgId.
        assertEquals("g-project", next("ContactGroupCardFragment").getStringExtra("groupId"));
        openAndTap(main, "OrganizationList\norgId=org-root", "Development");
        assertEquals("org-dev", next("ContactOrganizationCardFragment").getStringExtra("orgId"));
        // a unit that is not there: the whole tree
        openShowing(main, "OrganizationList\norgId=org-gone", "Quaviro Test Works");
        // the unified search's interaction node: the users of its enterprise that match
        Activity search = awaitShown(TestApp.start(ModuleApiManager.getContactApi().makeUserSearchIntent(main, "node-partner", "a")), "Dave Park");
        assertNull(ContactSelectorFragmentTest.withText(search.getWindow().getDecorView(), "Carol Wu"));
        ContactSelectorFragmentTest.tap(search, "Dave Park");
        Activity card = awaitShown(TestApp.start(next("ContactUserCardFragment")), "dave@partner.example"); // not a colleague: from the server
        // A height above zero means the message button is laid out and visible on a card loaded
        // from the server.
        assertTrue(ContactSelectorFragmentTest.withText(card.getWindow().getDecorView(), "发消息").getHeight() > 0);
        ContactSelectorFragmentTest.tap(card, "发消息");
        next("u-dave/1");
    }

    @Test
    public void groupsAreCreatedJoinedAndJoinedByInvitation() throws Exception {
        Activity main = TestApp.login();
        invoke(main, "[OpenBuiltIn]\nkey=CreateGroup", null);
        Activity selector = TestApp.start(next("ContactSelectorFragment"));
        // Walks the organization tree down to one user and confirms. Creating the group then opens
        // its chat.
        for (String text : new String[]{"组织架构", "Quaviro Test Works", "Development", "Carol Wu", "确定"})
            ContactSelectorFragmentTest.tap(selector, text);
        Intent chat = next("ChatFragment");
        String groupId = chat.getStringExtra("talkWithId");
        // The new group is named after its members joined by 、, with the creator first.
        assertEquals("Alice Chen、Carol Wu", com.quaviro.sled.model.DGroupModel.getById(groupId).getName());
        assertTrue(com.quaviro.sled.model.DGroupModel.getById(groupId).hasUser("u-carol"));

        // Joining from the JoinGroup list opens that group's chat and adds the user to its
        // members.
        openAndTap(main, "JoinGroup", "Open forum");
        next("g-open/2");
        assertTrue(com.quaviro.sled.model.DGroupModel.getById("g-open").hasUser(TestApp.USER_ID));
        invoke(main, "[GroupInvite]\nid=1", null);
        // Tapping the invitation in the list joins the invited group and opens its chat.
        ContactSelectorFragmentTest.tap(TestApp.start(TestApp.nextStartedActivity(5)), "Bob Li邀请你加入Developers");
        next("g-devs/2");
        assertTrue(com.quaviro.sled.model.DGroupModel.getById("g-devs").hasUser(TestApp.USER_ID));

        // a chat with one user picked
        invoke(main, "[StartChat]\nid=1", null);
        selector = TestApp.start(next("ContactSelectorFragment"));
        // With a single user picked, StartChat opens a one-to-one chat of type 1 and creates no
        // group.
        for (String text : new String[]{"组织架构", "Quaviro Test Works", "Development", "Bob Li", "确定"})
            ContactSelectorFragmentTest.tap(selector, text);
        next("u-bob/1");
    }

    @Test
    public void friendRequestsAgreedToAndInvitationsSent() throws Exception {
        Activity main = TestApp.login();
        invoke(main, "[FriendApply]\nid=1", null);
        Activity requests = TestApp.start(next("ContactApplyListFragment"));
        // An enterprise's invitation opens the enterprise card, which receives the
        // InviteRecordModel.
        ContactSelectorFragmentTest.tap(requests, "查看企业"); // an enterprise's invitation: its card
        assertEquals("Partner Company", ((com.quaviro.sled.model.InviteRecordModel) next("ContactEnterpriseCardFragment")
                .getSerializableExtra("intent_invite_record_model")).geteName());
        // join_view asks for confirmation in a dialog that names the enterprise.
        requests.findViewById(com.quaviro.sled.R.id.join_view).performClick(); // asked about that enterprise
        assertNotNull(ContactSelectorFragmentTest.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Do you agree to join the company Partner Company?"));
        ContactSelectorFragmentTest.tap(requests, "Dave Park：Hello, Dave of Partner Company here");
        // Agreeing to the request adds the sender to the friends list, which is checked next.
        ContactSelectorFragmentTest.tap(requests, "已同意");
        openShowing(main, "FriendsList", "Dave Park");

        // a friend request to a user found by the search
        invoke(main, "[StartAddFriend]\nid=1", null);
        Activity search = TestApp.start(next("ContactSelectorFragment"));
        ContactSelectorFragmentTest.search(search, "carol");
        ContactSelectorFragmentTest.tap(search, "Carol Wu");
        // The friend request counts as sent once the confirmation toast appears.
        awaitToast("好友申请已发送");

        // an invitation into the enterprise: one already in it is refused
        Activity invite = openShowing(main, "Invite", "邀请");
        for (String account : new String[]{"bob", "dave@partner.example"}) {
            ((android.widget.EditText) ((ViewGroup) ContactSelectorFragmentTest.withText(invite.getWindow().getDecorView(), "邀请").getParent()).getChildAt(0)).setText(account);
            ContactSelectorFragmentTest.tap(invite, "邀请");
            // An account already in the enterprise is refused, and an outside account gets the
            // sent toast.
            awaitToast(account.equals("bob") ? "already in the enterprise" : "邀请已发送");
        }
        // The server records the invitation by the resolved user id.
        assertTrue(TestApp.server().state("contacts", new JSONObject()).getJSONArray("invites").toString().contains("\"u-dave\""));
    }

    static void awaitToast(String text) throws Exception {
        // Polls up to 200 times, 50 ms apart, and compares the latest toast exactly.
        for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void defaultsFillMissingParamsAndUnknownActionsAreRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.quaviro.test.PING"));
        Map<String, String> defaults = new HashMap<String, String>();
        defaults.put("who", "default");
        defaults.put("lang", "en");
        // Values in the action win over defaults, so who is "action", while lang comes from the
        // defaults. Both arrive as extras of the local broadcast.
        invoke(app, "[Broadcast]\nkey=com.quaviro.test.PING\nwho=action", defaults);
        TestApp.idle();
        assertEquals(1, received.size());
        assertEquals("action", received.get(0).getStringExtra("who"));
        assertEquals("en", received.get(0).getStringExtra("lang"));

        // An unknown name, a string without the bracketed form, and the empty string must each
        // throw ActionUnsupportedException.
        for (String action : new String[]{"[NoSuchAction]\na=1", "OpenUrl url=x", ""}) {
            try {
                invoke(app, action, null);
                fail("accepted: " + action);
            } catch (ActionUnsupportedException expected) {
            }
        }
    }

    @Test
    public void sendSmsThroughTheSmsAppOrSilentlyWithItsHint() throws Exception {
        Activity host = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), LinkWebviewActivity.class)
                .putExtra("url", "about:blank"));
        invoke(host, "[SendSms]\naddress=10010\ncontent=hello", null);
        Intent compose = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        // The address becomes an smsto: URI, and the content goes into the sms_body extra.
        assertEquals("smsto:10010", compose.getDataString());
        assertEquals("hello", compose.getStringExtra("sms_body"));

        // sent silently on a device that cannot send SMS: the failure hint is shown
        invoke(host, "[SendSms]\nisSilent=1\naddress=10086\ncontent=balance\nsuccessHint=sent\nfailHint=not sent", null);
        TestApp.idle();
        // The device cannot send the message, so the failHint text is shown as a toast.
        assertEquals("not sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareToVendorAppOnlyWhenInstalledAndMoreBySystemSheet() throws Exception {
        Activity host = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), LinkWebviewActivity.class)
                .putExtra("url", "about:blank"));
        List<Object> results = new ArrayList<Object>();
        ICallback callback = recorder(results);
        String action = "[Share]\nkey=ShareWxFriend\ntype=text\ntitle=Hi\ncontent=see you at 10";
        ModuleApiManager.getDiscoveryApi().invoke(host, action, null, callback);
        // Without the target app installed, the callback gets a single error entry and nothing is
        // started.
        assertEquals("[error WXSceneSession: app not installed]", results.toString());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering a package with that name in the shadow package manager lets the share go
        // through.
        shadowOf(host.getPackageManager()).installPackage(weChat);
        ModuleApiManager.getDiscoveryApi().invoke(host, action, null, callback);
        Intent send = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.mm", send.getPackage());
        // The title and content are joined with a newline in EXTRA_TEXT.
        assertEquals("Hi\nsee you at 10", send.getStringExtra(Intent.EXTRA_TEXT));
        // The second entry is the success value true, recorded after the earlier error.
        assertEquals(true, results.get(1));

        // "more" offers the system share sheet with the page
        ModuleApiManager.getDiscoveryApi().invoke(host, "[Share]\nkey=ShareMore\ntype=website\ntitle=Hi\ncontent=http://x.test/a", null, callback);
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // ShareMore wraps an ACTION_SEND in the system chooser, and the inner intent carries the
        // same title-newline-content text.
        assertEquals("Hi\nhttp://x.test/a", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // the sheet of a web page: open it in another browser, copy its link
        String page = "[Share]\nkey=share\ntype=website\ntitle=Hi\ncontent=http://x.test/a";
        invoke(host, page, null);
        pick(com.quaviro.sled.discovery.R.string.other_browser_open);
        chooser = shadowOf(host).getNextStartedActivity();
        // Opening in another browser also uses a chooser, this time around an ACTION_VIEW of the
        // url.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://x.test/a", view.getDataString());
        invoke(host, page, null);
        pick(com.quaviro.sled.discovery.R.string.copy_link);
        // The copied link also ends with one space, and the copy_success toast confirms the copy.
        assertEquals("http://x.test/a ", ((ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals(host.getString(com.quaviro.sled.discovery.R.string.copy_success), ShadowToast.getTextOfLatestToast());
    }
}
