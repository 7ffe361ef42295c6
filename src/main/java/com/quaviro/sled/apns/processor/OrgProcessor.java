/*
 * Handles organization conversation messages whose control commands are JSON. The one command
 * acted on, cmd 9, deletes bulletins by id, broadcasts each deletion locally and lowers the
 * organization's bulletin count. The control message is then marked read and saved.
 */
package com.quaviro.sled.apns.processor;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.TopMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrgProcessor extends ProcessorBase {

	public OrgProcessor(Context context) {
		super(context);
	}

	@Override
	public boolean onProcess(MessageModel msg) {
		if(processCommon(mContext, msg))
			return false;
		if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_CTRL){
			processOrgCtr(mContext, msg);
		}
		super.onProcess(msg);
		return false;
	}

	/**
	 * Returns the visibility the message had on entry, even when parsing fails. If saving changed
	 * it, the message-center API is told to restore the original value and the unread count is
	 * reloaded.
	 */
	public static boolean processOrgCtr(Context context, MessageModel msg){
		boolean oldVisible = msg.getIsVisible();
		try {
			JSONObject jsonObject = new JSONObject(msg.getContent());
			int cmd = jsonObject.getInt("cmd");
			switch (cmd){
				case 9:
					//删除公告
					JSONArray paramsJSONObject = new JSONArray(jsonObject.getString("params"));
					int length = paramsJSONObject.length();
					for(int i = 0; i < length; i++){
						JSONObject item = paramsJSONObject.getJSONObject(i);
						String bulletinId = item.getString("bulletinId");
						TopMessageModel.deleteWithRefId(bulletinId);
						//通知
						Intent intent = new Intent(CommonStatic.ACTION_BULLETIN_DELETE);
						intent.putExtra("id", bulletinId);
						CMBaseApplication.Instance.sendLocalBroadcast(intent);
					}
					// The count drops by one per message, not per listed id, and only while it is
					// above zero.
					DOrganizationModel organizationModel = DOrganizationModel.getById(msg.getTalkWithId());
					if(organizationModel != null){
						int bulletinCount = organizationModel.getBulletinCount();
						if(bulletinCount > 0){
							organizationModel.setBulletinCount(bulletinCount - 1);
							organizationModel.save();
						}
					}
					break;
			}
			msg.setIsRead(BaseMessageModel.TRUE);
			msg.save();
			if(msg.getIsVisible() != oldVisible){
				ModuleApiManager.getMsgCenterApi().setMessageVisible(msg, oldVisible);
				ChatConversationManager.getInstance().reloadUnreadCount(msg.getTalkWithId());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return oldVisible;
	}

}
