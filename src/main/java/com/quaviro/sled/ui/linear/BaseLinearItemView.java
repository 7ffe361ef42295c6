/*
 * Forwards a tapped item's action to ChatActionInvoker, taking the integer action_type and string
 * action_param from the item's JSON.
 */
package com.quaviro.sled.ui.linear;

import android.content.Context;

import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.utils.ChatActionInvoker;

import org.json.JSONObject;

public class BaseLinearItemView {
    public static void invokeAction(Context context, MessageModel msgModel, JSONObject data) {
        // A missing or mistyped key throws here; the error is printed and no action runs.
        try {
            int actionType = data.getInt("action_type");
            String actionParam = data.getString("action_param");
            ChatActionInvoker.invoke(context, msgModel, actionType, actionParam);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
