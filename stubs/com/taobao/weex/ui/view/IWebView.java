/* Stand-in for the Weex engine (not served): plain Java, no JS engine; see WXSDKEngine. */
package com.taobao.weex.ui.view;

import android.view.View;

/** The web view a web component shows. */
public interface IWebView {
    View getView();

    void destroy();

    void loadUrl(String url);

    void reload();

    void goBack();

    void goForward();

    void setShowLoading(boolean shown);
}
