/*
 * A test tab whose two buttons reload the individual UI config through XmlConfig and simulate an
 * incoming email notification. The simulation runs in two stages. First, notifyReceiveNewEmail
 * posts a ReceiveNewMessageEvent carrying a message built by createEmailMessageModel. Then, 800 ms
 * later on the UI handler, it writes a second, separately built message into the account's chat
 * conversation and broadcasts a message-center update. Both stages need an account with code
 * "EmailNotify"; without it nothing happens.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.common.R;
import com.quaviro.sled.eventbus.BGEventBus;
import com.quaviro.sled.eventbus.event.message.ReceiveNewMessageEvent;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.util.XmlConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonTestFragment extends TabItemFragment {

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_test_fragment_layout, null);
    }
    @Override
    protected void initViews() {
        super.initViews();
        findViewById(R.id.btn_load_ui_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XmlConfig.tryLoadIndiviConfig();
            }
        });

        findViewById(R.id.send_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyReceiveNewEmail();
            }
        });
    }

    /**
     * Static, so the simulated email can be triggered without an instance of this fragment.
     */
    public static void notifyReceiveNewEmail() {
        final DAccountModel accountModel = DAccountModel.getByCode("EmailNotify");
        // With no account for this code there is no event and no delayed update; the method
        // returns quietly.
        if(accountModel == null) return;
        try {
            MessageModel msg = createEmailMessageModel(accountModel);
            msg.setNotifyIgnorePcOnline(true);
            ReceiveNewMessageEvent receiveNewMessageEvent = new ReceiveNewMessageEvent();
            receiveNewMessageEvent.setMsg(msg);
            BGEventBus.getInstance().getEventBus().post(receiveNewMessageEvent);
        }catch (Exception e) {
            e.printStackTrace();
        }
        //延后一段时间再通知界面
        BaseApplication.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The conversation is looked up by account id when the runnable fires, not when it
                // is scheduled. If none exists, both the update and the broadcast are skipped. The
                // stored message is a fresh instance from createEmailMessageModel, converted with
                // toDModel. The unread count is set to 1 rather than incremented.
                DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(accountModel.getAccountId());
                if (chatConversationModel != null) {
                    chatConversationModel.setMessageModel(createEmailMessageModel(accountModel).toDModel());
                    chatConversationModel.setUnreadCount(1);
                    chatConversationModel.save();
                    // Sent after save(), so a receiver that reloads conversations reads the new
                    // message and count.
                    Intent intent = new Intent(CommonStatic.ACTION_MESSAGE_CENTER_UPDATE);
                    BaseApplication.Instance.sendLocalBroadcast(intent);
                }
            }
        }, 800);
    }
    /**
     * 创建通知类消息的消息体
     * @param accountModel
     * @return
     */
    public static MessageModel createEmailMessageModel(DAccountModel accountModel) {
        // Starts as an empty MessageModel. If anything below throws, the exception is only logged
        // and the method returns that empty model, or the partly filled one from
        // createMsgModelStatic, never null.
        MessageModel messageModel = new MessageModel();
        String talkCompany = null,talkId = accountModel.getAccountId(),talkName = accountModel.getName();
        int talkType = BaseMessageModel.TALK_WITH_TYPE_ACCOUNT,msgType = BaseMessageModel.MSG_TYPE_COMPLEX;
        try {
            // Builds the complex-message JSON {"brief", "type":0, "invokeType":1, "action_param",
            // "contents":[{"content", "action_type":2, "action_param"}]}, with both action_param
            // values taken from the account's action params.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("brief","你有新的邮件");
            jsonObject.put("type",0);
            jsonObject.put("invokeType",1);
            jsonObject.put("action_param",accountModel.getActionParams());
            JSONArray contents = new JSONArray();
            jsonObject.put("contents",contents);
            // The content object is added to the array before its fields are set; org.json keeps
            // the reference, so toString below still serializes the filled object.
            JSONObject contentsObj = new JSONObject();
            contents.put(contentsObj);
            contentsObj.put("content","你有新的邮件");
            contentsObj.put("action_type",2);
            contentsObj.put("action_param",accountModel.getActionParams());
            String content = jsonObject.toString();

            // Replaces the empty model. It has no company, uses the account id and name as the
            // talk partner, and takes the account talk type and the complex message type.
            messageModel = LinkMessageClient.createMsgModelStatic(talkCompany, talkId, talkName, talkType, msgType, content);
            // Marked unread and received, counted toward unread totals, and sent from the account
            // itself; keyword and UI text are a fixed notice line.
            messageModel.setIsRead(0);
            messageModel.setIsReceived(1);
            messageModel.setCountUnread(true);
            messageModel.setFromId(accountModel.getAccountId());
            messageModel.setFromName(accountModel.getName());
            messageModel.setKeyword("你收到了新的邮件");
            messageModel.setContentForUI("你收到了新的邮件");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return  messageModel;
    }

}
