/*
 * SafeClientManager lazily creates a single PluginSafeClient and hands it out. Every call on that
 * client is forwarded to the safe-client API from ModuleApiManager. checkEnable decides some cases
 * locally, telling the listener right away on the caller's thread; it passes the rest to the
 * plug-in through an adapting listener. registerReceiver and unregisterReceiver keep a flag so
 * that neither action is repeated.
 */
package com.quaviro.sled.SafeClient;

import android.os.RemoteException;

import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.module.safeClient.ISafeClientApi;
import com.quaviro.sled.module.safeClient.ISafeClientListener;

/**
 * Hands out the safe client. It works through the safe-client plug-in that ModuleApiManager
 * loads from assets/safeplugin/safe_client_plugin.json. An app whose security type is 0 needs no
 * safe client; any other type is refused while no plug-in is installed.
 */
public class SafeClientManager {

    /**
     * Error code given to onReady when an app needs the safe client but none is installed.
     */
    public static final int ERROR_NO_SAFE_CLIENT = -1;

    /**
     * Created on first request under the class lock, then reused for the life of the process.
     */
    private static ISafeClient safeClient;

    public static synchronized ISafeClient getSafeClient() {
        if (safeClient == null)
            safeClient = new PluginSafeClient();
        return safeClient;
    }

    protected static class PluginSafeClient implements ISafeClient {
        private boolean receiverRegistered;

        /**
         * Looked up on every call rather than cached, so each call uses whatever API
         * ModuleApiManager returns at that moment.
         */
        protected ISafeClientApi api() {
            return ModuleApiManager.getSafeClientApi();
        }

        @Override
        public void checkEnable(int securityType, String packageName, final ISafeClientCheckListener listener) throws RemoteException {
            // Types at or below zero, negatives included, pass immediately with onReady(true, 0,
            // null); onResult is never called in this case.
            if (securityType <= 0) {
                listener.onReady(true, 0, null);
                return;
            }
            ISafeClientApi api = api();
            // When the plug-in reports the NO_SAFE_CLIENT name, the check fails at once with
            // ERROR_NO_SAFE_CLIENT.
            if (ISafeClientApi.NO_SAFE_CLIENT.equals(api.getSafeClientName())) {
                listener.onReady(false, ERROR_NO_SAFE_CLIENT, "No safe client is installed");
                return;
            }
            // Each plug-in callback is passed on with the same arguments. A RemoteException thrown
            // by the app's listener is printed and not passed back into the plug-in.
            api.checkEnable(securityType, packageName, new ISafeClientListener() {
                @Override
                public void onProgressUpdate() {
                    try {
                        listener.onProgressUpdate();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartConnect() {
                    try {
                        listener.onStartConnect();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onReady(boolean isSuccess, int resultCode, String errorMessage) {
                    try {
                        listener.onReady(isSuccess, resultCode, errorMessage);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResult(boolean isSuccess, int resultCode, String errorMessage) {
                    try {
                        listener.onResult(isSuccess, resultCode, errorMessage);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public synchronized void registerReceiver() {
            // Called from the application start and from the delayed init: register once.
            if (receiverRegistered)
                return;
            api().registerReceiver();
            receiverRegistered = true;
        }

        @Override
        public synchronized void unregisterReceiver() {
            // Unregisters only after a successful register, which keeps the plug-in calls
            // balanced.
            if (!receiverRegistered)
                return;
            api().unregisterReceiver();
            receiverRegistered = false;
        }

        @Override
        public void Logout() {
            api().Logout(null);
        }
    }
}
