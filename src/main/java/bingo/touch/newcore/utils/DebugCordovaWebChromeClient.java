/*
 * Sits between Cordova and another WebChromeClient as a logging pass-through. Each overridden
 * callback writes its arguments through LogPrint.debug, then calls the same method on the wrapped
 * client and returns its result unchanged. getValueCallback differs: it uses the wrapped client's
 * callback only when that client is itself a CordovaChromeClient. Each logging callback
 * dereferences the wrapped client, so it must be non-null before the WebView starts calling in.
 */
package bingo.touch.newcore.utils;

import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quaviro.sled.util.LogPrint;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;

/**
 * Wraps another WebChromeClient like DebugCordovaWebViewClient does: every callback is logged at debug
 * level under TAG, then forwarded with the same arguments, and the wrapped client's answer is returned.
 */
public class DebugCordovaWebChromeClient extends CordovaChromeClient {

    protected static final String TAG = "DebugWebChromeClient";
    /**
     * The client that does the real work. Callbacks not overridden here go to the
     * CordovaChromeClient superclass instead.
     */
    protected WebChromeClient coreWebChromeClient;

    public DebugCordovaWebChromeClient(CordovaInterface cordova,
                                       CordovaWebView view,
                                       WebChromeClient coreWebChromeClient) {
        super(cordova, view);
        this.coreWebChromeClient = coreWebChromeClient;
    }

    @Override
    public ValueCallback<Uri> getValueCallback() {
        // Only a Cordova client has a file-upload value callback to share. Any other wrapped
        // client, or null, falls back to this instance's own.
        if (coreWebChromeClient instanceof CordovaChromeClient) {
            return ((CordovaChromeClient) coreWebChromeClient).getValueCallback();
        }
        return super.getValueCallback();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The arguments are joined with "|" and a newline, so each one lands on its own log line.
        LogPrint.debug(TAG, String.format("onProgressChanged:%s|\n%s", view, newProgress));
        coreWebChromeClient.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        LogPrint.debug(TAG, String.format("onReceivedTitle:%s|\n%s", view, title));
        coreWebChromeClient.onReceivedTitle(view, title);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        LogPrint.debug(TAG, String.format("onJsAlert:%s|\n%s|\n%s", view, url, message));
        // The returned boolean decides whether the WebView shows its own dialog, so the wrapped
        // client's answer passes through untouched. That client also receives the JsResult to
        // confirm or cancel.
        return coreWebChromeClient.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        LogPrint.debug(TAG, String.format("onJsConfirm:%s|\n%s|\n%s", view, url, message));
        return coreWebChromeClient.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        LogPrint.debug(TAG, String.format("onJsPrompt:%s|\n%s|\n%s|\n%s", view, url, message, defaultValue));
        return coreWebChromeClient.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Logs only the message text, and checks for a null message before reading it.
        LogPrint.debug(TAG, String.format("onConsoleMessage:%s", consoleMessage == null ? null : consoleMessage.message()));
        return coreWebChromeClient.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The wrapped client receives the callback and decides whether to grant the origin.
        LogPrint.debug(TAG, String.format("onGeolocationPermissionsShowPrompt:%s", origin));
        coreWebChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        LogPrint.debug(TAG, String.format("onShowFileChooser:%s|\n%s", webView, fileChooserParams));
        // The wrapped client receives the upload callback and has to answer it whenever it returns
        // true.
        return coreWebChromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }
}
