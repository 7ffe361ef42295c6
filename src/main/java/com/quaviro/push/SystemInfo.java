/*
 * Classifies the device's ROM once and caches the result. getSystem runs detectSystem on the first
 * call under the class lock. detectSystem reads build properties through getSystemProperty, which
 * calls the platform's hidden SystemProperties by reflection.
 */
package com.quaviro.push;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Tells which vendor ROM the device runs, for choosing the vendor push service: "sys_emui"
 * (Huawei), "sys_miui" (Xiaomi), "sys_flyme" (Meizu) or "sys_other".
 */
public class SystemInfo {
    public static final String SYS_EMUI = "sys_emui";
    public static final String SYS_MIUI = "sys_miui";
    public static final String SYS_FLYME = "sys_flyme";
    public static final String SYS_OTHER = "sys_other";

    /**
     * Null until the first getSystem call.
     */
    protected static String system;

    public static synchronized String getSystem() {
        if (system == null) {
            system = detectSystem();
        }
        return system;
    }

    protected static String detectSystem() {
        // The checks run in order and the first match wins, so a device carrying both the first
        // and second property sets is classified by the first.
        if (!TextUtils.isEmpty(getSystemProperty("ro.build.version.emui", null))
                || !TextUtils.isEmpty(getSystemProperty("ro.build.hw_emui_api_level", null))) {
            return SYS_EMUI;
        }
        if (!TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.code", null))
                || !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name", null))) {
            return SYS_MIUI;
        }
        // Falls back to Build.DISPLAY when the property is unset; it matches either a
        // case-insensitive substring or the manufacturer name.
        String displayId = getSystemProperty("ro.build.display.id", Build.DISPLAY);
        if ((displayId != null && displayId.toLowerCase().contains("flyme"))
                || "meizu".equalsIgnoreCase(Build.MANUFACTURER)) {
            return SYS_FLYME;
        }
        return SYS_OTHER;
    }

    /**
     * A system property (android.os.SystemProperties), or defaultValue when it is unset or cannot
     * be read.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            // The hidden get(String) returns an empty string for an unset key, and that is mapped
            // to defaultValue.
            String value = (String) get.invoke(null, key);
            return TextUtils.isEmpty(value) ? defaultValue : value;
        } catch (Throwable e) {
            return defaultValue;
        }
    }
}
