/*
 * Fetches the msg_encryptor plugin's MsgEncryptor binder and retries once after a one-second
 * sleep. It wraps the binder as MsgEncryptApi, and a binder still null gives a null result.
 */
package com.quaviro.sled.plugin;

import android.os.IBinder;

import com.quaviro.sled.plugin.aidl.MsgEncryptApi;
import com.qihoo360.replugin.RePlugin;

public class MsgEncryptorPlugin {

    public static MsgEncryptApi getMsgEncryptApi() throws InterruptedException{
        IBinder b = RePlugin.fetchBinder("msg_encryptor", "MsgEncryptor");
        if(b == null){
            Thread.sleep(1000);
            b = RePlugin.fetchBinder("msg_encryptor", "MsgEncryptor");
        }
        return MsgEncryptApi.Stub.asInterface(b);
    }

}
