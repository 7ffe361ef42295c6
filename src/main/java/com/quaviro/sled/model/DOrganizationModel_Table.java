/*
 * Names each column of the DBFlow table for DOrganizationModel as a typed Property, so queries
 * elsewhere can build conditions such as orgId.eq(...) without writing column names as strings.
 * All 23 columns are also kept in one array, and that array backs both the copying accessor and
 * the lookup of a column by its name.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;

/** The columns of DOrganizationModel's table, for building queries (what DBFlow's processor generates). */
public final class DOrganizationModel_Table {

    /**
     * Each Property pairs the model class with the exact column name, and that name is also what
     * getProperty matches against.
     */
    public static final Property<String> orgId = new Property<String>(DOrganizationModel.class, "orgId");

    public static final Property<String> parentId = new Property<String>(DOrganizationModel.class, "parentId");

    public static final Property<String> name = new Property<String>(DOrganizationModel.class, "name");

    public static final Property<String> fullName = new Property<String>(DOrganizationModel.class, "fullName");

    public static final Property<String> code = new Property<String>(DOrganizationModel.class, "code");

    public static final Property<String> fullcode = new Property<String>(DOrganizationModel.class, "fullcode");

    public static final Property<String> orgNum = new Property<String>(DOrganizationModel.class, "orgNum");

    public static final Property<String> email = new Property<String>(DOrganizationModel.class, "email");

    public static final Property<String> telephone = new Property<String>(DOrganizationModel.class, "telephone");

    public static final Property<String> notes = new Property<String>(DOrganizationModel.class, "notes");

    public static final Property<String> keyword = new Property<String>(DOrganizationModel.class, "keyword");

    public static final Property<String> namePinYin = new Property<String>(DOrganizationModel.class, "namePinYin");

    public static final Property<String> eCode = new Property<String>(DOrganizationModel.class, "eCode");

    /**
     * Integer columns are compared with Integer values, for example orderNo.eq(3).
     */
    public static final Property<Integer> orderNo = new Property<Integer>(DOrganizationModel.class, "orderNo");

    public static final Property<Integer> type = new Property<Integer>(DOrganizationModel.class, "type");

    public static final Property<Boolean> isBranch = new Property<Boolean>(DOrganizationModel.class, "isBranch");

    public static final Property<Boolean> isEnableChat = new Property<Boolean>(DOrganizationModel.class, "isEnableChat");

    public static final Property<Boolean> isDeleted = new Property<Boolean>(DOrganizationModel.class, "isDeleted");

    public static final Property<Integer> msgReceiveType = new Property<Integer>(DOrganizationModel.class, "msgReceiveType");

    public static final Property<Integer> bulletinCount = new Property<Integer>(DOrganizationModel.class, "bulletinCount");

    public static final Property<Integer> childOrgCount = new Property<Integer>(DOrganizationModel.class, "childOrgCount");

    public static final Property<Integer> childUserCount = new Property<Integer>(DOrganizationModel.class, "childUserCount");

    /**
     * The Date type here only fixes the Java type used in conditions; how the value is stored in
     * the column is not set in this class.
     */
    public static final Property<Date> lastUpdatedDate = new Property<Date>(DOrganizationModel.class, "lastUpdatedDate");

    /**
     * Lists every column exactly once, in declaration order; a column added above must also be
     * added here, or getProperty will not find it.
     */
    private static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{orgId, parentId, name, fullName, code, fullcode, orgNum, email, telephone, notes, keyword, namePinYin, eCode, orderNo, type, isBranch, isEnableChat, isDeleted, msgReceiveType, bulletinCount, childOrgCount, childUserCount, lastUpdatedDate};

    public static IProperty[] getAllColumnProperties() {
        // Returns a shallow copy, so a caller can reorder or overwrite the array it gets without
        // affecting later lookups, though the Property objects themselves are shared.
        return ALL_COLUMN_PROPERTIES.clone();
    }

    /** The column with the given name (backquotes allowed), or null. */
    public static BaseProperty getProperty(String columnName) {
        // Strips every backquote, so "`orgId`" and "orgId" both match; a null columnName throws
        // NullPointerException here.
        String name = columnName.replace("`", "");
        for (IProperty p : ALL_COLUMN_PROPERTIES) {
            // The match is exact and case-sensitive, so "fullcode" finds its column but "fullCode"
            // falls through to null; every entry is a Property, so the cast below always succeeds.
            if (p.getCursorKey().equals(name))
                return (BaseProperty) p;
        }
        // Reached only when no column has the cleaned name.
        return null;
    }
}
