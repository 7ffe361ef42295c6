/*
 * Helpers and tests for Weex apps run in the full app. startWeexApp publishes an app whose single
 * bundle is given text to the test server, launches it through AppUtil as a tap on the app would,
 * and builds the WeexPageActivity that launch starts; openPage wraps that and attaches a Page
 * listener to the page's instance. Tests then call native modules by name with a JSON argument
 * array, as the engine does for page script. They read the answers from Page's maps, keyed by
 * callback id or event name, while pumping the main looper so posted and background work can
 * finish.
 */
package bingo.weex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.app.AppUtil;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.download.DownloadListener;
import com.quaviro.sled.model.AppModel;
import com.taobao.weex.WXSDKInstance;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bingo.touch.link.BingoTouchLinkFragment;
import bingo.touch.link.BingoTouchLinkTabItemFragment;
import bingo.touch.link.LightAppTest;
import bingo.weex.component.LinkAppComponent;
import com.quaviro.weex.module.file_transfer.DownloadSuccessInfo;
import com.quaviro.weex.module.file_transfer.ErrorInfo;
import standin.server.AppRoutes;

/** Weex apps: installed from the market, opened in WeexPageActivity, their page calling the app's modules. */
@RunWith(RobolectricTestRunner.class)
public class WeexPageTest {

    /** What the page receives back from native code: callbacks by id, component events as "ref:type". */
    public static class Page implements WXSDKInstance.PageListener {
        /**
         * Keyed by the callback ids placed in each module call's argument array. It is
         * synchronized because answers can arrive while the test thread reads, and a second answer
         * to the same id replaces the first.
         */
        public final Map<String, Object> callbacks = java.util.Collections.synchronizedMap(new HashMap<String, Object>());
        public WeexPageActivity activity;
        public WXSDKInstance instance;
        /**
         * Keyed "ref:type" and, in globalEvents, by event name; each key keeps only the most
         * recent params, so an earlier event of the same key is lost.
         */
        public final Map<String, Map<String, Object>> events = new java.util.concurrent.ConcurrentHashMap<String, Map<String, Object>>();
        public final Map<String, Map<String, Object>> globalEvents = new java.util.concurrent.ConcurrentHashMap<String, Map<String, Object>>();

        /** The page's callback of that id, waiting for it (the main looper runs meanwhile); null after 5 s. */
        public Object await(String callbackId) throws InterruptedException {
            // Each round runs queued main-looper work, where module answers are often posted, then
            // sleeps 50 ms so background threads can progress. The loop stops as soon as the id is
            // present, even when its value is null.
            for (int i = 0; i < 100 && !callbacks.containsKey(callbackId); i++) {
                TestApp.idle();
                Thread.sleep(50);
            }
            // A null here can mean either a timeout or a callback that carried null; callers that
            // must tell them apart check containsKey.
            return callbacks.get(callbackId);
        }

        @Override
        public void onCallback(String callbackId, Object data, boolean keepAlive) {
            // keepAlive is ignored: a callback that fires repeatedly simply overwrites its entry
            // with the newest data.
            callbacks.put(callbackId, data);
        }

        @Override
        public void onEvent(String ref, String type, Map<String, Object> params) {
            events.put(ref + ":" + type, params);
        }

        @Override
        public void onGlobalEvent(String eventName, Map<String, Object> params) {
            globalEvents.put(eventName, params == null ? new java.util.HashMap<String, Object>() : params); // "pause" comes without any
        }
    }

    /** Opens a Weex app whose page is the bundle and listens to that page. */
    public static Page openPage(String code, String bundle) throws Exception {
        // TestApp.login signs the test user in and returns the screen that then serves as the
        // starting point for the launch.
        return openPage(TestApp.login(), code, bundle);
    }

    /** The same, opened from that screen. */
    public static Page openPage(Activity from, String code, String bundle) throws Exception {
        WeexPageActivity activity = startWeexApp(from, code, null, bundle);
        Page page = new Page();
        page.activity = activity;
        // The listener is attached only after the activity has started, so callbacks fired while
        // the bundle loads are not captured.
        page.instance = activity.wxFragment.wxInstance;
        page.instance.addPageListener(page);
        return page;
    }

    static WeexPageActivity startWeexApp(Activity from, String code, HashMap<String, String> params) throws Exception {
        // The default bundle is a one-line script comment naming the code, which lets tests
        // compare getTemplate against a known text.
        return startWeexApp(from, code, params, "// page " + code);
    }

    /** Publishes a Weex app whose page is the bundle, installs and opens it from the activity as a user does. */
    public static WeexPageActivity startWeexApp(Activity from, String code, HashMap<String, String> params, String bundle) throws Exception {
        // Silent installation lets the following start install the app without asking. The zip
        // holds the bundle as index.js, the file appUrl names, at version 1.
        AppRoutes.publish(TestApp.server(), new JSONObject().put("code", code).put("name", code).put("appFrameworkType", 6)
                .put("appUrl", "index.js").put("versionCode", "1").put("isSilentInstallation", true), LightAppTest.zip("index.js", bundle));
        LightAppTest.forgetStarted(null);
        AppUtil.startApp(from, null, code, null, params, false, null);
        // The launch may only start the page after the package is installed, so the test waits for
        // the started intent instead of reading it at once.
        Intent intent = TestApp.nextStartedActivity(20);
        assertNotNull("the weex app did not open", intent);
        assertEquals(WeexPageActivity.class.getName(), intent.getComponent().getClassName());
        // Builds and shows the activity from the very intent the app produced, so the page sees
        // the launch's data and extras.
        return (WeexPageActivity) TestApp.start(intent);
    }

    @Test
    public void installedWeexAppCallsLinkModule() throws Exception {
        Activity main = TestApp.login();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mode", "view");
        WeexPageActivity activity = startWeexApp(main, "weexdemo", params);
        WXSDKInstance instance = activity.wxFragment.wxInstance;
        // The bundle URL is the installed copy under code/version/index.js with the startApp
        // params appended as a query, here mode=view; the message shows the actual URL on failure.
        assertTrue(instance.getBundleUrl(), instance.getBundleUrl().endsWith("weexdemo/1/index.js?mode=view"));
        assertEquals("// page weexdemo", instance.getTemplate());

        Page page = new Page();
        instance.addPageListener(page);
        // The array's first element holds the method's own arguments (none), followed by the
        // success and failure callback ids.
        instance.callModule("LinkModule", "getLoginInfo", "[[], \"ok\", \"fail\"]");
        assertEquals(TestApp.USER, ((Map<?, ?>) page.callbacks.get("ok")).get("loginId"));

        // push answers WX_SUCCESS at once and starts another WeexPageActivity whose intent data is
        // the pushed script URL.
        instance.callModule("NavigatorExModule", "push", "[\"file:///sdcard/next.js\", \"pushed\"]");
        assertEquals("WX_SUCCESS", page.callbacks.get("pushed"));
        Intent next = TestApp.nextStartedActivity(5);
        assertEquals(WeexPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("file:///sdcard/next.js", next.getDataString());
    }

    @Test
    public void pageModulesKeepDataAndGiveTheToken() throws Exception {
        WeexPageActivity activity = startWeexApp(TestApp.login(), "ledger", null);
        WXSDKInstance instance = activity.wxFragment.wxInstance;
        Page page = new Page();
        instance.addPageListener(page);

        instance.callModule("SQLiteModule", "execSQL", "[\"ledger.db\", \"create table t(x)\", \"s0\", \"e0\"]");
        // Only one callback is expected here, so the first entry is the one that came. Clearing
        // the map afterwards keeps the e0 answer out of the following checks.
        assertEquals("e0", ((Map.Entry<?, ?>) page.callbacks.entrySet().iterator().next()).getKey()); // not open yet
        page.callbacks.clear();
        instance.callModule("SQLiteModule", "open", "[\"ledger.db\", \"s1\", \"e1\"]");
        instance.callModule("SQLiteModule", "execSQL", "[\"ledger.db\", \"create table t(name text, amount integer)\", \"s2\", \"e2\"]");
        instance.callModule("SQLiteModule", "insert", "[\"ledger.db\", \"t\", {\"name\":\"tea\",\"amount\":3}, \"s3\", \"e3\"]");
        // Selects name and amount with the where text "amount > 1"; the single inserted row has
        // amount 3, so exactly one row comes back, as a list of column maps.
        instance.callModule("SQLiteModule", "query", "[\"ledger.db\", \"t\", [\"name\",\"amount\"], \"amount > 1\", \"s4\", \"e4\"]");
        List<?> rows = (List<?>) page.callbacks.get("s4");
        assertEquals(1, rows.size());
        assertEquals("tea", ((Map<?, ?>) rows.get(0)).get("name"));
        instance.callModule("SQLiteModule", "execQuery", "[\"ledger.db\", \"select * from nowhere\", \"s5\", \"e5\"]");
        // Errors hand the page SQLite's own message text, which names the missing table.
        assertTrue(String.valueOf(page.callbacks.get("e5")).contains("no such table"));

        instance.callModule("LinkModule", "getToken", "[[], \"t\", \"te\"]");
        String token = (String) ((Map<?, ?>) page.callbacks.get("t")).get("accessToken");
        // The test server maps the token back to its user, proving the page got a token for the
        // logged-in account.
        assertEquals(TestApp.USER_ID, TestApp.server().userOfToken(token));
    }

    @Test
    public void pageOfAnAppWithItsOwnClientGetsTheAppsToken() throws Exception {
        Activity main = TestApp.login();
        // Unlike startWeexApp, this app is published with its own clientId, so its page should
        // receive a token issued for that client.
        AppRoutes.publish(TestApp.server(), new JSONObject().put("code", "payroll").put("name", "payroll").put("appFrameworkType", 6)
                .put("clientId", "c-payroll").put("appUrl", "index.js").put("versionCode", "1").put("isSilentInstallation", true),
                LightAppTest.zip("index.js", "// payroll"));
        AppUtil.startApp(main, null, "payroll", null, null, false, null);
        // Waits for the WeexPageActivity by class, allowing for installation time, then builds it
        // to get at its instance.
        WXSDKInstance instance = ((WeexPageActivity) TestApp.start(TestApp.waitFor(WeexPageActivity.class, 20))).wxFragment.wxInstance;
        Page page = new Page();
        instance.addPageListener(page);
        instance.callModule("LinkModule", "getToken", "[[], \"t\", \"te\"]");
        // await is used because fetching the app's token can finish after callModule returns.
        String token = (String) ((Map<?, ?>) page.await("t")).get("accessToken");
        // The token must differ from the app-wide SSO token while still belonging to the same
        // user.
        assertTrue("the user's own token", !token.equals(com.quaviro.sled.http.SsoService.getAccessToken()));
        assertEquals(TestApp.USER_ID, TestApp.server().userOfToken(token));
    }

    @Test
    public void linkAppComponentEmbedsAnInstalledLightApp() throws Exception {
        Activity main = TestApp.login();
        AppModel embedded = new AppModel();
        ModelHelper.fill(embedded, LightAppTest.publishLightApp("embed"));
        final boolean[] installed = {false};
        // The embedded light app is installed beforehand, so the LinkApp component finds its files
        // when the portal page creates it.
        AppUtil.install(main, embedded, new DownloadListener() {
            @Override
            public void downloadSuccess() {
                installed[0] = true;
            }
        });
        // the page holds <LinkApp code="embed" url="index.html?tab=2">; the engine makes it and sets its attributes
        WeexPageActivity activity = startWeexApp(main, "portal", null,
                "{\"type\":\"div\",\"children\":[{\"type\":\"LinkApp\",\"ref\":\"a\",\"attr\":{\"code\":\"embed\",\"url\":\"index.html?tab=2\"}}]}");
        // Installation has finished by the time the portal page is open, so the listener's flag
        // has been set.
        assertTrue(installed[0]);
        // Ref "a" is the one given in the bundle, so the engine built the registered
        // LinkAppComponent for the LinkApp tag.
        assertTrue(activity.wxFragment.wxInstance.getComponent("a") instanceof LinkAppComponent);

        BingoTouchLinkTabItemFragment tab = null;
        // The tab fragment appears first and its inner light fragment attaches later, so the loop
        // waits for both, for up to 100 rounds.
        for (int i = 0; i < 100 && (tab == null || tab.getLightFragment() == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the component polls for its place every 20 ms
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof BingoTouchLinkTabItemFragment)
                    tab = (BingoTouchLinkTabItemFragment) f;
            Thread.sleep(50);
        }
        assertNotNull(tab);
        // Lets the inner web view's page load run before its last loaded URL is read.
        TestApp.idle();
        WebView web = ((BingoTouchLinkFragment) tab.getLightFragment()).getBtFragment().webViewWrapper.getWebView();
        // The loaded URL points into the installed copy of the embedded app, under its code and
        // version folder.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("embed/1/index.html"));
    }

    @Test
    public void fileTransferDownloadsForThePage() throws Exception {
        WeexPageActivity activity = startWeexApp(TestApp.login(), "reader", null);
        // Write permission is granted before the downloads are requested, since both save under a
        // chosen folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WXSDKInstance instance = activity.wxFragment.wxInstance;
        Page page = new Page();
        instance.addPageListener(page);
        String dir = activity.getFilesDir().getPath();
        String url = TestApp.server().url() + "appstore/packages/reader_1.zip";
        // Arguments: URL, options with saveDir and filename, then progress, success and error
        // callback ids.
        instance.callModule("FileTransferModule", "download", "[\"" + url + "\", {\"saveDir\":\"" + dir + "\",\"filename\":\"r.zip\"}, \"p\", \"s\", \"e\"]");
        // A second download, of a URL the server does not have and with no filename, must fail
        // independently of the first.
        instance.callModule("FileTransferModule", "download", "[\"" + url + ".gone\", {\"saveDir\":\"" + dir + "\"}, \"p2\", \"s2\", \"e2\"]");
        // The two downloads finish in no fixed order, so the loop waits until both the first
        // success and the second error have arrived.
        for (int i = 0; i < 100 && !(page.callbacks.containsKey("s") && page.callbacks.containsKey("e2")); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        // savePath joins saveDir and the requested filename, and the saved file is not empty.
        assertEquals(new java.io.File(dir, "r.zip").getPath(), ((DownloadSuccessInfo) page.callbacks.get("s")).savePath);
        assertTrue(new java.io.File(dir, "r.zip").length() > 0);
        // The error carries the HTTP status of the missing URL.
        assertEquals(404, ((ErrorInfo) page.callbacks.get("e2")).code);
    }
}
