package com.quaviro.sled.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaviro.contact.selector.ContactSelectorFragmentTest;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.download.RemoteFile;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.fragment.ImageBrowserFragment;
import com.quaviro.sled.model.DLoginCookieModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.SharedPrefManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-app browser: the login cookies web pages use (fetched from the SSO for the signed-in user and put into the
 * WebView's store), its link:// schemes, the openImage bridge, downloads, and the page watermark.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginCookiesManagerTest {

    @Test
    public void loginCookiesReachTheWebView() throws Exception {
        TestApp.login();
        // The sync runs through TestApp.background, off the test thread, and any Throwable is
        // wrapped so the callable can throw it.
        TestApp.background(() -> {
            try {
                new LoginCookiesManager().syncWebviewCookies();
            } catch (Throwable e) {
                throw new Exception(e);
            }
            return null;
        });
        List<DLoginCookieModel> cookies = DLoginCookieModel.getList();
        // The first stored cookie must be the SSO session; its value is then looked up in the
        // server's session map to prove it was issued for the signed-in user.
        assertEquals("SSO_SESSION", cookies.get(0).getName());
        String session = cookies.get(0).getValue();
        assertEquals(TestApp.USER_ID, TestApp.server().state("sso.sessions", new ConcurrentHashMap<String, String>()).get(session));
        // Checks that the cookie reached the WebView's store under the domain it was saved with.
        assertTrue(CookieManager.getInstance().getCookie(cookies.get(0).getDomain()).contains("SSO_SESSION=" + session));
    }

    /**
     * Polls done up to 200 times, running TestApp.idle and sleeping 25 ms between checks (about 5
     * seconds), then fails with the given label.
     */
    static void await(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (done.call())
                return;
            TestApp.idle();
            Thread.sleep(25);
        }
        throw new AssertionError(what);
    }

    /**
     * Return addresses are percent-encoded so their slashes, colon and any query stay inside the
     * single returnUrl parameter.
     */
    static String enc(String url) throws Exception {
        return URLEncoder.encode(url, "UTF-8");
    }

    @Test
    public void browserSchemesImagesDownloadsAndWatermark() throws Exception {
        // Adds the chat watermark setting to the server's system configs before login; the configs
        // are then synced and SystemConfigModel is reset before the browser opens.
        List<JSONObject> configs = TestApp.server().state("uam.systemConfigs", null);
        configs.add(new JSONObject().put("code", "SHOW_CHAT_WATERMARK").put("value", "1"));
        MainActivity main = TestApp.login();
        TestApp.background(() -> ModuleApiManager.getSettingApi().syncSystemConfigData());
        SystemConfigModel.reset();
        String base = TestApp.server().url() + "web/";
        // The flag is static, so the finally below clears it even if the watermark check fails;
        // only the browser start and the watermark check run with it on.
        ATCompileUtil.ATGlobal.IS_DISABLE_ACCOUNT_MESSAGE_DISSEMINATE = true;
        Activity browser;
        try {
            LinkWebviewActivity.startActivity(main, "Welcome", base + "welcome.html");
            browser = TestApp.start(TestApp.nextStartedActivity(5));
            // a build that keeps account content from spreading marks the page with the user's name
            checkWatermark(browser);
        } finally {
            ATCompileUtil.ATGlobal.IS_DISABLE_ACCOUNT_MESSAGE_DISSEMINATE = false;
        }
        final WebView web = (WebView) browser.findViewById(R.id.web_view);
        final ShadowWebView shadow = shadowOf(web);
        await("page", () -> (base + "welcome.html").equals(shadow.getLastLoadedUrl()));
        WebViewClient client = shadow.getWebViewClient();
        // The page callbacks are called by hand; finishing the page is expected to inject the
        // current access token as window.__accessToken.
        client.onPageStarted(web, base + "welcome.html", null);
        client.onPageFinished(web, base + "welcome.html");
        String token = SharedPrefManager.getInstance(browser).getAccessToken().token;
        assertEquals("window.__accessToken='" + token + "';", shadow.getLastEvaluatedJavascript());

        // link://cgi-bin/authorize opens the return address with a login ticket of the signed-in user
        assertTrue(client.shouldOverrideUrlLoading(web, "link://cgi-bin/authorize?returnUrl=" + enc(base + "signed.html")));
        // While the ticket is fetched, the web view shows the in_the_login text; the return
        // address then loads with a login_ticket parameter, which the server maps to the user.
        assertEquals(browser.getString(R.string.in_the_login), shadow.getLastLoadData().data);
        await("ticket", () -> shadow.getLastLoadedUrl().startsWith(base + "signed.html?login_ticket="));
        String ticket = Uri.parse(shadow.getLastLoadedUrl()).getQueryParameter("login_ticket");
        assertEquals(TestApp.USER_ID, TestApp.server().state("sso.tickets", new ConcurrentHashMap<String, String>()).get(ticket));
        // Without returnUrl the URL is still taken over, but the handler fails with the
        // handle_fail toast.
        assertTrue(client.shouldOverrideUrlLoading(web, "link://cgi-bin/authorize"));
        assertEquals(browser.getString(R.string.handle_fail), ShadowToast.getTextOfLatestToast());

        // link://refreshAccessToken renews the token and loads the page with it; not twice a minute
        assertTrue(client.shouldOverrideUrlLoading(web, "link://refreshAccessToken?returnUrl=" + enc(base + "renewed.html")));
        await("renewed", () -> (base + "renewed.html").equals(shadow.getLastLoadedUrl()));
        String renewed = SharedPrefManager.getInstance(browser).getAccessToken().token;
        assertNotEquals(token, renewed);
        // The renewed page must carry the new token as a Bearer Authorization header and no
        // handle-refresh-token header.
        Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
        assertEquals("Bearer " + renewed, headers.get("Authorization"));
        assertFalse(headers.containsKey("handle-refresh-token"));
        // A second refresh right after the first is refused, and the page shows the refusal text
        // instead of loading again.
        client.shouldOverrideUrlLoading(web, "link://refreshAccessToken?returnUrl=" + enc(base + "again.html"));
        assertEquals("不允许频繁刷新tokne", shadow.getLastLoadData().data);

        // link://refreshLoginCookies fetches a new SSO session for the page
        String session = DLoginCookieModel.getList().get(0).getValue();
        // The new session is checked both in the saved cookie list and in the WebView's store for
        // the page's address.
        assertTrue(client.shouldOverrideUrlLoading(web, "link://refreshLoginCookies?return_url=" + enc(base + "cookies.html")));
        await("cookies", () -> (base + "cookies.html").equals(shadow.getLastLoadedUrl()));
        String fresh = DLoginCookieModel.getList().get(0).getValue();
        assertNotEquals(session, fresh);
        assertTrue(CookieManager.getInstance().getCookie(base).contains("SSO_SESSION=" + fresh));

        // plain links load in place with the token; in-page anchors are left to the page
        assertTrue(client.shouldOverrideUrlLoading(web, base + "next.html"));
        await("next", () -> (base + "next.html").equals(shadow.getLastLoadedUrl()));
        // False leaves the anchor to the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(web, base + "next.html#part"));

        // the page's images open in the image browser: data: and blank ones left out, the UAM size parameter dropped
        WebviewFragment.JavascriptObject link = (WebviewFragment.JavascriptObject) shadow.getJavascriptInterface("link");
        String uamImage = ATCompileUtil.UAM_URL + "photo/7.png";
        String other = "http://localhost:9/b.png?size=64";
        // Index 3 points at the last of four entries. Once the data: and blank entries are
        // dropped, two remain, so that image is at index 1. The UAM entry loses its size
        // parameter, while the other keeps it.
        link.openImage(new String[]{"data:image/png;base64,AA", uamImage + "?size=64", " ", other}, 3);
        Intent images = TestApp.nextStartedActivity(2);
        assertEquals(ImageBrowserFragment.class.getName(), images.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        assertEquals(1, images.getIntExtra("currIndex", -1));
        assertTrue(images.getBooleanExtra("isView", false));
        // The image list is handed over through the static fileDataStack; popping it removes this
        // test's entry.
        List<FileModel> shown = ImageBrowserFragment.fileDataStack.pop();
        assertEquals(uamImage, shown.get(0).getFilePath());
        assertEquals(other, shown.get(1).getFilePath());
        assertEquals(2, shown.size());

        // a download: "download and open" saves the file under its own name and opens it
        byte[] content = "%PDF-1.4 quarterly report".getBytes("UTF-8");
        File file = new File(browser.getCacheDir(), "q3.pdf");
        Files.write(file.toPath(), content);
        // The file is uploaded first so the store's getFile URL serves real content to the
        // download.
        String fileId = FileStorageClient.getInstance().putFile("q3.pdf", file, TestApp.USER_ID, 1, null).getFileId();
        String fileUrl = TestApp.server().url() + "store/store/getFile?fileId=" + fileId;
        // The filename in Content-Disposition names the saved file; the sheet must offer both
        // download-and-open and saving to cloud storage.
        shadow.getDownloadListener().onDownloadStart(fileUrl, "ua", "attachment; filename=\"q3.pdf\"", "application/pdf", content.length);
        Dialog sheet = ShadowDialog.getLatestDialog();
        View open = ContactSelectorFragmentTest.withText(sheet.getWindow().getDecorView(), browser.getString(R.string.download_and_open));
        assertNotNull(ContactSelectorFragmentTest.withText(sheet.getWindow().getDecorView(), browser.getString(R.string.save_file_to_cloud_storage)));
        // The view found by its label may not be the clickable one, so the loop climbs its parents
        // until one has a click listener.
        while (!open.hasOnClickListeners())
            open = (View) open.getParent();
        open.performClick();
        Intent[] view = new Intent[1];
        // Takes started activities until a VIEW intent appears, skipping any others, and keeps the
        // match in view[0] for the checks below.
        await("file opened", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals((view[0] = next).getAction());
        });
        File saved = new RemoteFile(fileUrl, "q3.pdf").getFile();
        // The saved name is q3_, then more characters, then .pdf; it must match the last segment
        // of the opened URI and hold the uploaded bytes.
        assertTrue(saved.getName(), saved.getName().startsWith("q3_") && saved.getName().endsWith(".pdf"));
        assertEquals(saved.getName(), view[0].getData().getLastPathSegment());
        assertEquals(new String(content, "UTF-8"), new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        // with saving and the disk both switched off, nothing is offered
        ATCompileUtil.ATGlobal.IS_ALLOW_SAVE_FILE = false;
        ATCompileUtil.DISK_ENABLED = false;
        try {
            Dialog before = ShadowDialog.getLatestDialog();
            // Same download with an empty Content-Disposition; with both switches off, a toast
            // says downloading is disabled, and the latest dialog is still the one from before, so
            // no sheet was shown.
            shadow.getDownloadListener().onDownloadStart(fileUrl, "ua", "", "application/pdf", content.length);
            TestApp.idle();
            assertEquals(browser.getString(R.string.the_file_download_function_has_been_disabled), ShadowToast.getTextOfLatestToast());
            assertEquals(before, ShadowDialog.getLatestDialog());
        } finally {
            // Restored in finally so a failed assert still leaves saving and the disk on for later
            // tests.
            ATCompileUtil.ATGlobal.IS_ALLOW_SAVE_FILE = true;
            ATCompileUtil.DISK_ENABLED = true;
        }

        // link://close leaves the browser
        assertTrue(client.shouldOverrideUrlLoading(web, "link://close"));
        assertTrue(browser.isFinishing());
    }

    /**
     * A return address on another host than the page gets no ticket: a handle_fail toast, no data
     * loaded into the view, and the page's URL left as it was.
     */
    @Test
    public void aLoginTicketIsOnlyGivenForThePagesOwnHost() throws Exception {
        MainActivity main = TestApp.login();
        String page = TestApp.server().url() + "web/welcome.html";
        LinkWebviewActivity.startActivity(main, "Welcome", page);
        Activity browser = TestApp.start(TestApp.nextStartedActivity(5));
        final WebView web = (WebView) browser.findViewById(R.id.web_view);
        final ShadowWebView shadow = shadowOf(web);
        await("page", () -> page.equals(shadow.getLastLoadedUrl()));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "link://cgi-bin/authorize?returnUrl=" + enc("http://other.example/signed.html")));
        assertEquals(browser.getString(R.string.handle_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getLastLoadData());
        assertEquals(page, shadow.getLastLoadedUrl());
    }

    /** The page watermark as the app draws it: the signed-in user's name and id, repeated over the page. */
    static void checkWatermark(Activity browser) {
        View watermark = browser.findViewById(R.id.watermark_view);
        assertEquals(View.VISIBLE, watermark.getVisibility());
        // The view is laid out to the bitmap's 400 by 300 size so the text has room to repeat;
        // ShadowLegacyCanvas records each text draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        watermark.layout(0, 0, 400, 300);
        watermark.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // At least two draws shows the text is repeated, and every one must be the user's name
        // followed by the id.
        assertTrue(drawn.getTextHistoryCount() >= 2);
        for (int i = 0; i < drawn.getTextHistoryCount(); i++)
            assertEquals("Alice Chen " + TestApp.USER_ID, drawn.getDrawnTextEvent(i).text);
        // a long press on the page is swallowed (no copy menu)
        View web = browser.findViewById(R.id.web_view);
        // True from the long-click listener means the event is consumed.
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
    }
}
