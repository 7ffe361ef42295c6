/*
 * Turns incoming chat messages into Android system notifications, with ring, vibration and a
 * launcher badge. pushNotification works out quiet hours, filters each message, builds a
 * NotificationInfo through getNotificationInfo (either from a grouped JSON payload or from the
 * plain chat), and posts it with showNotification, which also plays the ring via playMedia and
 * findRingResDataSource. The instance keeps chat-to-notify-id and category-to-chat maps in memory
 * and unread counts in a per-user SharedPreferences file; the id counter, MediaPlayer and Vibrator
 * are static. The cancel methods reuse the same maps and preferences, so a chat must keep one
 * notify id between posting and cancelling.
 */
package com.quaviro.sled.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.BaseNotification;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.MessageCenterFragment;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.message.VideoCallMessageContent;
import com.quaviro.sled.model.message.VoiceCallMessageContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.plugin.ChatRtcPlugin;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.RingSettingManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UserSettingUtil;
import com.quaviro.sled.util.Util;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apaches.commons.lang.ArrayUtils;

public class MessageNotificationManager {

	/**
	 * Assets folder searched by findRingResDataSource for level-specific ring files.
	 */
	private static final String ASSETS_RING_PATH = "notificationRings";
	
	/**
	 * Unread counts for grouped notifications only; plain chats take their count from the
	 * conversation model instead.
	 */
	protected SharedPreferences unreadSp; //key:chatId;value：unreadCount
	protected Map<String, Integer> notifyIdGroupMap = new HashMap<>(); //key:chatId;value:notifyId
	
	/**
	 * Lets cancelNotificationByCategoryId remove every grouped notification that arrived with the
	 * same sourceId.
	 */
	protected Map<String, List<String>> notifyIdCategoryMap = new HashMap<>(); //key:categoryId;value:chatIdList
	/**
	 * Static counter, so ids are handed out across all instances; the first chat gets 100001, the
	 * next 100002.
	 */
	public static int NTF_ID = 100001;
	private static MediaPlayer mediaPlayer = null;
	private static Vibrator vibrator = null;
	
	protected boolean isNeedClearNotification = false;
	
	public MessageNotificationManager() {
		// The preferences file name carries the logged-in user id, so unread counts are kept apart
		// per account.
		unreadSp = BaseApplication.Instance.getSharedPreferences("MessageNotificationManager_" + ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), Context.MODE_PRIVATE);
	}
	
	public void pushNotification(Map<String, MessageModel> notifyMsgMap, int ringLevel){
		//update locale info
		UITools.changeLocaleLanguage(BaseApplication.Instance);
		boolean isNoDisturbing = false;
		// Quiet-hours check: both times are put on today's date, seconds ":00" and ":59" make the
		// end minute inclusive, and a parse failure is printed and leaves notifications audible.
		if(UserSettingUtil.isNoDisturbing()){
			try {
				Date now = new Date();
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String dayNow = sdf.format(now);
				String startTime = UserSettingUtil.getNoDisturbingStartTime();
				String endTime = UserSettingUtil.getNoDisturbingEndTime();
				Date startDate = AppGlobal.sdf1.parse(dayNow + " " + startTime + ":00");
				Date endDate = AppGlobal.sdf1.parse(dayNow + " " + endTime + ":59");
				
				List<Date[]> ranges = new ArrayList<>();
				// A range crossing midnight is split in two. Example: 22:00 to 07:00 gives
				// 22:00:00–23:59:59 and 00:00:00–07:00:59, so 23:30 and 06:00 both count as quiet.
				// Comparisons are strict, so the exact start second is not quiet.
				if(startDate.before(endDate)){
					ranges.add(new Date[]{startDate, endDate});
				}
				else{
					ranges.add(new Date[]{startDate, AppGlobal.sdf1.parse(dayNow + " 23:59:59")});
					ranges.add(new Date[]{AppGlobal.sdf1.parse(dayNow + " 00:00:00"), endDate});
				}
				
				for(Date[] range : ranges){
					Date start = range[0];
					Date end = range[1];
					if(now.after(start) && now.before(end)){
						isNoDisturbing = true;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Notification ntf = null;
		for(MessageModel messageModel : notifyMsgMap.values()){
			boolean isShowNotification = true;

			// Offline messages already surfaced by the push manager are not shown again; the flag
			// makes the next posted notification clear the push manager's notifications first.
			if (CMBaseApplication.pushManager !=null && CMBaseApplication.pushManager.isPushNotification() &&
					messageModel.isOffLineMsg()){
				isShowNotification = false;
				isNeedClearNotification = true;
			}

			if(!messageModel.isNotifyIgnorePcOnline() && UserSettingUtil.isPcOnline() && UserSettingUtil.isMuteWhenPcOnline()){
				isShowNotification = false;
			}
			if(isShowNotification){
				NotificationInfo notificationInfo = getNotificationInfo(messageModel);
				// A null info (a call already in progress) ends the whole call at once, so
				// remaining messages, vibration and the badge update are skipped.
				if(notificationInfo == null){
					return;
				}
				// Only the last notification built is kept, so vibration and the badge happen once
				// per batch however many messages were shown.
				ntf = showNotification(isNoDisturbing, ringLevel, notificationInfo);
			}
		}

		if(ntf != null){
			vibrate(isNoDisturbing);
			ShortcutBadger.applyNotification(BaseApplication.Instance, ntf, ChatConversationManager.getInstance().getUnreadCount()); //for launcher icon badge
		}

		LogPrint.debug("showNotification");
	}

	/**
	 * Builds title, text, notify id and tap intent for one message. The grouped JSON route is
	 * tried first; any exception from parsing or a missing field falls back to the plain chat
	 * route.
	 */
	protected NotificationInfo getNotificationInfo(MessageModel messageModel){
		NotificationInfo notificationInfo = null;
		try{
			//strategy 1:群通知消息（带groupBy格式）
			JsonObject reportJsonObj = new JsonParser().parse(messageModel.getContent()).getAsJsonObject();
			// Expects content like
			// {"groupBy":{"id":...,"title":...,"description":...,"sourceId":...}}; a non-JSON body
			// throws here and selects the fallback.
			JsonObject groupByJsonObj = reportJsonObj.get("groupBy").getAsJsonObject();
			String id = groupByJsonObj.get("id").getAsString(); //分组ID
			if(TextUtils.isEmpty(id)){
				throw new CustomException("notify id is empty!");
			}
			//有分类规则，按sourceId记录分组ID
			if(groupByJsonObj.has("sourceId")){
				String sourceId = groupByJsonObj.get("sourceId").getAsString();
				List<String> chatIdList = notifyIdCategoryMap.get(sourceId);
				if(chatIdList == null){
					chatIdList = new ArrayList<>();
					notifyIdCategoryMap.put(sourceId, chatIdList);
				}
				if(!chatIdList.contains(id)){
					chatIdList.add(id);
				}
			}
			// The stored count is read before the increment: on the third grouped message the
			// value is 2, the text gets the item prefix built from 2, and 3 is written back.
			int unreadCount = unreadSp.getInt(id, 0);
			notificationInfo = new NotificationInfo();
			notificationInfo.notifyId = getNotifyId(id);
			notificationInfo.contentTitle = groupByJsonObj.get("title").getAsString();
			notificationInfo.contentText = groupByJsonObj.get("description").getAsString();
			if(unreadCount > 1){
				notificationInfo.contentText = UITools.getString(R.string.item, unreadCount) + notificationInfo.contentText;
			}
			if(!TextUtils.isEmpty(messageModel.getAtUserIds())){
				// At-user ids are a comma list with optional spaces around commas, e.g. "u1, u2";
				// the title is prefixed only when the current user's id is one of them.
				if(Arrays.asList(messageModel.getAtUserIds().split("\\s*,\\s*")).contains(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())){
					notificationInfo.contentTitle = UITools.getLocaleTextResource(R.string.someone_at_me) + notificationInfo.contentTitle;
				}
			}
			// commit writes synchronously, so the next message in the same batch sees the new
			// count.
			unreadSp.edit().putInt(id, unreadCount + 1).commit();
		}
		catch(Throwable e){
			notificationInfo = null;
		}
		if(notificationInfo == null){
			//strategy 2:普通消息，或者非约定格式
			notificationInfo = new NotificationInfo();
			notificationInfo.notifyId = getNotifyId(messageModel.getTalkWithId());
			String[] contentInfo = getContentInfo(messageModel);
			notificationInfo.contentTitle = contentInfo[0];
			notificationInfo.contentText = contentInfo[1];
		}

		PendingIntent handleIntent = null;
		// Only complex messages with invoke type 1 carry their own action text; other types fall
		// through to the OpenChat intent below.
		if(messageModel.getMsgType() == BaseMessageModel.MSG_TYPE_COMPLEX){//APP调用消息
			int invokeType = messageModel.getAppInvokeType();
			if(invokeType == 1){
				handleIntent = makeActionIntent(notificationInfo.notifyId, messageModel.getActionParam());
			}
		}
		else if(messageModel.getMsgType() == BaseMessageModel.MSG_TYPE_VIDEO_CALL){
			// No notification while a call is already in progress.
			if(ChatRtcPlugin.isTalking())
				return null;
			VideoCallMessageContent messageContent = (VideoCallMessageContent) messageModel.toDModel().getMessageContent();
			// Only invite commands get the ReceiveCallInviteMsg action and the invitation text;
			// other call commands keep the default title and text and open the chat.
			if(messageContent.getCmd() == VideoCallMessageContent.CMD_INVITE){//邀请
				String action = String.format("[ReceiveCallInviteMsg]\n" +
								"inviteMsgId=%s\n",
						messageModel.getMsgId());
				handleIntent = makeActionIntent(notificationInfo.notifyId, action);
				notificationInfo.contentText = UITools.getString(R.string.inviting_you_to_join_video_conference);
			}
		}
		else if(messageModel.getMsgType() == BaseMessageModel.MSG_TYPE_VOICE_CALL){
			if(ChatRtcPlugin.isTalking())
				return null;
			VoiceCallMessageContent messageContent = (VoiceCallMessageContent) messageModel.toDModel().getMessageContent();
			if(messageContent.getCmd() == VoiceCallMessageContent.CMD_INVITE){//邀请
				String action = String.format("[ReceiveCallInviteMsg]\n" +
								"inviteMsgId=%s\n",
						messageModel.getMsgId());
				handleIntent = makeActionIntent(notificationInfo.notifyId, action);
				notificationInfo.contentText = UITools.getString(R.string.inviting_you_to_join_voice_conference);
			}
		}
		//非以上消息类型，默认采用OpenChat处理
		if(handleIntent == null){
			handleIntent = makeOpenChatIntent(notificationInfo.notifyId, messageModel);
		}
		notificationInfo.handleIntent = handleIntent;
		return notificationInfo;
	}

	/**
	 * Returns the id already mapped to this chat or group, or reserves the next counter value, so
	 * repeat messages replace the same notification instead of stacking.
	 */
	protected int getNotifyId(String chatId){
		Integer notifyId = notifyIdGroupMap.get(chatId);
		if(notifyId == null) {
			notifyId = NTF_ID ++;
			//避免int类型溢出
			if(notifyId == Integer.MAX_VALUE){
				notifyId = 100001;
			}
			notifyIdGroupMap.put(chatId, notifyId);
		}
		return notifyId;
	}
	
	public boolean isPlaying(){
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}
	
	/**
	 * Cancels every notification this instance has mapped; unread counts and maps are left
	 * untouched.
	 */
	public void cancelNotification(){
		try {
			NotificationManager ntfMgr = (NotificationManager) BaseApplication.Instance.getSystemService(Context.NOTIFICATION_SERVICE);
			for(Integer ntfId : notifyIdGroupMap.values()){
				ntfMgr.cancel(ntfId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cancelNotification(String chatId){
		try {
			unreadSp.edit().remove(chatId).commit();
			// For a chat never seen before this reserves a fresh id and maps it, so the cancel
			// call targets an id nothing was posted under.
			int notifyId = getNotifyId(chatId);
			NotificationManager ntfMgr = (NotificationManager)BaseApplication.Instance.getSystemService(Context.NOTIFICATION_SERVICE);
			ntfMgr.cancel(notifyId);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void cancelNotificationByCategoryId(String categoryId){
		try {
			List<String> chatIdList = notifyIdCategoryMap.get(categoryId);
			if(chatIdList == null)
				return;
			for(String chatId : chatIdList){
				unreadSp.edit().remove(chatId).commit();
				int notifyId = getNotifyId(chatId);
				NotificationManager ntfMgr = (NotificationManager)BaseApplication.Instance.getSystemService(Context.NOTIFICATION_SERVICE);
				ntfMgr.cancel(notifyId);
				// Dropping the mapping means the chat's next message gets a new notify id.
				notifyIdGroupMap.remove(chatId);
			}
			notifyIdCategoryMap.remove(categoryId);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Title is the chat partner name. A read-receipt marker takes precedence over the
	 * delete-after-read marker; a bulletin prefix is then added, and the unread count and @ marker
	 * come from the conversation record when one exists.
	 */
	private String[] getContentInfo(MessageModel msg){
		String contentTitle = msg.getTalkWithName();
		String contentText = msg.getKeyword();
		if(msg.isNeedReadReceipt()){
			contentText = "[" + com.quaviro.sled.atcompile.BaseApplication.Instance.getText(R.string.rec_receipt_message).toString() + "]";
		}
		else if(msg.isDeleteAfterRead()){
			contentText = "[" + BaseApplication.Instance.getText(R.string.delete_after_read_message).toString() + "]";
		}
		if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_BULLETIN){
			contentText = UITools.getLocaleTextResource(R.string.the_latest_notice) + ": " + contentText;
		}
		DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(msg.getTalkWithId());
		if(chatConversationModel != null){
			int unreadCount = chatConversationModel.getUnreadCount();
			if(unreadCount > 1){
				contentText = UITools.getString(R.string.item, chatConversationModel.getUnreadCount()) + contentText;
			}
			if(chatConversationModel.hasAtTag()){
				contentTitle = UITools.getLocaleTextResource(R.string.someone_at_me) + contentTitle;
			}
		}
		return new String[]{contentTitle, contentText};
	}
	
	public static void vibrate(boolean isNoDisturbing){
		try {
			if(vibrator == null){
			       vibrator = (Vibrator)BaseApplication.Instance.getSystemService(Context.VIBRATOR_SERVICE);    
			}
			if(!isNoDisturbing && ModuleApiManager.getSettingApi().getVibrateState(BaseApplication.Instance)){
				// Pattern values alternate off and on times: wait 100 ms, vibrate 200 ms, pause
				// 100 ms, vibrate 300 ms; -1 plays it once without repeating.
				long[] patter = new long[]{100l, 200l, 100l, 300l};
				vibrator.vibrate(patter, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void playMedia(){
		playMedia(null, -1);
	}
	/**
	 * The single static player is reset and reused for each ring. When no ring file matches, the
	 * user's ringtone is played if one is set, otherwise the flag tells the notification builder
	 * to use the system notification sound.
	 */
	public static void playMedia(OObject<Boolean> useNotificationSound, int ringLevel){
		try {
			if(ModuleApiManager.getSettingApi().getSoundState(BaseApplication.Instance)){
				Object ringResDataSource = findRingResDataSource(ringLevel);
				if (ringResDataSource != null) {
					if (mediaPlayer == null) {
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
					}
					mediaPlayer.reset();
					if (ringResDataSource instanceof AssetFileDescriptor) {
						AssetFileDescriptor assetFileDescriptor = (AssetFileDescriptor) ringResDataSource;
						try {
							mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
						} finally {
							// The asset descriptor is closed right after setDataSource, even if
							// that call throws.
							assetFileDescriptor.close();
						}
					} else if (ringResDataSource instanceof Uri) {
						mediaPlayer.setDataSource(BaseApplication.Instance, (Uri) ringResDataSource);
					} else {
						throw new IllegalArgumentException("unkonw ringResDataSource:" + ringResDataSource);
					}
					// prepare is synchronous, so the file is loaded on the calling thread before
					// start.
					mediaPlayer.prepare();
					mediaPlayer.start();
				} else {
					if (RingSettingManager.INSTANCE.getRingtone() != null) {
						RingSettingManager.INSTANCE.playRing(BaseApplication.Instance);
					}else{
						useNotificationSound.set(true);
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Integer.MAX_VALUE selects the bundled raw resource. Other levels look up the configured
	 * level/file pairs, stop at the first matching level, and open the file only if it is listed
	 * in the assets folder; otherwise null is returned.
	 */
	public static Object findRingResDataSource(int ringLevel){
		Object result = null;
		if(ringLevel == Integer.MAX_VALUE)
			result = Uri.parse("android.resource://" + BaseApplication.Instance.getPackageName() + "/" + R.raw._grade_notify);
		else if(!ArrayUtil.isEmpty(ATCompileUtil.ATMessageCenter.NOTIFICATION_RING)){
			try {
				String[] notificationRings = BaseApplication.Instance.getResources().getAssets().list(ASSETS_RING_PATH);
				for(HashMap<String, String> map : ATCompileUtil.ATMessageCenter.NOTIFICATION_RING){
					if(ringLevel == Util.getInteger(map.get("level"), -1)){
						//存在此文件才处理
						String file = map.get("file");
						if(ArrayUtils.contains(notificationRings, file)){
							result = BaseApplication.Instance.getAssets().openFd(ASSETS_RING_PATH + "/" + file);
						}
						break;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * The notification id doubles as the request code, so each chat keeps its own PendingIntent,
	 * and FLAG_UPDATE_CURRENT swaps in the newest action text for that id.
	 */
	protected PendingIntent makeActionIntent(int notifyId, String actionParams){
		Intent intent = ModuleApiManager.getLauncherApi().makeMainActivityIntent(BaseApplication.Instance);
		intent.putExtra("tabKey", MessageCenterFragment.class.getName());
		intent.putExtra("from_ntf", true);
		intent.putExtra("actionParams", actionParams);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		return PendingIntent.getActivity(BaseApplication.Instance, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	protected PendingIntent makeOpenChatIntent(int notifyId, MessageModel msgModel){
		// Action text is key=value lines under an [OpenChat] header, filled from the message's
		// partner fields.
		String action = String.format("[OpenChat]\n" +
				"company=%s\n" +
				"id=%s\n" +
				"name=%s\n" +
				"targetType=%s",
				msgModel.getTalkWithCompany(),
				msgModel.getTalkWithId(),
				msgModel.getTalkWithName(),
				msgModel.getTalkWithType());
		return makeActionIntent(notifyId, action);
	}
	
	private Notification showNotification(boolean isNoDisturbing, int ringLevel, NotificationInfo notificationInfo){
		OObject<Boolean> useNotificationSound = new OObject<>(false);
		// The ring plays only outside quiet hours and when the sound setting is on; otherwise the
		// flag stays false and the builder is told not to use the notification sound.
		if(!isNoDisturbing && ModuleApiManager.getSettingApi().getSoundState(BaseApplication.Instance)){
			playMedia(useNotificationSound, ringLevel);
		}
		NotificationManager ntfMgr = (NotificationManager)BaseApplication.Instance.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification ntf;
		PendingIntent pendingIntent = notificationInfo.handleIntent;
		String contentTitle = notificationInfo.contentTitle;
		contentTitle = ExpressionsFactory.getInstance().expressionsMultiLanguage(contentTitle);
		String contentText = notificationInfo.contentText;
		contentText = ExpressionsFactory.getInstance().expressionsMultiLanguage(contentText);
		ntf = BaseNotification.newNotificationCompatBuilder(useNotificationSound.get())
				.setTicker(contentText)
				.setSmallIcon(R.drawable._app_icon_notification)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(pendingIntent)
				.setPriority(Notification.PRIORITY_HIGH)
				.build();

		ntf.defaults |= Notification.DEFAULT_LIGHTS;
		ntf.flags |= Notification.FLAG_AUTO_CANCEL;
		// Cancelling first makes the notification post anew instead of silently updating the old
		// one.
		ntfMgr.cancel(notificationInfo.notifyId);
		if (isNeedClearNotification) {
			CMBaseApplication.pushManager.clearNotification();
			isNeedClearNotification = false;
		}
		ntfMgr.notify(notificationInfo.notifyId, ntf);
		return ntf;
	}

	/**
	 * Inner class holding one notification's id, texts and tap intent, passed from
	 * getNotificationInfo to showNotification.
	 */
	class NotificationInfo {
		protected int notifyId;
		protected String contentTitle;
		protected String contentText;
		protected PendingIntent handleIntent;
	}
}
