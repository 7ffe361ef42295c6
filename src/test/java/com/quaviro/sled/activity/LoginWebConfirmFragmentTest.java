/*
 * Checks desktop QR-code login from the phone: a key handed to the auth module opens a confirm
 * screen in NormalFragmentActivity, and pressing its confirm button records the user against that
 * key on the server. The first test passes the key directly with loginByQcode; the second goes
 * through the scan screen, feeding it a generated QR picture as if picked from the album, and only
 * checks that the confirm screen is opened with the decoded key. Both wait in bounded loops that
 * alternate idling the main looper with real sleeps, so work on other threads can finish and post
 * back.
 */
package com.quaviro.sled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.module.ModuleApiManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import standin.server.SsoRoutes;

/** Confirming a QR-code login of a desktop: the scanned key is registered with the login ticket, then confirmed. */
@RunWith(RobolectricTestRunner.class)
public class LoginWebConfirmFragmentTest {

    @Test
    public void scannedDesktopLoginIsConfirmed() throws Exception {
        MainActivity main = TestApp.login();
        ModuleApiManager.getAuthApi().loginByQcode(main, "desk-key-1");
        // The confirm screen is found through the Intent started for NormalFragmentActivity, and
        // TestApp.start creates it so its view tree exists.
        Activity confirm = TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 5));
        View button = confirm.getWindow().getDecorView().findViewWithTag("confirm");
        // Up to 100 rounds of advancing the looper 200 ms and sleeping 100 ms of real time let the
        // scan reply arrive and enable the button; the assert after the loop reports a timeout.
        for (int i = 0; i < 100 && !button.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        assertTrue("the scan was not taken", button.isEnabled());
        button.performClick();
        // The same bounded wait, here until the confirm screen finishes after the confirm request.
        for (int i = 0; i < 100 && !confirm.isFinishing(); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        // The server's record for the key must show status "1" and TestApp.USER_ID, proving the
        // confirm reached the server for this user.
        JSONObject code = SsoRoutes.qrCodes(TestApp.server()).get("desk-key-1");
        assertEquals("1", code.getString("status"));
        assertEquals(TestApp.USER_ID, code.getString("userId"));
        assertTrue(confirm.isFinishing());
    }

    /**
     * Native graphics mode makes Bitmap hold real pixels and write a real PNG, so the picture file
     * carries the QR code the scan screen has to decode.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loginCodeScannedFromTheMeTabIsHandedOn() throws Exception {
        MainActivity main = TestApp.login();
        ModuleApiManager.getSettingApi().goScanActivity(main); // Me tab, 扫一扫
        Activity scan = TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 5));
        // the user picks a picture of a desktop's login code
        BitMatrix code = new QRCodeWriter().encode("link://cgi-bin/login/qrcode?key=desk-key-2", BarcodeFormat.QR_CODE, 240, 240);
        // Each module of the 240 by 240 matrix becomes one pixel, black where get(x, y) is true
        // and white elsewhere.
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++)
            for (int y = 0; y < 240; y++)
                bitmap.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
        // The picture goes in the scan screen's cache dir and comes back as a file Uri, which the
        // scan screen then has to read and decode itself.
        File picture = new File(scan.getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<View> buttons = new ArrayList<>();
        // The first view showing that label is pressed; it starts an activity for a result, which
        // is then answered below.
        scan.getWindow().getDecorView().findViewsWithText(buttons, "从相册选择", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        // The pending request is answered as a picker would, with RESULT_OK and the file Uri,
        // which hands the picture to the scan screen.
        ShadowActivity.IntentForResult pick = shadowOf(scan).getNextStartedActivityForResult();
        shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Intent confirm = TestApp.waitFor(NormalFragmentActivity.class, 5);
        // Only the started Intent is checked: the fragment class and the key show that the decoded
        // link was routed to the confirm fragment.
        assertEquals(LoginWebConfirmFragment.class.getName(), confirm.getStringExtra(NormalFragmentActivity.EXTRA_FRAGMENT_CLASS));
        assertEquals("desk-key-2", confirm.getStringExtra("key"));
    }
}
