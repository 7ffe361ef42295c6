/*
 * Turns a read notice into stored read flags. The first content block becomes a comma-separated id
 * list. Each id found in storage gets readOnScreen 1 and is saved. One local broadcast follows,
 * and only when at least one message changed.
 */
package com.quaviro.sled.tcp.link.receive;

import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;

import org.json.JSONObject;

/**
 * The receiver read messages of ours (command 0x0E). The block lists the message ids, comma
 * separated, or as JSON {msgIds}. Each stored message is marked read on screen.
 */
public class MessageReadedHandler extends BaseHandler {
    public MessageReadedHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        String text = getContentString();
        if (TextUtils.isEmpty(text)) return;
        text = text.trim();
        if (text.startsWith("{")) {
            JSONObject json = new JSONObject(text);
            // A JSON body without msgIds falls back to readMsgIds. When neither key exists,
            // optString gives an empty string, so no id survives the empty check below.
            text = json.has("msgIds") ? json.optString("msgIds") : json.optString("readMsgIds");
        }
        boolean changed = false;
        // Ids are trimmed, so "a, b" finds both. Ids with no stored message are skipped without
        // error.
        for (String msgId : text.split(",")) {
            if (TextUtils.isEmpty(msgId.trim())) continue;
            DMessageModel msg = DMessageModel.getById(msgId.trim());
            if (msg != null) {
                msg.setReadOnScreen(1);
                msg.save();
                changed = true;
            }
        }
        // A single broadcast covers the whole package, not one per message.
        if (changed) {
            BaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_MESSAGE_READED));
        }
    }
}
