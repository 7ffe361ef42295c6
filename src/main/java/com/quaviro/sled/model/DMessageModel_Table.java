/*
 * Declares one typed column reference per column of DMessageModel's table, so queries can name
 * columns without raw strings, and keeps them all in one array that two lookups share. Each
 * Property pairs DMessageModel.class with a column name, and its type parameter sets the Java type
 * that comparisons such as eq accept. getAllColumnProperties hands out a copy of that array, while
 * getProperty scans the same array to turn a column name back into its property. Every member is
 * static, so no instance and no call order is needed.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;
import org.json.JSONObject;

/** The columns of DMessageModel's table, for building queries (what DBFlow's processor generates). */
public final class DMessageModel_Table {

    /**
     * The message id column; like every field here, the string given must be the exact column name
     * in the table, since nothing checks it against DMessageModel.
     */
    public static final Property<String> msg_id = new Property<String>(DMessageModel.class, "msg_id");

    public static final Property<String> from_id = new Property<String>(DMessageModel.class, "from_id");

    public static final Property<String> from_name = new Property<String>(DMessageModel.class, "from_name");

    public static final Property<Integer> from_type = new Property<Integer>(DMessageModel.class, "from_type");

    public static final Property<String> to_id = new Property<String>(DMessageModel.class, "to_id");

    public static final Property<String> to_name = new Property<String>(DMessageModel.class, "to_name");

    public static final Property<Integer> to_type = new Property<Integer>(DMessageModel.class, "to_type");

    public static final Property<Integer> msg_type = new Property<Integer>(DMessageModel.class, "msg_type");

    /**
     * send_time is typed Date while created_time below is a Long, so a query must compare each
     * with a value of its own type.
     */
    public static final Property<Date> send_time = new Property<Date>(DMessageModel.class, "send_time");

    public static final Property<String> content = new Property<String>(DMessageModel.class, "content");

    public static final Property<Long> created_time = new Property<Long>(DMessageModel.class, "created_time");

    public static final Property<String> talk_with_company = new Property<String>(DMessageModel.class, "talk_with_company");

    public static final Property<String> talk_with_id = new Property<String>(DMessageModel.class, "talk_with_id");

    public static final Property<String> talk_with_name = new Property<String>(DMessageModel.class, "talk_with_name");

    public static final Property<Integer> talk_with_type = new Property<Integer>(DMessageModel.class, "talk_with_type");

    public static final Property<Boolean> is_read = new Property<Boolean>(DMessageModel.class, "is_read");

    public static final Property<Integer> send_status = new Property<Integer>(DMessageModel.class, "send_status");

    public static final Property<Boolean> is_received = new Property<Boolean>(DMessageModel.class, "is_received");

    public static final Property<String> keyword = new Property<String>(DMessageModel.class, "keyword");

    public static final Property<String> file_path = new Property<String>(DMessageModel.class, "file_path");

    public static final Property<String> thumbnail_path = new Property<String>(DMessageModel.class, "thumbnail_path");

    public static final Property<Boolean> is_voice_played = new Property<Boolean>(DMessageModel.class, "is_voice_played");

    public static final Property<Integer> receipt_status = new Property<Integer>(DMessageModel.class, "receipt_status");

    public static final Property<String> from_company = new Property<String>(DMessageModel.class, "from_company");

    public static final Property<String> to_company = new Property<String>(DMessageModel.class, "to_company");

    public static final Property<Boolean> is_visible = new Property<Boolean>(DMessageModel.class, "is_visible");

    public static final Property<Boolean> is_count_unread = new Property<Boolean>(DMessageModel.class, "is_count_unread");

    public static final Property<Boolean> is_need_read_receipt = new Property<Boolean>(DMessageModel.class, "is_need_read_receipt");

    public static final Property<Boolean> is_delete_after_read = new Property<Boolean>(DMessageModel.class, "is_delete_after_read");

    public static final Property<String> at_user_ids = new Property<String>(DMessageModel.class, "at_user_ids");

    public static final Property<String> to_device_types = new Property<String>(DMessageModel.class, "to_device_types");

    /**
     * Unlike the is_ flags typed Boolean, is_readed_on_screen is an Integer column, so comparisons
     * on it take a number.
     */
    public static final Property<Integer> is_readed_on_screen = new Property<Integer>(DMessageModel.class, "is_readed_on_screen");

    public static final Property<String> reply_msg_id = new Property<String>(DMessageModel.class, "reply_msg_id");

    public static final Property<Boolean> is_hint_4_old_client = new Property<Boolean>(DMessageModel.class, "is_hint_4_old_client");

    /**
     * Typed JSONObject, so eq and similar calls on this column take a JSONObject value.
     */
    public static final Property<JSONObject> local_extra_info = new Property<JSONObject>(DMessageModel.class, "local_extra_info");

    public static final Property<String> encrypted_content = new Property<String>(DMessageModel.class, "encrypted_content");

    /**
     * Holds all 36 columns in declaration order; getProperty searches them in this order and
     * getAllColumnProperties copies them, so a new column must be added here too or neither method
     * will see it.
     */
    private static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{msg_id, from_id, from_name, from_type, to_id, to_name, to_type, msg_type, send_time, content, created_time, talk_with_company, talk_with_id, talk_with_name, talk_with_type, is_read, send_status, is_received, keyword, file_path, thumbnail_path, is_voice_played, receipt_status, from_company, to_company, is_visible, is_count_unread, is_need_read_receipt, is_delete_after_read, at_user_ids, to_device_types, is_readed_on_screen, reply_msg_id, is_hint_4_old_client, local_extra_info, encrypted_content};

    public static IProperty[] getAllColumnProperties() {
        // Returns a clone so a caller that sorts or overwrites entries changes only its own array;
        // the Property objects inside are still the shared static ones.
        return ALL_COLUMN_PROPERTIES.clone();
    }

    /** The column with the given name (backquotes allowed), or null. */
    public static BaseProperty getProperty(String columnName) {
        // Strips every backquote, not only the outer ones, so "`msg_id`" becomes "msg_id"; a null
        // columnName throws NullPointerException here.
        String name = columnName.replace("`", "");
        for (IProperty p : ALL_COLUMN_PROPERTIES) {
            // Exact, case-sensitive match against each property's cursor key; the first hit wins,
            // and the cast relies on every entry being a Property.
            if (p.getCursorKey().equals(name))
                return (BaseProperty) p;
        }
        // Reached when nothing matches, for example "Msg_Id", which differs only in case, so
        // callers must handle null.
        return null;
    }
}
