/* Stand-in for the Weex engine (not served): plain Java, no JS engine; see WXSDKEngine. */
package com.taobao.weex.adapter;

import android.widget.ImageView;

/** Loads images into image views for the page. */
public interface IWXImgLoaderAdapter {
    void setImage(String url, ImageView view, String quality, Object strategy);
}
