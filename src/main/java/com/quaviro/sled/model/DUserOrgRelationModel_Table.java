/*
 * Names the five columns of the DBFlow table for DUserOrgRelationModel as typed Properties. The
 * static helpers of that model use these columns in their where clauses, and the same set is kept
 * in an array for the copying accessor and the lookup by name.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;

/** The columns of DUserOrgRelationModel's table, for building queries (what DBFlow's processor generates). */
public final class DUserOrgRelationModel_Table {

    /**
     * Includes the derived key column, so queries can also match "userId_orgId" keys directly.
     */
    public static final Property<String> id = new Property<String>(DUserOrgRelationModel.class, "id");

    public static final Property<String> userId = new Property<String>(DUserOrgRelationModel.class, "userId");

    public static final Property<String> orgId = new Property<String>(DUserOrgRelationModel.class, "orgId");

    public static final Property<Integer> orderNo = new Property<Integer>(DUserOrgRelationModel.class, "orderNo");

    public static final Property<Date> lastUpdatedDate = new Property<Date>(DUserOrgRelationModel.class, "lastUpdatedDate");

    /**
     * All five columns in declaration order, which is the order getAllColumnProperties returns.
     */
    private static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id, userId, orgId, orderNo, lastUpdatedDate};

    public static IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES.clone();
    }

    /** The column with the given name (backquotes allowed), or null. */
    public static BaseProperty getProperty(String columnName) {
        // Strips backquotes and then matches exactly and case-sensitively; an unknown name returns
        // null and a null argument throws NullPointerException.
        String name = columnName.replace("`", "");
        for (IProperty p : ALL_COLUMN_PROPERTIES) {
            if (p.getCursorKey().equals(name))
                return (BaseProperty) p;
        }
        return null;
    }
}
