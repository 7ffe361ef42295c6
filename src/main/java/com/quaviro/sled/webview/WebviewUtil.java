/*
 * Runs a script in a WebView, through a javascript: URL before KitKat and through
 * evaluateJavascript with no result callback from KitKat on.
 */
package com.quaviro.sled.webview;

import android.os.Build;
import android.webkit.WebView;

public class WebviewUtil {
    public static void evaluateJavascript(WebView webView, String js){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            webView.loadUrl("javascript:"+js, null);
        }else{
            webView.evaluateJavascript(js, null);
        }
    }
}
