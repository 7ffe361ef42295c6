/*
 * Handles messages in an account conversation. Control messages are decoded as JSON commands that
 * store friend applications or group invitations, pass blog messages to a background service, or
 * leave unknown commands to MessageHelper. onProcess first lets processCommon claim the message,
 * then handles control commands, then optionally records blog article references, and finally
 * passes the message to the base processor. When visibility changes, the message-center API is
 * updated and the conversation's unread count is reloaded.
 */
package com.quaviro.sled.apns.processor;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.ApplyFriendUserModel;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.BlogMessageModel;
import com.quaviro.sled.model.BlogMessageRefModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.GroupInviteModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.MessageHelper;
import com.quaviro.sled.service.BlogMessageService;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.IniReader;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;

import java.util.Date;

import org.json.JSONObject;

public class AccountProcessor extends ProcessorBase {

	protected final static int CMD_FRIEND_APPLY_APPROVE = 0x10; //“好友申请”通过通知
	protected final static int CMD_FRIEND_APPLY = 0x0f; //“好友申请”通知
	protected final static int CMD_GROUP_INVITE = 0x11; // “邀请通知”
	public AccountProcessor(Context context) {
		super(context);
	}

	@Override
	public boolean onProcess(MessageModel msg) {
		// A true result means the message is fully handled, so both control handling and base
		// processing are skipped.
		if(processCommon(mContext, msg))
			return false;
		if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_CTRL){
			processAccountCtr(mContext, msg, true);
		}
		// Failures while recording blog references are printed and swallowed so that
		// super.onProcess below still runs.
		try{
			if(ATCompileUtil.ATMicroBlog.MESSAGE_WITH_CASUAL){//数字办公拦截博客消息
				DAccountModel blogAccountModle = DAccountModel.getBlogAccountModel();
				// Only messages whose conversation partner is the blog account are inspected; a
				// null blog account skips the check.
				if(blogAccountModle != null && blogAccountModle.getAccountId().equals(msg.getTalkWithId())){//博客中拦截有文章消息
					String actionParam = msg.getActionParam();
					if(!TextUtils.isEmpty(actionParam)){
						IniReader reader = new IniReader(actionParam);
						if(reader.containSection("BlogMessage")){
							String blogId 	= reader.getValue("BlogMessage", "blogId");
							String blogMsgId 	= msg.getMsgId();
							// Each blog id and message id pair is stored once, and the two tab
							// menus get a "." notify marker only when a new pair is stored.
							if(!BlogMessageRefModel.isExists(blogId, blogMsgId)){
								BlogMessageRefModel.insert(blogId, blogMsgId);
								TabActivity.setMenuNotifyStatic("com.quaviro.sled.fragment.DcMainFragment", ".");
								TabActivity.setMenuNotifyStatic("com.quaviro.sled.fragment.BlogMainFragment", ".");
							}
						}
					}
				}
			}
		}catch (Throwable ex){
			ex.printStackTrace();
		}
		super.onProcess(msg);
		return false;
	}

	/**
	 * Decodes the JSON content {cmd, params, brief}, applies the command, then saves the message
	 * and syncs its visibility. If a required param is missing, getString throws and the remaining
	 * steps are skipped, including msg.save(). The result is false in every case.
	 */
	public static boolean processAccountCtr(Context context, MessageModel msg, boolean broadcast){
		try {
			JSONObject jsonObject = new JSONObject(msg.getContent());
			int cmd = JsonUtil.getInteger(jsonObject, "cmd");
			JSONObject params = JsonUtil.getJSONObject(jsonObject, "params");
			String brief = JsonUtil.getString(jsonObject, "brief");
			if(!TextUtils.isEmpty(brief))
				msg.setKeyword(brief);
			// Visibility starts true; the blog command forces it to false, and unknown commands
			// take MessageHelper's verdict.
			boolean visible = true;
			switch (cmd){
				case CMD_FRIEND_APPLY:
					//好友申请消息
					String applicantId = params.getString("applicantId");
					String applicantName = params.getString("applicantName");
					String content = JsonUtil.getString(params, "content");
					ApplyFriendUserModel.isExists(applicantId);
					// The content is re-parsed so that the localized brief replaces the sender's
					// brief inside the stored JSON, and the same text becomes the message keyword.
					jsonObject = new JSONObject(msg.getContent());
					brief = StringUtil.format(UITools.getLocaleTextResource(R.string.add_friend_please_confirm), applicantName);
					jsonObject.put("brief", brief);
					msg.setKeyword(brief);
					msg.setContent(jsonObject.toString());
					ApplyFriendUserModel applyFriendUserModel = new ApplyFriendUserModel();
					applyFriendUserModel.setTargetUserId(applicantId);
					applyFriendUserModel.setTargetUserName(applicantName);
					applyFriendUserModel.setContent(content);
					applyFriendUserModel.setReceiver(true);
					// The application date is the message send time, taken as epoch milliseconds.
					applyFriendUserModel.setCreatedDate(new Date(msg.getSendTime()));
					applyFriendUserModel.save();
					break;
				case CMD_GROUP_INVITE:
					// Needs a logged-in user, because the receiver fields are filled from it.
					DUserModel loginUser = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
					String inviterId        = params.getString("inviterId");
					String inviterName      = params.getString("inviterName");
					String groupId          = params.getString("groupId");
					String groupName        = params.getString("groupName");
					jsonObject               = new JSONObject(msg.getContent());
					brief                    = StringUtil.format(UITools.getLocaleTextResource(R.string.invite_you_to_join_group), inviterName);
					jsonObject.put("brief", brief);
					msg.setKeyword(brief);
					msg.setContent(jsonObject.toString());
					GroupInviteModel groupInviteModel = new GroupInviteModel();
					groupInviteModel.setSenderId(inviterId);
					groupInviteModel.setSenderName(inviterName);
					groupInviteModel.setGroupId(groupId);
					groupInviteModel.setGroupName(groupName);
					groupInviteModel.setReceiverId(loginUser.getUserId());
					groupInviteModel.setReceiverName(loginUser.getName());
					// Uses the localized brief set just above as the invitation text.
					groupInviteModel.setContent(msg.getKeyword());
					groupInviteModel.setCreatedDate(new Date(msg.getSendTime()));
					groupInviteModel.save();
					break;
				// Blog messages stay hidden in the conversation; the parsed model, carrying this
				// message's id, is handed to BlogMessageService.
				case 98:
					//博客消息
					visible = false;
					BlogMessageModel blogMessageModel = new BlogMessageModel();
					blogMessageModel.loadFromJSONObject(new JSONObject(msg.getContent()));
					blogMessageModel.setMsgId(msg.getMsgId());//id赋值
					Intent intent = new Intent(CMBaseApplication.Instance, BlogMessageService.class);
					intent.setAction(CommonStatic.ACTION_RECEIVE_ONE_BLOG_MSG);
					intent.putExtra("blog_message_service_data", blogMessageModel);
					CMBaseApplication.Instance.startService(intent);
					break;
				default:
					visible = MessageHelper.processUnkonwMsg(msg);
					break;
			}
			msg.save();
			// For example, a message stored as visible that carries cmd 98 ends with visible
			// false, so it is hidden and its conversation's unread count is reloaded. Messages of
			// unknown type always go through this sync.
			if(msg.getIsVisible() != visible || msg.getMsgType() == BaseMessageModel.MSG_TYPE_UNKONW){
				ModuleApiManager.getMsgCenterApi().setMessageVisible(msg, visible);
				ChatConversationManager.getInstance().reloadUnreadCount(msg.getTalkWithId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
