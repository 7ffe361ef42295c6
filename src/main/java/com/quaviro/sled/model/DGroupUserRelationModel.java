/*
 * Stores one membership of a user in a group as a GroupUserRelation row, keyed by a composite id
 * that save builds. Removal is a soft delete: rows flagged isDeleted stay in the table, and each
 * lookup here (getDefaultQuery, get, isExists) filters them out. DGroupModel.hasUser and isAdmin
 * rely on that filtering. getDefaultQuery returns an unexecuted Where, so callers choose how to
 * load or page it.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Update;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.util.Date;

/**
 * A member of a chat group (memberRole: 0 member, 1 admin, 2 owner); id is groupId + "_" + userId.
 */
@Table(name = "GroupUserRelation")
public class DGroupUserRelationModel extends BaseModel {
    /**
     * Filled by save when still null, so a new row can be created by setting only groupId and
     * userId.
     */
    @PrimaryKey
    @Column
    protected String id;

    @Column
    protected String groupId;

    @Column
    protected String userId;

    @Column
    protected String name;

    @Column
    protected String namePinYin;

    @Column
    protected int memberRole;

    /**
     * Soft-delete flag: rows set to true stay stored, but every query in this class skips them.
     */
    @Column
    protected boolean isDeleted;

    @Column
    protected Date lastUpdatedDate;

    protected transient String orgName;


    /** The (not deleted) members of a group, ordered by name; where filters on the name. */
    public static Where<DGroupUserRelationModel> getDefaultQuery(String groupId, String where) {
        // Starts from the two fixed filters, this group and not deleted, before any name
        // condition.
        Where<DGroupUserRelationModel> query = new Select().from(DGroupUserRelationModel.class)
                .where(DGroupUserRelationModel_Table.groupId.eq(groupId))
                .and(DGroupUserRelationModel_Table.isDeleted.eq(false));
        // A null or blank filter such as "  " adds no name condition, so every member is listed.
        // Otherwise the text goes through SqlUtils.formatFuzzySearch before the LIKE.
        if (where != null && where.trim().length() > 0)
            query.and(DGroupUserRelationModel_Table.name.like(com.quaviro.sled.db.SqlUtils.formatFuzzySearch(where)));
        // Sorts by namePinYin ascending, with name ascending as the tie-breaker for equal
        // spellings.
        return query.orderBy(DGroupUserRelationModel_Table.namePinYin, true).orderBy(DGroupUserRelationModel_Table.name, true);
    }

    /**
     * Returns null for a deleted membership just as for a missing one; DGroupModel.isAdmin reads
     * memberRole from this result.
     */
    public static DGroupUserRelationModel get(String groupId, String userId) {
        return new Select().from(DGroupUserRelationModel.class)
                .where(DGroupUserRelationModel_Table.groupId.eq(groupId))
                .and(DGroupUserRelationModel_Table.userId.eq(userId))
                .and(DGroupUserRelationModel_Table.isDeleted.eq(false))
                .querySingle();
    }

    public static boolean isExists(String groupId, String userId) {
        if (groupId == null || userId == null)
            return false;
        // Counts instead of loading, so only existence is known, not the member's role.
        return new Select(Method.count()).from(DGroupUserRelationModel.class)
                .where(DGroupUserRelationModel_Table.groupId.eq(groupId))
                .and(DGroupUserRelationModel_Table.userId.eq(userId))
                .and(DGroupUserRelationModel_Table.isDeleted.eq(false))
                .count() > 0;
    }

    @Override
    public boolean save() {
        // Builds the key only when unset. Example: groupId "g1" and userId "u7" give "g1_u7", and
        // a null part appears as the text "null". A later change of groupId or userId leaves an id
        // that is already set unchanged.
        if (id == null)
            id = groupId + "_" + userId;
        return super.save();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamePinYin() {
        return namePinYin;
    }

    public void setNamePinYin(String namePinYin) {
        this.namePinYin = namePinYin;
    }

    public int getMemberRole() {
        return memberRole;
    }

    public void setMemberRole(int memberRole) {
        this.memberRole = memberRole;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

}
