/*
 * Wraps a second, nested message carried as JSON inside this message's content. Parsing rebuilds a
 * DMessageModel from that JSON, passes its inner content through Base64Util.dests, links it to the
 * logged-in user and builds its keyword, which then serves as the brief. The original JSON string
 * is kept as given, so serialising returns exactly what was parsed.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Base64Util;
import com.google.gson.extension.GsonFactory;

public class CamofMessageContent extends MessageContent
{
    protected String rawJsonString;
    protected DMessageModel innerMsg;

    public CamofMessageContent()
    {
    }

    public CamofMessageContent(DMessageModel msgEntity)
    {
        super(msgEntity);
    }

    @Override
    public void parseContentString(String content)
    {
        // Kept so toContentString returns the input verbatim rather than re-serialising innerMsg,
        // whose content is rewritten below.
        rawJsonString = content;
        innerMsg = GsonFactory.getGson().fromJson(content, DMessageModel.class);
        innerMsg.setContent(Base64Util.dests(innerMsg.getContent()));
        innerMsg.initTalkWith(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        innerMsg.initHistory();
        // The keyword is computed last, after content, talk partner and history are set, using the
        // current user's id.
        innerMsg.setKeyword(MessageModel.generateKeyword(innerMsg.toAAModel(), ModuleApiManager.getAuthApi().getLoginInfo().getUserId()));
    }

    @Override
    public String toContentString()
    {
        return rawJsonString;
    }

    @Override
    public String getBrief()
    {
        return innerMsg.getKeyword();
    }

    public DMessageModel getInnerMsg()
    {
        return innerMsg;
    }
}
