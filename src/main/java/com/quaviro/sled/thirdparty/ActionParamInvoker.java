/*
 * Listens for an in-process broadcast that carries an action string and passes that string to the
 * discovery module's invoke on a new thread. regist and unregist share one static receiver under
 * the class lock. A repeated regist keeps a single registration, and unregist does nothing before
 * regist. Both methods use the application context when there is one, so registering and
 * unregistering reach the same LocalBroadcastManager instance.
 */
package com.quaviro.sled.thirdparty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * While a user is signed in (regist after login, unregist on logout), action params sent in-process
 * with getActionInvoke() (extra "actionParams", the INI-style action string) are run through the
 * discovery module's action dispatcher on a worker thread.
 */
public class ActionParamInvoker {
    /**
     * The action name starts with the app package, so the filter matches only broadcasts built
     * with this same string.
     */
    public static String getActionInvoke() {
        return AppGlobal.packageName + ".action.THIRDPARTY_INVOKE_ACTION_PARAMS";
    }

    /**
     * Non-null exactly while registered, and it is the handle that unregisterReceiver needs.
     */
    protected static BroadcastReceiver receiver;

    public static synchronized void regist(Context context) {
        if (receiver != null)
            return;
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                final String actionParams = intent.getStringExtra("actionParams");
                if (TextUtils.isEmpty(actionParams))
                    return;
                // The invoke runs off the main thread that delivers onReceive. Exceptions are only
                // printed, so a failing action leaves the receiver registered.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            ModuleApiManager.getDiscoveryApi().invoke(appContext, actionParams, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        };
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, new IntentFilter(getActionInvoke()));
    }

    public static synchronized void unregist(Context context) {
        if (receiver == null)
            return;
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
        receiver = null;
    }
}
