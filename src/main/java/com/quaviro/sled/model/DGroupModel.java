/*
 * Holds one chat group row and the lookups around it. Static helpers read, count or delete the row
 * by groupId through DBFlow queries built on DGroupModel_Table's columns. The instance checks for
 * membership and admin rights go to DGroupUserRelationModel, whose member rows are stored apart
 * from the group row. sendGroupChangedBroadcast touches no rows and no method here calls it, so
 * saving or deleting a group does not send it by itself. isNoDisturbing is the one place
 * msgReceiveType is interpreted, against MSG_RECEIVE_TYPE_NO_DISTURBING.
 */
package com.quaviro.sled.model;

import android.content.Intent;
import com.quaviro.sled.CMBaseApplication;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Update;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.io.Serializable;
import java.util.Date;

/**
 * A chat group of the Groups table (DGroupModel_Adapter maps the columns; the field names are the
 * column names, as in the server's JSON).
 */
public class DGroupModel extends BaseModel implements Serializable {
    protected String groupId;

    protected String name;

    protected String avatar;

    protected int type;

    protected boolean isPublic;

    /**
     * Checked by isAdmin before any member row is read, so the owner counts as admin even without
     * a relation row.
     */
    protected String ownerId;

    protected String notes;

    protected Date lastUpdatedDate;

    protected boolean isThirdGroup;

    protected int maxMemberCount;

    protected String eCode;

    protected boolean isForceReceive;

    protected int bulletinCount;

    protected int bulletinShowType;

    /**
     * Compared only with MSG_RECEIVE_TYPE_NO_DISTURBING here; any other value, 0 included, makes
     * isNoDisturbing false.
     */
    protected int msgReceiveType;

    protected String keyword;

    protected String actionParams;

    protected Date lastUpdatedDateOnServer;

    protected String relatedAccountId;

    protected String relatedAccountName;

    protected boolean isSticky;

    protected boolean isEnableFaceMsg;

    protected String bulletinId;

    protected String title;

    protected boolean showBulletinList;

    /**
     * Transient and absent from DGroupModel_Table's columns, so it is neither serialized nor
     * usable in a query; it exists only on this instance.
     */
    protected transient boolean isDeleted;

    /**
     * Like isDeleted, an in-memory flag only; a deserialized copy starts with false.
     */
    protected transient boolean isChecked;


    /** Local broadcast sent when one group changed (extra "groupId"). */
    public static final String GROUP_SINGLE_CHANGED = "com.quaviro.sled.GROUP_SINGLE_CHANGED";

    /** msgReceiveType of a group whose messages come in without a notification. */
    public static final int MSG_RECEIVE_TYPE_NO_DISTURBING = 1;

    /**
     * A null id returns null without a query; otherwise querySingle yields the first row with that
     * groupId, or null when none is stored.
     */
    public static DGroupModel getById(String groupId) {
        if (groupId == null)
            return null;
        return new Select().from(DGroupModel.class).where(DGroupModel_Table.groupId.eq(groupId)).querySingle();
    }

    /**
     * Runs a COUNT query instead of loading the row; a null id short-circuits to false without
     * touching the database.
     */
    public static boolean isExists(String groupId) {
        return groupId != null && new Select(Method.count()).from(DGroupModel.class)
                .where(DGroupModel_Table.groupId.eq(groupId)).count() > 0;
    }

    /**
     * Puts the id in the "groupId" extra of a GROUP_SINGLE_CHANGED intent and hands it to the
     * application's sendLocalBroadcast; it reads and writes no rows.
     */
    public static void sendGroupChangedBroadcast(String groupId) {
        Intent intent = new Intent(GROUP_SINGLE_CHANGED);
        intent.putExtra("groupId", groupId);
        CMBaseApplication.Instance.sendLocalBroadcast(intent);
    }

    /** Deletes the group row; its member rows stay (ContactGroupSync relies on that). */
    public static void delete(String groupId) {
        // One DELETE filtered on groupId, with no GROUP_SINGLE_CHANGED broadcast sent afterwards.
        new Delete().from(DGroupModel.class).where(DGroupModel_Table.groupId.eq(groupId)).execute();
    }

    /** Whether the stored group's messages come without a notification. */
    public static boolean isNoDisturbing(String groupId) {
        // A group with no stored row counts as not muted, so an unknown or null id gives false.
        DGroupModel m = getById(groupId);
        return m != null && m.isNoDisturbing();
    }

    /** Whether the user is a (not deleted) member of this group. */
    public boolean hasUser(String userId) {
        // Delegates to DGroupUserRelationModel.isExists, which returns false for a null groupId or
        // userId and ignores rows flagged isDeleted.
        return DGroupUserRelationModel.isExists(groupId, userId);
    }

    /** Whether the user manages this group: its owner, or a member with an admin role. */
    public boolean isAdmin(String userId) {
        // A null user is never admin, and no query runs.
        if (userId == null)
            return false;
        // The owner check needs no database read. Example: with ownerId "u1", userId "u1" returns
        // true at once.
        if (userId.equals(ownerId))
            return true;
        // get skips deleted rows, so a removed member yields null and false. memberRole 1 or 2
        // passes the > 0 test, and 0 fails it.
        DGroupUserRelationModel rela = DGroupUserRelationModel.get(groupId, userId);
        return rela != null && rela.getMemberRole() > 0;
    }

    public boolean isNoDisturbing() {
        return msgReceiveType == MSG_RECEIVE_TYPE_NO_DISTURBING;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public boolean isThirdGroup() {
        return isThirdGroup;
    }

    public void setThirdGroup(boolean isThirdGroup) {
        this.isThirdGroup = isThirdGroup;
    }

    public int getMaxMemberCount() {
        return maxMemberCount;
    }

    public void setMaxMemberCount(int maxMemberCount) {
        this.maxMemberCount = maxMemberCount;
    }

    public String getECode() {
        return eCode;
    }

    /**
     * Reads the same eCode field as getECode; both spellings return the same value.
     */
    public String geteCode() {
        return eCode;
    }

    public void setECode(String eCode) {
        this.eCode = eCode;
    }

    public boolean isForceReceive() {
        return isForceReceive;
    }

    public void setForceReceive(boolean isForceReceive) {
        this.isForceReceive = isForceReceive;
    }

    public int getBulletinCount() {
        return bulletinCount;
    }

    public void setBulletinCount(int bulletinCount) {
        this.bulletinCount = bulletinCount;
    }

    public int getBulletinShowType() {
        return bulletinShowType;
    }

    public void setBulletinShowType(int bulletinShowType) {
        this.bulletinShowType = bulletinShowType;
    }

    public int getMsgReceiveType() {
        return msgReceiveType;
    }

    public void setMsgReceiveType(int msgReceiveType) {
        this.msgReceiveType = msgReceiveType;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getActionParams() {
        return actionParams;
    }

    public void setActionParams(String actionParams) {
        this.actionParams = actionParams;
    }

    public Date getLastUpdatedDateOnServer() {
        return lastUpdatedDateOnServer;
    }

    public void setLastUpdatedDateOnServer(Date lastUpdatedDateOnServer) {
        this.lastUpdatedDateOnServer = lastUpdatedDateOnServer;
    }

    public String getRelatedAccountId() {
        return relatedAccountId;
    }

    public void setRelatedAccountId(String relatedAccountId) {
        this.relatedAccountId = relatedAccountId;
    }

    public String getRelatedAccountName() {
        return relatedAccountName;
    }

    public void setRelatedAccountName(String relatedAccountName) {
        this.relatedAccountName = relatedAccountName;
    }

    public boolean isSticky() {
        return isSticky;
    }

    public void setSticky(boolean isSticky) {
        this.isSticky = isSticky;
    }

    public boolean isEnableFaceMsg() {
        return isEnableFaceMsg;
    }

    public void setEnableFaceMsg(boolean isEnableFaceMsg) {
        this.isEnableFaceMsg = isEnableFaceMsg;
    }

    public String getBulletinId() {
        return bulletinId;
    }

    public void setBulletinId(String bulletinId) {
        this.bulletinId = bulletinId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isShowBulletinList() {
        return showBulletinList;
    }

    public void setShowBulletinList(boolean showBulletinList) {
        this.showBulletinList = showBulletinList;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

}
