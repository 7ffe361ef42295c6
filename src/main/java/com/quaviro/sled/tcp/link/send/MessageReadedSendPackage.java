/*
 * Sends a read instruction as a hidden message of the read type through the normal message path.
 * createMessageModel turns the instruction into a JSON header and wraps it in a message model; the
 * constructor hands that model to MessageSendPackage and lifts the retry limit to
 * Integer.MAX_VALUE, which reset puts back. On success the instruction's msgId is reported through
 * MessageReadedInstructModel.sended.
 */
package com.quaviro.sled.tcp.link.send;

import android.text.TextUtils;

import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.MessageReadedInstructModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReadedSendPackage extends MessageSendPackage {
    protected MessageReadedInstructModel messageReadedInstructModel;
    public MessageReadedSendPackage(MessageReadedInstructModel messageReadedInstructModel) throws JSONException {
        super(createMessageModel(messageReadedInstructModel));
        this.messageReadedInstructModel = messageReadedInstructModel;
        setMaxTryCount(Integer.MAX_VALUE);
    }

    static MessageModel createMessageModel(MessageReadedInstructModel messageReadedInstructModel){
        JSONObject headerJson = null;
        try {
            headerJson = new JSONObject();
            // A cmd of 0 is left out of the header; cmd values 1 and 2 also change the model flags
            // further down.
            if(messageReadedInstructModel.getCmd() != 0){
                headerJson.put("cmd", messageReadedInstructModel.getCmd());
            }

            // With no readMsgIds, the header names the conversation (toType, toId) and its
            // lastSendTime; otherwise it carries the id list and their types.
            if(TextUtils.isEmpty(messageReadedInstructModel.getReadMsgIds())){
                headerJson.put("toType", messageReadedInstructModel.getTalkWithType());
                headerJson.put("toId", messageReadedInstructModel.getTalkWithId());
                headerJson.put("lastSendTime", messageReadedInstructModel.getLastSendTime());
            }else{
                headerJson.put("readMsgIds", messageReadedInstructModel.getReadMsgIds());
                headerJson.put("readMsgTypes", messageReadedInstructModel.getReadMsgTypes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String headerStr = headerJson.toString();

        MessageModel msgModel;

        // With no target id the message is addressed privately to the logged-in user; otherwise it
        // goes to the given company, id, name and type.
        if(TextUtils.isEmpty(messageReadedInstructModel.getMsgSendToId())){
            msgModel = LinkMessageClient.createMsgModelStatic(null, ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId(),
                    ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName(), BaseMessageModel.TALK_WITH_TYPE_PRIVATE, BaseMessageModel.MSG_TYPE_READED, headerStr);
        }else{
            msgModel = LinkMessageClient.createMsgModelStatic(messageReadedInstructModel.getMsgSendToCompany(),
                    messageReadedInstructModel.getMsgSendToId(), messageReadedInstructModel.getMsgSendToName(),
                    messageReadedInstructModel.getMsgSendToType(), BaseMessageModel.MSG_TYPE_READED, headerStr);
        }
        // Read messages are not shown and do not add to unread counts.
        msgModel.setIsVisible(false);
        msgModel.setCountUnread(false);
        // cmd 1 marks the message delete-after-read and cmd 2 asks for a read receipt; any other
        // value sets neither flag.
        if(messageReadedInstructModel.getCmd() == 1) {
            msgModel.setDeleteAfterRead(true);
        }else if(messageReadedInstructModel.getCmd() == 2) {
            msgModel.setNeedReadReceipt(true);
        }
        return msgModel;
    }

    public MessageReadedInstructModel getMessageReadedInstructModel() {
        return messageReadedInstructModel;
    }

    @Override
    protected void success(){
        super.success();
        MessageReadedInstructModel.sended(messageReadedInstructModel.getMsgId());
    }

    @Override
    public void reset() throws Exception {
        // Setting the limit after super.reset keeps this package's retries unlimited whatever the
        // parent reset sets.
        super.reset();
        setMaxTryCount(Integer.MAX_VALUE);
    }
}
