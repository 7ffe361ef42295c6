/*
 * Holds the settings of one outgoing request, from address, method and body to headers, retry
 * count and cache keys, and offers static helpers that join, split and extend URL strings. Callers
 * fill an instance through its setters, and setting a cache expiry also switches caching on or
 * off. The URL helpers share encode and decode, which apply UTF-8 form encoding to keys and
 * values.
 */
package com.quaviro.sled.http;

import com.quaviro.sled.util.Method;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request for HttpRequest: url, method, data, headers, retry count and cache keys, plus URL helpers.
 */
public class RequestContext {
    /** Supplies the Accept-Language header of every request (set by AppInit). */
    public static Method.Func<String> getLanguageFunc;

    protected String url;
    protected HttpRequest.HttpType type = HttpRequest.HttpType.GET;
    protected Object data;
    protected JSONObject headers = new JSONObject();
    protected int retryCount;
    protected Date cacheExpire;
    protected String cachePrimaryKey;
    protected String cacheExtraKey;
    protected boolean useCache;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HttpRequest.HttpType getType() {
        return type;
    }

    public void setType(HttpRequest.HttpType type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public JSONObject getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        try {
            // org.json drops the key when the value is null; its checked JSONException is rethrown
            // unchecked so callers need no try block.
            headers.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public Date getCacheExpire() {
        return cacheExpire;
    }

    /** A request with an expiry is answered from the cache while it is valid, and its reply is stored. */
    public void setCacheExpire(Date cacheExpire) {
        this.cacheExpire = cacheExpire;
        // A null expiry turns caching off and any date turns it on; a later setUseCache call can
        // still override this.
        this.useCache = cacheExpire != null;
    }

    public String getCachePrimaryKey() {
        return cachePrimaryKey;
    }

    public void setCachePrimaryKey(String cachePrimaryKey) {
        this.cachePrimaryKey = cachePrimaryKey;
    }

    public String getCacheExtraKey() {
        return cacheExtraKey;
    }

    public void setCacheExtraKey(String cacheExtraKey) {
        this.cacheExtraKey = cacheExtraKey;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * Joins a root URL and a relative path with one "/". A path that is already absolute
     * (has a scheme) is returned unchanged.
     */
    public static String packUrl(String rootUrl, String serverUrl) {
        // A null path gives the root back unchanged. A path containing "://" counts as absolute,
        // and an empty or null root leaves nothing to join to.
        if (serverUrl == null)
            return rootUrl;
        if (serverUrl.contains("://") || rootUrl == null || rootUrl.length() == 0)
            return serverUrl;
        String root = rootUrl;
        // Every trailing "/" of the root and every leading "/" of the path is stripped, so root
        // "a//" and path "/b" give "a/b", while path "/" gives "a/".
        while (root.endsWith("/"))
            root = root.substring(0, root.length() - 1);
        String path = serverUrl;
        while (path.startsWith("/"))
            path = path.substring(1);
        if (path.length() == 0)
            return root + "/";
        return root + "/" + path;
    }

    /** The URL without its query string and fragment. */
    public static String getRawUrl(String url) {
        if (url == null)
            return null;
        int end = url.length();
        int q = url.indexOf('?');
        if (q >= 0)
            end = q;
        int h = url.indexOf('#');
        // The h < end check catches a "#" before the "?": for "p#f?x" q is 3 and h is 1, so the
        // result is "p", as it is for "p?x=1#f".
        if (h >= 0 && h < end)
            end = h;
        return url.substring(0, end);
    }

    /** The decoded query parameters of a URL, in their order; empty when there are none. */
    public static Map<String, String> getUrlParams(String url) {
        // A repeated key keeps the position where it first appeared but takes the last value.
        Map<String, String> params = new LinkedHashMap<>();
        if (url == null)
            return params;
        int q = url.indexOf('?');
        if (q < 0)
            return params;
        String query = url.substring(q + 1);
        int h = query.indexOf('#');
        if (h >= 0)
            query = query.substring(0, h);
        // Empty pieces from "&&" or a trailing "&" are skipped, and a pair without "=" gets an
        // empty value, so "p?a=1&&b#f" gives {a=1, b=""}.
        for (String pair : query.split("&")) {
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(decode(key), decode(value));
        }
        return params;
    }

    /** Adds one encoded query parameter to a URL (before any fragment). */
    public static String appendQueryParam(String url, String key, String value) {
        String fragment = "";
        int h = url.indexOf('#');
        if (h >= 0) {
            fragment = url.substring(h);
            url = url.substring(0, h);
        }
        // With no "?" the separator is "?", after a trailing "?" or "&" none is needed, and
        // otherwise it is "&". So "p" gives "p?k=v" and "p?a=1#f" gives "p?a=1&k=v#f". url must
        // not be null.
        String sep = url.indexOf('?') >= 0 ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?";
        return url + sep + encode(key) + "=" + encode(value == null ? "" : value) + fragment;
    }

    /** Builds rawUrl?k1=v1&k2=v2 from the map (values encoded). */
    public static String makeQueryUrl(String rawUrl, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(rawUrl);
        // An existing "?" in rawUrl makes every parameter follow with "&". A null or empty map
        // returns rawUrl as it is, and null values are written as "k=".
        boolean first = rawUrl.indexOf('?') < 0;
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(first ? '?' : '&');
                first = false;
                sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue() == null ? "" : entry.getValue()));
            }
        }
        return sb.toString();
    }

    protected static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    protected static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            // Malformed escapes such as "%zz" make URLDecoder throw; the raw text is kept instead
            // of failing the whole parse.
            return s;
        }
    }
}
