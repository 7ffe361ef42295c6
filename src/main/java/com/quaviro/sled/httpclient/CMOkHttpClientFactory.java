package com.quaviro.sled.httpclient;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.util.SharedPrefManager;
import com.prateekj.snooper.okhttp.SnooperInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Authenticator;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * The app's OkHttp clients. Requests to the app's own servers (the URLs of the server config) carry
 * "Authorization: Bearer <access token>"; a 401 from them refreshes the token once and repeats the
 * request. Cookies are shared with the WebView cookie store, and unreachable servers fail over
 * (SwitchServerInterceptor).
 */
public class CMOkHttpClientFactory extends OkHttpClientFactory {
    protected static CMOkHttpClientFactory instance;
    protected static OkHttpClient globalOkHttpClient;
    /** Server-config URLs: fetched before sign-in, never sent a token. */
    protected static final Set<String> serverConfigUrls = Collections.synchronizedSet(new HashSet<String>());
    protected static final MemoryCookieJar fallbackCookieJar = new MemoryCookieJar();

    public static synchronized CMOkHttpClientFactory getInstance() {
        if (instance == null)
            instance = new CMOkHttpClientFactory();
        return instance;
    }

    public static synchronized OkHttpClient getGlobalOkHttpClient() {
        if (globalOkHttpClient == null)
            globalOkHttpClient = getInstance().createOkHttpClientBuilder().build();
        return globalOkHttpClient;
    }

    public static synchronized void resetGlobalOkHttpClient() {
        globalOkHttpClient = null;
    }

    public static void putServerConfigUrl(String url) {
        if (!TextUtils.isEmpty(url))
            serverConfigUrls.add(url);
    }

    /** Drops the session: cookies of the HTTP clients and the shared client. */
    public static void logout() {
        fallbackCookieJar.clear();
        resetGlobalOkHttpClient();
    }

    @Override
    protected CookieJar cookieJar() {
        return new WebkitCookieJar();
    }

    @Override
    protected void interceptors(OkHttpClient.Builder builder) {
        builder.addInterceptor(new SwitchServerInterceptor());
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder rb = request.newBuilder();
                if (request.header("ClientType") == null)
                    rb.header("ClientType", "android");
                if (request.header("Authorization") == null && isOwnServer(request.url())) {
                    String token = currentAccessToken();
                    if (!TextUtils.isEmpty(token))
                        rb.header("Authorization", "Bearer " + token);
                }
                return chain.proceed(rb.build());
            }
        });
        // the debug console's HTTP-record switch: the calls are kept for its list (HttpCallListActivity)
        if (BaseApplication.Instance != null && SharedPrefManager.isHttpRecordEnable(BaseApplication.Instance))
            builder.addInterceptor(new SnooperInterceptor());
    }

    @Override
    protected void authenticator(OkHttpClient.Builder builder) {
        builder.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) throws IOException {
                Request request = response.request();
                String auth = request.header("Authorization");
                // only our own bearer requests, and only once per request
                if (auth == null || !auth.startsWith("Bearer ") || response.priorResponse() != null)
                    return null;
                try {
                    if (!HttpRequestClient.updateToken())
                        return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                String token = currentAccessToken();
                if (TextUtils.isEmpty(token) || auth.equals("Bearer " + token))
                    return null;
                return request.newBuilder().header("Authorization", "Bearer " + token).build();
            }
        });
    }

    protected static String currentAccessToken() {
        try {
            return SharedPrefManager.getInstance(BaseApplication.Instance).getAccessToken().token;
        } catch (Throwable e) {
            return null;
        }
    }

    /** True when the URL is on the host of one of the configured app servers (not a server-config URL). */
    public static boolean isOwnServer(HttpUrl url) {
        String s = url.toString();
        synchronized (serverConfigUrls) {
            for (String configUrl : serverConfigUrls) {
                if (s.startsWith(configUrl))
                    return false;
            }
        }
        String[] servers;
        try {
            servers = new String[]{ATCompileUtil.UAM_URL, ATCompileUtil.UAM_API_URL, ATCompileUtil.SSO_URL,
                    ATCompileUtil.FILE_STORAGE_URL, ATCompileUtil.DISK_URL, ATCompileUtil.BLOG_URL,
                    ATCompileUtil.UNITY_TODO_URL, ATCompileUtil.LOCATION_SHARE_URL, ATCompileUtil.SPECIAL_URL};
        } catch (Throwable e) {
            return false;
        }
        for (String server : servers) {
            if (TextUtils.isEmpty(server))
                continue;
            HttpUrl serverUrl = HttpUrl.parse(server);
            if (serverUrl != null && serverUrl.host().equalsIgnoreCase(url.host()) && serverUrl.port() == url.port())
                return true;
        }
        return false;
    }

    /**
     * Keeps cookies in the WebView cookie store, so pages and HTTP calls share the session; falls back
     * to memory where there is no WebView.
     */
    public static class WebkitCookieJar implements CookieJar {
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            try {
                CookieManager cm = CookieManager.getInstance();
                for (Cookie cookie : cookies) {
                    cm.setCookie(url.toString(), cookie.toString());
                }
            } catch (Throwable e) {
                fallbackCookieJar.saveFromResponse(url, cookies);
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> result = new ArrayList<>(fallbackCookieJar.loadForRequest(url));
            try {
                String header = CookieManager.getInstance().getCookie(url.toString());
                if (!TextUtils.isEmpty(header)) {
                    for (String pair : header.split(";")) {
                        Cookie c = Cookie.parse(url, pair.trim());
                        if (c != null)
                            result.add(c);
                    }
                }
            } catch (Throwable e) {
                // no WebView here: memory cookies only
            }
            return result;
        }
    }
}
