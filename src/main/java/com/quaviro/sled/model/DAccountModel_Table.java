/*
 * Defines one typed DBFlow Property per stored DAccountModel column, so queries such as
 * DAccountModel.getById name columns through these constants rather than string literals.
 * ALL_COLUMN_PROPERTIES gathers the 28 properties in declaration order; getAllColumnProperties
 * hands out a copy of that array, and getProperty searches it by column name after stripping
 * backquotes.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;
import org.json.JSONArray;

/** The columns of DAccountModel's table, for building queries (what DBFlow's processor generates). */
public final class DAccountModel_Table {

    /**
     * Each property pairs the model class with a column name equal to the DAccountModel field of
     * the same name; the type argument fixes the value type that eq() takes.
     */
    public static final Property<String> accountId = new Property<String>(DAccountModel.class, "accountId");

    public static final Property<String> name = new Property<String>(DAccountModel.class, "name");

    public static final Property<String> code = new Property<String>(DAccountModel.class, "code");

    public static final Property<String> icon = new Property<String>(DAccountModel.class, "icon");

    public static final Property<Boolean> isEnabled = new Property<Boolean>(DAccountModel.class, "isEnabled");

    public static final Property<String> description = new Property<String>(DAccountModel.class, "description");

    public static final Property<String> createdBy = new Property<String>(DAccountModel.class, "createdBy");

    public static final Property<Date> createdDate = new Property<Date>(DAccountModel.class, "createdDate");

    public static final Property<String> lastUpdatedBy = new Property<String>(DAccountModel.class, "lastUpdatedBy");

    public static final Property<Date> lastUpdatedDate = new Property<Date>(DAccountModel.class, "lastUpdatedDate");

    public static final Property<Boolean> isNotifycation = new Property<Boolean>(DAccountModel.class, "isNotifycation");

    public static final Property<Integer> invokeType = new Property<Integer>(DAccountModel.class, "invokeType");

    /**
     * Typed as JSONArray, the same type as DAccountModel's menu field.
     */
    public static final Property<JSONArray> menu = new Property<JSONArray>(DAccountModel.class, "menu");

    public static final Property<Boolean> isFollow = new Property<Boolean>(DAccountModel.class, "isFollow");

    public static final Property<String> namePinYin = new Property<String>(DAccountModel.class, "namePinYin");

    public static final Property<String> namePY = new Property<String>(DAccountModel.class, "namePY");

    public static final Property<Boolean> isSystem = new Property<Boolean>(DAccountModel.class, "isSystem");

    public static final Property<Boolean> isTerminalShow = new Property<Boolean>(DAccountModel.class, "isTerminalShow");

    public static final Property<Integer> msgReceiveType = new Property<Integer>(DAccountModel.class, "msgReceiveType");

    public static final Property<Integer> defaultReceiveScope = new Property<Integer>(DAccountModel.class, "defaultReceiveScope");

    public static final Property<Boolean> isForceReceive = new Property<Boolean>(DAccountModel.class, "isForceReceive");

    public static final Property<Integer> grade = new Property<Integer>(DAccountModel.class, "grade");

    public static final Property<String> actionParams = new Property<String>(DAccountModel.class, "actionParams");

    public static final Property<Boolean> isDeleted = new Property<Boolean>(DAccountModel.class, "isDeleted");

    public static final Property<Boolean> isSticky = new Property<Boolean>(DAccountModel.class, "isSticky");

    public static final Property<Boolean> isConfineFans = new Property<Boolean>(DAccountModel.class, "isConfineFans");

    public static final Property<String> eCode = new Property<String>(DAccountModel.class, "eCode");

    public static final Property<Boolean> isAllowReply = new Property<Boolean>(DAccountModel.class, "isAllowReply");

    /**
     * getProperty finds only what is listed here; a property left out can still be used in queries
     * directly but cannot be looked up by name.
     */
    private static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{accountId, name, code, icon, isEnabled, description, createdBy, createdDate, lastUpdatedBy, lastUpdatedDate, isNotifycation, invokeType, menu, isFollow, namePinYin, namePY, isSystem, isTerminalShow, msgReceiveType, defaultReceiveScope, isForceReceive, grade, actionParams, isDeleted, isSticky, isConfineFans, eCode, isAllowReply};

    public static IProperty[] getAllColumnProperties() {
        // clone() returns a new array, so a caller that reorders or overwrites entries does not
        // change the array getProperty searches; the property objects themselves are shared.
        return ALL_COLUMN_PROPERTIES.clone();
    }

    /** The column with the given name (backquotes allowed), or null. */
    public static BaseProperty getProperty(String columnName) {
        // Removes every backquote, so "`name`" and "name" both match; a null columnName throws
        // NullPointerException here.
        String name = columnName.replace("`", "");
        for (IProperty p : ALL_COLUMN_PROPERTIES) {
            // Exact, case-sensitive comparison with each property's cursor key; "Name" finds
            // nothing.
            if (p.getCursorKey().equals(name))
                return (BaseProperty) p;
        }
        // An unknown name gives null, not an exception.
        return null;
    }
}
