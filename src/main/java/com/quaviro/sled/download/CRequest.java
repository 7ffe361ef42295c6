package com.quaviro.sled.download;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the query parameters of a URL.
 */
public class CRequest {

    /**
     * The URL's query parameters, names in lower case and values decoded (UTF-8); empty when there
     * is no query.
     */
    public static Map<String, String> URLRequest(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        if (url == null)
            return params;
        int q = url.indexOf('?');
        if (q < 0)
            return params;
        String query = url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0)
            query = query.substring(0, hash);
        for (String pair : query.split("&")) {
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(decode(name).toLowerCase(Locale.US), decode(value));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
