/*
 * Stores an entity's field definitions in an ActiveAndroid table, filled from server JSON through
 * ModelHelper. It reads back the visible fields in display order. It also builds an organization
 * path for a user by walking DOrganizationModel parents upward from the user's unit.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.quaviro.sled.db.ModelHelper;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * An (extension) field of a contact entity ("user"): its name, label, type and display order.
 */
@Table(name = "EntityField")
public class EntityFieldModel extends Model {
    @Column(name = "entityName")
    protected String entityName;

    @Column(name = "name")
    protected String name;

    @Column(name = "displayName")
    protected String displayName;

    @Column(name = "fieldType")
    protected String fieldType;

    @Column(name = "displayOrder")
    protected int displayOrder;

    /**
     * A new instance starts out visible; only rows stored with 0 are left out by getByEntityName.
     */
    @Column(name = "isVisible")
    protected boolean isVisible = true;


    /** The visible fields of the entity, in display order. */
    public static List<EntityFieldModel> getByEntityName(String entityName) {
        // Fields with an equal displayOrder come back in no guaranteed order relative to each
        // other.
        return new Select().from(EntityFieldModel.class).where("entityName=? and isVisible=1", entityName)
                .orderBy("displayOrder asc").execute();
    }

    /**
     * The user's units as a path: the unit's name preceded by the names of its branch ancestors,
     * parts joined by "/".
     */
    public static String getFullOrganPath(DUserModel userModel) {
        if (userModel == null || userModel.getOrgId() == null)
            return "";
        List<String> names = new ArrayList<>();
        // Ids already visited: if the parent chain loops back on itself, the walk stops instead of
        // running forever.
        List<String> seen = new ArrayList<>();
        DOrganizationModel org = DOrganizationModel.getById(userModel.getOrgId());
        boolean first = true;
        while (org != null && !seen.contains(org.getOrgId())) {
            seen.add(org.getOrgId());
            // The user's own unit is always named, but above it only branch units are. Example:
            // unit Sales under department East under branch North gives North/Sales.
            if (first || org.isBranch())
                names.add(0, org.getName());
            first = false;
            // The loop ends once this lookup returns null or an id repeats.
            org = DOrganizationModel.getById(org.getParentId());
        }
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            // Units without a name are skipped rather than printed as "null".
            if (n == null)
                continue;
            // Puts a slash only between names, never leading or trailing; with no names the result
            // is "".
            if (sb.length() > 0)
                sb.append('/');
            sb.append(n);
        }
        return sb.toString();
    }

    public void loadFromJSONObject(JSONObject json) throws Exception {
        ModelHelper.fill(this, json);
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

}
