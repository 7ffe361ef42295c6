/*
 * Opens the group invite screen: the contact module builds the Intent from this invoker's context,
 * and the same context starts it.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.module.ModuleApiManager;

public class GroupInviteActionInvoker extends BaseActionInvoker{
    public GroupInviteActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        Intent i = ModuleApiManager.getContactApi().makeGroupInviteFragmentIntent(context);
        context.startActivity(i);
    }
}
