/* Stand-in for the Cordova 2.x API (not served): the web view client that tells the host about page loads and errors. */
package org.apache.cordova;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.LOG;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaWebViewClient extends WebViewClient {
    private static final String TAG = "CordovaWebViewClient";

    protected CordovaInterface cordova;
    protected CordovaWebView appView;

    public CordovaWebViewClient(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
        if (view != null) {
            view.setCordova(cordova);
        }
    }

    public void setWebView(CordovaWebView view) {
        this.appView = view;
        if (view != null) {
            view.setCordova(cordova);
        }
    }

    /** tel:, sms:, mailto:, geo: and market: go to the system; others load here. */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Any other URL returns false here, so the web view always loads it itself; Cordova's own
        // client also lets plugins claim a URL and can send ones outside its whitelist to the
        // system browser.
        if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:")
                || url.startsWith("geo:") || url.startsWith("market:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                cordova.getActivity().startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                LOG.e(TAG, "Error with " + url + ": " + e.toString());
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (appView != null) {
            appView.postMessage("onPageStarted", url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (appView != null) {
            appView.postMessage("onPageFinished", url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LOG.d(TAG, "onReceivedError: Error code=" + errorCode + " Description=" + description + " URL=" + failingUrl);
        JSONObject data = new JSONObject();
        try {
            data.put("errorCode", errorCode);
            data.put("description", description);
            data.put("url", failingUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (appView != null) {
            appView.postMessage("onReceivedError", data);
        }
    }
}
