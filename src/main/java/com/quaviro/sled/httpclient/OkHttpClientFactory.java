/*
 * Builds OkHttp client builders through hooks a subclass can override, which
 * createOkHttpClientBuilder calls in a fixed order: timeouts, cookie jar, interceptors, then
 * authenticator. The timeout values are static, so every factory shares them, and a change reaches
 * only builders created afterwards. MemoryCookieJar keeps its cookies in one list guarded by the
 * jar's own lock.
 */
package com.quaviro.sled.httpclient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Builds OkHttp clients in steps a subclass can change: timeouts, cookie jar, interceptors and the
 * handling of 401 replies (authenticator).
 */
public class OkHttpClientFactory {
    public static long connectTimeoutSeconds = 20;
    public static long readTimeoutSeconds = 60;
    public static long writeTimeoutSeconds = 60;

    public OkHttpClient.Builder createOkHttpClientBuilder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        timeouts(builder);
        // A null jar leaves OkHttp's default in place, and that default stores no cookies.
        CookieJar cookieJar = cookieJar();
        if (cookieJar != null)
            builder.cookieJar(cookieJar);
        interceptors(builder);
        authenticator(builder);
        return builder;
    }

    protected void timeouts(OkHttpClient.Builder builder) {
        builder.connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS);
    }

    protected CookieJar cookieJar() {
        return null;
    }

    protected void interceptors(OkHttpClient.Builder builder) {
    }

    protected void authenticator(OkHttpClient.Builder builder) {
    }

    /** The value of the first form field named key, or null. */
    public static String getFormBodyValue(FormBody formBody, String key) {
        if (formBody == null || key == null)
            return null;
        // A form can repeat a name, and the scan stops at the first match, so for a=1&a=2 the
        // result is 1.
        for (int i = 0; i < formBody.size(); i++) {
            if (key.equals(formBody.name(i)))
                return formBody.value(i);
        }
        return null;
    }

    /** Cookies kept in memory for the lifetime of the jar. */
    public static class MemoryCookieJar implements CookieJar {
        protected final List<Cookie> cookies = new ArrayList<>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
            // Each incoming cookie first drops any stored cookie with the same name, domain and
            // path, and is then added only if it has not yet expired, so a server that sends an
            // expired cookie deletes it.
            for (Cookie c : list) {
                for (int i = cookies.size() - 1; i >= 0; i--) {
                    Cookie o = cookies.get(i);
                    if (o.name().equals(c.name()) && o.domain().equals(c.domain()) && o.path().equals(c.path()))
                        cookies.remove(i);
                }
                if (c.expiresAt() > System.currentTimeMillis())
                    cookies.add(c);
            }
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> result = new ArrayList<>();
            long now = System.currentTimeMillis();
            // Walking backwards lets expired entries be removed in place without skipping the next
            // one, and it puts the most recently added matches first.
            for (int i = cookies.size() - 1; i >= 0; i--) {
                Cookie c = cookies.get(i);
                if (c.expiresAt() <= now)
                    cookies.remove(i);
                else if (c.matches(url))
                    result.add(c);
            }
            return result;
        }

        public synchronized void clear() {
            cookies.clear();
        }
    }
}
