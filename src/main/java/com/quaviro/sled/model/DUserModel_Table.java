/*
 * Names each column of the DBFlow table for DUserModel as a typed Property, for building query
 * conditions without writing column names as strings. All 27 columns are kept in one array that
 * backs both the copying accessor and the lookup of a column by its name, so the two always cover
 * the same set.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;
import org.json.JSONObject;

/** The columns of DUserModel's table, for building queries (what DBFlow's processor generates). */
public final class DUserModel_Table {

    /**
     * The column name given here is both what SQL conditions use and what getProperty compares
     * against.
     */
    public static final Property<String> userId = new Property<String>(DUserModel.class, "userId");

    public static final Property<String> loginId = new Property<String>(DUserModel.class, "loginId");

    public static final Property<String> orgId = new Property<String>(DUserModel.class, "orgId");

    public static final Property<String> avatar = new Property<String>(DUserModel.class, "avatar");

    public static final Property<String> name = new Property<String>(DUserModel.class, "name");

    public static final Property<String> telephone = new Property<String>(DUserModel.class, "telephone");

    public static final Property<String> mobile = new Property<String>(DUserModel.class, "mobile");

    public static final Property<String> email = new Property<String>(DUserModel.class, "email");

    public static final Property<String> eCode = new Property<String>(DUserModel.class, "eCode");

    /**
     * The isEnable, isVisible and isDeleted flags are separate Boolean columns, each filtered with
     * its own condition.
     */
    public static final Property<Boolean> isEnable = new Property<Boolean>(DUserModel.class, "isEnable");

    public static final Property<Boolean> isVisible = new Property<Boolean>(DUserModel.class, "isVisible");

    public static final Property<Boolean> isDeleted = new Property<Boolean>(DUserModel.class, "isDeleted");

    public static final Property<String> namePinYin = new Property<String>(DUserModel.class, "namePinYin");

    public static final Property<String> eName = new Property<String>(DUserModel.class, "eName");

    public static final Property<Integer> type = new Property<Integer>(DUserModel.class, "type");

    public static final Property<String> postDescription = new Property<String>(DUserModel.class, "postDescription");

    public static final Property<String> identityNum = new Property<String>(DUserModel.class, "identityNum");

    public static final Property<Integer> orderNo = new Property<Integer>(DUserModel.class, "orderNo");

    public static final Property<String> keyword = new Property<String>(DUserModel.class, "keyword");

    /**
     * Typed as JSONObject, so a condition on this column takes a JSONObject value; how it is
     * converted for storage is not set in this class.
     */
    public static final Property<JSONObject> extraData = new Property<JSONObject>(DUserModel.class, "extraData");

    /**
     * lastUpdatedDate and lastUpdatedDateOnServer are distinct columns, and a query must name the
     * one it means.
     */
    public static final Property<Date> lastUpdatedDate = new Property<Date>(DUserModel.class, "lastUpdatedDate");

    public static final Property<Date> lastUpdatedDateOnServer = new Property<Date>(DUserModel.class, "lastUpdatedDateOnServer");

    public static final Property<Integer> secretLevel = new Property<Integer>(DUserModel.class, "secretLevel");

    public static final Property<String> comment = new Property<String>(DUserModel.class, "comment");

    /**
     * isHidden, isMarked and isFriend follow the same pattern as the other Boolean flags.
     */
    public static final Property<Boolean> isHidden = new Property<Boolean>(DUserModel.class, "isHidden");

    public static final Property<Boolean> isMarked = new Property<Boolean>(DUserModel.class, "isMarked");

    public static final Property<Boolean> isFriend = new Property<Boolean>(DUserModel.class, "isFriend");

    /**
     * Every column exactly once, in declaration order; a column left out of this list cannot be
     * found by getProperty.
     */
    private static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{userId, loginId, orgId, avatar, name, telephone, mobile, email, eCode, isEnable, isVisible, isDeleted, namePinYin, eName, type, postDescription, identityNum, orderNo, keyword, extraData, lastUpdatedDate, lastUpdatedDateOnServer, secretLevel, comment, isHidden, isMarked, isFriend};

    public static IProperty[] getAllColumnProperties() {
        // A shallow copy: callers can change the returned array, but the Property objects inside
        // it are shared.
        return ALL_COLUMN_PROPERTIES.clone();
    }

    /** The column with the given name (backquotes allowed), or null. */
    public static BaseProperty getProperty(String columnName) {
        // Removes all backquotes, so "`userId`" resolves like "userId"; a null argument throws
        // NullPointerException.
        String name = columnName.replace("`", "");
        for (IProperty p : ALL_COLUMN_PROPERTIES) {
            // An exact, case-sensitive match, so "eName" is found but "ename" returns null; the
            // cast holds because every entry is a Property.
            if (p.getCursorKey().equals(name))
                return (BaseProperty) p;
        }
        // Reached only when no column has the cleaned name.
        return null;
    }
}
