/*
 * Builds the web view behind a Weex web component: a WebView with a centred spinner over it in one
 * FrameLayout. JavaScript and DOM storage are on and file access is off. A JSFunction object is
 * exposed to the page's scripts under "bgJSFunction". Page start and finish are reported to the
 * component as "pagestart" and "pagefinish" events carrying the URL.
 */
package com.quaviro.weex.component.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.taobao.weex.ui.view.IWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * The web view of BGWebComponent: JavaScript on, the page can send data to the Weex page through
 * window.bgJSFunction.sendWebData(key, data), and a spinner shows while a page loads.
 */
public class BGWebView implements IWebView {
    /**
     * The name the page's JavaScript uses to reach JSFunction, and the name removed again in
     * destroy.
     */
    public static final String JS_INTERFACE_NAME = "bgJSFunction";

    public WebView mWebView;
    /**
     * The view given to Weex. It stacks the WebView and the spinner.
     */
    private final FrameLayout rootView;
    private final ProgressBar progressBar;
    private final BGWebComponent component;
    private boolean showLoading = true;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public BGWebView(Context context, BGWebComponent component) {
        this.component = component;
        rootView = new FrameLayout(context);
        mWebView = new WebView(context);
        rootView.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        // The spinner stays hidden until a page starts loading.
        progressBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = android.view.Gravity.CENTER;
        rootView.addView(progressBar, lp);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        // JSFunction gets the context, this view and the component.
        mWebView.addJavascriptInterface(new JSFunction(context, this, component), JS_INTERFACE_NAME);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The spinner shows only when showLoading is set, but onPageFinished always hides
                // it.
                if (showLoading)
                    progressBar.setVisibility(View.VISIBLE);
                fire("pagestart", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                fire("pagefinish", url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Without a component, the events are dropped.
     */
    private void fire(String type, String url) {
        if (component != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("url", url);
            component.fireEvent(type, params);
        }
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void destroy() {
        // The JavaScript interface is removed before the WebView is destroyed.
        mWebView.removeJavascriptInterface(JS_INTERFACE_NAME);
        mWebView.destroy();
    }

    @Override
    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    public void reload() {
        mWebView.reload();
    }

    @Override
    public void goBack() {
        mWebView.goBack();
    }

    @Override
    public void goForward() {
        mWebView.goForward();
    }

    @Override
    public void setShowLoading(boolean shown) {
        // The setting applies from the next page start. A spinner already showing stays until that
        // page finishes.
        showLoading = shown;
    }
}
