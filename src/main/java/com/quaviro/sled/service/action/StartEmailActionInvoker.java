package com.quaviro.sled.service.action;

import android.content.Context;
import android.text.TextUtils;

import com.quaviro.sled.module.ModuleApiManager;

/**
 * [StartEmail]: opens the mailbox, at the mail "uid" when the action names one.
 */
public class StartEmailActionInvoker extends BaseActionInvoker {
    public StartEmailActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        String uid = params.getProperty("uid");
        if (TextUtils.isEmpty(uid))
            ModuleApiManager.getEmailApi().startEMail(context);
        else
            ModuleApiManager.getEmailApi().startEMail(context, uid);
    }
}
