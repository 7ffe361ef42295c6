package com.quaviro.sled.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.model.MessageContentItemModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the action of a tapped app/service message (or one of its items): a web address opens in
 * LinkWebviewActivity; any other action parameter (an INI-style "[Action]" text) goes to the
 * discovery API's action invokers, with the chat (talkWithId/Name/Type, msgId) as default
 * parameters.
 */
public class ChatActionInvoker {
    /** action_type of items whose parameter is a web address. */
    public static final int ACTION_TYPE_URL = 1;

    public static void invoke(Context context, MessageModel msg) {
        if (msg == null)
            return;
        invoke(context, msg, msg.getActionType(), msg.getActionParam());
    }

    public static void invoke(Context context, MessageModel msg, MessageContentItemModel item) {
        if (item == null)
            return;
        invoke(context, msg, item.getActionType(), item.getActionParam());
    }

    public static void invoke(Context context, MessageModel msg, int actionType, String actionParam) {
        if (context == null || TextUtils.isEmpty(actionParam) || TextUtils.isEmpty(actionParam.trim())) {
            LogPrint.debug("ChatActionInvoker", "no action");
            return;
        }
        String param = actionParam.trim();
        if (actionType == ACTION_TYPE_URL || param.startsWith("http://") || param.startsWith("https://")) {
            LinkWebviewActivity.startActivity(context, msg == null ? null : msg.getTalkWithName(), param);
            return;
        }
        Map<String, String> defaultParams = new HashMap<String, String>();
        if (msg != null) {
            defaultParams.put("talkWithId", msg.getTalkWithId());
            defaultParams.put("talkWithName", msg.getTalkWithName());
            defaultParams.put("talkWithType", String.valueOf(msg.getTalkWithType()));
            defaultParams.put("msgId", msg.getMsgId());
        }
        try {
            ModuleApiManager.getDiscoveryApi().invoke(context, param, defaultParams);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            Toast.makeText(context, e.getMessage() == null ? e.toString() : e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
