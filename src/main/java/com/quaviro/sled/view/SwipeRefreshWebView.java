/*
 * Places a WebView that it creates itself inside a pull-to-refresh layout. Pulling down calls
 * onRefresh, which reloads the page. The WebViewClient's onPageFinished then stops the spinner.
 * canChildScrollUp lets the pull start only when the page is scrolled to its top.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view inside a pull-to-refresh layout: pulling reloads the page. Links open in the same
 * view; {@link #goBack()} steps back in its history.
 */
public class SwipeRefreshWebView extends SwipeRefreshLayout implements SwipeRefreshLayout.OnRefreshListener {

    protected WebView webView;

    public SwipeRefreshWebView(Context context) {
        super(context);
        initialize();
    }

    public SwipeRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Setting a WebViewClient keeps link navigation inside this view. onPageFinished clears
        // the spinner after every page load, including loads not started by a pull.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setRefreshing(false);
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // This view is its own refresh listener; if another listener is set later, pulling no
        // longer reloads the page.
        setOnRefreshListener(this);
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /** @return true when there was a page to go back to. */
    public boolean goBack() {
        if(webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onRefresh() {
        webView.reload();
    }

    @Override
    public boolean canChildScrollUp() {
        return webView.getScrollY() > 0;
    }
}
