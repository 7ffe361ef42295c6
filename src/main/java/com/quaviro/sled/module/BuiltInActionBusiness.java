/*
 * Launches the ZXing capture screen and routes the scanned text. The result comes back later
 * through the activity's ActivityResultAction callback, not as a return value. With isHandleResult
 * false, the decoded text goes straight to successCallback. With it true, the text is dispatched
 * by content: web addresses open through the discovery module, action strings run through
 * ActionInvokerManager, login QR links start a QR login, and anything else falls back to
 * successCallback. Cancellation and empty scans go to failCallback, and exceptions go to
 * exceptionCallback as their toString text.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.service.action.ActionInvokerManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.google.zxing.CaptureActivity;

import java.util.HashMap;
import java.util.Properties;

public class BuiltInActionBusiness {

    /**
     * 扫一扫二维码
     */
    public static void scanQRCodeCore(final  CMBaseActivity context,
                                      final boolean isHandleResult,
                                      final Properties params,
                                      final Object allParams,
                                      final Method.Action1<String> successCallback,
                                      final Method.Action1<String> failCallback,
                                      final Method.Action1<String> exceptionCallback)
    {
        try {
                            Intent intent = new Intent(context, CaptureActivity.class);
                            intent.setAction("com.google.zxing.client.android.SCAN");
                            // The same pixel value is used for both height and width, which gives
                            // a square scan frame of 200 dp on any screen density.
                            int size = UnitConverter.dip2px(context, 200);
                            intent.putExtra("SCAN_HEIGHT", size);
                            intent.putExtra("SCAN_WIDTH", size);
                            context.startActivityForResult(intent, context.new ActivityResultAction() {
                                public void run(Integer requestCode, Integer resultCode, Intent data) {
                                    try {
                                        // Only RESULT_CANCELED counts as a cancel. Any other
                                        // result code is treated as a finished scan and reads the
                                        // result extra from data, so a failure there lands in the
                                        // catch below.
                                        if (resultCode == Activity.RESULT_CANCELED) {
                                            if (failCallback != null) {
                                                failCallback.invoke("cancel");
                                            }
                                        } else {
                                            String result = data.getStringExtra("result");
                                            if (TextUtils.isEmpty(result)) {
                                                if (failCallback != null) {
                                                    failCallback.invoke(UITools.getLocaleTextResource(R.string.scan_nothing));
                                                }
                                            } else {
                                                if (!isHandleResult) {
                                                    if (successCallback != null) {
                                                        successCallback.invoke(result);
                                                    }
                                                } else if (!result.toLowerCase().startsWith("http://") && !result.toLowerCase().startsWith("https://")) {
                                                    if (ActionInvokerManager.isAction(result)) {
                                                        ActionInvokerManager.invoke(context, result, new HashMap(params), allParams, null);
                                                    } else if (result.toLowerCase().startsWith("link://cgi-bin/login/qrcode")) {
                                                        String key = RequestContext.getUrlParams(result).get("key");
                                                        ModuleApiManager.getAuthApi().loginByQcode(context, key);
                                                    } else if (successCallback != null) {
                                                        successCallback.invoke(result);
                                                    }
                                                } else {
                                                    // Wraps the address in the bracketed-section action
                                                    // format, so the discovery module opens it like any
                                                    // other OpenUrl action.
                                                    String actionParams = "[OpenUrl]\nurl=" + result;
                                                    ModuleApiManager.getDiscoveryApi().invoke(context, actionParams, null);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (exceptionCallback != null) {
                                            exceptionCallback.invoke(e.toString());
                                        }
                                    }
                                }
                            });
        } catch (Exception e) {
            e.printStackTrace();
            if (exceptionCallback != null) {
                exceptionCallback.invoke(e.toString());
            }
        }
    }
}
