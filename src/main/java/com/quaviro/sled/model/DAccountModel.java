/*
 * Holds one service account row and reads it back from the local database through DBFlow queries
 * built on DAccountModel_Table's column properties. The static lookups getById and getByCode
 * return the first matching row or null, and return null without querying when the key is null;
 * getBlogAccountModel and getGrade build on them. Instance helpers derive answers from stored
 * values: hasMenu from the menu array, isNoDisturbing from msgReceiveType, and validate throws on
 * a blank name. The remaining members are plain accessors, with two getters for eCode and an
 * isChecked flag that is transient.
 */
package com.quaviro.sled.model;

import android.text.TextUtils;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Update;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.io.Serializable;
import java.util.Date;
import org.json.JSONArray;

/**
 * A service account (public/subscription account) of the NewAccount table (DAccountModel_Adapter
 * maps the columns; the field names are the column names, as in the server's JSON).
 */
public class DAccountModel extends BaseModel implements Serializable {
    /**
     * Key of the row for getById, which compares it for exact equality in the query.
     */
    protected String accountId;

    protected String name;

    /**
     * Looked up by getByCode; the row whose code equals BLOG_ACCOUNT_CODE is what
     * getBlogAccountModel returns.
     */
    protected String code;

    protected String icon;

    protected boolean isEnabled;

    protected String description;

    protected String createdBy;

    protected Date createdDate;

    protected String lastUpdatedBy;

    protected Date lastUpdatedDate;

    protected boolean isNotifycation;

    protected int invokeType;

    /**
     * Menu entries as a JSON array; null and an empty array both make hasMenu false.
     */
    protected JSONArray menu;

    protected boolean isFollow;

    protected String namePinYin;

    protected String namePY;

    protected boolean isSystem;

    protected boolean isTerminalShow;

    /**
     * Compared with MSG_RECEIVE_TYPE_NO_DISTURBING by isNoDisturbing; any other value, including
     * the default 0, gives false there.
     */
    protected int msgReceiveType;

    protected int defaultReceiveScope;

    protected boolean isForceReceive;

    /**
     * Returned as is by getGrade(); the static getGrade(String) first loads the row and then reads
     * this field.
     */
    protected int grade;

    protected String actionParams;

    protected boolean isDeleted;

    protected boolean isSticky;

    protected boolean isConfineFans;

    protected String eCode;

    protected boolean isAllowReply;

    /**
     * Transient, so Java serialization leaves it out and a deserialized copy has false;
     * DAccountModel_Table defines no column property for it.
     */
    protected transient boolean isChecked;


    /** The code of the account that carries the microblog messages. */
    public static final String BLOG_ACCOUNT_CODE = "Blog";

    /** msgReceiveType of an account whose messages come in without a notification. */
    public static final int MSG_RECEIVE_TYPE_NO_DISTURBING = 1;

    public static DAccountModel getById(String accountId) {
        // A null id returns null before any query is built or run.
        if (accountId == null)
            return null;
        // querySingle yields the row whose accountId equals the argument, or null when none
        // matches.
        return new Select().from(DAccountModel.class).where(DAccountModel_Table.accountId.eq(accountId)).querySingle();
    }

    public static DAccountModel getByCode(String code) {
        if (code == null)
            return null;
        // Same pattern as getById on the code column; if several rows share a code, only the first
        // row the query returns comes back.
        return new Select().from(DAccountModel.class).where(DAccountModel_Table.code.eq(code)).querySingle();
    }

    /** The microblog account (code BLOG_ACCOUNT_CODE), or null. */
    public static DAccountModel getBlogAccountModel() {
        return getByCode(BLOG_ACCOUNT_CODE);
    }

    /** The grade of the account, 0 when it is not stored. */
    public static int getGrade(String accountId) {
        DAccountModel m = getById(accountId);
        // Gives 0 both for a null accountId and for an id with no row, so a missing account and a
        // stored grade of 0 look the same to the caller.
        return m == null ? 0 : m.getGrade();
    }

    /** Whether the account has a menu (a non-empty menu array). */
    public boolean hasMenu() {
        // length() is reached only after the null test; an array [] gives false, an array with one
        // entry gives true.
        return menu != null && menu.length() > 0;
    }

    public boolean isNoDisturbing() {
        // Example: msgReceiveType 1 gives true; 0 or 2 gives false.
        return msgReceiveType == MSG_RECEIVE_TYPE_NO_DISTURBING;
    }

    /** Checks the values a user enters: the name is required. */
    public void validate() throws Exception {
        // The first test covers null and ""; the second catches names of only spaces, e.g. "  "
        // trims to "" and throws. A name like " a " passes and is left untrimmed.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim()))
            throw new Exception("名称不能为空");
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public boolean isNotifycation() {
        return isNotifycation;
    }

    public void setNotifycation(boolean isNotifycation) {
        this.isNotifycation = isNotifycation;
    }

    public int getInvokeType() {
        return invokeType;
    }

    public void setInvokeType(int invokeType) {
        this.invokeType = invokeType;
    }

    public JSONArray getMenu() {
        return menu;
    }

    public void setMenu(JSONArray menu) {
        this.menu = menu;
    }

    public boolean isFollow() {
        return isFollow;
    }

    public void setFollow(boolean isFollow) {
        this.isFollow = isFollow;
    }

    public String getNamePinYin() {
        return namePinYin;
    }

    public void setNamePinYin(String namePinYin) {
        this.namePinYin = namePinYin;
    }

    public String getNamePY() {
        return namePY;
    }

    public void setNamePY(String namePY) {
        this.namePY = namePY;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public void setSystem(boolean isSystem) {
        this.isSystem = isSystem;
    }

    public boolean isTerminalShow() {
        return isTerminalShow;
    }

    public void setTerminalShow(boolean isTerminalShow) {
        this.isTerminalShow = isTerminalShow;
    }

    public int getMsgReceiveType() {
        return msgReceiveType;
    }

    public void setMsgReceiveType(int msgReceiveType) {
        this.msgReceiveType = msgReceiveType;
    }

    public int getDefaultReceiveScope() {
        return defaultReceiveScope;
    }

    public void setDefaultReceiveScope(int defaultReceiveScope) {
        this.defaultReceiveScope = defaultReceiveScope;
    }

    public boolean isForceReceive() {
        return isForceReceive;
    }

    public void setForceReceive(boolean isForceReceive) {
        this.isForceReceive = isForceReceive;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public String getActionParams() {
        return actionParams;
    }

    public void setActionParams(String actionParams) {
        this.actionParams = actionParams;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isSticky() {
        return isSticky;
    }

    public void setSticky(boolean isSticky) {
        this.isSticky = isSticky;
    }

    public boolean isConfineFans() {
        return isConfineFans;
    }

    public void setConfineFans(boolean isConfineFans) {
        this.isConfineFans = isConfineFans;
    }

    public String getECode() {
        return eCode;
    }

    /**
     * Returns the same field as getECode, so either accessor name reads eCode.
     */
    public String geteCode() {
        return eCode;
    }

    public void setECode(String eCode) {
        this.eCode = eCode;
    }

    public boolean isAllowReply() {
        return isAllowReply;
    }

    public void setAllowReply(boolean isAllowReply) {
        this.isAllowReply = isAllowReply;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

}
