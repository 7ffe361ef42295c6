/*
 * Routes incoming push messages through a listener-wrapped chain and holds the shared handling for
 * control and withdrawal messages. process() runs an optional before-listener, then the subclass's
 * onProcess, then an optional finish-listener, and stops at the first step that reports the
 * message as consumed. The static helpers parse control-message JSON, turn withdrawn messages into
 * placeholder text, save them and announce each change with local broadcasts.
 */
package com.quaviro.sled.apns.processor;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;

import org.json.JSONObject;

public class ProcessorBase implements ProcessInterface{

	/**
	 * Values of the JSON "cmd" field that processCtr handles; any other value makes it report the
	 * message as unhandled.
	 */
	protected static final int CMD_MSG_REVOKE = 99;
	protected static final int CMD_OTHER_FILE_RECEIVED = 27;

	protected Context mContext;

	public ProcessorBase(Context context){
		this.mContext = context;
	}



	/**
	 * Each hook stays null until its setter is called, and process() skips a null hook.
	 */
	private ProcessInterface.BeforProcessListener beforListener = null;
	private ProcessInterface.FinishProcessListener finishListener = null;
	@Override
	final public void setBeforProcessListener(ProcessInterface.BeforProcessListener listener) {
		beforListener = listener;
	}
	@Override
	final public void setFinishProcessListener(ProcessInterface.FinishProcessListener listener) {
		finishListener = listener;
	}

	/**
	 * A true result from the before-listener skips both onProcess and the finish-listener. A true
	 * result from onProcess skips only the finish-listener. The finish-listener's own result is
	 * ignored, so in that case the method returns false.
	 */
	@Override
	final public boolean process(MessageModel bean){
		boolean result;
		if(beforListener != null){
			result = beforListener.process(bean);
			if(result){
				return result;
			}
		}

		result = onProcess(bean);

		if(result){
			return result;
		}

		if(finishListener != null){
			finishListener.process(bean);
		}

		return result;
	}

	/**
	 * Default for subclasses that do not override it; returning false lets process() fall through
	 * to the finish-listener.
	 */
	public boolean onProcess(MessageModel msg){
		return false;
	}



	/**
	 * For a withdrawal the content is taken as the id of the message to withdraw: that message is
	 * cancelled and the withdrawal notice itself is hidden. For a control message the result is
	 * whatever processCtr reports.
	 */
	public static boolean processCommon(Context context, MessageModel msg){
		// 0: control message, 66: withdrawn message
		if( msg.getMsgType() == BaseMessageModel.MSG_TYPE_CTRL)
		{
			LogPrint.debug(msg.getContent());
			return processCtr(context, msg);
		}
		else if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_CANCEL)
		{
			cancelMessage(msg.getContent());
			ModuleApiManager.getMsgCenterApi().setMessageVisible(msg, false);
			return true;
		}
		return false;
	}


	/**
	 * Returns false only for an unknown cmd. If parsing or a key lookup throws, the error is
	 * printed, visibility is left unchanged and true is still returned, so a malformed control
	 * message counts as handled.
	 */
	public static boolean processCtr(Context context, MessageModel msg) {
		boolean isHandle = true;
		try {
			JSONObject json = new JSONObject(msg.getContent());
			int cmd = json.getInt("cmd");
			LogPrint.debug("cmd->" + cmd);
			boolean isVisible = false;
			switch (cmd) {
				// The control message is shown only when the referenced file message is stored
				// locally and not yet played; its keyword then becomes the localized file-received
				// text with the file name.
				case CMD_OTHER_FILE_RECEIVED: {
					String fileMsgId = json.getString("fileMsgId");
					String fileName = json.getString("fileName");
					DMessageModel fileMsg = DMessageModel.getById(fileMsgId);
					if (fileMsg != null && !fileMsg.isPlayed()) {
						isVisible = true;
						msg.setKeyword(BaseApplication.Instance.getString(R.string.file_received__, fileName));
					}
				}
				break;
				case CMD_MSG_REVOKE: {
					// params holds JSON encoded as a string, so it is parsed a second time. msgIds
					// is a comma-separated list: "a1,b2" cancels a1 and then b2.
					JSONObject jsonParams = new JSONObject(json.getString("params"));
					String msgIds = jsonParams.getString("msgIds");
					String[] arr = msgIds.split(",");
					for(String msgId : arr) {
						cancelMessage(msgId);
					}
				}
				break;
				default:
					isHandle = false;
					break;
			}
			// Runs for every cmd, unknown ones included, so the control message stays hidden
			// unless the file case set isVisible.
			ModuleApiManager.getMsgCenterApi().setMessageVisible(msg, isVisible);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return isHandle;
	}

	/**
	 * Does nothing when no stored message has this id. The state change sends
	 * ACTION_CANCEL_MESSAGE before saving; the refresh broadcast is sent only after save().
	 */
	protected static void cancelMessage(String msgId){
		MessageModel msgModel = MessageOperateApi.getMessageByMsgId(msgId);
		if(msgModel != null)
		{
			changeMessageToCancelState(msgModel);
			msgModel.save();
			Intent intent = new Intent(CommonStatic.ACTION_REFRESH_ONE_MSG);
			intent.putExtra("msgId", msgModel.getMsgId());
			CMBaseApplication.Instance.sendLocalBroadcast(intent);
		}
	}

	/**
	 * Own messages get the "you withdrew" text. Talk types 2 and 4 name the sender, looking the
	 * name up by id when the message has none. Everything else gets the generic text. This variant
	 * sets type 66, as does the DMessageModel variant.
	 */
	public static void changeMessageToCancelState(MessageModel msgModel){
		String value = UITools.getLocaleTextResource(R.string.message_has_withdrawn);
		if(msgModel.getFromId().equals(SharedPrefManager.getInstance(CMBaseApplication.Instance).getLoginUserId()))
		{
			value = UITools.getLocaleTextResource(R.string.you_withdraw_a_msg);
		}
		else if(msgModel.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP ||
				msgModel.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ORG)
		{
			String fromName = msgModel.getFromName();
			if(TextUtils.isEmpty(fromName)) {
				DUserModel fromUserModel = DUserModel.getUserById(msgModel.getFromId());
				if(fromUserModel != null) {
					fromName = fromUserModel.getName();
				}
			}
			if(!TextUtils.isEmpty(fromName)) {
				value = StringUtil.format(UITools.getLocaleTextResource(R.string.msg_has_withdrawn_by_who), fromName);
			}
		}
		// Besides the text, delete-after-read, the read receipt and the reply link are cleared,
		// and the message is marked read on screen.
		msgModel.setMsgType(BaseMessageModel.MSG_TYPE_CANCEL);
		msgModel.setContent(value);
		msgModel.setKeyword(value);
		msgModel.setDeleteAfterRead(false);
		msgModel.setNeedReadReceipt(false);
		msgModel.setReplyMsgId(null);
		msgModel.setIsReadOnScreen(BaseMessageModel.IS_READ_ON_SCREEN_READED);

		// Receivers get a DMessageModel built by toDModel, the same extra type the other overload
		// sends. Nothing is saved here; cancelMessage saves afterwards.
		Intent intent = new Intent(CommonStatic.ACTION_CANCEL_MESSAGE);
		intent.putExtra("msg", msgModel.toDModel());
		CMBaseApplication.Instance.sendLocalBroadcast(intent);
		return ;
	}

	/**
	 * Follows the same text rules as the MessageModel overload but broadcasts the model object
	 * itself. This overload neither saves the model nor sends the refresh broadcast.
	 */
	public static void changeMessageToCancelState(DMessageModel msgModel){
		String value = UITools.getLocaleTextResource(R.string.message_has_withdrawn);
		if(msgModel.getFromId().equals(SharedPrefManager.getInstance(CMBaseApplication.Instance).getLoginUserId()))
		{
			value = UITools.getLocaleTextResource(R.string.you_withdraw_a_msg);
		}
		else if(msgModel.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP ||
				msgModel.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ORG)
		{
			String fromName = msgModel.getFromName();
			if(TextUtils.isEmpty(fromName)) {
				DUserModel fromUserModel = DUserModel.getUserById(msgModel.getFromId());
				if(fromUserModel != null) {
					fromName = fromUserModel.getName();
				}
			}
			if(!TextUtils.isEmpty(fromName)) {
				value = StringUtil.format(UITools.getLocaleTextResource(R.string.msg_has_withdrawn_by_who), fromName);
			}
		}
		msgModel.setMsgType(BaseMessageModel.MSG_TYPE_CANCEL);
		msgModel.setContent(value);
		msgModel.setKeyword(value);
		msgModel.setDeleteAfterRead(false);
		msgModel.setNeedReadReceipt(false);
		msgModel.setReplyMsgId(null);
		msgModel.setReadOnScreen(BaseMessageModel.IS_READ_ON_SCREEN_READED);

		Intent intent = new Intent(CommonStatic.ACTION_CANCEL_MESSAGE);
		intent.putExtra("msg", msgModel);
		CMBaseApplication.Instance.sendLocalBroadcast(intent);
		return ;
	}
}
