/* Stand-in for the Cordova 2.x API (not served): the chrome client; carries the page's prompt bridge to the plugins; file choosers return through the host's onActivityResult (request 5173). */
package org.apache.cordova;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.LOG;
import org.json.JSONArray;
import org.json.JSONException;

public class CordovaChromeClient extends WebChromeClient {
    public static final int FILECHOOSER_RESULTCODE = 5173;

    protected CordovaInterface cordova;
    protected CordovaWebView appView;
    public ValueCallback<Uri> mUploadMessage;

    public CordovaChromeClient(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    public CordovaChromeClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
    }

    public void setWebView(CordovaWebView view) {
        this.appView = view;
    }

    /**
     * The page's prompt bridge: prompt(argsJson, "gap:" + JSON.stringify([service, action, callbackId, async]))
     * runs the action; other "gap" prompts (bridge mode, polling) are answered with "".
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (defaultValue != null && defaultValue.startsWith("gap:") && appView != null) {
            try {
                JSONArray array = new JSONArray(defaultValue.substring(4));
                appView.pluginManager.exec(array.getString(0), array.getString(1), array.getString(2), message);
            } catch (JSONException e) {
                LOG.e("CordovaChromeClient", "bad gap prompt", e);
            }
            // Cordova confirms this prompt with what the exec call returns, the messages queued
            // for the page; this stub always confirms with an empty string.
            result.confirm("");
            return true;
        }
        if (defaultValue != null && defaultValue.startsWith("gap")) {
            // Cordova answers a poll prompt with the pending messages and sets the bridge mode on
            // a bridge-mode prompt; here every such prompt only gets an empty string.
            result.confirm("");
            return true;
        }
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    /** The callback of the file chooser that is open (null when none). */
    public ValueCallback<Uri> getValueCallback() {
        return mUploadMessage;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openFileChooser(uploadMsg, "*/*");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(acceptType == null || acceptType.length() == 0 ? "*/*" : acceptType);
        cordova.getActivity().startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
    }

    /** Picks an image for an &lt;input type=file accept="image/*"&gt;. */
    public void onLinkShowImageFileChooser(WebView webView, ValueCallback<Uri> uploadMsg, FileChooserParams fileChooserParams) {
        openFileChooser(uploadMsg, "image/*");
    }

    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        String type = null;
        if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0) {
            type = fileChooserParams.getAcceptTypes()[0];
        }
        openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                filePathCallback.onReceiveValue(value == null ? new Uri[0] : new Uri[]{value});
            }
        }, type);
        return true;
    }
}
