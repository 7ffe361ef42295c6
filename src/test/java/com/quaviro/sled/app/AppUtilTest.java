/*
 * Drives AppUtil's start, install, update and uninstall paths against apps published on the server
 * that TestApp.server() returns. It then checks the intents Robolectric recorded, the files and
 * preference records left on disk, and the text of the market row's button. Installs report
 * through a Result listener whose await() pumps the main looper and polls, because the download
 * finishes outside the test's own call. The other waits use the same bounded loop of idling and 50
 * ms sleeps, so a missing launch fails an assertion instead of hanging the test.
 */
package com.quaviro.sled.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.quaviro.link.moel.BuildInAppModel;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.download.DownloadListener;
import com.quaviro.sled.fragment.AppMarketFragment;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.view.AppFuncView;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.HashMap;

import bingo.touch.link.BTExecuteTask;
import bingo.touch.link.BTSharedPreferences;
import bingo.touch.link.BingoTouchLinkActivity;
import bingo.touch.link.LightAppTest;
import standin.server.AppRoutes;
import standin.server.StandInServer;

/** Starting, installing, updating and removing apps of each kind the market knows. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {
    /**
     * The activity returned by TestApp.login(); every AppUtil call and most intent checks use it
     * as their context.
     */
    Activity main;

    /**
     * JUnit runs this before every test, so each test starts from a freshly logged-in main
     * activity.
     */
    @Before
    public void login() throws Exception {
        main = TestApp.login();
        LightAppTest.forgetStarted(null);
    }

    /**
     * Captures a download's outcome from the DownloadListener callbacks; success stays null until
     * one of them fires, so null means the download is still pending.
     */
    static class Result extends DownloadListener {
        /**
         * The field is volatile so that a value written by a callback on another thread is seen by
         * the await() loop on the test thread.
         */
        volatile Boolean success;

        @Override
        public void downloadSuccess() {
            success = true;
        }

        @Override
        public void downloadFail() {
            success = false;
        }

        /**
         * Idles the looper and sleeps 50 ms up to 200 times, which gives up after about 10 seconds
         * and then returns null instead of throwing; callers compare the result with Boolean.TRUE
         * or Boolean.FALSE, so a timeout also fails their assertion.
         */
        Boolean await() throws InterruptedException {
            for (int i = 0; i < 200 && success == null; i++) {
                TestApp.idle();
                Thread.sleep(50);
            }
            return success;
        }
    }

    /**
     * Turns an app's published JSON into an AppModel through ModelHelper.fill, so install and
     * uninstall receive a model filled from the same fields the server serves.
     */
    static AppModel model(JSONObject app) throws Exception {
        AppModel model = new AppModel();
        com.quaviro.sled.db.ModelHelper.fill(model, app);
        return model;
    }

    @Test
    public void lightAppStartsWithItsParams() throws Exception {
        LightAppTest.publishLightApp("form").put("isSilentInstallation", true);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("formId", "42");
        // The params map has to reach the page: the test later asks the page for its parameters
        // over the Cordova bridge and expects exactly formId=42 back.
        AppUtil.startApp(main, null, "form", null, params, false, null);
        // Null here means no launch intent was started within the wait.
        Intent run = TestApp.nextStartedActivity(20);
        assertNotNull(run);
        BingoTouchLinkActivity page = (BingoTouchLinkActivity) TestApp.start(run);
        CordovaWebView webView = page.getImplCordova().currWebViewWrapper.getWebView();
        // Robolectric's WebView shadow keeps every object added with addJavascriptInterface, so
        // the test can call the Cordova native bridge directly, as the page's JavaScript would.
        CordovaWebView.ExposedJsApi bridge = (CordovaWebView.ExposedJsApi) shadowOf((WebView) webView).getJavascriptInterface("_cordovaNative");
        // Calls getPageParams on the Page plugin with callback id p1 and no arguments; the reply
        // is loaded into the web view as a javascript: URL, which the next line reads back.
        bridge.exec("Page", "getPageParams", "p1", "[]");
        // The params arrive as a one-element array holding {"formId":"42"}, together with true for
        // success and false for keeping the callback.
        assertEquals("javascript:cordova.callbackFromNative(\"p1\",true,1,[{\"formId\":\"42\"}],false);", shadowOf((WebView) webView).getLastLoadedUrl());
    }

    @Test
    public void nativeAppsStartByComponentOrAction() throws Exception {
        // Puts com.example.notes 1.0 into Robolectric's package manager, so the installed version
        // matches the versionCode 1.0 published below.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.versionName = "1.0";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(notes);
        StandInServer server = TestApp.server();
        // The two apps differ only in appFrameworkType: the assertions below show that type 1 is
        // launched by the class name in appUrl, and type 7 by the action in appUrl, limited to the
        // package in correlateAppCode.
        AppRoutes.publish(server, new JSONObject().put("code", "notes").put("name", "Notes").put("appFrameworkType", 1)
                .put("correlateAppCode", "com.example.notes").put("appUrl", "com.example.notes.MainActivity").put("versionCode", "1.0"), new byte[1]);
        AppRoutes.publish(server, new JSONObject().put("code", "scan").put("name", "Scan").put("appFrameworkType", 7)
                .put("correlateAppCode", "com.example.notes").put("appUrl", "com.example.notes.SCAN").put("versionCode", "1.0"), new byte[1]);

        AppUtil.startApp(main, null, "notes", null, null, false, null);
        Intent intent = TestApp.nextStartedActivity(20);
        assertEquals("com.example.notes.MainActivity", intent.getComponent().getClassName());
        // The launch carries the logged-in user's id and a non-empty access token as extras.
        assertEquals(TestApp.USER_ID, intent.getStringExtra("userId"));
        assertFalse(intent.getStringExtra("accessToken").isEmpty());

        // This launch is started asynchronously, so the loop below polls with the same 200 × 50 ms
        // bound that Result.await uses.
        AppUtil.startApp(main, null, "scan", null, null, false, null);
        intent = null;
        for (int i = 0; i < 200 && intent == null; i++) { // an implicit intent is kept by the activity that started it
            TestApp.idle();
            intent = shadowOf(main).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertEquals("com.example.notes.SCAN", intent.getAction());
        // Android delivers an intent with a package set only to that package, so no other app that
        // answers the same action can take it.
        assertEquals("com.example.notes", intent.getPackage());
    }

    @Test
    public void marketApkGoesToThePackageInstaller() throws Exception {
        // Publishes version 2.0 with a 64-byte package while nothing is installed under
        // com.example.notes yet.
        AppRoutes.publish(TestApp.server(), new JSONObject().put("code", "notes").put("name", "Notes").put("appFrameworkType", 1)
                .put("correlateAppCode", "com.example.notes").put("appUrl", "com.example.notes.MainActivity").put("versionCode", "2.0"), new byte[64]);
        Activity market = TestApp.start(NormalFragmentActivity.makeIntent(main, AppMarketFragment.class));
        View row = LightAppTest.waitForText(market, "Notes");
        // Climbs from the view showing the app's name to the first ancestor that holds an
        // AppFuncView, which carries the row's button.
        while (LightAppTest.find(row, AppFuncView.class, null) == null)
            row = (View) row.getParent();
        Button button = LightAppTest.find(LightAppTest.find(row, AppFuncView.class, null), Button.class, null);
        button.performClick();
        ShadowActivity.IntentForResult installer = null;
        // Keeps polling while nothing has been started for a result, or while what was started is
        // not ACTION_VIEW, for at most 200 × 50 ms.
        for (int i = 0; i < 200 && (installer == null || !Intent.ACTION_VIEW.equals(installer.intent.getAction())); i++) {
            TestApp.idle();
            installer = shadowOf(market).getNextStartedActivityForResult();
            Thread.sleep(50);
        }
        // This fails only if nothing was started at all; if the last intent started was not
        // ACTION_VIEW, the next assertion catches it.
        assertNotNull("the installer was not started", installer);
        assertEquals(Intent.ACTION_VIEW, installer.intent.getAction());
        assertEquals("application/vnd.android.package-archive", installer.intent.getType());

        PackageInfo notes = new PackageInfo(); // the user confirms; the system installs the package
        notes.packageName = "com.example.notes";
        notes.versionName = "2.0";
        shadowOf(main.getPackageManager()).installPackage(notes);
        // After the installer's RESULT_OK reaches the market activity and the looper idles, the
        // button that was clicked must read Open, now that the installed 2.0 matches the published
        // 2.0.
        shadowOf(market).receiveResult(installer.intent, Activity.RESULT_OK, null);
        TestApp.idle();
        assertEquals(main.getString(com.quaviro.sled.appmarket.R.string.open), button.getText().toString());
    }

    @Test
    public void failedOrUnsafePackagesAreNotInstalled() throws Exception {
        StandInServer server = TestApp.server();
        JSONObject light = LightAppTest.publishLightApp("gone");
        // The download URL points at a package file the test expects the server not to have, so
        // the download fails.
        light.put("downloadUrl", server.url() + "appstore/packages/missing.zip");
        Result result = new Result();
        AppUtil.install(main, model(light), result);
        assertEquals(Boolean.FALSE, result.await());
        // A failed download must leave no record of the app in BTSharedPreferences.
        assertFalse(BTSharedPreferences.checkExistApp(main, "gone"));

        // The package holds an entry named ../../escape.js, which resolves outside whatever folder
        // it is extracted into; the install must fail as a whole, so not even index.js counts as
        // installed.
        JSONObject weex = AppRoutes.publish(server, new JSONObject().put("code", "sly").put("name", "Sly").put("appFrameworkType", 6)
                .put("appUrl", "index.js").put("versionCode", "1"), LightAppTest.zip("../../escape.js", "x", "index.js", "y"));
        result = new Result();
        AppUtil.install(main, model(weex), result);
        assertEquals(Boolean.FALSE, result.await());
        assertFalse(AppUtil.isExistsApp(main, model(weex)));
    }

    @Test
    public void installedLightAppOffersUpdateAndUninstalls() throws Exception {
        AppModel v1 = model(LightAppTest.publishLightApp("memo"));
        Result result = new Result();
        AppUtil.install(main, v1, result);
        assertEquals(Boolean.TRUE, result.await());
        // The page path passed here carries a query and a fragment, and the installed app must
        // still be found.
        assertTrue(AppUtil.isExistsApp(main, v1, "index.html?x=1#top"));
        String page = BTExecuteTask.getRunPath(main, "memo", null);
        assertTrue(page, new File(page.substring("file://".length())).exists());

        // Publishing memo again with versionCode 2, while version 1 is installed, makes
        // AppFuncView label its button with the update string.
        AppModel v2 = model(LightAppTest.publishLightApp("memo").put("versionCode", "2"));
        AppFuncView func = new AppFuncView(main);
        func.setAppModel(v2);
        assertEquals(main.getString(com.quaviro.sled.appmarket.R.string.update), LightAppTest.find(func, Button.class, null).getText().toString());

        // A one-element array lets the lambda set the flag, because a Java lambda can only capture
        // effectively final locals.
        final boolean[] removed = {false};
        AppUtil.uninstall((com.quaviro.sled.activity.BaseActivity) main, v1, () -> removed[0] = true);
        // Waits at most 100 × 50 ms, about five seconds, for the uninstall callback.
        for (int i = 0; i < 100 && !removed[0]; i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        assertTrue(removed[0]);
        // Uninstalling must remove both the preference record and the unpacked page file.
        assertFalse(BTSharedPreferences.checkExistApp(main, "memo"));
        assertFalse(new File(page.substring("file://".length())).exists());
    }

    @Test
    public void installedBuiltInLightAppOpens() throws Exception {
        Result result = new Result();
        AppUtil.install(main, model(LightAppTest.publishLightApp("notice")), result);
        assertEquals(Boolean.TRUE, result.await());
        // A built-in BingoTouch app model with the same code as the light app just installed;
        // starting it must open BingoTouchLinkActivity.
        BuildInAppModel.BingoTouchAppModel builtIn = new BuildInAppModel.BingoTouchAppModel();
        builtIn.setCode("notice");
        builtIn.setName("Notice");
        builtIn.setAppUrl("index.html");
        builtIn.startApp();
        Intent run = TestApp.nextStartedActivity(20);
        assertNotNull(run);
        assertEquals(BingoTouchLinkActivity.class.getName(), run.getComponent().getClassName());
    }
}
