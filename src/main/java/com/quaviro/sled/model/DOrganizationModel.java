/*
 * Holds one unit of the organization tree as a DBFlow row keyed by orgId and linked upward through
 * parentId, along with stored counts and flags. The static queries work on that tree:
 * getChildOrganQuery lists one level below a parent, and isIncludeOrganRecursive climbs parent
 * links one row at a time through getById. isChatEnableForUser combines the isEnableChat flag with
 * DUserModel's check and that climb to decide whether a user may message the whole unit. isChecked
 * lives only on the in-memory object.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.Index;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Update;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A unit (organization or department) of the contacts; type/isBranch marks a branch unit.
 */
@Table(name = "Organization")
public class DOrganizationModel extends BaseModel implements Serializable {
    @PrimaryKey
    @Column
    protected String orgId;

    /**
     * Indexed because getChildOrganQuery filters every child listing on it.
     */
    @Index
    @Column
    protected String parentId;

    @Column
    protected String name;

    @Column
    protected String fullName;

    @Column
    protected String code;

    @Column
    protected String fullcode;

    @Column
    protected String orgNum;

    @Column
    protected String email;

    @Column
    protected String telephone;

    @Column
    protected String notes;

    @Column
    protected String keyword;

    @Column
    protected String namePinYin;

    @Column
    protected String eCode;

    /**
     * First sort key of getChildOrganQuery, ascending, with name breaking ties.
     */
    @Column
    protected int orderNo;

    @Column
    protected int type;

    @Column
    protected boolean isBranch;

    /**
     * Defaults to true, so a unit built in code allows chat until set otherwise;
     * isChatEnableForUser returns false as soon as this is false.
     */
    @Column
    protected boolean isEnableChat = true;

    /**
     * getChildOrganQuery skips rows with this flag set, while getById does not filter on it.
     */
    @Column
    protected boolean isDeleted;

    /**
     * Only compared with MSG_RECEIVE_TYPE_NO_DISTURBING by isNoDisturbing; no other value is
     * interpreted here.
     */
    @Column
    protected int msgReceiveType;

    @Column
    protected int bulletinCount;

    /**
     * Stored counts, not recomputed from child rows; getChildOrgAndUserCount just adds this and
     * childUserCount.
     */
    @Column
    protected int childOrgCount;

    @Column
    protected int childUserCount;

    @Column
    protected Date lastUpdatedDate;

    protected transient boolean isChecked;


    /** msgReceiveType of a unit whose messages come in without a notification. */
    public static final int MSG_RECEIVE_TYPE_NO_DISTURBING = 1;

    /**
     * A null id returns null without querying; otherwise the row or null, deleted rows included.
     */
    public static DOrganizationModel getById(String orgId) {
        if (orgId == null)
            return null;
        return new Select().from(DOrganizationModel.class).where(DOrganizationModel_Table.orgId.eq(orgId)).querySingle();
    }

    /** The child units of parentId (not deleted), ordered; where filters on the name. */
    public static Where<DOrganizationModel> getChildOrganQuery(String where, String parentId) {
        // Both conditions always apply; the name filter below is added only for a non-blank where.
        Where<DOrganizationModel> query = new Select().from(DOrganizationModel.class)
                .where(DOrganizationModel_Table.parentId.eq(parentId))
                .and(DOrganizationModel_Table.isDeleted.eq(false));
        // A blank or whitespace-only where, such as "  ", adds no name filter, so every
        // non-deleted child is listed; non-blank text is passed to formatFuzzySearch untrimmed.
        if (where != null && where.trim().length() > 0)
            query.and(DOrganizationModel_Table.name.like(com.quaviro.sled.db.SqlUtils.formatFuzzySearch(where)));
        // Returns the Where without running it, so the caller decides how to execute it.
        return query.orderBy(DOrganizationModel_Table.orderNo, true).orderBy(DOrganizationModel_Table.name, true);
    }

    /** Whether orgId is parentOrgId or one of its descendants. */
    public static boolean isIncludeOrganRecursive(String orgId, String parentOrgId) {
        // A null on either side returns false before any query.
        if (orgId == null || parentOrgId == null)
            return false;
        // Ids already visited stop the climb on a parent loop: with A's parent B and B's parent A,
        // searching for C visits A, B, finds A already seen, and returns false.
        List<String> seen = new ArrayList<>();
        String current = orgId;
        // The climb also ends when a unit has no row or a null parentId.
        while (current != null && !seen.contains(current)) {
            // Checked before the lookup, so a unit counts as including itself: ("x", "x") returns
            // true without a query.
            if (current.equals(parentOrgId))
                return true;
            seen.add(current);
            // One database query per ancestor step, so the cost grows with the depth of the tree.
            DOrganizationModel org = getById(current);
            current = org == null ? null : org.getParentId();
        }
        return false;
    }

    public long getChildOrgAndUserCount() {
        return childOrgCount + childUserCount;
    }

    /** Whether a user may chat with the whole unit: chat is enabled and the user is in it. */
    public boolean isChatEnableForUser(DUserModel userModel) {
        // Chat disabled or a null user returns false before any query.
        if (!isEnableChat || userModel == null)
            return false;
        // DUserModel's own check is tried first; only if it fails does the climb from the user's
        // orgId run.
        if (DUserModel.isIncludeOrganRecursive(userModel, orgId))
            return true;
        // Example: a user in unit D whose parent is this unit C; the climb goes D, then C,
        // matches, and returns true.
        return isIncludeOrganRecursive(userModel.getOrgId(), orgId);
    }

    public boolean isNoDisturbing() {
        return msgReceiveType == MSG_RECEIVE_TYPE_NO_DISTURBING;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFullcode() {
        return fullcode;
    }

    public void setFullcode(String fullcode) {
        this.fullcode = fullcode;
    }

    public String getOrgNum() {
        return orgNum;
    }

    public void setOrgNum(String orgNum) {
        this.orgNum = orgNum;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getNamePinYin() {
        return namePinYin;
    }

    public void setNamePinYin(String namePinYin) {
        this.namePinYin = namePinYin;
    }

    public String getECode() {
        return eCode;
    }

    public void setECode(String eCode) {
        this.eCode = eCode;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isBranch() {
        return isBranch;
    }

    public void setBranch(boolean isBranch) {
        this.isBranch = isBranch;
    }

    public boolean isEnableChat() {
        return isEnableChat;
    }

    public void setEnableChat(boolean isEnableChat) {
        this.isEnableChat = isEnableChat;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public int getMsgReceiveType() {
        return msgReceiveType;
    }

    public void setMsgReceiveType(int msgReceiveType) {
        this.msgReceiveType = msgReceiveType;
    }

    public int getBulletinCount() {
        return bulletinCount;
    }

    public void setBulletinCount(int bulletinCount) {
        this.bulletinCount = bulletinCount;
    }

    public int getChildOrgCount() {
        return childOrgCount;
    }

    public void setChildOrgCount(int childOrgCount) {
        this.childOrgCount = childOrgCount;
    }

    public int getChildUserCount() {
        return childUserCount;
    }

    public void setChildUserCount(int childUserCount) {
        this.childUserCount = childUserCount;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

}
