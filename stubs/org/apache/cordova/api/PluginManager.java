/* Stand-in for the Cordova 2.x API (not served): the web view's table of services; routes exec(service, action, args) to the plugin. */
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginManager {
    private static final String TAG = "PluginManager";

    private final Map<String, PluginEntry> entries = new LinkedHashMap<String, PluginEntry>();
    private final CordovaInterface ctx;
    private final CordovaWebView app;

    public PluginManager(CordovaWebView app, CordovaInterface ctx) {
        this.ctx = ctx;
        this.app = app;
        for (PluginEntry entry : Config.getPluginEntries()) {
            addService(new PluginEntry(entry.service, entry.pluginClass, entry.onload));
        }
    }

    /** Creates the plugins marked onload. */
    public void startupPlugins() {
        for (PluginEntry entry : entries.values()) {
            if (entry.onload) {
                getPlugin(entry.service);
            }
        }
    }

    public void addService(String service, String className) {
        addService(new PluginEntry(service, className, false));
    }

    public void addService(PluginEntry entry) {
        entries.put(entry.service, entry);
    }

    /** The plugin of a service, created on first use; null when the service is unknown or fails to load. */
    public CordovaPlugin getPlugin(String service) {
        PluginEntry entry = entries.get(service);
        if (entry == null) {
            return null;
        }
        if (entry.plugin == null) {
            CordovaPlugin plugin = entry.createPlugin(app, ctx);
            if (plugin != null && plugin.cordova == null) {
                plugin.initialize(ctx, app);
            }
            entry.plugin = plugin;
        }
        return entry.plugin;
    }

    /**
     * Runs an action of a service for the page. Returns false when the service is unknown or the plugin
     * does not know the action; the page's callback then gets an error.
     */
    public boolean exec(String service, String action, String callbackId, String rawArgs) {
        CordovaPlugin plugin = getPlugin(service);
        CallbackContext callbackContext = new CallbackContext(callbackId, app);
        if (plugin == null) {
            LOG.d(TAG, "exec() call to unknown plugin: " + service);
            callbackContext.error("Class not found");
            return false;
        }
        try {
            boolean known = plugin.execute(action, rawArgs, callbackContext);
            if (!known) {
                callbackContext.error("Invalid action");
            }
            return known;
        } catch (JSONException e) {
            callbackContext.error("JSON error");
            return false;
        }
    }

    public void onPause(boolean multitasking) {
        for (PluginEntry entry : entries.values()) {
            if (entry.plugin != null) entry.plugin.onPause(multitasking);
        }
    }

    public void onResume(boolean multitasking) {
        for (PluginEntry entry : entries.values()) {
            if (entry.plugin != null) entry.plugin.onResume(multitasking);
        }
    }

    public void onDestroy() {
        for (PluginEntry entry : entries.values()) {
            if (entry.plugin != null) entry.plugin.onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        for (PluginEntry entry : entries.values()) {
            if (entry.plugin != null) entry.plugin.onNewIntent(intent);
        }
    }

    public void onReset() {
        for (PluginEntry entry : entries.values()) {
            if (entry.plugin != null) entry.plugin.onReset();
        }
    }

    /** Sends a message to every created plugin, then to the host; the first non-null answer is returned. */
    public Object postMessage(String id, Object data) {
        for (PluginEntry entry : entries.values()) {
            if (entry.plugin != null) {
                Object obj = entry.plugin.onMessage(id, data);
                if (obj != null) {
                    return obj;
                }
            }
        }
        return ctx == null ? null : ctx.onMessage(id, data);
    }
}
