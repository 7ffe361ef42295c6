/*
 * The operations the app calls on the message link client. They cover the lifecycle (start,
 * stopRun, reconnect), queuing raw packages and messages with success and fail callbacks, and read
 * instructions, cancel, revoke and logout. They also give access to the connection state, the
 * message encryptor and the server clock.
 */
package com.quaviro.sled.tcp.link;

import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.MessageReadedInstructModel;
import com.quaviro.sled.tcp.link.encrypt.IMessageEncryptor;
import com.quaviro.sled.tcp.send.SendPackage;
import com.quaviro.sled.util.Method;

/**
 * What the app uses of the message link client (MessageService.getClient()).
 */
public interface ILinkMessageClient<T extends SendPackage> {
    void start();

    void stopRun();

    boolean isStopped();

    void reconnect();

    void sendPackage(T pkg);

    void sendHeartbeat();

    void sendMessage(BaseMessageModel msg, Method.Action cbSuccess, Method.Action cbFail);

    void sendDMessage(DMessageModel msg, Method.Action cbSuccess, Method.Action cbFail);

    void sendMessageReadedInstruct(MessageReadedInstructModel messageReadedInstructModel);

    void cancelMessage(String msgId);

    /**
     * Unlike the send callbacks, the revoke failure callback receives a String.
     */
    void revokeMessage(BaseMessageModel msg, Method.Action cbSuccess, Method.Action1<String> cbFail);

    void receiveMessage(BaseMessageModel msg) throws Exception;

    BaseMessageModel createMsgModel(String talkCompany, String talkId, String talkName, int talkType, int msgType, String content);

    void logout(Method.Action cbSuccess, Method.Action cbFail);

    ConnectionState getConnectionState();

    /**
     * LinkMsgEncryptUtil reads the encryptor here; a null result keeps message text plain when
     * stored.
     */
    IMessageEncryptor getMessageEncryptor();

    long getCurrentServerTime();
}
