/*
 * Hands the action's context to the sign-in module, which opens its screen; the action reads no
 * parameters.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.module.ModuleApiManager;

/**
 * [StartCheckin]: opens the sign-in (check-in) screen.
 */
public class StartCheckinActionInvoker extends BaseActionInvoker {
    public StartCheckinActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        ModuleApiManager.getSignInApi().startSignIn(context);
    }
}
