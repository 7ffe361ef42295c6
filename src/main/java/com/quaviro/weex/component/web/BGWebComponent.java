/*
 * Extends the Weex web component with a BGWebView, inline HTML in src and cookie injection. The
 * src property either loads a URL and remembers it, or renders the string as HTML. The checkurls
 * property sets URL fragments, and cookies writes the given cookies for src only when src contains
 * one of those fragments, then reloads the page. Both src and checkurls must be set before
 * cookies, because synCookies reads them; if checkUrlArry is still null, the exception is caught
 * and logged in setCookies.
 */
package com.quaviro.weex.component.web;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.annotation.Component;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.component.WXWeb;

@Component(lazyload = false)
public class BGWebComponent extends WXWeb {

    String src = "";
    JSONArray checkUrlArry;

    public BGWebComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, boolean lazy) {
        super(instance, dom, parent, lazy);

    }

    @Override
    protected void createWebView() {
        try {
            String bundleUrl = WXSDKManager.getInstance().getSDKInstance(getInstanceId()).getBundleUrl();
            Uri uri = Uri.parse(bundleUrl);
            String scheme = uri.getScheme();
            String authority = uri.getAuthority();
            if (!TextUtils.isEmpty(scheme) && !TextUtils.isEmpty(authority)) {
                String combo = scheme + "://" + authority;
            }
        } catch (Exception e) {

        }
        // The web view is always a BGWebView, which setUrl relies on when it casts mWebView.
        mWebView = new BGWebView(getContext(), this);
    }

    @Override
    @WXComponentProp(name = "src")
    public void setUrl(String url) {
        // Any string that starts with http, https included, is treated as a URL. Anything else is
        // rendered as HTML with no base URL, and src keeps its earlier value.
        if (url.startsWith("http")) {
            this.src = url;
            super.setUrl(url);
        } else {
            BGWebView view = (BGWebView) mWebView;
            view.mWebView.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
        }


    }

    @WXComponentProp(name = "cookies")
    public void setCookies(String cookies) {
        // Null is ignored, an empty array skips the sync and the reload, and bad JSON is only
        // logged.
        if (cookies != null) {
            try {
                JSONArray cookieArry = JSONArray.parseArray(cookies);
                if (cookieArry.size() > 0) {
                    synCookies(cookieArry);
                    mWebView.reload();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @WXComponentProp(name = "checkurls")
    public void setCheckURLs(String checkurls) {
        if (checkurls != null) {
            try {
                // Each entry is a substring that synCookies looks for in src.
                checkUrlArry = JSONArray.parseArray(checkurls);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Writes cookies into the shared CookieManager. Before Lollipop the sync manager is created
     * first and synced at the end, while later versions flush instead. Nothing is written unless
     * src contains one of the checkUrlArry entries, and when it does, session cookies are cleared
     * first.
     */
    public void synCookies(JSONArray cookies) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getContext());
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        boolean needCheck = false;
        for (int j = 0; j < checkUrlArry.size(); j++) {
            if (src.contains(checkUrlArry.getString(j))) {
                needCheck = true;
                break;
            }
        }

        if (!needCheck) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeSessionCookie();
        } else {
            cookieManager.removeSessionCookies(null);
        }

        // For example, {name:a, value:1, domain:d, path:/, expiresAt:E} becomes "a=1; Domain=d;
        // Path=/; Expires=E", and a missing field shows up as null in the string.
        for (int i = 0; i < cookies.size(); i++) {
            JSONObject obj = cookies.getJSONObject(i);
            // One cookie name=value with its attributes, set against src.
            cookieManager.setCookie(src, obj.getString("name") + "=" + obj.getString("value")
                    + "; Domain=" + obj.getString("domain") + "; Path=" + obj.getString("path") + "; Expires=" + obj.getString("expiresAt"));


        }


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            cookieManager.flush();
        }

    }


}
