/*
 * Builds the contact module's bulletin voice intent for the accountId param and starts it. It
 * passes an optional receive scope and an optional isOnlySelfOrg flag.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.module.ModuleApiManager;

public class StartBulletinVoiceActionInvoker extends BaseActionInvoker {
    public StartBulletinVoiceActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        String accountId = params.getProperty("accountId");
        String defaultReceiveScopeString = params.getProperty("defaultReceiveScope");
        // -1 is passed when defaultReceiveScope is missing or empty; a non-numeric value throws
        // out of invoke.
        int defaultReceiveScope = -1;
        if (!TextUtils.isEmpty(defaultReceiveScopeString))
            defaultReceiveScope = Integer.parseInt(defaultReceiveScopeString);
        Intent intent = ModuleApiManager.getContactApi().makeBulletinVoiceActivityIntent(context, accountId, defaultReceiveScope);
        if (params.containsKey("isOnlySelfOrg")) {
            // Only "1" gives true; "0" gives false, and a non-numeric value throws before the
            // activity starts.
            boolean isOnlySelfOrg = Integer.parseInt(params.getProperty("isOnlySelfOrg")) == 1;
            intent.putExtra("isOnlySelfOrg", isOnlySelfOrg);
        }
        context.startActivity(intent);
    }
}
