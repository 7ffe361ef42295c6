/*
 * Sends a user's answer, the key param, as an "ivr_input" event message to the chat given by
 * talkWithId, talkWithName and talkWithType. The message is saved through the message center, then
 * sent over the link client, then set as the invoke result. Without talkWithId nothing is saved,
 * sent or returned.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.MessageService;

import org.json.JSONObject;

public class RequestAnswerActionInvoker extends BaseActionInvoker {
    public RequestAnswerActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        String keyString = params.getProperty("key");
        String paramsString = params.getProperty("params");
        String withUI = params.getProperty("withUI");//表示是否在界面上显示

        JSONObject content = new JSONObject();
        content.put("key", "ivr_input");
        // JSONObject.put with a null value removes the name, so a missing key or params param
        // leaves "value" or "params" out of the content.
        content.put("value", keyString);
        content.put("params", paramsString);

        MessageModel msgModel = null;
        if (params.containsKey("talkWithId")) {
            String talkWithId = params.getProperty("talkWithId");
            String talkWithName = params.getProperty("talkWithName");
            // Only read when talkWithId exists; a missing or non-numeric type throws
            // NumberFormatException out of invoke.
            int talkWithType = Integer.parseInt(params.getProperty("talkWithType"));
            // message type 13 is shown in the UI, 8 is a command message
            msgModel = LinkMessageClient.createMsgModelStatic(null
                    , talkWithId, talkWithName
                    , talkWithType
                    , "1".equals(withUI) ? BaseMessageModel.MSG_TYPE_EVENT_WITH_UI : BaseMessageModel.MSG_TYPE_EVENT
                    , content.toString());
        }
        if (msgModel == null) {
            return;
        }
        ModuleApiManager.getMsgCenterApi().saveMessage(msgModel);
        MessageService.getClient().sendDMessage(msgModel.toDModel(), null, null);

        setInvokeResult(msgModel);
    }
}
