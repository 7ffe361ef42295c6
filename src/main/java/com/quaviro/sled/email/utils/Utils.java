package com.quaviro.sled.email.utils;

import com.quaviro.sled.atcompile.ATCompileUtil;

/**
 * Addresses of the mail module's helper service (address book), taken from the server config.
 */
public class Utils {
    public static String baseUrl = trimSlash(ATCompileUtil.UAM_URL);

    /** Follows a changed server config. */
    public static void init() {
        baseUrl = trimSlash(ATCompileUtil.UAM_URL);
    }

    protected static String trimSlash(String url) {
        if (url == null) return "";
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }
}
