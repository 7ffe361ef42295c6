/*
 * Reads server-sent settings by code from the SystemConfig table and turns them into typed flags
 * and numbers. Each static getter goes through getValue, which answers from a static map when it
 * can. Otherwise getValue queries the table once and remembers the result, even a null, until
 * reset() clears the map. isOn and intValue fall back to the default they are given when the value
 * is missing or unusable.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.quaviro.sled.db.ModelHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * A setting of the system sent by the server (code and value). The values are read through a cache
 * that reset() clears after a sync.
 */
@Table(name = "SystemConfig")
public class SystemConfigModel extends Model {
    @Column(name = "code")
    @Key
    protected String code;

    @Column(name = "value")
    protected String value;

    @Column(name = "name")
    protected String name;

    @Column(name = "description")
    protected String description;


    /**
     * These are the values of USER_DATA_SYNC_MODE; AS_FULL is also what getUserDataSyncMode
     * returns when the setting is missing or not a number.
     */
    public static final int AS_FULL_USER_DATA_SYNC_MODE = 0;
    public static final int AS_NEEDED_USER_DATA_SYNC_MODE = 1;

    /**
     * Static and shared by all threads, so each read and write holds its lock; the database query
     * in getValue runs outside the lock.
     */
    private static final Map<String, String> cache = new HashMap<>();

    public static SystemConfigModel getByCode(String code) {
        // Returns one matching row or null; an exception thrown from here is what getValue treats
        // as no value.
        return new Select().from(SystemConfigModel.class).where("code=?", code).executeSingle();
    }

    /** The value of a setting, or null. */
    public static String getValue(String code) {
        synchronized (cache) {
            // Uses containsKey rather than a null check, so a code already known to be missing is
            // not queried again.
            if (cache.containsKey(code))
                return cache.get(code);
        }
        String value = null;
        try {
            SystemConfigModel m = getByCode(code);
            value = m == null ? null : m.value;
        } catch (Exception e) {
            // no database open (not logged in): no value
            return null;
        }
        // A failed query returned above without caching anything, so a later call tries the table
        // again.
        synchronized (cache) {
            cache.put(code, value);
        }
        return value;
    }

    public static void reset() {
        synchronized (cache) {
            cache.clear();
        }
    }

    private static boolean isOn(String code, boolean def) {
        String v = getValue(code);
        if (v == null || v.length() == 0)
            return def;
        // A set value other than 1 or true (in any case) gives false, not def: "0", "no" and "yes"
        // all give false, while "" gives def.
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    private static int intValue(String code, int def) {
        try {
            // A missing value makes trim throw a NullPointerException and a non-number throws a
            // NumberFormatException; both end in def. Spaces around the number are allowed: " 2 "
            // gives 2.
            return Integer.parseInt(getValue(code).trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** The url prefixes that need the login token added (DOMAIN_REQUIRE_AUTH_URLS, split by , or ;). */
    public static String[] getDomainRequireAuthUrls() {
        String v = getValue("DOMAIN_REQUIRE_AUTH_URLS");
        if (v == null || v.trim().length() == 0)
            return new String[0];
        // Commas or semicolons with any spaces around them split the list: " a.com ; b.com,c.com "
        // gives a.com, b.com and c.com.
        return v.trim().split("\\s*[,;]\\s*");
    }

    public static int getUserDataSyncMode() {
        return intValue("USER_DATA_SYNC_MODE", AS_FULL_USER_DATA_SYNC_MODE);
    }

    public static int getVideoServerMode() {
        return intValue("VIDEO_SERVER_MODE", 0);
    }

    public static String getVideoServerAgoraKey() {
        return getValue("VIDEO_SERVER_AGORA_KEY");
    }

    public static boolean isVideoServerEnabled() {
        return isOn("VIDEO_SERVER_ENABLED", false);
    }

    public static boolean isBlogTopicUnControl() {
        return isOn("BLOG_TOPIC_UN_CONTROL", false);
    }

    public static boolean isChatByRestrictedSecretlevel() {
        return isOn("CHAT_BY_RESTRICTED_SECRET_LEVEL", false);
    }

    public static boolean isEnableTabWork() {
        return isOn("ENABLE_TAB_WORK", false);
    }

    public static boolean isShowBlogWatermark() {
        return isOn("SHOW_BLOG_WATERMARK", false);
    }

    public static boolean isShowChatWatermark() {
        return isOn("SHOW_CHAT_WATERMARK", false);
    }

    public static boolean isShowDisableUser() {
        return isOn("SHOW_DISABLE_USER", false);
    }

    /** Takes code and value from the server's JSON; a stored row with the same code is updated by save. */
    public void loadFromJSONObject(JSONObject json) throws Exception {
        ModelHelper.fill(this, json);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
