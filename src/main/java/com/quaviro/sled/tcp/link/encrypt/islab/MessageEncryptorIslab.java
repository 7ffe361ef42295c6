package com.quaviro.sled.tcp.link.encrypt.islab;

import com.quaviro.sled.plugin.MsgEncryptorPlugin;
import com.quaviro.sled.plugin.aidl.MsgEncryptApi;
import com.quaviro.sled.tcp.link.encrypt.IMessageEncryptor;

/**
 * The "islab" message encryptor (ATMessageCenter.MESSAGE_ENCRYPTOR = "islab"): the work is done by the
 * "msg_encryptor" plug-in (its keys come from the ISLAB key server), reached through its binder
 * (MsgEncryptorPlugin). Without the plug-in or the user's keys, init fails and the link does not
 * connect, so no text goes out in the clear.
 */
public class MessageEncryptorIslab implements IMessageEncryptor {
    protected MsgEncryptApi api;

    @Override
    public void init() throws Exception {
        api = MsgEncryptorPlugin.getMsgEncryptApi();
        if (api == null)
            throw new Exception("the msg_encryptor plug-in is not loaded");
        api.init();
    }

    protected MsgEncryptApi api() throws Exception {
        if (api == null)
            init();
        return api;
    }

    @Override
    public String encryptText(int talkWithType, String talkWithId, String text) throws Exception {
        return api().encryptText(talkWithType, talkWithId, text);
    }

    @Override
    public String decryptText(int talkWithType, String talkWithId, String cipherText) throws Exception {
        return api().decryptText(talkWithType, talkWithId, cipherText);
    }

    @Override
    public String encryptMedia(int talkWithType, String talkWithId, String srcPath, String destPath) throws Exception {
        return api().encryptMedia(talkWithType, talkWithId, srcPath, destPath);
    }

    @Override
    public void decryptMedia(int talkWithType, String talkWithId, String srcPath, String destPath, String cipherKey) throws Exception {
        api().decryptMedia(talkWithType, talkWithId, srcPath, destPath, cipherKey);
    }
}
