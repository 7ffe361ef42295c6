/* Stand-in for the Cordova 2.x API (not served): one service name bound to a plugin class, created on first use (or at load when onload). */
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;

public class PluginEntry {
    public String service;
    public String pluginClass;
    public CordovaPlugin plugin;
    public boolean onload;

    public PluginEntry(String service, String pluginClass, boolean onload) {
        this.service = service;
        this.pluginClass = pluginClass;
        this.onload = onload;
    }

    public PluginEntry(String service, CordovaPlugin plugin) {
        this.service = service;
        this.plugin = plugin;
        this.pluginClass = plugin.getClass().getName();
    }

    /** Creates the plugin from pluginClass with the default constructor; null when that fails. */
    public CordovaPlugin createPlugin(CordovaWebView webView, CordovaInterface ctx) {
        if (plugin != null) {
            return plugin;
        }
        try {
            Class<?> c = Class.forName(pluginClass);
            if (CordovaPlugin.class.isAssignableFrom(c)) {
                plugin = (CordovaPlugin) c.newInstance();
                plugin.initialize(ctx, webView);
                return plugin;
            }
        } catch (Throwable e) {
            LOG.e("PluginEntry", "Error creating plugin " + pluginClass, e);
        }
        return null;
    }
}
