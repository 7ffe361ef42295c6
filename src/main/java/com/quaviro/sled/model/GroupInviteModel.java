/*
 * Stores group invitations in a DBFlow table with a generated id and looks them up by group,
 * sender and receiver ids through three hand-built Property objects. getSingle fetches one
 * invitation for a group-sender-receiver triple. getByGroupId lists one receiver's invitations for
 * a group. deleteByGroupId removes all of a group's invitations, whichever sender or receiver they
 * have.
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
 * An invitation to join a group (status 0 new, then as the server says: agreed, refused, 3 expired...).
 */
@Table(name = "GroupInvite")
public class GroupInviteModel extends BaseModel {
    /**
     * Autoincrement key: a new row left at 0 gets its id from the database on insert, so two
     * otherwise identical invitations become separate rows.
     */
    @PrimaryKey(autoincrement = true)
    @Column
    protected long id;

    @Column
    protected String groupId;

    @Column
    protected String groupName;

    @Column
    protected String senderId;

    @Column
    protected String senderName;

    @Column
    protected String receiverId;

    @Column
    protected String receiverName;

    @Column
    protected String content;

    /**
     * Kept as a plain int; no values are checked here, so any code the caller sets is stored.
     */
    @Column
    protected int status;

    /**
     * Kept as a Date object that DBFlow converts for the column.
     */
    @Column
    protected Date createdDate;


    /**
     * Column names are given as strings and must equal the field names, or the queries below refer
     * to columns that do not exist.
     */
    private static final Property<String> GROUP_ID = new Property<String>(GroupInviteModel.class, "groupId");
    private static final Property<String> SENDER_ID = new Property<String>(GroupInviteModel.class, "senderId");
    private static final Property<String> RECEIVER_ID = new Property<String>(GroupInviteModel.class, "receiverId");

    /**
     * If several rows share the triple, querySingle returns only one of them; the result is null
     * when none match.
     */
    public static GroupInviteModel getSingle(String groupId, String senderId, String receiverId) {
        return new Select().from(GroupInviteModel.class).where(GROUP_ID.eq(groupId)).and(SENDER_ID.eq(senderId))
                .and(RECEIVER_ID.eq(receiverId)).querySingle();
    }

    /**
     * Both ids must match; the result is an empty list when the receiver has no invitation for
     * that group.
     */
    public static List<GroupInviteModel> getByGroupId(String groupId, String receiverId) {
        return new Select().from(GroupInviteModel.class).where(GROUP_ID.eq(groupId)).and(RECEIVER_ID.eq(receiverId)).queryList();
    }

    /**
     * Deletes every invitation of the group, for all senders and receivers.
     */
    public static void deleteByGroupId(String groupId) {
        new Delete().from(GroupInviteModel.class).where(GROUP_ID.eq(groupId)).execute();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

}
