/*
 * Opens the contact module's chat activity; the context must be a CMBaseActivity, since any other
 * context fails the cast before the call.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.module.ModuleApiManager;

public class StartChatActionInvoker extends BaseActionInvoker {
    public StartChatActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() {
        ModuleApiManager.getContactApi().startChatActivity((CMBaseActivity) context);
    }
}
