/*
 * Wraps another WebViewClient. Each overridden callback logs its arguments through LogPrint.debug
 * under TAG and then passes the same arguments to the wrapped client. Where a callback returns a
 * value, the wrapped client's answer is returned unchanged. None of the overrides call super, so
 * the CordovaWebViewClient base handles only the callbacks this class does not override. The
 * constructor arguments go to the Cordova base.
 */
package bingo.touch.newcore.utils;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaviro.sled.util.LogPrint;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.api.CordovaInterface;

/**
 * Each log line uses the pattern "name:%s|\n%s...", so every argument after the view starts on its
 * own line, printed through its toString or String.valueOf.
 */
public class DebugCordovaWebViewClient extends CordovaWebViewClient {

    protected static final String TAG = "DebugWebViewClient";
    /**
     * The client that receives every callback; each override dereferences it, so a null here
     * throws NullPointerException on the first callback.
     */
    protected WebViewClient coreWebViewClient;

    public DebugCordovaWebViewClient(CordovaInterface cordova,
                                      CordovaWebView view,
                                      WebViewClient coreWebViewClient) {
        // The Cordova base still needs the cordova interface and view, even though the callbacks
        // below bypass it.
        super(cordova, view);
        this.coreWebViewClient = coreWebViewClient;
    }

    @Deprecated
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        LogPrint.debug(TAG,String.format("shouldOverrideUrlLoading:%s|\n%s",view ,url));
        return coreWebViewClient.shouldOverrideUrlLoading(view, url);
    }


    public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
        LogPrint.debug(TAG,String.format("shouldOverrideUrlLoading:%s|\n%s",view ,request));
        // By the standard WebViewClient contract, true stops the WebView from loading the URL and
        // false lets it load.
        return coreWebViewClient.shouldOverrideUrlLoading(view,request);
    }


    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        LogPrint.debug(TAG,String.format("onPageStarted:%s|\n%s|\n%s",view ,url,favicon));
        coreWebViewClient.onPageStarted(view,url,favicon);
    }


    public void onPageFinished(WebView view, String url) {
        LogPrint.debug(TAG,String.format("onPageFinished:%s|\n%s",view,url));
        coreWebViewClient.onPageFinished(view, url);
    }


    public void onLoadResource(WebView view, String url) {
        LogPrint.debug(TAG,String.format("onLoadResource:%s|\n%s",view,url));
        coreWebViewClient.onLoadResource(view, url);
    }


    public void onPageCommitVisible(WebView view, String url) {
        LogPrint.debug(TAG,String.format("onPageCommitVisible:%s|\n%s",view,url));
        coreWebViewClient.onPageCommitVisible(view, url);
    }


    @Deprecated
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        LogPrint.debug(TAG,String.format("shouldInterceptRequest:%s|\n%s",view,url));
        return coreWebViewClient.shouldInterceptRequest(view, url);
    }


    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        LogPrint.debug(TAG,String.format("shouldInterceptRequest:%s|\n%s",view,request));
        return coreWebViewClient.shouldInterceptRequest(view, request);
    }


    @Deprecated
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        LogPrint.debug(TAG,String.format("onTooManyRedirects:%s|\n%s|\n%s",view,cancelMsg,continueMsg));
        coreWebViewClient.onTooManyRedirects(view, cancelMsg, continueMsg);
    }


    @Deprecated
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The int errorCode is formatted with %s, so it prints as its decimal value.
        LogPrint.debug(TAG,String.format("onReceivedError:%s|\n%s|\n%s|\n%s",view,errorCode,description,failingUrl));
        coreWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
    }


    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        LogPrint.debug(TAG,String.format("onReceivedError:%s|\n%s|\n%s",view, request,error));
        coreWebViewClient.onReceivedError(view, request, error);
    }


    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        LogPrint.debug(TAG,String.format("onReceivedHttpError:%s|\n%s|\n%s",view,request,errorResponse));
        coreWebViewClient.onReceivedHttpError(view, request, errorResponse);
    }


    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        LogPrint.debug(TAG,String.format("onFormResubmission:%s|\n%s|\n%s",view,dontResend,resend));
        coreWebViewClient.onFormResubmission(view, dontResend, resend);
    }


    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        LogPrint.debug(TAG,String.format("doUpdateVisitedHistory:%s|\n%s|\n%s",view,url,isReload));
        coreWebViewClient.doUpdateVisitedHistory(view, url, isReload);
    }


    /**
     * The SSL decision is left to the wrapped client: this method neither proceeds nor cancels the
     * handler itself.
     */
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        LogPrint.debug(TAG,String.format("onReceivedSslError:%s|\n%s|\n%s",view,handler,error));
        coreWebViewClient.onReceivedSslError(view, handler, error);
    }


    public void onReceivedClientCertRequest(WebView view,
                                            ClientCertRequest request) {
        LogPrint.debug(TAG,String.format("onReceivedClientCertRequest:%s|\n%s",view,request));
        coreWebViewClient.onReceivedClientCertRequest(view, request);
    }


    /**
     * Host and realm are logged as given, then the wrapped client alone answers the auth handler.
     */
    public void onReceivedHttpAuthRequest(WebView view,
                                          HttpAuthHandler handler,
                                          String host,
                                          String realm) {
        LogPrint.debug(TAG,String.format("onReceivedHttpAuthRequest:%s|\n%s|\n%s|\n%s",view,handler,host,realm));
        coreWebViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
    }


    /**
     * The wrapped client's return decides whether the WebView keeps the key event.
     */
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        LogPrint.debug(TAG,String.format("shouldOverrideKeyEvent:%s|\n%s",view,event));
        return coreWebViewClient.shouldOverrideKeyEvent(view, event);
    }


    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        LogPrint.debug(TAG,String.format("onUnhandledKeyEvent:%s|\n%s",view,event));
        coreWebViewClient.onUnhandledKeyEvent(view, event);
    }


    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        LogPrint.debug(TAG,String.format("onScaleChanged:%s|\n%s|\n%s",view,oldScale,newScale));
        // The floats are printed with Float.toString, so a scale of one and a half appears as 1.5.
        coreWebViewClient.onScaleChanged(view, oldScale, newScale);
    }


    public void onReceivedLoginRequest(WebView view,
                                       String realm,
                                       String account,
                                       String args) {
        LogPrint.debug(TAG,String.format("onReceivedLoginRequest:%s|\n%s|\n%s|\n%s",view,realm,account,args));
        coreWebViewClient.onReceivedLoginRequest(view, realm, account, args);
    }


    /**
     * The returned boolean comes only from the wrapped client; by the platform contract, false
     * means the app process is ended after the renderer dies.
     */
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        LogPrint.debug(TAG,String.format("onRenderProcessGone:%s|\n%s",view,detail));
        return coreWebViewClient.onRenderProcessGone(view, detail);
    }

    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        // threatType is logged as its int value; the SafeBrowsingResponse callback is passed
        // through, and the wrapped client answers it.
        LogPrint.debug(TAG,String.format("onSafeBrowsingHit:%s|\n%s|\n%s|\n%s",view,request,threatType,callback));
        coreWebViewClient.onSafeBrowsingHit(view, request, threatType, callback);
    }
}
