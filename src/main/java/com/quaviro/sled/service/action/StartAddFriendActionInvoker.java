/*
 * Opens the contact module's add-friend screen through ModuleApiManager, using the invoker's
 * context and no params.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.module.ModuleApiManager;

public class StartAddFriendActionInvoker extends BaseActionInvoker {
    public StartAddFriendActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        ModuleApiManager.getContactApi().startAddFriend(context);
    }
}
