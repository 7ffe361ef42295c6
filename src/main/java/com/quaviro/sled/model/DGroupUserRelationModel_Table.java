/*
 * Gives DGroupUserRelationModel's queries typed Property constants for its eight stored columns.
 * It also lists them in ALL_COLUMN_PROPERTIES, for copying out or for lookup by name; the
 * transient orgName has no entry.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;

/** The columns of DGroupUserRelationModel's table, for building queries (what DBFlow's processor generates). */
public final class DGroupUserRelationModel_Table {

    public static final Property<String> id = new Property<String>(DGroupUserRelationModel.class, "id");

    public static final Property<String> groupId = new Property<String>(DGroupUserRelationModel.class, "groupId");

    public static final Property<String> userId = new Property<String>(DGroupUserRelationModel.class, "userId");

    public static final Property<String> name = new Property<String>(DGroupUserRelationModel.class, "name");

    public static final Property<String> namePinYin = new Property<String>(DGroupUserRelationModel.class, "namePinYin");

    public static final Property<Integer> memberRole = new Property<Integer>(DGroupUserRelationModel.class, "memberRole");

    public static final Property<Boolean> isDeleted = new Property<Boolean>(DGroupUserRelationModel.class, "isDeleted");

    public static final Property<Date> lastUpdatedDate = new Property<Date>(DGroupUserRelationModel.class, "lastUpdatedDate");

    private static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id, groupId, userId, name, namePinYin, memberRole, isDeleted, lastUpdatedDate};

    public static IProperty[] getAllColumnProperties() {
        // A clone, so callers cannot alter the shared array.
        return ALL_COLUMN_PROPERTIES.clone();
    }

    /** The column with the given name (backquotes allowed), or null. */
    public static BaseProperty getProperty(String columnName) {
        // Removing backquotes lets "`userId`" match "userId". The comparison after that is exact
        // and case-sensitive, and a miss returns null.
        String name = columnName.replace("`", "");
        for (IProperty p : ALL_COLUMN_PROPERTIES) {
            if (p.getCursorKey().equals(name))
                return (BaseProperty) p;
        }
        return null;
    }
}
