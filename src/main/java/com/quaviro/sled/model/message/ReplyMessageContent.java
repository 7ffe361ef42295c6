/*
 * Holds a reply message: the id, description and sender of the message being replied to, plus a
 * type code and the reply text. Each field is @Expose with a snake_case @SerializedName, so
 * toContentString writes JSON under keys such as reply_msg_id. parseContentString fills this same
 * instance from that JSON through GsonFill rather than creating a new object.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.model.DMessageModel;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.extension.GsonFactory;
import com.google.gson.extension.GsonFill;

public class ReplyMessageContent extends MessageContent
{
    @Expose
    @SerializedName("reply_msg_id")
    protected String replyMsgId;

    @Expose
    @SerializedName("reply_desc")
    protected String replyDesc;

    @Expose
    @SerializedName("reply_from_id")
    protected String replyFromId;

    @Expose
    @SerializedName("reply_from_name")
    protected String replyFromName;

    /**
     * A primitive int, so it reads 0 until it is set.
     */
    @Expose
    @SerializedName("msg_type")
    protected int msgType;

    @Expose
    @SerializedName("content")
    protected String content;

    public ReplyMessageContent(DMessageModel msgEntity)
    {
        super(msgEntity);
    }

    @Override
    public void parseContentString(String contentString)
    {
        GsonBuilder gsonBuilder = GsonFactory.createGsonBuilderWithExpose();
        GsonFill.fill(gsonBuilder, contentString, this);
    }

    @Override
    public String toContentString()
    {
        return GsonFactory.getExposeGson().toJson(this);
    }

    /**
     * The preview shows only this reply's own text, not the quoted message. It is null if content
     * was never set.
     */
    @Override
    public String getBrief()
    {
        return content;
    }

    public String getReplyMsgId()
    {
        return replyMsgId;
    }

    public void setReplyMsgId(String replyMsgId)
    {
        this.replyMsgId = replyMsgId;
    }

    public String getReplyDesc()
    {
        return replyDesc;
    }

    public void setReplyDesc(String replyDesc)
    {
        this.replyDesc = replyDesc;
    }

    public String getReplyFromId()
    {
        return replyFromId;
    }

    public void setReplyFromId(String replyFromId)
    {
        this.replyFromId = replyFromId;
    }

    public String getReplyFromName()
    {
        return replyFromName;
    }

    public void setReplyFromName(String replyFromName)
    {
        this.replyFromName = replyFromName;
    }

    public int getMsgType()
    {
        return msgType;
    }

    public void setMsgType(int msgType)
    {
        this.msgType = msgType;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }
}
