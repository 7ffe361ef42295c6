/*
 * Opens a chat screen for the target given by the company, id, name and targetType parameters.
 * targetType must be numeric, or parseInt throws before anything opens.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.module.ModuleApiManager;

public class OpenChatActionInvoker extends BaseActionInvoker {
    public OpenChatActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() {
        String company = params.getProperty("company");
        String id = params.getProperty("id");
        String name = params.getProperty("name");
        int targetType = Integer.parseInt(params.getProperty("targetType"));
        ModuleApiManager.getMsgCenterApi().goToActivityChat(context, company, id, name, targetType);
    }
}
