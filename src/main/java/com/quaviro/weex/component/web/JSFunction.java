/*
 * Bridges JavaScript in the web page to the Weex component: the page calls sendWebData with a key
 * and data, and the pair is logged and fired as an onWebviewData event on the UI thread.
 */
package com.quaviro.weex.component.web;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

public class JSFunction {
    private Context mContext;
    private BGWebView mWebView;
    private BGWebComponent mComponent;
    private String TAG = getClass().getName();

    public JSFunction(Context context, BGWebView webView, BGWebComponent component) {
        this.mContext = context;
        this.mWebView = webView;
        mComponent = component;
    }

    /**
     * 发送页面H5数据
     */
    @JavascriptInterface
    public void sendWebData(String key, String data) {
        // JavaScript interface methods run on a background thread, so the event is posted through
        // runOnUiThread, which requires mContext to be an Activity.
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("key", key);
        params.put("data", data);
        Log.d(TAG, params.toString());

        ((Activity) mContext).runOnUiThread(new Thread() {
            @Override
            public void run() {
                mComponent.fireEvent("onWebviewData", params);
            }
        });

    }

}
