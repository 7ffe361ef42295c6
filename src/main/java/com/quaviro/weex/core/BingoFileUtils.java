package com.quaviro.weex.core;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Page file helpers: adding page parameters to a URL and reading a page from a file: URL.
 */
public class BingoFileUtils {

    /**
     * Appends each entry of params as a query parameter (values as text), keeping the fragment at the
     * end. A null or empty map gives the URL unchanged.
     */
    public static String parseUrlWithParam(String url, Map<String, Object> params) {
        if (url == null || params == null || params.isEmpty()) {
            return url;
        }
        String fragment = "";
        int hash = url.indexOf('#');
        if (hash >= 0) {
            fragment = url.substring(hash);
            url = url.substring(0, hash);
        }
        StringBuilder sb = new StringBuilder(url);
        char sep = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getKey() == null || e.getValue() == null)
                continue;
            sb.append(sep).append(Uri.encode(e.getKey())).append('=').append(Uri.encode(String.valueOf(e.getValue())));
            sep = '&';
        }
        return sb.append(fragment).toString();
    }

    /**
     * Reads a page from a file: URL (query and fragment ignored); file:///android_asset/ paths are read
     * from the assets. Returns "" when it cannot be read.
     */
    public static String loadFile(String path, Context context) {
        Uri uri = Uri.parse(path);
        String filePath = uri.getPath();
        if (filePath == null)
            return "";
        InputStream is = null;
        try {
            if (filePath.startsWith("/android_asset/")) {
                is = context.getAssets().open(filePath.substring("/android_asset/".length()));
            } else {
                is = new FileInputStream(new File(filePath));
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0)
                bos.write(buf, 0, n);
            return bos.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
