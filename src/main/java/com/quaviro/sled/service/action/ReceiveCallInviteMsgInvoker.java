/*
 * Hands an incoming call invite, named by the inviteMsgId param, to the RTC plugin. It loads the
 * stored message and drops the invite when the message is missing or a call is already in
 * progress. Otherwise it passes the session id and the invite id to the video or voice receive
 * method according to the message type; any other type does nothing.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.VideoCallMessageContent;
import com.quaviro.sled.model.message.VoiceCallMessageContent;
import com.quaviro.sled.plugin.ChatRtcPlugin;

public class ReceiveCallInviteMsgInvoker extends BaseActionInvoker {
    public ReceiveCallInviteMsgInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        String inviteMsgId = params.getProperty("inviteMsgId");
        DMessageModel msg = DMessageModel.getById(inviteMsgId);
        if(msg == null)
            return;

        // Checked before the type, so while a call is live every new invite is ignored.
        if(ChatRtcPlugin.isTalking())
            return;

        // 15: video call, 22: voice call
        if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_VIDEO_CALL) {
            VideoCallMessageContent videoCallMessageContent = ((VideoCallMessageContent) msg.getMessageContent());
            ChatRtcPlugin.getChatRtcApi().receiveVideoCallInvite(videoCallMessageContent.getVideoSessionId(), inviteMsgId);
        }
        else if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_VOICE_CALL) {
            VoiceCallMessageContent voiceCallMessageContent = ((VoiceCallMessageContent) msg.getMessageContent());
            ChatRtcPlugin.getChatRtcApi().receiveVoiceCallInvite(voiceCallMessageContent.getVideoSessionId(), inviteMsgId);
        }
    }
}
