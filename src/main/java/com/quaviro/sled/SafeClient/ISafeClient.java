package com.quaviro.sled.SafeClient;

import android.os.RemoteException;

/**
 * The app's view of the safe client (VPN / secure-access plug-in), as handed out by
 * SafeClientManager.getSafeClient().
 */
public interface ISafeClient {

    /**
     * Checks that an app of the given security type may be opened; the listener is told through
     * onReady or onResult.
     */
    void checkEnable(int securityType, String packageName, ISafeClientCheckListener listener) throws RemoteException;

    void registerReceiver();

    void unregisterReceiver();

    void Logout();
}
