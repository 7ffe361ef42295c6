/*
 * Keeps one row per login id in a DBFlow table with the user's id, name, post text and login time.
 * No queries are defined here, so rows are read and written through the BaseModel methods.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.util.Date;

/**
 * A user who logged in on this device by hand (app-wide, in the global database), keyed by login id.
 */
@Table(name = "LoginRecord")
public class GLoginRecordModel extends BaseModel {
    /**
     * Primary key: saving a later login with the same id replaces the row instead of adding one,
     * so there is one record per login id.
     */
    @PrimaryKey
    @Column
    protected String loginId;

    @Column
    protected String userId;

    @Column
    protected String userName;

    @Column
    protected String postDescription;

    /**
     * Kept as a Date object; DBFlow converts it to a column value when saving and back when
     * loading.
     */
    @Column
    protected Date loginTime;

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPostDescription() {
        return postDescription;
    }

    public void setPostDescription(String postDescription) {
        this.postDescription = postDescription;
    }

    public Date getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

}
