/*
 * Opens a URL in LinkWebviewActivity using the action's string params. When present, it adds the
 * chat source, the triggering message id and an image-viewing switch as intent extras. The intent
 * is built fully first, but the activity is started only from the callback handed to the safe
 * client's connectVpn, together with whether a VPN check was requested.
 */
package com.quaviro.sled.service.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class OpenUrlActionInvoker extends BaseActionInvoker {
    public OpenUrlActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() {
        String title = params.getProperty("title");
        String url = params.getProperty("url");
        String hasOperateString = params.getProperty("hasOperate");

        Set<Object> keySet = params.keySet();
        HashMap<String, String> myParams = new HashMap<>();
        if (keySet != null && keySet.iterator().hasNext()) {
            Iterator<Object> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                String next = (String) iterator.next();
                if (!"title".equals(next) && !"url".equals(next)) {
                    myParams.put(next, params.getProperty(next));
                }
            }
        }
        // The toolbar flag defaults on; only the exact strings "0" or "false" turn it off, so a
        // missing value or "no" leaves it true.
        boolean hasOperate = true;
        if ("0".equals(hasOperateString) || "false".equals(hasOperateString))
            hasOperate = false;
        final Intent intent = LinkWebviewActivity.createIntent(context, title, url, hasOperate);
        // Starting an activity from a context that is not an Activity, such as a service or the
        // application, needs a new task.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            if (params.containsKey("talkWithType")) {
                // Parsing comes first, so a missing or non-numeric talkWithType throws before any
                // source extra is written, and the catch lets the URL open without them.
                int talkWithType = Integer.parseInt(params.getProperty("talkWithType"));
                intent.putExtra("sourceType", talkWithType);
                intent.putExtra("sourceId", params.getProperty("talkWithId"));
                intent.putExtra("sourceName", params.getProperty("talkWithName"));//用于群组展现url的消息
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (extra instanceof MessageModel)
            intent.putExtra("inlineMsgId", ((MessageModel) extra).getMsgId());

        //是否支持在webview打开图片
        if (params.containsKey("isSupportOpenOriginalImage")) {
            // Once the key is present, any value other than "1" puts an explicit false rather than
            // leaving the extra out.
            boolean isSupportOpenOriginalImage = "1".equals(params.getProperty("isSupportOpenOriginalImage"));
            intent.putExtra("isSupportOpenOriginalImage", isSupportOpenOriginalImage);
        }

        boolean isCheckVPn = false;
        // connectVPN must be exactly "1" to request the check; an absent key or "0" passes false.
        if (params.containsKey("connectVPN") && "1".equals(params.getProperty("connectVPN", "0"))) {
            isCheckVPn = true;
        }
        ModuleApiManager.getSafeClientApi().connectVpn(isCheckVPn, context, new Method.Action1<JSONObject>() {
            @Override
            public void invoke(JSONObject obj) {
                // The intent is final so this callback can use it; the page opens only when
                // connectVpn invokes this.
                context.startActivity(intent);
            }
        });
    }
}
