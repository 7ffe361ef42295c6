/*
 * Red packet message content whose fields brief, action_param, comments and packetImg are read
 * from and written to JSON through Gson with @Expose filtering. The brief is taken directly from
 * the payload rather than built locally.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.model.DMessageModel;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.extension.GsonFactory;
import com.google.gson.extension.GsonFill;

public class RedPacketMessageContent extends MessageContent
{
    /**
     * Comes from the JSON and is returned as is by getBrief, so the preview text is whatever the
     * payload supplied.
     */
    @Expose
    protected String brief;

    @Expose
    @SerializedName("action_param")
    protected String actionParam;

    @Expose
    protected String comments;

    @Expose
    protected String packetImg;


    public String getComments()
    {
        return comments;
    }

    public void setComments(String comments)
    {
        this.comments = comments;
    }

    public String getPacketImg()
    {
        return packetImg;
    }

    public void setPacketImg(String packetImg)
    {
        this.packetImg = packetImg;
    }

    public void setBrief(String brief)
    {
        this.brief = brief;
    }

    public String getActionParam() {
        return actionParam;
    }

    public void setActionParam(String actionParam) {
        this.actionParam = actionParam;
    }

    public RedPacketMessageContent()
    {
    }

    public RedPacketMessageContent(DMessageModel msgEntity)
    {
        super(msgEntity);
    }

    @Override
    public void parseContentString(String content)
    {
        GsonFill.fill(GsonFactory.createGsonBuilderWithExpose(), content, this);
    }

    @Override
    public String toContentString()
    {
        return GsonFactory.getExposeGson().toJson(this);
    }

    @Override
    public String getBrief() {
        // Returns null when the JSON had no brief. The base class, by contrast, would fall back to
        // the raw content.
        return brief;
    }
}
