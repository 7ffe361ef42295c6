/*
 * Declares one typed DBFlow Property per stored DGroupModel column, each naming the model class
 * and the column text. Queries such as DGroupModel.getById build their WHERE clauses from these
 * constants instead of raw strings. The same 25 properties are gathered in ALL_COLUMN_PROPERTIES,
 * which getAllColumnProperties copies out and getProperty searches by name. The column strings
 * must equal DGroupModel's field names. The transient flags isDeleted and isChecked have no entry.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;

/** The columns of DGroupModel's table, for building queries (what DBFlow's processor generates). */
public final class DGroupModel_Table {

    /**
     * The key column used by getById, isExists and delete in DGroupModel.
     */
    public static final Property<String> groupId = new Property<String>(DGroupModel.class, "groupId");

    public static final Property<String> name = new Property<String>(DGroupModel.class, "name");

    public static final Property<String> avatar = new Property<String>(DGroupModel.class, "avatar");

    public static final Property<Integer> type = new Property<Integer>(DGroupModel.class, "type");

    public static final Property<Boolean> isPublic = new Property<Boolean>(DGroupModel.class, "isPublic");

    public static final Property<String> ownerId = new Property<String>(DGroupModel.class, "ownerId");

    public static final Property<String> notes = new Property<String>(DGroupModel.class, "notes");

    public static final Property<Date> lastUpdatedDate = new Property<Date>(DGroupModel.class, "lastUpdatedDate");

    public static final Property<Boolean> isThirdGroup = new Property<Boolean>(DGroupModel.class, "isThirdGroup");

    public static final Property<Integer> maxMemberCount = new Property<Integer>(DGroupModel.class, "maxMemberCount");

    public static final Property<String> eCode = new Property<String>(DGroupModel.class, "eCode");

    public static final Property<Boolean> isForceReceive = new Property<Boolean>(DGroupModel.class, "isForceReceive");

    public static final Property<Integer> bulletinCount = new Property<Integer>(DGroupModel.class, "bulletinCount");

    public static final Property<Integer> bulletinShowType = new Property<Integer>(DGroupModel.class, "bulletinShowType");

    /**
     * The column holding the value DGroupModel.isNoDisturbing compares with
     * MSG_RECEIVE_TYPE_NO_DISTURBING.
     */
    public static final Property<Integer> msgReceiveType = new Property<Integer>(DGroupModel.class, "msgReceiveType");

    public static final Property<String> keyword = new Property<String>(DGroupModel.class, "keyword");

    public static final Property<String> actionParams = new Property<String>(DGroupModel.class, "actionParams");

    public static final Property<Date> lastUpdatedDateOnServer = new Property<Date>(DGroupModel.class, "lastUpdatedDateOnServer");

    public static final Property<String> relatedAccountId = new Property<String>(DGroupModel.class, "relatedAccountId");

    public static final Property<String> relatedAccountName = new Property<String>(DGroupModel.class, "relatedAccountName");

    public static final Property<Boolean> isSticky = new Property<Boolean>(DGroupModel.class, "isSticky");

    public static final Property<Boolean> isEnableFaceMsg = new Property<Boolean>(DGroupModel.class, "isEnableFaceMsg");

    public static final Property<String> bulletinId = new Property<String>(DGroupModel.class, "bulletinId");

    public static final Property<String> title = new Property<String>(DGroupModel.class, "title");

    public static final Property<Boolean> showBulletinList = new Property<Boolean>(DGroupModel.class, "showBulletinList");

    /**
     * Kept in column order, and getProperty scans it front to back, so a column added to the class
     * must also be added here to be found.
     */
    private static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{groupId, name, avatar, type, isPublic, ownerId, notes, lastUpdatedDate, isThirdGroup, maxMemberCount, eCode, isForceReceive, bulletinCount, bulletinShowType, msgReceiveType, keyword, actionParams, lastUpdatedDateOnServer, relatedAccountId, relatedAccountName, isSticky, isEnableFaceMsg, bulletinId, title, showBulletinList};

    /**
     * Returns a clone, so a caller that reorders or overwrites the result leaves the shared array
     * intact for getProperty.
     */
    public static IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES.clone();
    }

    /** The column with the given name (backquotes allowed), or null. */
    public static BaseProperty getProperty(String columnName) {
        // Strips every backquote so a quoted name matches; for example "`msgReceiveType`" becomes
        // "msgReceiveType". A null columnName throws NullPointerException here.
        String name = columnName.replace("`", "");
        for (IProperty p : ALL_COLUMN_PROPERTIES) {
            // Compares with each property's cursor key; the match is exact and case-sensitive, so
            // "GroupId" finds nothing and the method returns null.
            if (p.getCursorKey().equals(name))
                return (BaseProperty) p;
        }
        return null;
    }
}
