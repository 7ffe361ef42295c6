/*
 * Calls the engine's modules by name through page.instance.callModule, passing a JSON array of
 * arguments whose trailing strings are callback ids. Results are read with page.await(id), or
 * straight from page.callbacks when a null value matters. The tests play the other side of each
 * exchange: they answer permission requests, write the file a camera would write, return picker
 * results with receiveResult, or run a MockWebServer for HTTP and WebSocket. The @Before step
 * empties FileProvider's static root cache so that each test's fresh directories are used.
 */
package com.quaviro.weex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.TestApp;
import com.quaviro.weex.module.file_transfer.DownloadSuccessInfo;
import com.quaviro.weex.module.file_transfer.ErrorInfo;
import com.quaviro.weex.module.file_transfer.UploadSuccessInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import bingo.weex.WeexPageTest;
import bingo.weex.WeexPageTest.Page;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The engine's modules as a Weex page's script calls them by name, with JSON arguments and callback ids. */
@RunWith(RobolectricTestRunner.class)
public class WeexModulesTest {

    /** FileProvider keeps its roots in a static: each test has its own data directories. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // getDeclaredField throws NoSuchFieldException if FileProvider has no field of that name,
        // and that fails every test here.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // get(null) reads the field as a static. The map it holds is cleared in place, so
        // FileProvider looks up its roots again on next use.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A media provider that knows one image file. */
    public static class MediaFiles extends android.content.ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider; each query
         * returns this one path.
         */
        static String path;

        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the uri, projection and selection, and returns one row with a single "_data"
         * column, the column that maps a media uri to a file path.
         */
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        /**
         * Every uri is reported as PNG, matching the bitmaps the camera tests write.
         */
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * The write operations do nothing: insert returns null, and delete and update report zero
         * rows.
         */
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Granted on the application shadow, so the permissions hold for every activity in the test.
     */
    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Writes UTF-8 text into the activity's private files directory, replacing a file of the same
     * name, and returns the file.
     */
    static File file(Activity activity, String name, String text) throws Exception {
        File f = new File(activity.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /**
     * Exact text match, unlike a substring search. It checks the view before its children and
     * returns the first match, or null.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void cameraModuleTakesAPhotoAfterThePermissionIsAnswered() throws Exception {
        // The script is only a comment: the tests call modules directly and need no page logic.
        Page page = WeexPageTest.openPage("snap", "// snap");
        ShadowActivity screen = shadowOf(page.activity);
        // An empty options object, then callback id "c0", where the result is delivered.
        page.instance.callModule("CameraModule", "captureImage", "[{}, \"c0\"]");
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        // Every requested permission is answered as denied, so c0 gets a failure map instead of a
        // camera being launched.
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(102, ((Map<?, ?>) page.await("c0")).get("code"));

        // The second attempt has both permissions granted and external storage mounted, so the
        // module goes straight to the camera intent.
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        page.instance.callModule("CameraModule", "captureImage", "[{}, \"c1\"]");
        Intent camera = screen.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // EXTRA_OUTPUT is a content uri whose first path segment is the root name "camera_photos";
        // the rest of its path locates the file under external storage.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("camera_photos", photo.getPathSegments().get(0));
        // Dropping the 14-character "/camera_photos" prefix turns, for example,
        // "/camera_photos/pic.jpg" into "/pic.jpg" under the external storage directory.
        File shot = new File(Environment.getExternalStorageDirectory(), photo.getPath().substring("/camera_photos".length()));
        OutputStream out = new FileOutputStream(shot); // the camera app writes the photo there
        // An 8x8 PNG is enough to give the module a non-empty file; its pixels are never checked.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The result carries a null data intent, so the module has to find the photo through the
        // output uri it chose.
        screen.receiveResult(camera, Activity.RESULT_OK, null);
        Map<?, ?> result = (Map<?, ?>) page.await("c1");
        assertEquals("success", result.get("status"));
        // The saved path is taken from the result, not from the output uri, and its non-zero
        // length shows the module got the photo.
        File saved = new File((String) ((List<?>) result.get("filePaths")).get(0));
        assertTrue(saved.getPath(), saved.length() > 0);

        // picking from the gallery: the picker hands a media uri, the page gets its file
        MediaFiles.path = saved.getPath();
        // Registers MediaFiles under the authority "media.test", so the content uri handed back
        // below resolves to it.
        Robolectric.setupContentProvider(MediaFiles.class, "media.test");
        page.instance.callModule("CameraModule", "selectImage", "[{\"maxSelect\":2}, \"g\"]");
        // selectImage first opens an app screen, and that screen launches the gallery for a
        // result; both hops are answered by hand.
        Intent select = screen.getNextStartedActivityForResult().intent;
        Activity selector = TestApp.start(select);
        Intent gallery = shadowOf(selector).getNextStartedActivityForResult().intent;
        // The gallery answers the intermediate screen with a media uri, which that screen is
        // expected to resolve through MediaFiles to the saved path.
        shadowOf(selector).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/images/1")));
        // The intermediate screen's own result is then passed back to the page's activity, closing
        // the chain.
        screen.receiveResult(select, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        assertEquals(saved.getPath(), ((List<?>) ((Map<?, ?>) page.await("g")).get("filePaths")).get(0));

        // imgToBase64 takes success id "b" and error id "be"; the success value is the encoded
        // string itself.
        page.instance.callModule("CameraModule", "imgToBase64", "[{\"imgPath\":\"" + saved.getPath() + "\"}, \"b\", \"be\"]");
        assertTrue(((String) page.await("b")).length() > 0);
        page.instance.callModule("CameraModule", "compressImage", "[{\"quality\":40}, \"z\"]"); // no sourcePath
        assertEquals(400, ((Map<?, ?>) page.await("z")).get("code"));
    }

    @Test
    public void cameraModuleAnswersWithThePhotoSavedInTheAppsFiles() throws Exception {
        Page page = WeexPageTest.openPage("snap", "// snap");
        // Granted before the call, so no permission request intervenes and the camera intent is
        // the next one started for a result.
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File target = new File(page.activity.getFilesDir(), "receipt.jpg");
        // savePath is a path in the app's files directory, and the result must name that same
        // path.
        page.instance.callModule("CameraModule", "captureImage", "[{\"savePath\":\"" + target + "\"}, \"c\"]");
        Intent camera = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        OutputStream out = new FileOutputStream(target); // the camera app writes the photo there
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(page.activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(target.getPath(), ((List<?>) ((Map<?, ?>) page.await("c")).get("filePaths")).get(0));
    }

    @Test
    public void fileModulePicksOpensAndChecksFiles() throws Exception {
        Page page = WeexPageTest.openPage("files", "// files");
        ShadowActivity screen = shadowOf(page.activity);
        File doc = file(page.activity, "plan.pdf", "%PDF-1.4");
        // selectFile takes only a success id and an error id.
        page.instance.callModule("FileModule", "selectFile", "[\"s\", \"se\"]");
        Intent picker = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        screen.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        assertEquals(doc.getPath(), page.await("s"));

        // openFile must hand the file to a viewer as a content uri with a type taken from the
        // file, not as the raw path.
        page.instance.callModule("FileModule", "openFile", "[\"" + doc.getPath() + "\", {}, \"o\", \"oe\"]");
        // Read from the application shadow because the viewer is started as a plain activity, not
        // for a result.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        // An empty path takes the error callback oe2, which gets a fixed message.
        page.instance.callModule("FileModule", "openFile", "[\"\", {}, \"o2\", \"oe2\"]");
        assertEquals("Empty uri.", page.await("oe2"));
        // exist takes a single callback id and answers with a Boolean.
        page.instance.callModule("FileModule", "exist", "[\"" + doc.getPath() + ".gone\", \"x\"]");
        assertEquals(Boolean.FALSE, page.await("x"));
    }

    @Test
    public void fileTransferUploadsOnceAtATimeAndCancels() throws Exception {
        Page page = WeexPageTest.openPage("sender", "// sender");
        File doc = file(page.activity, "note.txt", "hello upload");
        // The first response delays its headers by 3 s, keeping the first upload in flight through
        // the second call and the cancel; the second response serves the upload made after the
        // cancel.
        MockWebServer web = new MockWebServer();
        web.enqueue(new MockResponse().setBody("stored").setHeadersDelay(3, TimeUnit.SECONDS));
        web.enqueue(new MockResponse().setBody("stored"));
        web.start();
        try {
            String url = web.url("/upload").toString();
            // The shared argument prefix is the file uri, the target url, empty options and
            // progress id "p"; each call appends its own success and error ids.
            String args = "[\"file://" + doc.getPath() + "\", \"" + url + "\", {}, \"p\", ";
            page.instance.callModule("FileTransferModule", "upload", args + "\"s1\", \"e1\"]");
            // Made while the first upload to the same url is still waiting, so it fails at once on
            // e2.
            page.instance.callModule("FileTransferModule", "upload", args + "\"s2\", \"e2\"]");
            assertEquals("Already uploading.", ((ErrorInfo) page.await("e2")).message);
            // Cancelling by url makes the first call fail on e1 without ever reaching s1.
            page.instance.callModule("FileTransferModule", "cancelUpload", "[\"" + url + "\"]");
            assertNotNull(page.await("e1")); // the cancelled call fails
            // s1 has no value in page.callbacks, so the success callback was never used.
            assertNull(page.callbacks.get("s1"));

            page.instance.callModule("FileTransferModule", "upload", args + "\"s3\", \"e3\"]");
            UploadSuccessInfo done = (UploadSuccessInfo) page.await("s3");
            assertEquals(200, done.statusCode);
            assertEquals("stored", done.data);
            RecordedRequest sent = null; // the last request that reached the server
            // Drains every recorded request, waiting up to 2 s for each, and keeps the last. The
            // delayed first request may also have reached the server, so only the final one is
            // checked.
            for (RecordedRequest r; (r = web.takeRequest(2, TimeUnit.SECONDS)) != null; )
                sent = r;
            // The upload is sent as multipart form data, carrying the file's name as the filename
            // and its text in the body.
            assertTrue(sent.getHeader("Content-Type").startsWith("multipart/form-data"));
            String body = sent.getBody().readUtf8();
            // The body is passed as the message so that a failure shows what was sent.
            assertTrue(body, body.contains("filename=\"note.txt\"") && body.contains("hello upload"));
        } finally {
            web.shutdown();
        }
    }

    @Test
    public void fileTransferSavesADownloadWhoseNameTheServerQuotes() throws Exception {
        Page page = WeexPageTest.openPage("reader", "// reader");
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MockWebServer web = new MockWebServer();
        // The server quotes the file name, and the saved file must be named without the quotes.
        web.enqueue(new MockResponse().setHeader("Content-Disposition", "attachment; filename=\"report.pdf\"").setBody("%PDF-1.4"));
        web.start();
        try {
            String dir = page.activity.getFilesDir().getPath();
            // The arguments are the url, options with a saveDir in the app's files directory, then
            // the progress, success and error ids.
            page.instance.callModule("FileTransferModule", "download",
                    "[\"" + web.url("/files/report.pdf") + "\", {\"saveDir\":\"" + dir + "\"}, \"p\", \"s\", \"e\"]");
            DownloadSuccessInfo saved = (DownloadSuccessInfo) page.await("s");
            assertNotNull(saved);
            assertEquals(new File(dir, "report.pdf").getPath(), saved.savePath);
            // 8 is the length of "%PDF-1.4", the whole body.
            assertEquals(8, new File(dir, "report.pdf").length());
        } finally {
            web.shutdown();
        }
    }

    @Test
    public void sqliteTransactionsRollBackAndClosedDatabasesRefuse() throws Exception {
        Page page = WeexPageTest.openPage("books", "// books");
        // Databases are named by file name and opened before use; each call supplies a success id
        // and an error id.
        page.instance.callModule("SQLiteModule", "open", "[\"books.db\", \"o\", \"oe\"]");
        page.instance.callModule("SQLiteModule", "execSQL", "[\"books.db\", \"create table b(n text, a integer)\", \"c\", \"ce\"]");
        // The second statement names a table that does not exist, so the first insert must be
        // rolled back with it.
        page.instance.callModule("SQLiteModule", "transaction",
                "[\"books.db\", [\"insert into b values('x', 1)\", \"insert into nowhere values(1)\"], \"t\", \"te\"]");
        assertTrue(String.valueOf(page.await("te")).contains("no such table"));
        page.instance.callModule("SQLiteModule", "execQuery", "[\"books.db\", \"select * from b\", \"q\", \"qe\"]");
        // containsKey is true but the value is null: the query's success callback was called with
        // null rather than a row list for the empty table.
        assertTrue(page.callbacks.containsKey("q"));
        assertNull(page.callbacks.get("q")); // rolled back: no rows

        // insert takes a column map. update and delete take a raw SQL where clause and answer with
        // the number of rows affected, which is 1 here because only the 'y' row exists.
        page.instance.callModule("SQLiteModule", "insert", "[\"books.db\", \"b\", {\"n\":\"y\",\"a\":2}, \"i\", \"ie\"]");
        page.instance.callModule("SQLiteModule", "update", "[\"books.db\", \"b\", {\"a\":5}, \"n = 'y'\", \"u\", \"ue\"]");
        assertEquals(1, page.await("u"));
        page.instance.callModule("SQLiteModule", "delete", "[\"books.db\", \"b\", \"a = 5\", \"d\", \"de\"]");
        assertEquals(1, page.await("d"));
        // After close, the same name is refused even though the database file remains, and the
        // error message names it.
        page.instance.callModule("SQLiteModule", "close", "[\"books.db\", \"x\", \"xe\"]");
        page.instance.callModule("SQLiteModule", "delete", "[\"books.db\", \"b\", \"\", \"d2\", \"de2\"]");
        assertEquals("database not open: books.db", page.await("de2"));
    }

    @Test
    public void sqliteGivesBackWholeMillisecondTimestamps() throws Exception {
        Page page = WeexPageTest.openPage("stamps", "// stamps");
        page.instance.callModule("SQLiteModule", "open", "[\"stamps.db\", \"o\", \"oe\"]");
        page.instance.callModule("SQLiteModule", "execSQL", "[\"stamps.db\", \"create table s(at integer)\", \"c\", \"ce\"]");
        // 1700000000123 is beyond the int range and has more digits than a float holds, so the
        // query must carry it without narrowing.
        page.instance.callModule("SQLiteModule", "execSQL", "[\"stamps.db\", \"insert into s values(1700000000123)\", \"i\", \"ie\"]");
        page.instance.callModule("SQLiteModule", "execQuery", "[\"stamps.db\", \"select at from s\", \"q\", \"qe\"]");
        Map<?, ?> row = (Map<?, ?>) ((List<?>) page.await("q")).get(0);
        // Number.longValue accepts whatever numeric type the module returns, so only the value is
        // compared.
        assertEquals(1700000000123L, ((Number) row.get("at")).longValue());
    }

    @Test
    public void appModuleShowsDialogsAndCallsWithPermission() throws Exception {
        Page page = WeexPageTest.openPage("desk", "// desk");
        // hideLoading must dismiss this same dialog, which is why the reference is kept and
        // checked afterwards.
        page.instance.callModule("AppModule", "showLoading", "[{\"title\":\"Saving\"}]");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertNotNull(findText(loading.getWindow().getDecorView(), "Saving"));
        page.instance.callModule("AppModule", "hideLoading", "[]");
        assertFalse(loading.isShowing());
        // showError opens a dialog of its own, read as the latest one.
        page.instance.callModule("AppModule", "showError", "[{\"title\":\"Not saved\"}]");
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Not saved"));

        // Without CALL_PHONE the call only requests the permission, which shows up both as the
        // activity's last request and as a started permission-request activity.
        page.instance.callModule("AppModule", "call", "[\"10086\"]");
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        grant(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, the same call starts ACTION_CALL with a tel: uri built
        // from the number.
        page.instance.callModule("AppModule", "call", "[\"10086\"]");
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void pickerModulePicksADateAndAnItem() throws Exception {
        Page page = WeexPageTest.openPage("dates", "// dates");
        // The format yyyy-MM opens the dialog under the tag year_month, and the value comes back
        // in that format.
        Map<?, ?> date = pickDate(page, "yyyy-MM", "2024-03", "year_month");
        assertEquals("success", date.get("result"));
        assertEquals("2024-03", date.get("data"));

        // Items with preselected index 0. The tap at position 1 ("blue") is returned as the index,
        // not the text.
        page.instance.callModule("picker", "pick", "[{\"items\":[\"red\",\"blue\"],\"index\":0}, \"p\"]");
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(list).performItemClick(1);
        assertEquals(1, ((Map<?, ?>) page.await("p")).get("data"));
    }

    /** Opens the date picker with the given format and value (its dialog under the tag) and taps Sure. */
    static Map<?, ?> pickDate(Page page, String format, String value, String tag) throws Exception {
        // The format and value are put into the JSON unescaped, so they must not contain quotes;
        // the result goes to callback id "d".
        page.instance.callModule("picker", "pickDate", "[{\"format\":\"" + format + "\",\"value\":\"" + value + "\"}, \"d\"]");
        // The picker is a DialogFragment added by a transaction, and running pending transactions
        // makes it findable by tag at once.
        page.activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment picker = (DialogFragment) page.activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The confirm button is found by its exact text, "Sure".
        findText(picker.getDialog().getWindow().getDecorView(), "Sure").performClick();
        return (Map<?, ?>) page.await("d");
    }

    @Test
    public void aPastDateCanBePickedInAnotherFormat() throws Exception {
        Page page = WeexPageTest.openPage("dates", "// dates");
        // A date far back, given day first, comes back in the same format.
        assertEquals("06/05/2010", pickDate(page, "dd/MM/yyyy", "06/05/2010", "year_month_day").get("data"));
    }

    @Test
    public void scannerModuleHandsTheScannedTextToThePage() throws Exception {
        Page page = WeexPageTest.openPage("scan", "// scan");
        // Options, then success id "s" and error id "s-e".
        page.instance.callModule("ScannerModule", "scanQRCode", "[{}, \"s\", \"s-e\"]");
        Intent scan = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.CaptureActivity", scan.getComponent().getClassName());
        // The scanner returns its text in the "result" extra, and the page gets it unchanged.
        shadowOf(page.activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "ORDER-7"));
        assertEquals("ORDER-7", page.await("s"));
    }

    @Test
    public void webSocketOfAPageTalksThroughTheAppsAdapter() throws Exception {
        Page page = WeexPageTest.openPage("chatty", "// chatty");
        MockWebServer web = new MockWebServer();
        // The server side echoes each text message with the prefix "echo " and answers a close by
        // closing with the same code and reason, so the client's close event carries both.
        web.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket ws, String text) {
                ws.send("echo " + text);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(code, reason);
            }
        }));
        web.start();
        try {
            // Handlers are registered as callback ids before the socket is created, so the open
            // event has a target; these ids are awaited below.
            page.instance.callModule("webSocket", "onopen", "[\"open\"]");
            page.instance.callModule("webSocket", "onmessage", "[\"message\"]");
            page.instance.callModule("webSocket", "onclose", "[\"closed\"]");
            page.instance.callModule("webSocket", "WebSocket", "[\"ws://" + web.getHostName() + ":" + web.getPort() + "/live\", \"\"]");
            assertNotNull(page.await("open"));
            page.instance.callModule("webSocket", "send", "[\"hi\"]");
            assertEquals("echo hi", ((Map<?, ?>) page.await("message")).get("data"));
            // The close code is passed as the string "1000", yet the closed event must report it
            // as the integer 1000.
            page.instance.callModule("webSocket", "close", "[\"1000\", \"bye\"]");
            Map<?, ?> closed = (Map<?, ?>) page.await("closed");
            assertEquals(1000, closed.get("code"));
            assertEquals("bye", closed.get("reason"));
        } finally {
            web.shutdown();
        }
    }
}
