/* Stand-in for the Cordova 2.x API (not served): reads res/xml/config.xml (start page, <access> white list, plugins). */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import org.apache.cordova.api.LOG;
import org.apache.cordova.api.PluginEntry;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Config {
    private static final String TAG = "Config";

    private static String startUrl = "file:///android_asset/www/index.html";
    private static final List<Pattern> whiteList = new ArrayList<Pattern>();
    private static final List<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();
    private static boolean loaded;

    /** Loads config.xml once; a missing file leaves the defaults (no plugins, only file: URLs white-listed). */
    public static synchronized void init(Activity action) {
        if (loaded || action == null) {
            return;
        }
        loaded = true;
        int id = action.getResources().getIdentifier("config", "xml", action.getPackageName());
        if (id == 0) {
            LOG.i(TAG, "config.xml missing; using defaults");
            return;
        }
        try {
            XmlResourceParser xml = action.getResources().getXml(id);
            String featureName = null;
            int eventType = xml.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Only content, access, plugin, feature and param tags are read here, while
                // Cordova 2.x also reads log, to set the LOG level, and preference, into the
                // activity's intent extras.
                if (eventType == XmlPullParser.START_TAG) {
                    String node = xml.getName();
                    if ("content".equals(node)) {
                        String src = xml.getAttributeValue(null, "src");
                        if (src != null) {
                            startUrl = src.contains(":") ? src : "file:///android_asset/www/" + src;
                        }
                    } else if ("access".equals(node)) {
                        // The subdomains attribute is ignored in this stub, unlike Cordova 2.x,
                        // where subdomains="true" also white-lists the origin's subdomains.
                        String origin = xml.getAttributeValue(null, "origin");
                        if (origin != null) {
                            addWhiteListEntry(origin);
                        }
                    } else if ("plugin".equals(node)) {
                        String name = xml.getAttributeValue(null, "name");
                        String value = xml.getAttributeValue(null, "value");
                        boolean onload = "true".equals(xml.getAttributeValue(null, "onload"));
                        if (name != null && value != null) {
                            pluginEntries.add(new PluginEntry(name, value, onload));
                        }
                    } else if ("feature".equals(node)) {
                        featureName = xml.getAttributeValue(null, "name");
                    } else if ("param".equals(node) && featureName != null
                            && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                        pluginEntries.add(new PluginEntry(featureName, xml.getAttributeValue(null, "value"), false));
                    }
                } else if (eventType == XmlPullParser.END_TAG && "feature".equals(xml.getName())) {
                    featureName = null;
                }
                eventType = xml.next();
            }
        } catch (Exception e) {
            LOG.e(TAG, "Error reading config.xml", e);
        }
    }

    public static String getStartUrl() {
        return startUrl;
    }

    public static List<PluginEntry> getPluginEntries() {
        return pluginEntries;
    }

    /** Adds an origin such as "*", "http://example.com" or "http://*.example.com". */
    public static synchronized void addWhiteListEntry(String origin) {
        if ("*".equals(origin)) {
            whiteList.add(Pattern.compile(".*"));
            return;
        }
        String regex = Pattern.quote(origin).replace("*", "\\E.*\\Q");
        if (!origin.contains("://")) {
            regex = "(https?://)?" + regex;
        }
        whiteList.add(Pattern.compile("^" + regex + "(/.*|:.*|$)"));
    }

    public static synchronized boolean isUrlWhiteListed(String url) {
        if (url == null) {
            return false;
        }
        for (Pattern p : whiteList) {
            if (p.matcher(url).find()) {
                return true;
            }
        }
        return false;
    }
}
