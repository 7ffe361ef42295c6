/*
 * Robolectric tests that drive light apps end to end against the local server from
 * TestApp.server(): an app record and its zipped pages are published, the user logs in, and
 * screens are opened and clicked until the app is installed, started, updated, removed or run in a
 * task slot. The static helpers build zip packages, publish records, search view trees
 * depth-first, drain queues of started activities and poll for text. Each test follows one order:
 * publish, log in, clear earlier started intents with forgetStarted, act, then poll with
 * TestApp.idle and 50 ms sleeps until the expected state shows. The shared state is the server's
 * catalogue, the login and the shadow queues of started activities.
 */
package bingo.touch.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.AppMarketFragment;
import com.quaviro.sled.module.IAppApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.AppFuncView;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import bingo.touch.link.activity.BingoTouchLinkActivityForTaskAffinity;
import bingo.touch.link.activity.BingoTouchLinkActivity_N1;
import bingo.touch.link.activity.BingoTouchLinkActivity_N2;
import bingo.touch.link.activity.BingoTouchLinkActivity_N3;
import bingo.touch.link.activity.BingoTouchLinkActivity_N4;
import bingo.touch.link.activity.BingoTouchLinkActivity_N9;
import standin.server.AppRoutes;

/** Light apps (BingoTouch on Cordova): from the market to a running page that calls the plug-ins. */
@RunWith(RobolectricTestRunner.class)
public class LightAppTest {

    /**
     * Reads the arguments in pairs, entry name then its text, and encodes each text as UTF-8;
     * zip("index.html", "<html>…") gives a one-entry archive, while an odd count makes the last
     * name read past the array and throw ArrayIndexOutOfBoundsException.
     */
    public static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
            zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            zip.closeEntry();
        }
        // The archive must be closed before toByteArray, because the central directory is only
        // written on close.
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * Framework type 2 with appUrl index.html and version "1"; the name is "Leave " plus the code,
     * so code "leave" is listed as "Leave leave", the text the tests wait for. The result of
     * AppRoutes.publish is returned as is, and callers add fields to it with put.
     */
    public static JSONObject publishLightApp(String code) throws Exception {
        JSONObject app = new JSONObject().put("code", code).put("name", "Leave " + code).put("appFrameworkType", 2)
                .put("appUrl", "index.html").put("versionCode", "1").put("versionName", "1.0");
        return AppRoutes.publish(TestApp.server(), app, zip("index.html", "<html><body>leave</body></html>"));
    }

    /**
     * Depth-first, pre-order search that returns the first match in child-index order, or null. A
     * view matches when it is of the given type and either text is null or it is a TextView whose
     * text equals the given text exactly; Button extends TextView, so buttons can be matched by
     * label too.
     */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || (root instanceof TextView && text.equals(((TextView) root).getText().toString()))))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Forgets the screens started so far (by the app, or by the activity when given). */
    public static void forgetStarted(Activity activity) {
        // Each getNextStartedActivity call takes one intent off the shadow's queue, so looping
        // until null empties it; with a null activity the application's queue is drained.
        while ((activity == null ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : shadowOf(activity).getNextStartedActivity()) != null)
            ;
    }

    /**
     * Up to 200 rounds of idling plus a 50 ms sleep, about ten seconds, before failing with an
     * AssertionError that names the text.
     */
    public static View waitForText(Activity activity, String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            TestApp.idle();
            View v = find(activity.getWindow().getDecorView(), TextView.class, text);
            if (v != null)
                return v;
            Thread.sleep(50);
        }
        throw new AssertionError("no view shows " + text);
    }

    @Test
    public void marketInstallsAndStartsLightApp() throws Exception {
        publishLightApp("leave");
        TestApp.login();
        // Clears older intents so that nextStartedActivity later returns the one started by the
        // "open" click.
        forgetStarted(null);
        Intent intent = NormalFragmentActivity.makeIntent(RuntimeEnvironment.getApplication(), AppMarketFragment.class);
        Activity market = TestApp.start(intent);
        // From the title, walks up the parents until the subtree holds an AppFuncView, the row's
        // action control; if no ancestor holds one, getParent eventually yields null and the loop
        // throws.
        View row = waitForText(market, "Leave leave");
        while (find(row, AppFuncView.class, null) == null)
            row = (View) row.getParent();
        AppFuncView func = find(row, AppFuncView.class, null);
        Button button = find(func, Button.class, null);
        button.performClick();
        // The download runs off the main thread, so the test polls until the installed-app record
        // lists "leave".
        for (int i = 0; i < 200 && !BTSharedPreferences.checkExistApp(market, "leave"); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        assertTrue(BTSharedPreferences.checkExistApp(market, "leave"));
        TestApp.idle();
        NotificationManager nm = (NotificationManager) market.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, the one posted for the download.
        assertEquals(1, shadowOf(nm).getAllNotifications().size()); // the download notification
        // Once installed, the row's button label changes to the market's "open" string.
        assertEquals(market.getString(com.quaviro.sled.appmarket.R.string.open), find(func, Button.class, null).getText().toString());
        find(func, Button.class, null).performClick();
        Intent run = TestApp.nextStartedActivity(20);
        assertNotNull(run);
        assertEquals(BingoTouchLinkActivity.class.getName(), run.getComponent().getClassName());
        // The URL itself is the failure message, so a wrong start page is shown in the report.
        assertTrue(run.getStringExtra("startUrl"), run.getStringExtra("startUrl").endsWith("/index.html"));
        BingoTouchLinkActivity page = (BingoTouchLinkActivity) TestApp.start(run);
        CordovaWebView webView = page.getImplCordova().currWebViewWrapper.getWebView();
        // The page's Cordova WebView has loaded the start URL passed in the intent.
        assertEquals(run.getStringExtra("startUrl"), shadowOf((WebView) webView).getLastLoadedUrl());

        // the page calls plug-ins through the Cordova bridge; results come back to its callbacks
        CordovaWebView.ExposedJsApi bridge = (CordovaWebView.ExposedJsApi) shadowOf((WebView) webView).getJavascriptInterface("_cordovaNative");
        // Stores "v" under key "k" in "store" through the plug-in, with callback id cb1.
        bridge.exec("HashMapFile", "set", "cb1", "[\"store\",\"k\",\"v\"]");
        // Reads key "k" back from the same "store" under callback id cb2.
        bridge.exec("HashMapFile", "get", "cb2", "[\"store\",[\"k\"]]");
        // The result reaches the page as a loaded javascript: URL naming cb2, and its payload
        // [["v"]] is the value stored by the earlier call, so set and get share the store.
        assertEquals("javascript:cordova.callbackFromNative(\"cb2\",true,1,[[\"v\"]],false);", shadowOf((WebView) webView).getLastLoadedUrl());
    }

    @Test
    public void marketBannerOpensTheDetailOfItsApp() throws Exception {
        // The record carries an image path, so the app appears as a banner in the hot pager.
        publishLightApp("banner").put("imagePath", "banner.png").put("appId", "app-7"); // an id that is not the code
        TestApp.login();
        forgetStarted(null);
        Activity market = TestApp.start(NormalFragmentActivity.makeIntent(RuntimeEnvironment.getApplication(), AppMarketFragment.class));
        android.support.v4.view.ViewPager pager = market.findViewById(com.quaviro.sled.appmarket.R.id.hot_viewpager);
        // Banner pages are added once the market data arrives, so the test polls until the pager
        // has a child.
        for (int i = 0; i < 200 && pager.getChildCount() == 0; i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        pager.getChildAt(0).performClick();
        Intent detail = TestApp.nextStartedActivity(5);
        // The detail screen is a NormalFragmentActivity, and the fragment it hosts is named by the
        // EXTRA_FRAGMENT_CLASS extra.
        assertEquals(com.quaviro.sled.fragment.AppDetailFragment.class.getName(), detail.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        // The detail screen must show the bannered app's own name.
        waitForText(TestApp.start(detail), "Leave banner");
    }

    @Test
    public void startingAnInstalledAppUpdatesItToTheMarketsVersion() throws Exception {
        Activity main = TestApp.login();
        // Version "2.9" with silent installation, so starting it installs without a prompt.
        publishLightApp("upd").put("versionCode", "2.9").put("isSilentInstallation", true);
        com.quaviro.sled.app.AppUtil.startApp(main, null, "upd", null, null, false, null);
        // Waits until the app's page activity has started, so version 2.9 is installed before the
        // newer one is published.
        TestApp.waitFor(BingoTouchLinkActivity.class, 20);
        // a dotted version: 2.10 is newer than 2.9
        AppRoutes.publish(TestApp.server(), new JSONObject().put("code", "upd").put("name", "Leave upd").put("appFrameworkType", 2)
                .put("appUrl", "index.html").put("versionCode", "2.10").put("versionName", "2.10").put("isSilentInstallation", true),
                zip("index.html", "<html><body>v2</body></html>"));
        // The version check is run through TestApp.background rather than on the test thread.
        TestApp.background(() -> {
            com.quaviro.sled.app.AppVersionChecker.getInstance().load();
            return null;
        });
        // After the check, the app API's new-app count string reads ".".
        assertEquals(".", ModuleApiManager.getAppApi().getNewAppNum());
        com.quaviro.sled.app.AppUtil.startApp(main, null, "upd", null, null, false, null);
        // As plain strings "2.10" sorts before "2.9", because '1' is less than '9', so this only
        // ends once the stored version has been replaced by the market's.
        for (int i = 0; i < 200 && !"2.10".equals(com.quaviro.sled.model.AppModel.getByCode("upd").getVersionCode()); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        assertEquals("2.10", com.quaviro.sled.model.AppModel.getByCode("upd").getVersionCode());
    }

    /** Runs a plug-in action the way the Cordova runtime does for a page's exec, and returns the callback. */
    static CallbackContext call(CordovaWebView webView, String service, String action, String args) throws Exception {
        // The callback id is service and action joined by a dot, for example
        // "LinkApk.startPlugin".
        CallbackContext cc = new CallbackContext(service + "." + action, webView);
        // execute must return true, the Cordova sign that the plug-in handled the action.
        assertTrue(webView.pluginManager.getPlugin(service).execute(action, args, cc));
        return cc;
    }

    /** Installs a light app from the market (silently) and opens its start page. */
    static BingoTouchLinkActivity openLightApp(Activity main, String code) throws Exception {
        // Silent installation lets startApp install and open the app with no prompt.
        publishLightApp(code).put("isSilentInstallation", true);
        com.quaviro.sled.app.AppUtil.startApp(main, null, code, null, null, false, null);
        Intent run = null;
        // Skips up to 20 started intents meant for other screens until one targets
        // BingoTouchLinkActivity; the last intent read is the one started.
        for (int i = 0; i < 20 && (run == null || !run.getComponent().getClassName().equals(BingoTouchLinkActivity.class.getName())); i++)
            run = TestApp.nextStartedActivity(5);
        return (BingoTouchLinkActivity) TestApp.start(run);
    }

    @Test
    public void clearAppsScreenListsOnlyWhatIsInstalled() throws Exception {
        publishLightApp("trash");
        com.quaviro.sled.activity.MainActivity main = TestApp.login();
        // installed from its row in the Apps tab
        main.setCurrentTab(AppMarketFragment.class);
        // The Apps tab's list sits inside the list_viewpager view.
        android.widget.ListView list = find(main.findViewById(com.quaviro.sled.appmarket.R.id.list_viewpager), android.widget.ListView.class, null);
        View row = null;
        for (int i = 0; i < 200 && (row = find(list, TextView.class, "Leave trash")) == null; i++) {
            // Jumps to the last row each round, because the newest app sits at the end of the list
            // and rows are only built when shown.
            list.setSelection(list.getCount() - 1); // scrolled down to it, the newest in the market
            TestApp.idle();
            Thread.sleep(50);
        }
        // Walks up from the title to the row that holds its AppFuncView, then takes the first
        // button in that row.
        while (find(row, AppFuncView.class, null) == null)
            row = (View) row.getParent();
        Button func = find(row, Button.class, null);
        func.performClick();
        String open = main.getString(com.quaviro.sled.appmarket.R.string.open);
        // Polls until the download finishes and the label turns to "open".
        for (int i = 0; i < 200 && !open.equals(func.getText().toString()); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        assertEquals(open, func.getText().toString());
        // Clears the queue so that nextStartedActivity returns the clear-apps screen.
        forgetStarted(null);
        ModuleApiManager.getAppApi().gotoClearApp(main);
        Activity screen = TestApp.start(TestApp.nextStartedActivity(5));
        ((View) waitForText(screen, "Leave trash").getParent()).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the confirmed removal drops the row from the screen.
        for (int i = 0; i < 200 && find(screen.getWindow().getDecorView(), TextView.class, "Leave trash") != null; i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        // The app is no longer recorded as installed.
        assertFalse(BTSharedPreferences.checkExistApp(screen, "trash"));
        assertEquals(null, find(screen.getWindow().getDecorView(), TextView.class, "Leave trash"));
        // the Apps tab's row offers the app for download again
        assertEquals(main.getString(com.quaviro.sled.appmarket.R.string.download), func.getText().toString());
    }

    @Test
    public void apkPluginStartsAnInstalledPluginByAction() throws Exception {
        // Registers a package with the shadow package manager so that it counts as installed.
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.sign";
        pkg.versionName = "1.0";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
        // A type 7 record that links the code "sign" to that package through correlateAppCode; its
        // package body is a single byte.
        AppRoutes.publish(TestApp.server(), new JSONObject().put("code", "sign").put("name", "Sign").put("appFrameworkType", 7)
                .put("correlateAppCode", "com.example.sign").put("versionCode", "1.0"), new byte[1]);
        BingoTouchLinkActivity page = openLightApp(TestApp.login(), "desk");
        CordovaWebView webView = page.getImplCordova().currWebViewWrapper.getWebView();

        // Clears this page's started intents so that the loop below sees only the plug-in start.
        forgetStarted(page);
        // With an empty plug-in code the result still carries errorCode 0.
        CallbackContext cc = call(webView, "LinkApk", "startPlugin", "[{\"pluginCode\":\"\"}]");
        assertEquals(0, ((JSONObject) cc.getLastResult()).getInt("errorCode"));
        // The pluginParams object goes to the started activity as a HashMap extra named "param".
        call(webView, "LinkApk", "startPlugin", "[{\"pluginCode\":\"sign\",\"pluginAction\":\"com.example.sign.SIGN\",\"pluginParams\":{\"doc\":\"7\"}}]");
        Intent started = null;
        // The start happens asynchronously, so the test polls up to 100 rounds.
        for (int i = 0; i < 100 && started == null; i++) {
            TestApp.idle();
            started = shadowOf(page).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull("the plug-in was not started", started);
        assertEquals("com.example.sign.SIGN", started.getAction());
        assertEquals("com.example.sign", started.getPackage()); // no other app that answers the action gets the tokens
        assertEquals("7", ((java.util.HashMap<?, ?>) started.getSerializableExtra("param")).get("doc"));
        // The started plug-in receives a non-empty access token.
        assertFalse(started.getStringExtra("accessToken").isEmpty());

        // a plug-in started for a result finishes with OK but hands back no data: the page gets an empty result
        cc = call(webView, "LinkApk", "startPlugin", "[{\"pluginCode\":\"sign\",\"pluginAction\":\"com.example.sign.SIGN\",\"startActivityForResult\":true}]");
        // Polls until the plug-in has been started for a result.
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = null;
        for (int i = 0; i < 100 && forResult == null; i++) {
            TestApp.idle();
            forResult = shadowOf(page).getNextStartedActivityForResult();
        }
        // Hands back RESULT_OK with no data intent.
        shadowOf(page).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        assertEquals("{}", cc.getLastResult().toString());
    }

    /** Opens the light app in the task slot of the given id and returns the activity Android made. */
    static BingoTouchLinkActivityForTaskAffinity openInTask(Activity main, String taskId) throws Exception {
        // Asks for a task-affinity launch under the given id, with no screenshot taken.
        IAppApi.StartAppParamsContext start = new IAppApi.StartAppParamsContext();
        start.setAppCode("desk");
        start.setRunOnTaskAffinity(true);
        start.setTaskAffinityId(taskId);
        start.setTakeScreenShot(false);
        ModuleApiManager.getAppApi().startApp(main, start);
        Intent run = TestApp.nextStartedActivity(20);
        // Task-slot launches must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((run.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return (BingoTouchLinkActivityForTaskAffinity) TestApp.start(run);
    }

    @Test
    public void taskSlotsRunAppsSideBySide() throws Exception {
        Activity main = TestApp.login();
        // Installs and opens "desk" first, so the slot launches below start an installed app.
        openLightApp(main, "desk");
        BingoTouchLinkActivityForTaskAffinity a = openInTask(main, "a");
        // The first id gets the first slot, N1.
        assertEquals(BingoTouchLinkActivity_N1.class, a.getClass());
        assertEquals(BingoTouchLinkActivity_N2.class, openInTask(main, "b").getClass());
        // An id that already has a slot gets that same slot back.
        assertEquals(BingoTouchLinkActivity_N1.class, openInTask(main, "a").getClass()); // its own slot again
        assertEquals(BingoTouchLinkActivity_N3.class, openInTask(main, "c").getClass());
        assertEquals(BingoTouchLinkActivity_N4.class, openInTask(main, "d").getClass()); // every declared slot is used
        assertFalse(a.isFinishing());
        // Ids e through h take the next four slots.
        for (String id : new String[] {"e", "f", "g", "h"})
            openInTask(main, id);
        // With ids a through i, nine slots are in use and i gets N9.
        assertEquals(BingoTouchLinkActivity_N9.class, openInTask(main, "i").getClass());
        // The tenth id, j, is given N1, the slot of the oldest id, a, and a's activity is
        // finished.
        assertEquals(BingoTouchLinkActivity_N1.class, openInTask(main, "j").getClass()); // the oldest gives way
        assertTrue(a.isFinishing());
    }

    @Test
    public void marketSearchFindsAppsByName() throws Exception {
        publishLightApp("ledger");
        Activity main = TestApp.login();
        forgetStarted(null);
        ModuleApiManager.getAppApi().startAppMarketActivity(main);
        Activity market = TestApp.start(TestApp.nextStartedActivity(5));
        // The search button opens a separate search activity.
        market.findViewById(com.quaviro.sled.appmarket.R.id.search_view).performClick();
        Activity search = TestApp.start(TestApp.nextStartedActivity(5));
        ((TextView) search.findViewById(com.quaviro.sled.appmarket.R.id.search_textbox_view)).setText("LEDG");
        search.findViewById(com.quaviro.sled.appmarket.R.id.search_ok_view).performClick();
        // The lowercase "ledger" app is found by the uppercase, partial query "LEDG", so the match
        // ignores case and accepts part of a name.
        waitForText(search, "Leave ledger");
        // An app titled "Notes" must not be among the results.
        assertEquals(null, find(search.getWindow().getDecorView(), TextView.class, "Notes"));
    }

    @Test
    public void remoteTabClosedBeforeItsQueuedStartIsLeftAlone() throws Exception {
        MainActivity main = TestApp.login();
        // Both tabs point at the same remote page on the test server.
        String page = TestApp.server().url() + "remote.html";
        BingoTouchRemoteLinkTabItemFragment first = new BingoTouchRemoteLinkTabItemFragment();
        first.init(2, page, null);
        BingoTouchRemoteLinkTabItemFragment second = new BingoTouchRemoteLinkTabItemFragment();
        second.init(2, page, null);
        // Both fragments are added in one commit, so both queue their page start.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, first).add(android.R.id.content, second).commitNow();
        // The second is removed before its queued start has run.
        main.getSupportFragmentManager().beginTransaction().remove(second).commitNow();
        // Advances the main looper by seven seconds of clock time so that both queued starts come
        // due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7)); // the second start waits its turn
        // The first tab still gets its BingoTouchLinkFragment, and the removed tab's late start
        // does not break the run.
        assertTrue(first.lightFragment instanceof BingoTouchLinkFragment);
    }
}
