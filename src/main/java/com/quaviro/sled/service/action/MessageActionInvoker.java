/*
 * Sends an event message carrying an action id to a chat target. The message is built with
 * MSG_TYPE_EVENT and content {"key": actionId}, saved locally, and then sent in its toDModel()
 * form through the message service client.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.tcp.link.MessageService;

import org.json.JSONObject;

public class MessageActionInvoker extends BaseActionInvoker {
    public MessageActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {


        String actionId = params.getProperty("actionId");
        String talkWithId = params.getProperty("talkWithId");
        String talkWithName = params.getProperty("talkWithName");
        // talkWithType must be present and numeric; otherwise parseInt throws and nothing is saved
        // or sent.
        int talkWithType = Integer.parseInt(params.getProperty("talkWithType"));

        JSONObject content = new JSONObject();
        content.put("key", actionId);
        MessageModel msgModel = (MessageModel) MessageService.getClient().createMsgModel(null, talkWithId, talkWithName, talkWithType, BaseMessageModel.MSG_TYPE_EVENT, content.toString());
        msgModel.save();
        MessageService.getClient().sendDMessage(msgModel.toDModel(), null, null);
    }
}
