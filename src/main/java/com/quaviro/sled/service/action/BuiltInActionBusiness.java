/*
 * Launches the QR scanner activity and routes what it reads. Callers choose the mode: raw text
 * goes straight to successCallback, or handled text opens URLs, runs actions through
 * ActionInvokerManager, or logs in from a login link. failCallback receives cancels and
 * exceptionCallback receives errors.
 */
package com.quaviro.sled.service.action;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UnitConverter;
import com.google.zxing.CaptureActivity;

import java.util.HashMap;
import java.util.Properties;

public class BuiltInActionBusiness {

    public static void scanQRCodeCore(CMBaseActivity context, boolean isHandleResult, boolean onlyHandleLogin,
                                  Properties params, Object extra,
                                  final Method.Action1<String> successCallback, final Method.Action1<String> failCallback, final Method.Action1<String> exceptionCallback) {
        try {
            Intent intent = new Intent(context, CaptureActivity.class);
            intent.setAction("com.google.zxing.client.android.SCAN");
            // The scan box is a 200dp square converted to pixels for this screen.
            int scanSize = UnitConverter.dip2px(context, 200);
            intent.putExtra("SCAN_HEIGHT", scanSize);
            intent.putExtra("SCAN_WIDTH", scanSize);
            context.startActivityForResult(intent, context.new ActivityResultAction() {
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    try {
                        // Cancel reports "cancel" to failCallback; an empty result reports "" to
                        // successCallback.
                        if (resultCode == Activity.RESULT_CANCELED) {
                            if (failCallback != null)
                                failCallback.invoke("cancel");

                            return;
                        }

                        String result = data.getStringExtra("result");

                        if (TextUtils.isEmpty(result)) {
                            if (successCallback != null)
                                successCallback.invoke("");

                            return;
                        }

                        // When isHandleResult is false, the raw text is returned. With
                        // onlyHandleLogin, only text starting with the login link prefix is
                        // handled and anything else is returned raw; prefix tests ignore case.
                        if (!isHandleResult) {
                            if (successCallback != null)
                                successCallback.invoke(result);
                        } else if (onlyHandleLogin && !result.toLowerCase().startsWith("link://cgi-bin/login/qrcode")) {
                            if (successCallback != null)
                                successCallback.invoke(result);
                        } else {
                            // Order matters: http or https text opens as a URL before the action
                            // check, and text that is neither a URL, an action nor a login link is
                            // returned raw.
                            if (result.toLowerCase().startsWith("http://") || result.toLowerCase().startsWith("https://")) {
                                String actionParams = "[OpenUrl]\nurl=" + result;
                                ModuleApiManager.getDiscoveryApi().invoke(context, actionParams, null);
                            } else if (ActionInvokerManager.isAction(result)){
                                // The scan's own params become defaults for the scanned action,
                                // passed with the same extra and no listener.
                                ActionInvokerManager.invoke(context, result, new HashMap(params), extra, null);
                            } else if (result.toLowerCase().startsWith("link://cgi-bin/login/qrcode")) {
                                // The key query parameter of the login link is passed to
                                // loginByQcode.
                                String cookie = RequestContext.getUrlParams(result).get("key");
                                ModuleApiManager.getAuthApi().loginByQcode(context, cookie);
                            } else {
                                if (successCallback != null)
                                    successCallback.invoke(result);
                            }
                        }
                    } catch (Exception e) {
                        // Errors while handling the result reach exceptionCallback as
                        // e.toString().
                        e.printStackTrace();
                        if(exceptionCallback != null) {
                            exceptionCallback.invoke(e.toString());
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if(exceptionCallback != null) {
                exceptionCallback.invoke(e.toString());
            }
        }
    }
}
