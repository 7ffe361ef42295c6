/*
 * Carries one signalling command of a video meeting. cmd picks the action from the CMD_ constants,
 * videoSessionId ties the command to a session, and the other string fields carry extra data. All
 * state lives in @Expose fields, which toContentString writes as JSON and parseContentString fills
 * back into this instance. getBrief returns the stored brief, and getMsgKeyword returns a fixed
 * bracketed video meeting label.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.common.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.util.UITools;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.extension.GsonFactory;
import com.google.gson.extension.GsonFill;

public class VideoCallMessageContent extends MessageContent
{
    /**
     * Command codes for cmd, numbered 0 to 10 with no gaps. VoiceCallMessageContent uses the same
     * numbers for the subset it defines.
     */
    public static final int CMD_INVITE = 0;
    public static final int CMD_ACCEPT = 1;
    public static final int CMD_REJECT = 2;
    public static final int CMD_FORCE_MUTE = 3;
    public static final int CMD_FORCE_JUST_LOOK = 4;
    public static final int CMD_OUT_ROOM = 5;
    public static final int CMD_CANCEL_FORCE_MUTE = 6;
    public static final int CMD_CANCEL_FORCE_JUST_LOOK = 7;
    public static final int CMD_SET_CAMERA_OPEN = 8;
    public static final int CMD_SET_SPEAK_OPEN = 9;
    public static final int CMD_END = 10;

    @Expose
    protected int cmd;
    @Expose
    protected String videoSessionId;
    @Expose
    protected String brief;
    @Expose
    protected String params;
    @Expose
    protected String users;
    @Expose
    protected String addedUsers;
    /**
     * A boxed Integer, so it can be null when absent. cmd is a primitive and reads 0 (CMD_INVITE)
     * when unset.
     */
    @Expose
    protected Integer videoUserId;

    public VideoCallMessageContent()
    {
    }

    public VideoCallMessageContent(DMessageModel msgEntity)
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
     * Returns brief exactly as stored, which is null until setBrief or parsed JSON supplies it.
     */
    @Override
    public String getBrief()
    {
        return brief;
    }

    @Override
    public String getMsgKeyword() {
        return "[" + UITools.getString(R.string.video_meeting) + "]";
    }

    public int getCmd()
    {
        return cmd;
    }

    public void setCmd(int cmd)
    {
        this.cmd = cmd;
    }

    public String getVideoSessionId()
    {
        return videoSessionId;
    }

    public void setVideoSessionId(String videoSessionId)
    {
        this.videoSessionId = videoSessionId;
    }

    public void setBrief(String brief)
    {
        this.brief = brief;
    }

    public String getParams()
    {
        return params;
    }

    public void setParams(String params)
    {
        this.params = params;
    }

    public String getUsers()
    {
        return users;
    }

    public void setUsers(String users)
    {
        this.users = users;
    }

    public String getAddedUsers()
    {
        return addedUsers;
    }

    public void setAddedUsers(String addedUsers)
    {
        this.addedUsers = addedUsers;
    }

    public Integer getVideoUserId()
    {
        return videoUserId;
    }

    public void setVideoUserId(Integer videoUserId)
    {
        this.videoUserId = videoUserId;
    }
}
