/*
 * Stand-in for the Cordova 2.x API (not served): an android.webkit.WebView that hosts plugins. The page
 * calls window._cordovaNative.exec(service, action, callbackId, argsJson), which the plugin manager routes
 * to the plugin; results come back through cordova.callbackFromNative(...) in the page.
 */
package org.apache.cordova;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.LOG;
import org.apache.cordova.api.PluginManager;

import java.util.HashMap;

public class CordovaWebView extends android.webkit.WebView {
    public static final String TAG = "CordovaWebView";
    public static final String JS_BRIDGE_NAME = "_cordovaNative";

    public PluginManager pluginManager;
    protected CordovaInterface cordova;
    protected CordovaWebViewClient viewClient;
    protected CordovaChromeClient chromeClient;
    private String url;
    private boolean paused;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public CordovaWebView(Context context) {
        super(context);
        // Unlike Cordova, which only checks whether the context itself implements
        // CordovaInterface, this stub also walks the base contexts of wrappers to find one.
        this.cordova = findCordova(context);
        getSettings().setJavaScriptEnabled(true);
        Config.init(cordova == null ? null : cordova.getActivity());
        pluginManager = new PluginManager(this, cordova);
        addJavascriptInterface(new ExposedJsApi(), JS_BRIDGE_NAME);
    }

    private static CordovaInterface findCordova(Context context) {
        while (context != null) {
            if (context instanceof CordovaInterface) {
                return (CordovaInterface) context;
            }
            if (!(context instanceof ContextWrapper)) {
                break;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        return null;
    }

    /** The JavaScript side of the bridge. */
    public class ExposedJsApi {
        @JavascriptInterface
        public String exec(String service, String action, String callbackId, String arguments) {
            pluginManager.exec(service, action, callbackId, arguments);
            // Cordova returns the messages queued for the page here, which the page then runs;
            // this stub always returns an empty string.
            return "";
        }
    }

    public CordovaInterface getCordova() {
        return cordova;
    }

    void setCordova(CordovaInterface cordova) {
        if (this.cordova == null && cordova != null) {
            this.cordova = cordova;
            pluginManager = new PluginManager(this, cordova);
        }
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        if (client instanceof CordovaWebViewClient) {
            viewClient = (CordovaWebViewClient) client;
        }
        super.setWebViewClient(client);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        if (client instanceof CordovaChromeClient) {
            chromeClient = (CordovaChromeClient) client;
        }
        super.setWebChromeClient(client);
    }

    /** The Cordova chrome client last set on this view (null before one is set). */
    public CordovaChromeClient getWebChromeClient_2() {
        return chromeClient;
    }

    @Override
    public void loadUrl(String url) {
        if (url != null && !url.startsWith("javascript:")) {
            this.url = url;
            pluginManager.onReset();
        }
        super.loadUrl(url);
    }

    /** The page's address: a script run through loadUrl("javascript:...") does not change it, as in a browser. */
    @Override
    public String getUrl() {
        String current = super.getUrl();
        return current != null && current.startsWith("javascript:") ? url : current;
    }

    /** Runs script in the page on the UI thread; a leading "javascript:" is accepted. */
    public void sendJavascript(String statement) {
        if (statement == null) {
            return;
        }
        final String js = statement.startsWith("javascript:") ? statement : "javascript:" + statement;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.loadUrl(js);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    CordovaWebView.super.loadUrl(js);
                }
            });
        }
    }

    /** Sends a message to the plugins and the host. */
    public Object postMessage(String id, Object data) {
        return pluginManager == null ? null : pluginManager.postMessage(id, data);
    }

    /**
     * Loads a URL here when it is a file: URL or white-listed (openExternal false), otherwise hands it to
     * the system with ACTION_VIEW.
     */
    public void showWebPage(String url, boolean openExternal, boolean clearHistory, HashMap<String, Object> params) {
        if (clearHistory) {
            clearHistory();
        }
        if (!openExternal && (url.startsWith("file://") || Config.isUrlWhiteListed(url))) {
            loadUrl(url);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            getContext().startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            LOG.e(TAG, "Error loading url " + url, e);
        }
    }

    public String getCordovaUrl() {
        return url;
    }

    public void handlePause(boolean keepRunning) {
        LOG.d(TAG, "Handle the pause");
        sendJavascript("try{cordova.fireDocumentEvent('pause');}catch(e){}");
        if (pluginManager != null) {
            pluginManager.onPause(keepRunning);
        }
        if (!keepRunning) {
            pauseTimers();
        }
        paused = true;
    }

    public void handleResume(boolean keepRunning, boolean activityResultKeepRunning) {
        sendJavascript("try{cordova.fireDocumentEvent('resume');}catch(e){}");
        if (pluginManager != null) {
            pluginManager.onResume(keepRunning);
        }
        resumeTimers();
        paused = false;
    }

    public void handleDestroy() {
        // Cordova also loads about:blank while destroying, so that the page's unload handlers run;
        // this stub does not.
        sendJavascript("try{cordova.require('cordova/channel').onDestroy.fire();}catch(e){}");
        if (pluginManager != null) {
            pluginManager.onDestroy();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void onNewIntent(Intent intent) {
        if (pluginManager != null) {
            pluginManager.onNewIntent(intent);
        }
    }
}
