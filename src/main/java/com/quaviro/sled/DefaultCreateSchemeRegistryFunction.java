/*
 * Gives the SSO HTTP utilities a scheme registry factory by forwarding each URL to
 * HttpRequest.createSchemeRegistry, passing its exceptions through.
 */
package com.quaviro.sled;

import bingo.sso.client.android.utils.HttpUtils;

import com.quaviro.sled.http.HttpRequest;

import org.apache.http.conn.scheme.SchemeRegistry;

/**
 * 默认实现创建ssl
 */
public class DefaultCreateSchemeRegistryFunction  implements HttpUtils.CreateSchemeRegistryFunction {

    @Override
    public SchemeRegistry create(String url) throws Exception {
        return HttpRequest.createSchemeRegistry(url);
    }
}
