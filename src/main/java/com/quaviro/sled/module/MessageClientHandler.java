package com.quaviro.sled.module;

import android.content.Intent;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.apns.APNSMessageProcessor;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.eventbus.event.message.ClearMessageNotificationEvent;
import com.quaviro.sled.eventbus.event.message.MessageSendResultEvent;
import com.quaviro.sled.eventbus.event.message.ReceiveNewMessageEvent;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.message.MessageContent;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.tcp.link.encrypt.IMessageEncryptor;
import com.google.common.eventbus.Subscribe;

import java.util.Collections;

/**
 * Event-bus subscriber for message events. Send results update the stored send time and the
 * conversation, then pass to the APNS processor. An incoming message is bound to the current user
 * and decrypted when the client has an encryptor. It is then handed to the processor only if its
 * msgId is not yet stored; otherwise its read state is reconciled and a service is started for
 * that msgId.
 */
public class MessageClientHandler {
    /**
     * Looked up on each call with the application instance rather than cached in a field.
     */
    protected APNSMessageProcessor getMessageProcessor(){
        return APNSMessageProcessor.getInstance(BaseApplication.Instance);
    }

    @Subscribe
    public void messageSendResult(MessageSendResultEvent event) {
        MessageModel msg = event.getMsg();
        // Events without a message are ignored.
        if(msg == null)
            return;
        MessageOperateApi.updateMsgSendTime(msg);
        ChatConversationManager.getInstance().receiveMessage(msg.toDModel());
        getMessageProcessor().processSendResult(BaseApplication.Instance, msg);
    }

    @Subscribe
    public void receiveNewMessage(ReceiveNewMessageEvent event) {
        try {
            MessageModel msg = event.getMsg();
            if (msg == null)
                return;
            String currLoginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
            // Binds the message to the logged-in user before toDModel is built below, so the
            // converted model reflects that binding.
            msg.initWithCurrUser(currLoginUserId);

            IMessageEncryptor messageEncryptor = MessageService.getClient().getMessageEncryptor();
            // With an encryptor present, content is replaced by the decrypted text and the
            // ciphertext is kept in encryptedContent. Without one, content is stored as received.
            if (messageEncryptor != null) {
                String encryptContent = msg.getContent();
                DMessageModel dmsg = msg.toDModel();
                MessageContent messageContent = dmsg.getMessageContent();
                String decryptContent = messageContent.decrypt();
                msg.setContent(decryptContent);
                msg.setEncryptedContent(encryptContent);
            }
            String msgId = msg.getMsgId();
            // Duplicate check by msgId: a message already in the database is never processed a
            // second time.
            DMessageModel dbExistsMsg = DMessageModel.getById(msgId);
            //仅处理数据库中尚不存在的消息
            if (dbExistsMsg == null) {
                getMessageProcessor().process(msg);
            } else {
                //消息已存在时同步其已读状态
                if (dbExistsMsg.isRead() && dbExistsMsg.isCountUnread()) {
                    MessageOperateApi.handleMessageReadedListenerWithMsgs(Collections.singletonList(dbExistsMsg));
                }

                // When the incoming copy is marked read (1) and was sent by someone else, the
                // conversation with talkWithId is marked read up to its sendTime.
                if(msg.getIsRead() == 1 && !msg.getFromId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
                    ModuleApiManager.getMsgCenterApi().setTargetTalkWithIdMessageReadedWithTime(msg.getTalkWithId(), msg.getSendTime());
                }
                // Setting the package confines the Intent to this app's own service.
                Intent intent = new Intent(CommonStatic.ACTION_APNS_SEND_RPNTF_SERVICE);
                intent.setPackage(BaseApplication.Instance.getPackageName());
                intent.putExtra("msgId", msgId);
                BaseApplication.Instance.startService(intent);
            }
        }catch (Throwable e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Subscribe
    public void cancelNotification(ClearMessageNotificationEvent event) {
        getMessageProcessor().cancelNotification();
    }
}
