/*
 * Reads QR codes from a local image file or a bitmap with ZXing and acts on the decoded text.
 * decodeImage loads the file through BGImageLoader, copies its pixels into an RGBLuminanceSource,
 * binarizes them with HybridBinarizer and decodes with QRCodeReader. It returns null when nothing
 * is found. handlerResult shows a toast for null; otherwise it passes HTTP(S) URLs wrapped as an
 * OpenUrl action, and any other text unchanged, to the discovery module API.
 */
package com.quaviro.sled.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.module.ModuleApiManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import java.util.Hashtable;

public class QDecoderHandler {
	
	public static Result decodeImage(String url) {
		// The plain file path is wrapped in the loader's file scheme before loading.
		Bitmap bm = BGImageLoader.getInstance().loadImageSync(ImageDownloader.Scheme.FILE.wrap(url));
		// image could not be loaded: treat as "no QR code found"
		if (bm == null) {
			return null;
		}
		return decodeImage(bm);
	}
	
	public static Result decodeImage(Bitmap scanBitmap) {
        Hashtable<DecodeHintType, String> hints = new Hashtable<>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8"); 
        hints.put(DecodeHintType.TRY_HARDER, "1"); // stock zxing has no SAFE_SKIP_SCAN_DISABLE; TRY_HARDER also scans every row

        int lwidth=scanBitmap.getWidth();
        int lheight=scanBitmap.getHeight();
        // One ARGB int per pixel, so a 1000 x 1000 image needs 1,000,000 ints, about 4 MB.
        int[] lPixels=new int[lwidth * lheight];
        scanBitmap.getPixels(lPixels, 0, lwidth, 0, 0, lwidth, lheight);
        RGBLuminanceSource rgbLuminanceSource = new RGBLuminanceSource(lwidth, lheight, lPixels);
        
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(rgbLuminanceSource));
        QRCodeReader reader = new QRCodeReader(); 
        Result result = null;
        try {
        	// When no code is found the reader throws; the exception is printed and null is
        	// returned.
        	result = reader.decode(binaryBitmap, hints);
        } catch (Exception e) {
			e.printStackTrace();
		}
        return result;
	}
	
	public static void handlerResult(Context context, Result result) {
		if(null == result) {
			Toast.makeText(context, UITools.getLocaleTextResource(R.string.no_qr_code_retry), Toast.LENGTH_LONG).show();
		} else {
			handlerResult(context, result.getText());
		}
	}
	
	public static void handlerResult(Context context, String result) {
		try{
			if(result.toLowerCase().startsWith("http://") || result.toLowerCase().startsWith("https://")) {
				String actionParams = "[OpenUrl]\nurl=" + result;
				ModuleApiManager.getDiscoveryApi().invoke(context, actionParams, null);
			} else {
				ModuleApiManager.getDiscoveryApi().invoke(context, result, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If the discovery call throws, the raw decoded text is shown as a toast instead.
			BaseApplication.Instance.postToast(result, Toast.LENGTH_LONG);
		}
	}
	
	public static void tryHandlerImage(Context context, final Bitmap bitmap) {
		handlerResult(context, decodeImage(bitmap));
	}
	
	public static void tryHandlerImage(Context context, final String url) {
		handlerResult(context, decodeImage(url));
	}
}
