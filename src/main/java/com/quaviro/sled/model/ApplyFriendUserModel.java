/*
 * Keeps pending friend requests in a DBFlow table keyed by the other user's id, so each user id
 * has at most one row, whichever way the request went. isExists counts the rows for an id and
 * remove deletes them. Both build their condition from the TARGET property.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A friend request with a user (received when isReceiver), waiting for an answer.
 */
@Table(name = "ApplyFriendUser")
public class ApplyFriendUserModel extends BaseModel {
    /**
     * Primary key, so one user id identifies one row whatever isReceiver says.
     */
    @PrimaryKey
    @Column
    protected String targetUserId;

    @Column
    protected String targetUserName;

    @Column
    protected String content;

    @Column
    protected boolean isReceiver;

    @Column
    protected Date createdDate;


    /**
     * Built by hand from the column name targetUserId, so renaming that field also means changing
     * this string.
     */
    private static final Property<String> TARGET = new Property<String>(ApplyFriendUserModel.class, "targetUserId");

    public static boolean isExists(String targetUserId) {
        // Runs COUNT over the rows with this id; true for any count above zero.
        return new Select(Method.count()).from(ApplyFriendUserModel.class).where(TARGET.eq(targetUserId)).count() > 0;
    }

    public static void remove(String targetUserId) {
        // Deletes by id without loading rows, and an id with no row deletes nothing.
        new Delete().from(ApplyFriendUserModel.class).where(TARGET.eq(targetUserId)).execute();
    }

    public String getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(String targetUserId) {
        this.targetUserId = targetUserId;
    }

    public String getTargetUserName() {
        return targetUserName;
    }

    public void setTargetUserName(String targetUserName) {
        this.targetUserName = targetUserName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isReceiver() {
        return isReceiver;
    }

    public void setReceiver(boolean isReceiver) {
        this.isReceiver = isReceiver;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

}
