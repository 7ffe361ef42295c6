/*
 * Stores one DBFlow row per message and recipient, recording whether and when that user read a
 * message that asked for read receipts. save() builds the primary key from msgId and userId, and
 * the static helpers return query builders that split a message's rows into read and unread.
 * cleanOldData drops rows by createTime, so that field should be set before a row is saved if the
 * row is meant to expire.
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
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.util.Calendar;
import java.util.Date;

/**
 * Who has (or has not yet) read a message that asked for read receipts; id is msgId + "_" + userId.
 */
@Table(name = "ReadReceiptMessage")
public class DReadReceiptMessage extends BaseModel {
    /**
     * Left null until the first save(), which fills it in; once set, it is never recomputed.
     */
    @PrimaryKey
    @Column
    protected String id;

    /**
     * Indexed because every query helper filters on msgId.
     */
    @Index
    @Column
    protected String msgId;

    @Column
    protected String userId;

    @Column
    protected String userName;

    /**
     * Separates the two lists: getReadQuery takes true and getUnreadQuery takes false.
     */
    @Column
    protected boolean isReaded;

    /**
     * Compared against the cutoff in cleanOldData; in SQL a NULL value never satisfies lessThan,
     * so a row with no createTime is never deleted.
     */
    @Column
    protected Date createTime;

    /**
     * Sort key for the read list, newest first.
     */
    @Column
    protected Date readTime;


    /** Receipt rows are kept this many days. */
    public static final int KEEP_DAYS = 30;

    /**
     * Private column handles for this class's own queries; the userName column is built inline in
     * getUnreadQuery instead.
     */
    private static final Property<String> MSG_ID = new Property<String>(DReadReceiptMessage.class, "msgId");
    private static final Property<String> USER_ID = new Property<String>(DReadReceiptMessage.class, "userId");
    private static final Property<Boolean> IS_READED = new Property<Boolean>(DReadReceiptMessage.class, "isReaded");
    private static final Property<Date> CREATE_TIME = new Property<Date>(DReadReceiptMessage.class, "createTime");
    private static final Property<Date> READ_TIME = new Property<Date>(DReadReceiptMessage.class, "readTime");

    /** Deletes the rows older than KEEP_DAYS. */
    public static void cleanOldData() {
        Calendar c = Calendar.getInstance();
        // Steps the current time back KEEP_DAYS (30) days, rolling over month and year boundaries
        // as needed.
        c.add(Calendar.DAY_OF_MONTH, -KEEP_DAYS);
        // The comparison is strict, so a row created exactly at the cutoff is kept until a later
        // run.
        new Delete().from(DReadReceiptMessage.class).where(CREATE_TIME.lessThan(c.getTime())).execute();
    }

    /** Those who read the message, latest first. */
    public static Where<DReadReceiptMessage> getReadQuery(String msgId) {
        // orderBy(..., false) sorts descending by readTime; the Where is returned unexecuted, so
        // the caller picks queryList, count or another terminal call.
        return new Select().from(DReadReceiptMessage.class).where(MSG_ID.eq(msgId)).and(IS_READED.eq(true))
                .orderBy(READ_TIME, false);
    }

    /** Those who have not read the message yet. */
    public static Where<DReadReceiptMessage> getUnreadQuery(String msgId) {
        // Sorted ascending by userName, since unread rows are not expected to have a readTime to
        // sort by.
        return new Select().from(DReadReceiptMessage.class).where(MSG_ID.eq(msgId)).and(IS_READED.eq(false))
                .orderBy(new Property<String>(DReadReceiptMessage.class, "userName"), true);
    }

    public static DReadReceiptMessage getSingle(String msgId, String userId) {
        // Returns null when the pair has no row.
        return new Select().from(DReadReceiptMessage.class).where(MSG_ID.eq(msgId)).and(USER_ID.eq(userId)).querySingle();
    }

    @Override
    public boolean save() {
        // With msgId "m1" and userId "u2" the key becomes "m1_u2"; a null part is written as the
        // text "null", and changing msgId or userId after the first save leaves the old key in
        // place.
        if (id == null)
            id = msgId + "_" + userId;
        return super.save();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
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

    public boolean isReaded() {
        return isReaded;
    }

    public void setReaded(boolean isReaded) {
        this.isReaded = isReaded;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getReadTime() {
        return readTime;
    }

    public void setReadTime(Date readTime) {
        this.readTime = readTime;
    }

}
