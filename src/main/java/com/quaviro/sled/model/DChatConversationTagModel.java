package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * A mark shown on a conversation (someone @me, @all, a new bulletin). It is kept in its
 * conversation's row (DChatConversationModel, as JSON). readType 0: removed when the conversation is
 * read; 1: kept until it is removed by its key.
 */
public class DChatConversationTagModel implements Serializable {
    protected String key;

    protected String value;

    protected String refMsgId;

    protected long sendTime;

    protected int readType;


    public static final String VALUE_AT_ME = "[有人@我]";
    public static final String VALUE_AT_ALL = "[@所有人]";
    public static final String VALUE_NEW_BULLETIN = "[新公告]";

    public static final int READ_TYPE_AUTO = 0;
    public static final int READ_TYPE_MANUAL = 1;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRefMsgId() {
        return refMsgId;
    }

    public void setRefMsgId(String refMsgId) {
        this.refMsgId = refMsgId;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public int getReadType() {
        return readType;
    }

    public void setReadType(int readType) {
        this.readType = readType;
    }

}
