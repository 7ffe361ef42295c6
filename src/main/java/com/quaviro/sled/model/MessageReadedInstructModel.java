/*
 * DBFlow table of read notices that are waiting to be sent, with one row per msgId. listForSend
 * fetches every row whose isSended is false. Once a notice has gone out, sended deletes its row by
 * msgId instead of flipping the flag. The other members are column-backed accessors.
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
import java.util.List;

/**
 * A notice to the sender that messages were read (readMsgIds, comma separated), kept until it is sent.
 */
@Table(name = "MessageReadedInstruct")
public class MessageReadedInstructModel extends BaseModel {
    /**
     * This is the primary key, so DBFlow's save of a second notice with the same msgId updates
     * that row instead of adding another.
     */
    @PrimaryKey
    @Column
    protected String msgId;

    @Column
    protected String readMsgIds;

    @Column
    protected String readMsgTypes;

    @Column
    protected int cmd;

    /**
     * The msgSendTo fields store the recipient's id, name, type and company as separate columns.
     */
    @Column
    protected String msgSendToId;

    @Column
    protected String msgSendToName;

    @Column
    protected int msgSendToType;

    @Column
    protected String msgSendToCompany;

    /**
     * talkWithId and talkWithType are stored next to the recipient fields, and this class reads
     * neither of them itself.
     */
    @Column
    protected String talkWithId;

    @Column
    protected int talkWithType;

    /**
     * A primitive long, so a row that was never given a time reads 0.
     */
    @Column
    protected long lastSendTime;

    /**
     * A primitive boolean, so a newly built row starts as false, which is the value listForSend
     * filters on.
     */
    @Column
    protected boolean isSended;


    private static final Property<String> MSG_ID = new Property<String>(MessageReadedInstructModel.class, "msgId");
    private static final Property<Boolean> SENDED = new Property<Boolean>(MessageReadedInstructModel.class, "isSended");

    /** The notices not sent yet. */
    public static List<MessageReadedInstructModel> listForSend() {
        // Returns every row whose isSended is false, with no set order.
        return new Select().from(MessageReadedInstructModel.class).where(SENDED.eq(false)).queryList();
    }

    /** The notice was sent: it is not kept any longer. */
    public static void sended(String msgId) {
        // Deletes the row instead of marking it sent, so a delivered notice leaves nothing behind.
        // An unknown msgId deletes nothing.
        new Delete().from(MessageReadedInstructModel.class).where(MSG_ID.eq(msgId)).execute();
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getReadMsgIds() {
        return readMsgIds;
    }

    public void setReadMsgIds(String readMsgIds) {
        this.readMsgIds = readMsgIds;
    }

    public String getReadMsgTypes() {
        return readMsgTypes;
    }

    public void setReadMsgTypes(String readMsgTypes) {
        this.readMsgTypes = readMsgTypes;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public String getMsgSendToId() {
        return msgSendToId;
    }

    public void setMsgSendToId(String msgSendToId) {
        this.msgSendToId = msgSendToId;
    }

    public String getMsgSendToName() {
        return msgSendToName;
    }

    public void setMsgSendToName(String msgSendToName) {
        this.msgSendToName = msgSendToName;
    }

    public int getMsgSendToType() {
        return msgSendToType;
    }

    public void setMsgSendToType(int msgSendToType) {
        this.msgSendToType = msgSendToType;
    }

    public String getMsgSendToCompany() {
        return msgSendToCompany;
    }

    public void setMsgSendToCompany(String msgSendToCompany) {
        this.msgSendToCompany = msgSendToCompany;
    }

    public String getTalkWithId() {
        return talkWithId;
    }

    public void setTalkWithId(String talkWithId) {
        this.talkWithId = talkWithId;
    }

    public int getTalkWithType() {
        return talkWithType;
    }

    public void setTalkWithType(int talkWithType) {
        this.talkWithType = talkWithType;
    }

    public long getLastSendTime() {
        return lastSendTime;
    }

    public void setLastSendTime(long lastSendTime) {
        this.lastSendTime = lastSendTime;
    }

    public boolean isSended() {
        return isSended;
    }

    public void setSended(boolean isSended) {
        this.isSended = isSended;
    }

}
