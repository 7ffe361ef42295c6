package com.quaviro.sled.tcp.link.receive;

import com.quaviro.sled.tcp.link.MessageClient;

import org.json.JSONObject;

/**
 * The server's receipt for a sent message. type is one of MessageClient.CMD_RP_NTY_TYPE_*;
 * success is false when the server did not accept the message, content then holds its reason.
 */
public class MessageReceiptModel {
    public String msgId;
    public int type;
    public boolean success;
    public String content;
    public long sendTime;

    /**
     * Reads a receipt. The first block is either the message id (the operate code then gives the
     * type) or a JSON object {msg_id|msgId, type, success, content, send_time}.
     */
    public static MessageReceiptModel parse(int operateCode, String text) {
        MessageReceiptModel model = new MessageReceiptModel();
        model.type = operateCode;
        model.success = operateCode != MessageClient.CMD_RP_NTY_TYPE_MSGRPT_CANCEL;
        if (text == null) return model;
        String trimmed = text.trim();
        if (trimmed.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(trimmed);
                model.msgId = json.has("msg_id") ? json.optString("msg_id") : json.optString("msgId", null);
                model.type = json.optInt("type", model.type);
                model.success = json.optBoolean("success", model.type != MessageClient.CMD_RP_NTY_TYPE_MSGRPT_CANCEL);
                model.content = json.optString("content", null);
                model.sendTime = json.optLong("send_time", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            model.msgId = trimmed;
        }
        return model;
    }
}
