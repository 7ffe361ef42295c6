/*
 * Event message content made of three exposed JSON fields, key, value and params, which are filled
 * from the stored content string by Gson with @Expose filtering and serialised back the same way.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.model.DMessageModel;
import com.google.gson.annotations.Expose;
import com.google.gson.extension.GsonFactory;
import com.google.gson.extension.GsonFill;

/**
 * getBrief is not overridden, so the brief is the raw content string of the message entity.
 */
public class EventMessageContent extends MessageContent
{
    @Expose
    protected String key;

    @Expose
    protected String value;

    @Expose
    protected String params;

    public EventMessageContent()
    {
    }

    public EventMessageContent(DMessageModel msgEntity)
    {
        super(msgEntity);
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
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
}
