/*
 * Chat message in its ActiveAndroid-side form, adding two in-memory fields to BaseMessageModel and
 * bridging to DMessageModel. refresh pulls the stored state back through DMessageModel.getById and
 * toAAModel. toDModel copies the row values the other way, and toJsonObject wraps the send JSON.
 * Parcel support goes through the inherited Parcel constructor.
 */
package com.quaviro.sled.model;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.Date;
import org.json.JSONObject;

/**
 * A chat message as ActiveAndroid reads the new_message table (the older API). It converts to and
 * from DMessageModel, the DBFlow one.
 */
public class MessageModel extends BaseMessageModel {

    /**
     * Rebuilds messages passed between Android components through the Parcel constructor. That
     * constructor only calls super(in), so notifyIgnorePcOnline and contentForUI arrive as false
     * and null.
     */
    public static final Parcelable.Creator<MessageModel> CREATOR = new Parcelable.Creator<MessageModel>() {
        @Override
        public MessageModel createFromParcel(Parcel in) {
            return new MessageModel(in);
        }

        @Override
        public MessageModel[] newArray(int size) {
            return new MessageModel[size];
        }
    };

    /** Whether the notification is shown even when the user is online on a PC (not stored). */
    private boolean notifyIgnorePcOnline;

    /** The content as shown in the UI, when it differs from the stored one (not stored). */
    private String contentForUI;

    public MessageModel() {
        super();
    }

    public MessageModel(Parcel in) {
        super(in);
    }

    public boolean isNotifyIgnorePcOnline() {
        return notifyIgnorePcOnline;
    }

    public void setNotifyIgnorePcOnline(boolean notifyIgnorePcOnline) {
        this.notifyIgnorePcOnline = notifyIgnorePcOnline;
    }

    /**
     * Falls back to the stored content when no UI text is set, so passing null to setContentForUI
     * brings back the plain content.
     */
    public String getContentForUI() {
        return contentForUI != null ? contentForUI : getContent();
    }

    public void setContentForUI(String contentForUI) {
        this.contentForUI = contentForUI;
    }

    /** Reads the stored row of this message again. */
    public void refresh() {
        // The row is looked up by msgId, and when none exists the method returns without changing
        // anything.
        DMessageModel stored = DMessageModel.getById(getMsgId());
        if (stored == null)
            return;
        // Only the fields set below are copied: content, keyword, read, send, receipt, visibility
        // and on-screen state, file paths, voice-played state and send time. Sender, receiver and
        // type keep their in-memory values.
        MessageModel fresh = stored.toAAModel();
        setContent(fresh.getContent());
        setKeyword(fresh.getKeyword());
        setIsRead(fresh.getIsRead());
        setSendStatus(fresh.getSendStatus());
        setReceiptStatus(fresh.getReceiptStatus());
        setIsVisible(fresh.getIsVisible());
        setIsReadOnScreen(fresh.getIsReadOnScreen());
        setFilePath(fresh.getFilePath());
        setThumbnailPath(fresh.getThumbnailPath());
        setIsVoicePlayed(fresh.getIsVoicePlayed());
        setSendTime(fresh.getSendTime());
    }

    /** The message as the JSON the server sends (see getSendJson). */
    public JSONObject toJsonObject() {
        // Any exception while parsing yields an empty object instead of propagating, so callers
        // cannot tell a failed parse from an empty message.
        try {
            return new JSONObject(getSendJson());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** This message as a DMessageModel (the same row values). */
    public DMessageModel toDModel() {
        DMessageModel m = new DMessageModel();
        m.setMsgId(getMsgId());
        m.setFromId(getFromId());
        m.setFromName(getFromName());
        m.setFromType(getFromType());
        m.setToId(getToId());
        m.setToName(getToName());
        m.setToType(getToType());
        m.setMsgType(getMsgType());
        // The long send time becomes a Date in epoch milliseconds, because the DMessageModel
        // setter takes a Date.
        m.setSendTime(new Date(getSendTime()));
        m.setContent(getContent());
        m.setCreatedTime(getCreatedTime());
        m.setTalkWithCompany(getTalkWithCompany());
        m.setTalkWithId(getTalkWithId());
        m.setTalkWithName(getTalkWithName());
        m.setTalkWithType(getTalkWithType());
        // The integer flags are compared with TRUE to become booleans, so any value other than
        // TRUE turns into false.
        m.setRead(getIsRead() == TRUE);
        m.setSendStatus(getSendStatus());
        m.setReceived(getIsReceived() == TRUE);
        m.setKeyword(getKeyword());
        m.setFilePath(getFilePath());
        m.setThumbnailPath(getThumbnailPath());
        m.setPlayed(getIsVoicePlayed() == TRUE);
        m.setReceiptStatus(getReceiptStatus());
        m.setFromCompany(getFromCompany());
        m.setToCompany(getToCompany());
        m.setVisible(getIsVisible());
        m.setCountUnread(isCountUnread());
        m.setNeedReadReceipt(isNeedReadReceipt());
        m.setDeleteAfterRead(isDeleteAfterRead());
        m.setAtUserIds(getAtUserIds());
        m.setToDeviceTypes(getToDeviceTypes());
        m.setReadOnScreen(getIsReadOnScreen());
        m.setReplyMsgId(getReplyMsgId());
        m.setHint4OldClient(isHint4OldClient());
        try {
            // The extra info is a string here but a JSONObject on the DMessageModel side. A string
            // that fails to parse is stored as null instead of failing the whole conversion.
            m.setLocalExtraInfo(getLocalExtraInfo() == null ? null : new JSONObject(getLocalExtraInfo()));
        } catch (Exception e) {
            m.setLocalExtraInfo(null);
        }
        m.setEncryptedContent(getEncryptedContent());
        m.setOffLineMsg(isOffLineMsg());
        m.setResend(isResend());
        return m;
    }
}
