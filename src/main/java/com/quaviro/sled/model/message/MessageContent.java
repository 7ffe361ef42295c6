/*
 * Base type for the typed payload of a message entity. Constructing it with an entity parses that
 * entity's content string; subclasses define parsing and serialising. The default brief, keyword,
 * prepare, encrypt and decrypt steps pass the content through unchanged.
 */
package com.quaviro.sled.model.message;

import android.text.TextUtils;

import com.quaviro.sled.model.DMessageModel;

public abstract class MessageContent
{
    protected DMessageModel msgEntity;

    public MessageContent()
    {
    }

    public MessageContent(DMessageModel msgEntity)
    {
        this.msgEntity = msgEntity;
        // Empty or null content skips parsing. Because this runs inside the super constructor,
        // subclass field initializers run afterwards and would overwrite any value that parsing
        // set for the same field.
        if(!TextUtils.isEmpty(msgEntity.getContent()))
            parseContentString(msgEntity.getContent());
    }

    public abstract void parseContentString(String content);

    public abstract String toContentString();

    public String getBrief()
    {
        return msgEntity.getContent();
    }

    /**
     * 消息索引关键字
     */
    public String getMsgKeyword()
    {
        return getBrief();
    }

    public boolean isPrepareSend()
    {
        return true;
    }

    public void doPrepare() throws Throwable
    {
    }

    public String encrypt() throws Throwable
    {
        return toContentString();
    }

    public String decrypt() throws Exception {
        return toContentString();
    }

    public void onCancel() {
    }
}
