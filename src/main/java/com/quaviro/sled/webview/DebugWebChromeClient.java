/*
 * Wraps another WebChromeClient and forwards every overridden callback to it with the same
 * arguments. On the way it logs only the page title, JavaScript alerts and console messages.
 * Return values come back unchanged from the wrapped client, so it alone decides whether a dialog,
 * file chooser or console message counts as handled. The wrapped client is fixed at construction
 * and must not be null, since each callback calls it directly. Callbacks not overridden here keep
 * WebChromeClient's default behaviour and never reach the wrapped client.
 */
package com.quaviro.sled.webview;

import android.net.Uri;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quaviro.sled.util.LogPrint;

/**
 * Logs WebView page events (titles, console, dialogs) and hands them on to the wrapped client.
 */
public class DebugWebChromeClient extends WebChromeClient {
    protected static final String TAG = "DebugWebChromeClient";
    /**
     * The client that does the real work; every forwarded call goes here.
     */
    protected WebChromeClient coreWebChromeClient;

    public DebugWebChromeClient(WebChromeClient coreWebChromeClient) {
        this.coreWebChromeClient = coreWebChromeClient;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Forwarded without logging.
        coreWebChromeClient.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Logs the WebView's toString and the title on separate lines.
        LogPrint.debug(TAG, String.format("onReceivedTitle:%s|\n%s", view, title));
        coreWebChromeClient.onReceivedTitle(view, title);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Full-screen views are neither logged nor changed here; showing and hiding them rests
        // with the wrapped client.
        coreWebChromeClient.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        coreWebChromeClient.onHideCustomView();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        coreWebChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // The platform calls this only from API 21; the wrapped client grants or denies the
        // request.
        coreWebChromeClient.onPermissionRequest(request);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        LogPrint.debug(TAG, String.format("onJsAlert:%s|\n%s", url, message));
        // The wrapped client's answer is passed back: true means it takes over the alert and
        // settles result itself.
        return coreWebChromeClient.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return coreWebChromeClient.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return coreWebChromeClient.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Writes message, source and line, for example "console:x is undefined (page.js:12)".
        LogPrint.debug(TAG, String.format("console:%s (%s:%s)", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber()));
        return coreWebChromeClient.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Also API 21 and up; the wrapped client's boolean says whether it took filePathCallback.
        return coreWebChromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }
}
