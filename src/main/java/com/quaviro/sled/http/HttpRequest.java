/*
 * Turns a RequestContext into an OkHttp request and the reply into a ResponseContext. When the
 * context asks for caching, request first tries CacheManager. Otherwise buildRequest picks the
 * method and body from the HttpType and adds the context's headers, an Accept-Language from
 * RequestContext.getLanguageFunc and a Cookie header built from the static cookie store. After the
 * call, a successful reply is written back to the cache. The cookie store is shared by all
 * instances, so setCookieStore affects every later request.
 */
package com.quaviro.sled.http;

import android.text.TextUtils;

import com.quaviro.sled.http.ssl.SSLSocketFactoryEx;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.client.CookieStore;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a RequestContext over an OkHttpClient and returns a ResponseContext. Cookies of the SSO login
 * (the Apache cookie store kept by the SSO client) are sent with each request to their domain.
 */
public class HttpRequest {
    public enum HttpType {
        GET, POST, PUT, DELETE, FORM
    }

    /**
     * Static, so the one store set through setCookieStore is read by every HttpRequest; while it
     * is null, no Cookie header is added.
     */
    protected static CookieStore cookieStore;
    protected OkHttpClient client;

    public HttpRequest(OkHttpClient client) {
        this.client = client;
    }

    public static CookieStore getCookieStore() {
        return cookieStore;
    }

    public static void setCookieStore(CookieStore store) {
        cookieStore = store;
    }

    public static boolean isStartWithHTTP(String url) {
        if (url == null)
            return false;
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static boolean isHttpScheme(String scheme) {
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public static String packUrl(String rootUrl, String serverUrl) {
        return RequestContext.packUrl(rootUrl, serverUrl);
    }

    /**
     * Scheme registry for the Apache HTTP client: plain http, and https checked against the default
     * trust store, on the ports the URL names (80/443 otherwise).
     */
    public static SchemeRegistry createSchemeRegistry(String url) throws Exception {
        SSLSocketFactoryEx sf = new SSLSocketFactoryEx();
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl != null && httpUrl.port() != HttpUrl.defaultPort(httpUrl.scheme())) {
            if ("https".equals(httpUrl.scheme()))
                registry.register(new Scheme("https", sf, httpUrl.port()));
            else
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), httpUrl.port()));
        }
        return registry;
    }

    public ResponseContext request(RequestContext context) throws Exception {
        if (context.isUseCache()) {
            try {
                // Cache errors are only logged, so a broken cache falls back to the network; a hit
                // returns without building a request.
                ResponseContext cached = CacheManager.getCache(context);
                if (cached != null)
                    return cached;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Request request = buildRequest(context);
        Response response = client.newCall(request).execute();
        ResponseContext result = new ResponseContext();
        // Headers and body bytes are copied out before close, because the body cannot be read once
        // the response is closed; the whole body is held in memory.
        try {
            result.setStatusCode(response.code());
            for (String name : response.headers().names()) {
                // For a repeated header name, response.header gives only the last value, so only
                // that value is kept.
                result.addHeader(name, response.header(name));
            }
            ResponseBody body = response.body();
            if (body != null)
                result.setData(body.bytes());
        } finally {
            response.close();
        }

        // Only successful replies are cached, and a failed insert is logged without changing the
        // returned result.
        if (context.isUseCache() && result.isSuccess()) {
            try {
                CacheManager.insertCache(context, result);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    protected Request buildRequest(RequestContext context) throws Exception {
        HttpType type = context.getType() == null ? HttpType.GET : context.getType();
        Object data = context.getData();
        HttpUrl url = HttpUrl.parse(context.getUrl());
        // HttpUrl.parse returns null for malformed or non-http(s) URLs, so such a context fails
        // here before any network call.
        if (url == null)
            throw new IOException("bad url: " + context.getUrl());

        Request.Builder builder = new Request.Builder();
        String contentType = null;
        JSONObject headers = context.getHeaders();
        Iterator<String> keys = headers.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            String value = headers.optString(name);
            // Content-Type is not set as a header because OkHttp takes it from the RequestBody; it
            // is used below only for PUT and POST bodies and is ignored for GET, DELETE and FORM.
            if ("Content-Type".equalsIgnoreCase(name)) {
                contentType = value;
            } else {
                builder.header(name, value);
            }
        }
        // An Accept-Language already in the context takes precedence; if the language callback
        // throws, the error is logged and the request proceeds without the header.
        if (RequestContext.getLanguageFunc != null && !headers.has("Accept-Language")) {
            try {
                String language = RequestContext.getLanguageFunc.invoke();
                if (!TextUtils.isEmpty(language))
                    builder.header("Accept-Language", language);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        String cookie = cookieHeader(url);
        // A Cookie header given in the context replaces the store's cookies rather than being
        // merged with them.
        if (cookie != null && !headers.has("Cookie"))
            builder.header("Cookie", cookie);

        switch (type) {
            case GET:
            case DELETE: {
                // GET and DELETE carry data only as query parameters, so a DELETE never has a body
                // here.
                url = addQuery(url, data);
                builder.url(url);
                if (type == HttpType.DELETE)
                    builder.delete();
                else
                    builder.get();
                break;
            }
            case FORM: {
                builder.url(url);
                builder.post(formBody(data));
                break;
            }
            default: {
                builder.url(url);
                // PUT and POST default to JSON; a Map is serialised as a JSON object, anything
                // else by toString, and null data becomes an empty body.
                MediaType mediaType = MediaType.parse(TextUtils.isEmpty(contentType) ? "application/json; charset=utf-8" : contentType);
                RequestBody body = RequestBody.create(mediaType, data == null ? "" : toBodyText(data));
                if (type == HttpType.PUT)
                    builder.put(body);
                else
                    builder.post(body);
                break;
            }
        }
        return builder.build();
    }

    protected static String toBodyText(Object data) {
        if (data instanceof Map)
            return new JSONObject((Map) data).toString();
        return data.toString();
    }

    protected static HttpUrl addQuery(HttpUrl url, Object data) {
        if (data == null)
            return url;
        HttpUrl.Builder ub = url.newBuilder();
        // Only JSONObject and Map data become parameters, and other types leave the URL unchanged.
        // Parameters are appended, so a key already in the URL appears twice; a Map entry {a=null}
        // yields "a=".
        if (data instanceof JSONObject) {
            JSONObject obj = (JSONObject) data;
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String k = it.next();
                ub.addQueryParameter(k, obj.optString(k));
            }
        } else if (data instanceof Map) {
            for (Object e : ((Map) data).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                ub.addQueryParameter(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
            }
        }
        return ub.build();
    }

    protected static RequestBody formBody(Object data) throws Exception {
        // A List with at least one FormItem becomes a multipart body of just those items, and
        // other elements are skipped. A List without any FormItem falls through to an empty
        // url-encoded form, as does any type other than JSONObject or Map.
        if (data instanceof List) {
            MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
            boolean any = false;
            for (Object item : (List) data) {
                if (item instanceof FormItem) {
                    ((FormItem) item).addTo(mb);
                    any = true;
                }
            }
            if (any)
                return mb.build();
        }
        FormBody.Builder fb = new FormBody.Builder();
        if (data instanceof JSONObject) {
            JSONObject obj = (JSONObject) data;
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String k = it.next();
                fb.add(k, obj.optString(k));
            }
        } else if (data instanceof Map) {
            for (Object e : ((Map) data).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                fb.add(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
            }
        }
        return fb.build();
    }

    /** The Cookie header for the URL from the SSO cookie store, or null. */
    protected static String cookieHeader(HttpUrl url) {
        // The field is read once into a local, so a concurrent setCookieStore cannot switch stores
        // partway through.
        CookieStore store = cookieStore;
        if (store == null)
            return null;
        StringBuilder sb = new StringBuilder();
        Date now = new Date();
        for (Cookie c : store.getCookies()) {
            if (c.isExpired(now))
                continue;
            String domain = c.getDomain();
            if (domain != null) {
                // The leading dot is dropped, so ".example.com" matches example.com and
                // a.example.com, and the "." in the suffix test stops a match on notexample.com.
                String d = domain.startsWith(".") ? domain.substring(1) : domain;
                if (!url.host().equalsIgnoreCase(d) && !url.host().toLowerCase().endsWith("." + d.toLowerCase()))
                    continue;
            }
            String path = c.getPath();
            // The path check is a plain prefix test, so the path /app also matches /application.
            if (path != null && !url.encodedPath().startsWith(path))
                continue;
            // Secure cookies are sent only over https.
            if (c.isSecure() && !url.isHttps())
                continue;
            if (sb.length() > 0)
                sb.append("; ");
            sb.append(c.getName()).append('=').append(c.getValue());
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
