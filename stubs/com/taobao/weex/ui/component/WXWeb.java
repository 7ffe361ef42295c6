/* Stand-in for the Weex engine (not served): plain Java, no JS engine; see WXSDKEngine. */
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.view.IWebView;

/** The web component: a web view whose "src" attribute is the page it shows. */
public class WXWeb extends WXComponent<View> {
    protected IWebView mWebView;

    public WXWeb(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, boolean isLazy) {
        super(instance, dom, parent, isLazy);
        createWebView();
    }

    /** Creates mWebView; subclasses may make their own. */
    protected void createWebView() {
        mWebView = new DefaultWebView(getContext());
    }

    @Override
    protected View initComponentHostView(Context context) {
        return mWebView == null ? null : mWebView.getView();
    }

    @WXComponentProp(name = "src")
    public void setUrl(String url) {
        if (url != null && mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    static class DefaultWebView implements IWebView {
        private final WebView webView;

        DefaultWebView(Context context) {
            webView = new WebView(context);
            webView.setWebViewClient(new WebViewClient());
        }

        public View getView() {
            return webView;
        }

        public void destroy() {
            webView.destroy();
        }

        public void loadUrl(String url) {
            webView.loadUrl(url);
        }

        public void reload() {
            webView.reload();
        }

        public void goBack() {
            webView.goBack();
        }

        public void goForward() {
            webView.goForward();
        }

        /**
         * Does nothing in this stub; the engine's web view shows or hides its loading progress
         * bar.
         */
        public void setShowLoading(boolean shown) {
        }
    }
}
