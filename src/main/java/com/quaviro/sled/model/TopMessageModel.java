/*
 * Stores pinned conversation messages in the TopMessage table. Static queries find, delete or flag
 * them by msgId or refId. Instances carry read, update, delete and importance flags as plain
 * booleans. The static helpers work on the table directly and do not touch objects already loaded.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A message pinned on top of a conversation (a group bulletin): refId is the bulletin id.
 */
@Table(name = "TopMessage")
public class TopMessageModel extends Model implements Serializable {
    @Column(name = "msgId")
    protected String msgId;

    @Column(name = "refId")
    @Key
    protected String refId;

    @Column(name = "talkWithId")
    protected String talkWithId;

    @Column(name = "title")
    protected String title;

    @Column(name = "actionParams")
    protected String actionParams;

    @Column(name = "createdDate")
    protected Date createdDate;

    /**
     * Stored as a boolean column, which resetImportant sets to 0 for every row.
     */
    @Column(name = "isImportant")
    protected boolean isImportant;

    @Column(name = "isReaded")
    protected boolean isReaded;

    @Column(name = "isUpdate")
    protected boolean isUpdate;

    @Column(name = "isDeleted")
    protected boolean isDeleted;


    public static TopMessageModel getByMsgId(String msgId) {
        // Returns one matching row, or null when none matches; getByRefId behaves the same way.
        return new Select().from(TopMessageModel.class).where("msgId=?", msgId).executeSingle();
    }

    public static TopMessageModel getByRefId(String refId) {
        return new Select().from(TopMessageModel.class).where("refId=?", refId).executeSingle();
    }

    public static void deleteWithRefId(String refId) {
        // Removes every row with this refId, not just the one getByRefId would return.
        new Delete().from(TopMessageModel.class).where("refId=?", refId).execute();
    }

    /** No pinned message stays marked important. */
    public static void resetImportant() {
        // Clears the flag on every row of the table in one statement; objects loaded before this
        // keep their old isImportant until they are reloaded.
        new Update(TopMessageModel.class).set("isImportant=0").execute();
    }

    public void setUpdate(Boolean update) {
        // Takes a boxed value so that a null becomes false instead of failing on unboxing. A call
        // with a primitive boolean goes to the other setUpdate overload, which stores the value as
        // given.
        isUpdate = update != null && update;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getTalkWithId() {
        return talkWithId;
    }

    public void setTalkWithId(String talkWithId) {
        this.talkWithId = talkWithId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getActionParams() {
        return actionParams;
    }

    public void setActionParams(String actionParams) {
        this.actionParams = actionParams;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isImportant() {
        return isImportant;
    }

    public void setImportant(boolean isImportant) {
        this.isImportant = isImportant;
    }

    public boolean isReaded() {
        return isReaded;
    }

    public void setReaded(boolean isReaded) {
        this.isReaded = isReaded;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

}
