package com.quaviro.sled.SafeClient;

import android.os.RemoteException;

/**
 * Progress and result of ISafeClient.checkEnable. The methods may throw RemoteException because
 * the check can run in the safe client's own process.
 */
public interface ISafeClientCheckListener {

    void onProgressUpdate() throws RemoteException;

    void onStartConnect() throws RemoteException;

    /**
     * The safe client is prepared (ready) or could not be (errorCode, errorMsg).
     */
    void onReady(boolean ready, int errorCode, String errorMsg) throws RemoteException;

    /**
     * Result of the safe client's own screen: enable tells whether the app may be opened.
     */
    void onResult(boolean enable, int errorCode, String errorMsg) throws RemoteException;
}
