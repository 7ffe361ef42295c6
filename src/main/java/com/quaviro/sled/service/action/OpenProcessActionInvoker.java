/*
 * Opens a process form by processId. The title is the serviceName parameter when present,
 * otherwise the title parameter, which may itself be null.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.module.ModuleApiManager;

public class OpenProcessActionInvoker extends BaseActionInvoker {
    public OpenProcessActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() {
        String processId = params.getProperty("processId");
        String title = params.getProperty("title");
        title = params.getProperty("serviceName", title);

        ModuleApiManager.getTeamWorkApi().startForm(context, processId, title);
    }
}
