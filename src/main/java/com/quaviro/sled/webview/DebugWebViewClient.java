/*
 * Wraps another WebViewClient and passes each overridden navigation callback to it unchanged.
 * Before doing so it logs URL loads, page start and finish, and the three kinds of load error.
 * Results, such as whether a URL load is taken over or a replacement response, are returned
 * exactly as the wrapped client gives them. SSL and HTTP auth handlers are passed straight
 * through, so only the wrapped client proceeds or cancels them. The wrapped client is set once in
 * the constructor and is called directly by every callback.
 */
package com.quaviro.sled.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaviro.sled.util.LogPrint;

/**
 * Logs each WebView navigation event and hands it on to the wrapped client.
 */
public class DebugWebViewClient extends WebViewClient {
    protected static final String TAG = "DebugWebViewClient";
    /**
     * The client that decides each outcome; this class adds log lines only.
     */
    protected WebViewClient coreWebViewClient;

    public DebugWebViewClient(WebViewClient coreWebViewClient) {
        this.coreWebViewClient = coreWebViewClient;
    }

    @Deprecated
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Older WebView versions call this string form; the wrapped client receives the same form,
        // so its own override decides.
        LogPrint.debug(TAG, String.format("shouldOverrideUrlLoading:%s|\n%s", view, url));
        return coreWebViewClient.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // From API 24 the WebView calls this request form; the URL is logged from
        // request.getUrl().
        LogPrint.debug(TAG, String.format("shouldOverrideUrlLoading:%s|\n%s", view, request.getUrl()));
        return coreWebViewClient.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        LogPrint.debug(TAG, String.format("onPageStarted:%s|\n%s", view, url));
        coreWebViewClient.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        LogPrint.debug(TAG, String.format("onPageFinished:%s|\n%s", view, url));
        coreWebViewClient.onPageFinished(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // Called for every resource, so it is forwarded without logging.
        coreWebViewClient.onLoadResource(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A null answer from the wrapped client lets the WebView load the resource itself.
        return coreWebViewClient.shouldInterceptRequest(view, request);
    }

    @Deprecated
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The older error form carries an error code and the failing URL; all four values are
        // logged.
        LogPrint.debug(TAG, String.format("onReceivedError:%s|\n%s|\n%s|\n%s", view, errorCode, description, failingUrl));
        coreWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The API 23 form; the error is logged through its toString.
        LogPrint.debug(TAG, String.format("onReceivedError:%s|\n%s|\n%s", view, request.getUrl(), error));
        coreWebViewClient.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Only the status code of the error response is logged, not its body or headers.
        LogPrint.debug(TAG, String.format("onReceivedHttpError:%s|\n%s|\n%s", view, request.getUrl(), errorResponse.getStatusCode()));
        coreWebViewClient.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        LogPrint.debug(TAG, String.format("onReceivedSslError:%s|\n%s", view, error));
        // Whether the load goes on or is cancelled rests on what the wrapped client does with
        // handler.
        coreWebViewClient.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Not logged; host and realm go straight to the wrapped client.
        coreWebViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // isReload is passed on so the wrapped client can tell a reload from a new history entry.
        coreWebViewClient.doUpdateVisitedHistory(view, url, isReload);
    }
}
