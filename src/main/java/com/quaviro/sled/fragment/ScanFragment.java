/*
 * Lets the user pick an image, reads a QR code from it with ZXing and acts on the text. pick
 * starts the system picker and onActivityResult receives the chosen image. decode turns the image
 * into text, and handleResult shows that text, then opens, invokes or confirms it depending on its
 * form. resultView is created in createContentView and must exist before any result arrives.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.service.action.ActionInvokerManager;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads a QR code from a picture the user chooses (e.g. a screenshot of the code). The text is
 * shown; a web address is opened in the in-app browser, an action is invoked and a login QR code
 * is confirmed, as the app's scan (BuiltInActionBusiness.scanQRCodeCore) does.
 */
public class ScanFragment extends SimplePageFragment {
    /**
     * Request code that lets onActivityResult match the picker's answer to this page's own
     * request.
     */
    protected static final int REQUEST_PICK = 0x5c1;
    protected TextView resultView;

    @Override
    protected String getDefaultTitle() {
        return "扫一扫";
    }

    @Override
    protected View createContentView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(16), dp(40), dp(16), dp(16));
        TextView tip = new TextView(context);
        tip.setText("选择包含二维码的图片进行识别");
        tip.setTextColor(0xFF666666);
        tip.setGravity(Gravity.CENTER);
        layout.addView(tip);
        createButton(context, layout, "从相册选择", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick();
            }
        });
        resultView = new TextView(context);
        // Selectable so the user can copy a decoded text that is not a link, an action or a login
        // code.
        resultView.setTextIsSelectable(true);
        resultView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        resultView.setPadding(0, dp(24), 0, 0);
        layout.addView(resultView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    protected void pick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            toast("没有可用的相册");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request's result or a reply without an image URI is ignored,
        // which leaves the previous text on screen.
        if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        String text = decode(data.getData());
        if (TextUtils.isEmpty(text)) {
            resultView.setText("未识别到二维码");
            return;
        }
        handleResult(text);
    }

    /**
     * The text of the first QR code in the picture, or null.
     */
    protected String decode(Uri uri) {
        try {
            InputStream in = getActivity2().getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Sampling by 2 halves each side, so a 1080 x 1920 screenshot is decoded as 540 x 960,
            // and the pixel array holds 518,400 ints instead of 2,073,600.
            options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (in != null) in.close();
            if (bitmap == null) return null;
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            // MultiFormatReader throws when it finds no code. The catch below turns that, like an
            // unreadable stream, into null, which the caller shows as no code found.
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result == null ? null : result.getText();
        } catch (Exception e) {
            return null;
        }
    }

    protected void handleResult(String text) {
        resultView.setText(text);
        // Only the prefix tests are case-insensitive; the original text is what gets opened or
        // invoked.
        String lower = text.toLowerCase();
        try {
            // The order matters: a web address is opened before the action test runs. Text that
            // matches none of the three forms is only displayed.
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                startActivity(LinkWebviewActivity.createIntent(getActivity2(), "", text, true));
            } else if (ActionInvokerManager.isAction(text)) {
                ActionInvokerManager.invoke(getActivity2(), text, new HashMap<String, String>(), null, null);
            } else if (lower.startsWith("link://cgi-bin/login/qrcode")) {
                // For a login code, the value of its key parameter is passed to the auth module's
                // QR login.
                ModuleApiManager.getAuthApi().loginByQcode(getActivity2(), RequestContext.getUrlParams(text).get("key"));
            }
        } catch (Exception e) {
            // A failure while opening or invoking is shown as a toast, and the page stays open.
            e.printStackTrace();
            toast(e.toString());
        }
    }
}
