/* Stand-in for the RePlugin host library (not served). There is no plugin engine here: install()
 * records the plugin file (name and version read from the APK when the package manager can), and
 * the fetch calls answer "not loaded" (null), so callers take their plugin-missing paths; only a
 * binder that a plug-in's stand-in published is handed out (and the host's class loader for it). */
package com.qihoo360.replugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.IBinder;

import com.qihoo360.replugin.model.PluginInfo;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RePlugin {
    private static final Map<String, PluginInfo> installed = new ConcurrentHashMap<>();
    private static Context hostContext;
    private static RePluginConfig config = new RePluginConfig();
    private static boolean debuggerEnabled;

    public static class App {
        public static void attachBaseContext(Context context, RePluginConfig c) {
            hostContext = context;
            config = c;
        }

        public static void onCreate() {
        }
    }

    public static RePluginConfig getConfig() {
        return config;
    }

    public static boolean enableDebugger(Context context, boolean enable) {
        debuggerEnabled = enable;
        return true;
    }

    public static boolean isDebuggerEnabled() {
        return debuggerEnabled;
    }

    /** Records the plugin APK at path; null when the file does not exist. */
    public static PluginInfo install(String path) {
        if (path == null)
            return null;
        File file = new File(path);
        if (!file.isFile())
            return null;
        String packageName = null;
        int version = 0;
        if (hostContext != null) {
            try {
                PackageInfo pi = hostContext.getPackageManager().getPackageArchiveInfo(path, 0);
                if (pi != null) {
                    packageName = pi.packageName;
                    version = pi.versionCode;
                }
            } catch (Throwable ignored) {
            }
        }
        if (packageName == null) {
            packageName = file.getName();
            int dot = packageName.lastIndexOf('.');
            if (dot > 0)
                packageName = packageName.substring(0, dot);
        }
        PluginInfo info = new PluginInfo(packageName, packageName, version, path);
        installed.put(packageName, info);
        return info;
    }

    public static boolean uninstall(String pluginName) {
        return installed.remove(pluginName) != null;
    }

    public static PluginInfo getPluginInfo(String pluginName) {
        return pluginName == null ? null : installed.get(pluginName);
    }

    public static boolean isPluginInstalled(String pluginName) {
        return getPluginInfo(pluginName) != null;
    }

    /** Plugins are never loaded here. */
    public static Context fetchContext(String pluginName) {
        return null;
    }

    /** Null, but for an installed plug-in whose stand-in published a binder: its classes are the host's. */
    public static ClassLoader fetchClassLoader(String pluginName) {
        for (String key : binders.keySet())
            if (isPluginInstalled(pluginName) && key.startsWith(pluginName + "/"))
                return RePlugin.class.getClassLoader();
        return null;
    }

    public static Resources fetchResources(String pluginName) {
        return null;
    }

    private static final Map<String, IBinder> binders = new ConcurrentHashMap<>();

    /**
     * What a loaded plug-in publishes (inside the plug-in, RePlugin.registerPluginBinder): here the stand-in of a
     * plug-in calls it with its own name.
     */
    public static void publishBinder(String pluginName, String binderName, IBinder binder) {
        binders.put(pluginName + "/" + binderName, binder);
    }

    /** The binder an installed plug-in published under that name, or null. */
    public static IBinder fetchBinder(String pluginName, String binderName) {
        return isPluginInstalled(pluginName) ? binders.get(pluginName + "/" + binderName) : null;
    }

    public static Intent createIntent(String pluginName, String className) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pluginName, className));
        return intent;
    }

    /** Starts an activity of an installed plugin; false when the plugin is not there. */
    public static boolean startActivity(Context context, Intent intent) {
        ComponentName cn = intent == null ? null : intent.getComponent();
        if (cn == null || context == null)
            return false;
        if (!isPluginInstalled(cn.getPackageName()))
            return false;
        try {
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
