package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.module.ModuleApiManager;

/**
 * [StartUserCard]: opens the card of user "userId" (or "id", the key of the built-in UserCard).
 */
public class StartUserCardActionInvoker extends BaseActionInvoker {
    public StartUserCardActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        String userId = params.getProperty("userId", params.getProperty("id"));
        ModuleApiManager.getContactApi().startContactUserCardActivity(context, userId);
    }
}
