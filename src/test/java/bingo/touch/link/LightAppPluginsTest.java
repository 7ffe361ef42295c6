/*
 * Opens the light app "tools" as a signed-in user and calls its Cordova plug-ins the way a page
 * would, checking each answer through the CallbackContext or through the script last evaluated in
 * the WebView. Tests cover HTTP and file storage against the test server, files and key-value
 * stores, notifications and phone intents, scanner and header controls, location, wheel pickers,
 * contact and file pickers, native broadcasts and the video view. Answers that arrive later are
 * awaited by polling with the main looper idled between checks, and results of started activities
 * are fed back with receiveResult.
 */
package bingo.touch.link;

import static bingo.touch.link.LightAppTest.call;
import static bingo.touch.link.LightAppTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.MyVideoView;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import bingo.touch.newcore.plugins.contractEx.ContractActivity;
import bingo.touch.newcore.plugins.wheel.WheelView;

/** The plug-ins of a light app the market installed, each action called the way the Cordova runtime calls it. */
@RunWith(RobolectricTestRunner.class)
public class LightAppPluginsTest {
    /**
     * The activity hosting the app and its current WebView; both are set afresh before every test.
     */
    BingoTouchLinkActivity page;
    CordovaWebView webView;

    @Before
    public void openApp() throws Exception {
        // Permissions are granted before the app opens, so the location and contact plug-ins do
        // not stop to ask; the refused-permission test denies them itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS);
        page = LightAppTest.openLightApp(TestApp.login(), "tools");
        webView = page.getImplCordova().currWebViewWrapper.getWebView();
        LightAppTest.forgetStarted(page);
    }

    /** Waits for the plug-in's answer and returns it. */
    static Object await(CallbackContext cc) throws Exception {
        // Up to 200 rounds of idling the main looper and sleeping 50 ms, about 10 s, before
        // failing with the callback id in the message.
        for (int i = 0; i < 200 && !cc.isFinished(); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        assertTrue(cc.getCallbackId() + " got no answer", cc.isFinished());
        return cc.getLastResult();
    }

    String lastScript() {
        // The script the WebView evaluated last, which is how plug-ins push events to the page.
        return shadowOf((WebView) webView).getLastEvaluatedJavascript();
    }

    @Test
    public void httpAndFileStorageReachTheServer() throws Exception {
        // The test server's base URL; request paths are appended to it.
        String server = TestApp.server().url();
        // HttpRequest: the page's requests go out with the signed-in user's token
        CallbackContext cc = call(webView, "HttpRequest", "ajax", new JSONArray().put(server + "uam/api/v1/apps").put(new JSONObject().put("appCodes", "tools"))
                .put("GET").put(false).put("application/json").put(new JSONObject()).put(10000).toString());
        // The ajax arguments end with the content type, a headers object and a 10000 ms timeout; a
        // 200 answer carries the server's body as returnValue.
        assertEquals(200, ((JSONObject) cc.getLastResult()).getInt("code"));
        assertTrue(((JSONObject) cc.getLastResult()).getString("returnValue").contains("\"code\":\"tools\""));
        cc = call(webView, "HttpRequest", "ajax", new JSONArray().put(server + "uam/api/v1/nothing").put(new JSONObject())
                .put("GET").put(false).put("application/json").put(new JSONObject()).put(10000).toString());
        // A 404 fails the callback but still reports the status in code.
        assertFalse(cc.isLastSuccess());
        assertEquals(404, ((JSONObject) cc.getLastResult()).getInt("code"));
        cc = call(webView, "HttpRequest", "ajax", new JSONArray().put(server + "uam/api/v1/apps").put(new JSONObject())
                .put("PUT").put(false).put("application/json").put(new JSONObject()).put(10000).toString());
        // A PUT still finishes the callback, but as a failure.
        assertTrue("a PUT is answered", cc.isFinished() && !cc.isLastSuccess());
        // ajaxWSDL: a SOAP call (.NET style for an .asmx service); a fault is an error
        JSONArray soap = new JSONArray().put("GetAppName").put(new JSONObject().put("appCode", "tools")).put("http://tempuri.org/")
                .put(server + "appstore/ws/AppService.asmx").put(false).put(10000);
        // The SOAP call answers with the returned string itself.
        assertEquals("Leave tools", call(webView, "HttpRequest", "ajaxWSDL", soap.toString()).getLastResult());
        // Replaces the parameters with an unknown app code, which the service answers with a
        // fault.
        soap.put(1, new JSONObject().put("appCode", "none"));
        assertFalse(call(webView, "HttpRequest", "ajaxWSDL", soap.toString()).isLastSuccess());

        // UFS: upload (sign, send, commit), look the file up, sign its download, delete it
        File doc = new File(page.getFilesDir(), "report.txt");
        java.nio.file.Files.write(doc.toPath(), "quarterly".getBytes("UTF-8"));
        JSONObject ufs = new JSONObject().put("server", server + "ufs").put("token", page.getAccessToken());
        // Upload gets a copy of ufs with filePath and accessControl added, so ufs itself stays
        // without them for the later calls.
        JSONObject file = (JSONObject) await(call(webView, "UFS", "upload", "[" + new JSONObject(ufs.toString())
                .put("filePath", "file://" + doc).put("accessControl", "public") + "]"));
        assertEquals("public", file.getString("accessControl"));
        // ufs.put changes ufs in place, so every later args and the final upload carry this
        // fileId.
        String args = "[" + ufs.put("fileId", file.getString("id")) + "]";
        assertEquals("report.txt", ((JSONObject) await(call(webView, "UFS", "getMetadata", args))).getString("name"));
        // Content-Length is 9, the byte count of the uploaded text.
        assertEquals("9", ((JSONObject) await(call(webView, "UFS", "getResponseHeaders", args))).getString("Content-Length"));
        assertTrue(((JSONObject) await(call(webView, "UFS", "urlFor", args))).getString("url").endsWith(file.getString("id")));
        assertTrue(((JSONObject) await(call(webView, "UFS", "delete", args))).getBoolean("deleted"));
        cc = call(webView, "UFS", "status", args);
        await(cc);
        // After delete, status for the same id fails.
        assertFalse("a deleted file is gone", cc.isLastSuccess());
        cc = call(webView, "UFS", "upload", "[" + ufs.put("token", "expired").put("filePath", doc.getPath()) + "]");
        await(cc);
        assertFalse("an upload without a valid token is refused", cc.isLastSuccess());
    }

    @Test
    public void ajaxKeepsTheTokenToTheAppsServers() throws Exception {
        // the same server under another host name is not one of the configured servers
        String elsewhere = TestApp.server().url().replace("127.0.0.1", "localhost");
        // Only the host name differs, so the 401 shows the request reached the server without the
        // signed-in user's token.
        CallbackContext cc = call(webView, "HttpRequest", "ajax", new JSONArray().put(elsewhere + "uam/api/v1/apps").put(new JSONObject())
                .put("GET").put(false).put("application/json").put(new JSONObject()).put(10000).toString());
        assertEquals(401, ((JSONObject) cc.getLastResult()).getInt("code"));
    }

    @Test
    public void filesKeyValuesAndDevice() throws Exception {
        // File: text written, read back and removed (then an error); an image's size, and a smaller copy
        String file = new File(page.getFilesDir(), "note.txt").getPath();
        // The non-ASCII text must come back unchanged, so writing and reading must use the same
        // encoding.
        assertEquals("ok", call(webView, "File", "writeAsString", new JSONArray().put("file://" + file).put("caf\u00e9 \u4e2d").toString()).getLastResult());
        assertEquals("caf\u00e9 \u4e2d", call(webView, "File", "readAsString", "['" + file + "']").getLastResult());
        assertEquals("ok", call(webView, "File", "removeFile", "['" + file + "']").getLastResult());
        // Reading the removed file fails instead of answering with empty text.
        assertFalse(call(webView, "File", "readAsString", "['" + file + "']").isLastSuccess());
        File png = new File(page.getFilesDir(), "photo.png");
        // Robolectric runs on the JVM, so desktop ImageIO can write the 30 × 20 test image.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        JSONObject info = (JSONObject) call(webView, "File", "getImageInfo", "['" + png + "']").getLastResult();
        assertEquals(30, info.getInt("width"));
        assertEquals(20, info.getInt("height"));
        String small = new File(page.getFilesDir(), "small.jpg").getPath();
        // Compressing to 15 × 10 answers with the save path once the file is written, so the call
        // is awaited.
        assertEquals(small, await(call(webView, "File", "imageCompress", "[{source:'" + png + "',savePath:'" + small + "',width:'15',height:'10'}]")));
        assertTrue(new File(small).length() > 0);

        // HashMapFile: values removed, read, cleared
        call(webView, "HashMapFile", "set", "['store','a','1']");
        call(webView, "HashMapFile", "set", "['store','b','2']");
        call(webView, "HashMapFile", "remove", "['store',['a']]");
        // After a is removed, only b is left in the stored map.
        assertEquals("{\"b\":\"2\"}", call(webView, "HashMapFile", "readAll", "['store']").getLastResult().toString());
        call(webView, "HashMapFile", "clear", "['store']");
        // clear empties the store, so its key list is an empty array.
        assertEquals("[]", call(webView, "HashMapFile", "readKeys", "['store']").getLastResult().toString());

        // Notification and Phone: a notification is shown, a call is placed, a text is started
        call(webView, "Notification", "notify", new JSONArray().put("Reminder").put("Leave approved").put(false).put(0).put("app.onNotice").put(new JSONObject()).toString());
        NotificationManager nm = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        call(webView, "Phone", "dial", "['10086']");
        // dial starts an activity with a tel: URI of the number.
        assertEquals("tel:10086", shadowOf(page).getNextStartedActivity().getDataString());
        call(webView, "Phone", "sms", "['10086','hello']");
        Intent sms = shadowOf(page).getNextStartedActivity();
        // sms uses an smsto: URI and passes the text in sms_body.
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
    }

    @Test
    public void scannerHeaderAndPageAnswerThePage() throws Exception {
        CallbackContext cc = call(webView, "Zxing", "scan", "[]");
        // scan starts the capture activity for a result, and the test plays its answer back.
        Intent scan = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(com.google.zxing.CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "ORDER-7"));
        // An OK result hands the scanned text to the page.
        assertEquals("ORDER-7", cc.getLastResult());
        cc = call(webView, "Zxing", "scan", "[]");
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled scan answers with the string cancel instead of failing.
        assertEquals("cancel", cc.getLastResult());

        call(webView, "Config", "setTitle", "['Orders']");
        // setTitle updates the header later, so the test waits for the title to appear.
        assertNotNull(LightAppTest.waitForText(page, "Orders"));
        call(webView, "Config", "setRightButton", "[[{text:'Save',event:'onSave'}]]");
        ((View) LightAppTest.waitForText(page, "Save").getParent()).performClick();
        // Tapping the button fires its configured event as a Cordova document event.
        assertEquals("javascript:cordova.fireDocumentEvent('onSave')", shadowOf((WebView) webView).getLastLoadedUrl());
        // a drop-down button whose items have no icon opens its list
        call(webView, "Config", "setRightButton", "[[{text:'More',type:'dropdown',items:[{text:'Export',event:'onExport'}]}]]");
        ((View) LightAppTest.waitForText(page, "More").getParent()).performClick();
        // The last popup shown is the drop-down list.
        android.widget.PopupWindow drop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(drop.isShowing());
        assertNotNull(LightAppTest.find(drop.getContentView(), android.widget.TextView.class, "Export"));
        call(webView, "Config", "show", "[false]");
        TestApp.idle();
        // show with false hides the header view.
        assertEquals(View.GONE, page.getImplCordova().currWebViewWrapper.getHeaderView().getVisibility());

        call(webView, "Page", "back", "[]"); // the only page: the app closes
        // Back on the only page finishes the activity.
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageAnswersItsAddressAfterScriptsRan() throws Exception {
        // The address is read before any plug-in has answered through a script.
        String address = webView.getCordovaUrl();
        await(call(webView, "HashMapFile", "get", "[\"store\",[\"k\"]]")); // answers the page through a script
        TestApp.idle();
        // After an answer has gone through a script, the address must still end with /index.html,
        // and getCurrentUri must return the same value.
        assertTrue(address, address.endsWith("/index.html"));
        assertEquals(address, await(call(webView, "Page", "getCurrentUri", "[]")));
    }

    @Test
    public void aMissingKeyKeepsTheValuesInPlace() throws Exception {
        call(webView, "HashMapFile", "set", "['store','b','2']");
        // The answer keeps one entry per requested key, in order, with an empty string for the
        // missing a.
        assertEquals("[\"\",\"2\"]", call(webView, "HashMapFile", "get", "['store',['a','b']]").getLastResult().toString());
    }

    @Test
    public void locationPluginsReportFixes() throws Exception {
        ShadowLocationManager lm = shadowOf((LocationManager) page.getSystemService(Context.LOCATION_SERVICE));
        // With both providers off, getLocation fails instead of waiting.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        CallbackContext cc = call(webView, "Location", "getLocation", "[]");
        await(cc);
        assertFalse("no provider, no fix", cc.isLastSuccess());

        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        cc = call(webView, "Location", "getLocation", "[]");
        // The request is registered before the fix is simulated.
        TestApp.idle();
        lm.simulateLocation(fix(23.1, 113.3));
        JSONObject r = (JSONObject) await(cc);
        // A fix from the GPS provider is reported with locType gps.
        assertEquals("gps", r.getString("locType"));
        assertEquals(113.3, r.getDouble("longitude"), 1e-9);

        // the Android GPS plug-in: the last fix at once, then each change to the page's onLocationChanged
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(23.2, 113.4));
        // getLastLocation answers at once from the last known fix.
        assertEquals(23.2, ((JSONObject) await(call(webView, "LinkLocation", "getLastLocation", "[]"))).getDouble("latitude"), 1e-9);
        assertTrue(call(webView, "LinkLocation", "requestLocationUpdates", "[0,0]").isLastSuccess());
        lm.simulateLocation(fix(23.3, 113.5));
        TestApp.idle();
        // After requestLocationUpdates, each new fix reaches the page's onLocationChanged as an
        // escaped JSON string, longitude first.
        assertTrue(lastScript(), lastScript().startsWith("onLocationChanged(\"{\\\"longitude\\\":113.5,\\\"latitude\\\":23.3"));
    }

    @Test
    public void aRefusedLocationPermissionAnswersWithAnError() throws Exception {
        // Denies the permissions that openApp granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CallbackContext cc = call(webView, "Location", "getLocation", "[]");
        TestApp.idle();
        // getLocation starts an activity that asks for the permissions; the test starts it and
        // answers the request with two denials.
        Activity ask = TestApp.start(shadowOf(page).getNextStartedActivity());
        ShadowActivity.PermissionsRequest asked = shadowOf(ask).getLastRequestedPermission();
        ask.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Cancels the dialog shown after the refusal; only after that does the callback fail.
        press(UITools.getLocaleTextResource(com.quaviro.sled.R.string.cancel));
        await(cc);
        assertFalse(cc.isLastSuccess());
    }

    /**
     * A GPS fix at the given coordinates, stamped with the current time.
     */
    static Location fix(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Presses a button of the dialog on top. */
    static void press(String text) {
        TestApp.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicks the button with this text in the top dialog; idling first lets the dialog appear.
        find(dialog.getWindow().getDecorView(), Button.class, text).performClick();
    }

    @Test
    public void wheelPickersAnswerWithTheChoice() throws Exception {
        String leave = "[[{key:'a',value:'Annual'},{key:'s',value:'Sick'},{key:'p',value:'Personal'}],'s','Leave type',{sureBtn:'Choose',cancelBtn:'Back'}]";
        CallbackContext cc = call(webView, "WheelSelect", "oneSelect", leave);
        press("Back");
        // Cancelling leaves the callback unanswered.
        assertFalse("cancel does not answer", cc.isFinished());
        cc = call(webView, "WheelSelect", "oneSelect", leave);
        TestApp.idle();
        // Item index 2 is the third entry, which the answer names by its key p.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WheelView.class, null).setCurrentItem(2);
        press("Choose");
        assertEquals("p", ((JSONObject) cc.getLastResult()).getString("key"));

        String ok = UITools.getLocaleTextResource(bingo.touch.newcore.R.string.ok);
        cc = call(webView, "WheelSelect", "date", "[{year:2026,month:1,day:15},'yyyy-mm-dd',{minYear:2000,maxYear:2030}]");
        press(ok);
        // The month comes back one higher than the value passed, and no field is zero-padded.
        assertEquals("2026-2-15", ((JSONObject) cc.getLastResult()).getString("full"));
        cc = call(webView, "WheelSelect", "time", "[{hour:9,minute:5},'hh:mm']");
        press(ok);
        // Time fields also come back without zero padding.
        assertEquals("9:5", ((JSONObject) cc.getLastResult()).getString("full"));
    }

    /** The device's contacts, as the contacts provider answers. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query answers the same two rows, whatever the URI or selection, with the
            // values in projection order.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Ann Lee", "138 0013-8000"});
            cursor.addRow(new Object[]{"Bob", "10086"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactAndFilePickersHandBackTheChoice() throws Exception {
        // Registers the provider under the contacts authority, so the picker reads these two rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        CallbackContext cc = call(webView, "ContractEx", "getContracts", "[]");
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        ContractActivity contacts = (ContractActivity) TestApp.start(pick);
        ListView list = find(contacts.getWindow().getDecorView(), ListView.class, null);
        assertEquals(2, list.getCount());
        // Checks the first row and confirms; the picker's result is then passed back to the page.
        list.setItemChecked(0, true);
        find(contacts.getWindow().getDecorView(), Button.class, null).performClick();
        shadowOf(page).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        // Only the checked contact comes back, with its phone number reduced to digits.
        assertEquals("[{\"name\":\"Ann Lee\",\"phone\":\"13800138000\"}]", cc.getLastResult());

        // the file is picked in the app's own picker: its rows show, a tapped one is ticked, OK hands it back
        File picked = new File(com.quaviro.sled.util.DirectoryUtil.getUserFileDirectory(), "a.pdf");
        java.nio.file.Files.write(picked.toPath(), "pdf".getBytes("UTF-8"));
        cc = call(webView, "ChooseFile", "choose", "[]");
        Intent choose = shadowOf(page).getNextStartedActivityForResult().intent;
        Activity picker = TestApp.start(choose);
        android.support.v7.widget.RecyclerView rows = find(picker.getWindow().getDecorView(), android.support.v7.widget.RecyclerView.class, null);
        // Rows load asynchronously, so the test waits up to about 10 s for them.
        for (int i = 0; i < 200 && rows.getChildCount() == 0; i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        // Clicks the row of the written file to tick it.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (picked.equals(((com.quaviro.sled.view.DocItemView) rows.getChildAt(i)).getFile()))
                rows.getChildAt(i).performClick();
        picker.findViewById(com.quaviro.sled.R.id.multi_ok_view).performClick();
        shadowOf(page).receiveResult(choose, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The page receives the absolute path of the ticked file.
        assertEquals(picked.getAbsolutePath(), cc.getLastResult());
    }

    @Test
    public void nativeBroadcastsReachRegisteredKeys() throws Exception {
        // Registering a known key succeeds, and an unknown key is refused.
        assertTrue(call(webView, "NativeBroadCast", "registerReceiver", "['link_unreadMessageChanged']").isLastSuccess());
        assertFalse(call(webView, "NativeBroadCast", "registerReceiver", "['link_nothing']").isLastSuccess());
        Intent unread = new Intent("com.quaviro.action.BT_BROADCAST").putExtra("key", "link_unreadMessageChanged")
                .putExtra("talkWithType", 1).putExtra("talkWithId", "u-bob");
        // The broadcast's extras are mapped to accountType and accountInstanceId and sent to the
        // page through nativeCallback.
        CMBaseApplication.Instance.sendLocalBroadcast(unread);
        TestApp.idle();
        assertEquals("nativeCallback(\"link_unreadMessageChanged\",\"{\\\"accountType\\\":1,\\\"accountInstanceId\\\":\\\"u-bob\\\"}\");", lastScript());
        // This broadcast's key is not registered, so it produces no script.
        CMBaseApplication.Instance.sendLocalBroadcast(new Intent("com.quaviro.action.BT_BROADCAST").putExtra("key", "link_videoStateChanged"));
        call(webView, "NativeBroadCast", "removeReceiver", "['link_unreadMessageChanged']");
        CMBaseApplication.Instance.sendLocalBroadcast(unread.putExtra("talkWithId", "u-carol"));
        TestApp.idle();
        // After removeReceiver, the second broadcast's new id never reaches the page, so the last
        // script still names the first.
        assertTrue("unregistered keys are not passed on", lastScript().contains("u-bob"));
    }

    @Test
    public void videoStatesReachThePageUntilItCleansItsReceivers() throws Exception {
        call(webView, "NativeBroadCast", "registerReceiver", "['link_videoStateChanged']");
        // Registers a 1000 ms clip so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/clip.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MyVideoView video = new MyVideoView(page);
        video.init("/sdcard/clip.mp4");
        video.onSurfaceTextureAvailable(new SurfaceTexture(0), 4, 3);
        video.play();
        TestApp.idle();
        // playWhenReady true with playbackState 3 is the message sent once the video plays.
        String playing = "nativeCallback(\"link_videoStateChanged\",\"{\\\"playWhenReady\\\":true,\\\"playbackState\\\":3}\");";
        assertEquals(playing, lastScript());
        assertTrue(call(webView, "NativeBroadCast", "cleanReceiver", "[]").isLastSuccess());
        video.pause();
        TestApp.idle();
        // After cleanReceiver, pausing sends nothing, so the last script is still the playing one.
        assertEquals(playing, lastScript());
    }

    /** Play tapped again while the video still loads: it goes on loading and plays (a device's player reports an error for a start before it is prepared). */
    @Test
    public void playTappedAgainWhileLoadingStillPlays() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/clip.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // EMULATE makes the shadow player act like a device when a call comes in the wrong state,
        // which a second play before preparing would trigger.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        MyVideoView video = new MyVideoView(page);
        video.init("/sdcard/clip.mp4");
        video.onSurfaceTextureAvailable(new SurfaceTexture(0), 4, 3);
        video.play();
        video.play();
        TestApp.idle();
        // The second play must not stop the first from completing.
        assertTrue(video.isPlaying());
    }
}
