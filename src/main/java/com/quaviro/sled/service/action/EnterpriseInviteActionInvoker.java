/*
 * Opens the enterprise invite screen: the contact module builds the Intent for this invoker's
 * context, and the same context starts it.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.module.ModuleApiManager;

public class EnterpriseInviteActionInvoker extends BaseActionInvoker{
    public EnterpriseInviteActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        Intent i = ModuleApiManager.getContactApi().makeEnterpriseInviteFragmentIntent(context);
        context.startActivity(i);
    }
}
