/*
 * Stores per-user settings as rows of dataType, dataKey and dataValue, read and written by pair
 * through static helpers. get finds the row for a pair and returns null when none exists or no
 * database is open. getValue and setValue both build on get.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.quaviro.sled.db.ModelHelper;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * A setting of the user (dataType, dataKey -> dataValue), kept locally and on the server.
 */
@Table(name = "UserSetting")
public class UserSettingModel extends Model {
    @Column(name = "dataType")
    protected String dataType;

    @Column(name = "dataKey")
    protected String dataKey;

    @Column(name = "dataValue")
    protected String dataValue;


    public static UserSettingModel get(String dataType, String dataKey) {
        try {
            // executeSingle returns one row. Nothing here makes the pair unique, so setValue looks
            // the row up first to avoid adding a second one.
            return new Select().from(UserSettingModel.class).where("dataType=? and dataKey=?", dataType, dataKey).executeSingle();
        } catch (IllegalStateException e) {
            // no database open (not logged in)
            return null;
        }
    }

    /** The value, or def when there is none. */
    public static String getValue(String dataType, String dataKey, String def) {
        UserSettingModel m = get(dataType, dataKey);
        // A stored null counts as missing: getValue("t", "k", "0") on a row whose dataValue is
        // null gives "0".
        return m == null || m.dataValue == null ? def : m.dataValue;
    }

    public static void setValue(String dataType, String dataKey, String dataValue) {
        UserSettingModel m = get(dataType, dataKey);
        if (m == null) {
            m = new UserSettingModel();
            m.dataType = dataType;
            m.dataKey = dataKey;
        }
        m.dataValue = dataValue;
        // Inserts a new row or updates the one found; storing null makes later getValue calls
        // return their default.
        m.save();
    }

    /** Takes dataType, dataKey and dataValue from the server's JSON. */
    public void loadFromJSONObject(JSONObject json) throws Exception {
        ModelHelper.fill(this, json);
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public String getDataValue() {
        return dataValue;
    }

    public void setDataValue(String dataValue) {
        this.dataValue = dataValue;
    }

}
