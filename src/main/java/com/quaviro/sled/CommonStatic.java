/*
 * Central store of app-wide constants: broadcast action names, type and request codes, and image
 * display options. It also maps between two numbering schemes for contacts. A lazily built pair
 * list links talk-with types to account types, and the two lookup methods scan it in either
 * direction. Several action strings and sizes are computed when the class is first loaded, from
 * the application instance and the package name, so those must be ready before any member here is
 * touched. A few public mutable statics hold session-wide values that callers read and replace
 * directly.
 */
package com.quaviro.sled;

import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.DictModel;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.extension.UserPhotoAutoFillBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommonStatic {

	/**
	 * Account type codes 0 to 3; each is the second element of one pair in the contact type map.
	 */
	public static final int ACCOUNT_TYPE_USER = 0;

	public static final int ACCOUNT_TYPE_GROUP = 1;

	public static final int ACCOUNT_TYPE_ORG = 2;

	public static final int ACCOUNT_TYPE_PUBLIC = 3;

	/**
	 * Talk-with type codes; ORG is 4 rather than 3, so these values are not interchangeable with
	 * the account type codes and must go through the mapping methods.
	 */
	public final static int TALK_WITH_TYPE_USER = 1;

	public final static int TALK_WITH_TYPE_GROUP = 2;

	public final static int TALK_WITH_TYPE_ORG = 4;

    public final static int TALK_WITH_TYPE_PUBLIC = 5;

    /**
     * Shares the value 5 with TALK_WITH_TYPE_PUBLIC, so the mapping methods treat it exactly as
     * PUBLIC and it maps to ACCOUNT_TYPE_PUBLIC.
     */
    public final static int TALK_WITH_TYPE_COMPANY = 5;

	/**
	 * Resolved once at class load with the locale active at that moment; getChatAtAll reads the
	 * same resource again on each call.
	 */
	public static final String CHAT_AT_ALL = UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.all_member);

    /**
     * Not in the contact type map, so talkWithTypeToAccountType(101) falls through to
     * ACCOUNT_TYPE_USER.
     */
    public final static int TALK_WITH_TYPE_ENTERPRISE = 101;

	/**
	 * Built on first use by getContactTypeMap; read it through that method rather than directly,
	 * since it stays null until then.
	 */
	protected static List<Pair<Integer, Integer>> CONTACT_TYPE_MAP;

	/**
	 * Synchronized so concurrent first callers build the list only once. The pairs are (talk-with,
	 * account): (1,0), (2,1), (4,2), (5,3).
	 */
	protected static synchronized List<Pair<Integer, Integer>> getContactTypeMap(){
		if(CONTACT_TYPE_MAP == null){
			CONTACT_TYPE_MAP = new ArrayList<Pair<Integer,Integer>>();
			CONTACT_TYPE_MAP.add(new Pair<Integer, Integer>(TALK_WITH_TYPE_USER, ACCOUNT_TYPE_USER));
			CONTACT_TYPE_MAP.add(new Pair<Integer, Integer>(TALK_WITH_TYPE_GROUP, ACCOUNT_TYPE_GROUP));
			CONTACT_TYPE_MAP.add(new Pair<Integer, Integer>(TALK_WITH_TYPE_ORG, ACCOUNT_TYPE_ORG));
			CONTACT_TYPE_MAP.add(new Pair<Integer, Integer>(TALK_WITH_TYPE_PUBLIC, ACCOUNT_TYPE_PUBLIC));
		}
		return CONTACT_TYPE_MAP;
	}

    public static long first = 0;

    /**
     * Public mutable statics shared by the whole process; the class does not guard access, so any
     * caller may replace them at any time.
     */
    public static BlogAccountModel currBlogAccount = null;//当前用户公号

	public static JSONObject currUserJson = null;

	public static boolean isRequestEnterpriseChanging = false;

	/**
	 * Action strings are formed at class load from AppGlobal.packageName or the application
	 * instance's package name; if either is not yet set when this class loads, class
	 * initialization fails.
	 */
	public static final String ACTION_TEXT_CHANGED = AppGlobal.packageName + ".action_text_changed";

	public static final String ACTION_MESSAGE_SEND_RESULT = CMBaseApplication.Instance.getPackageName() + ".action.ACTION_MESSAGE_SEND_RESULT";

	public static final String ACTION_MESSAGE_CENTER_UPDATE = CMBaseApplication.Instance.getPackageName() + ".action.MESSAGE_CENTER_UPDATE";

	public static final String ACTION_CONTACT_DATA_CHANGED = CMBaseApplication.Instance.getPackageName() + ".action.CONTACT_DATA_CHANGED";

	/**
	 * Unlike its neighbours, this suffix has no leading dot, so the package name runs straight
	 * into "apns.connect.changed"; senders and receivers must use this exact string.
	 */
	public static final String ACTION_APNS_CONNECT_CHANGED = AppGlobal.packageName + "apns.connect.changed";

	public static final String ACTION_APNS_SEND_MSG = CMBaseApplication.Instance.getPackageName() + ".action.APNS_SEND_MSG";

	public static final String ACTION_APNS_STOP_SERVICE = CMBaseApplication.Instance.getPackageName() + ".action.APNS_STOP_SERVICE";

	public static final String ACTION_APNS_START_SERVICE = CMBaseApplication.Instance.getPackageName() + ".action.APNS_START_SERVICE";

	public static final String ACTION_APNS_HEARTBEAT_SERVICE = CMBaseApplication.Instance.getPackageName() + ".action.APNS_HEARTBEAT_SERVICE";

	public static final String ACTION_APNS_KEEP_ALIVE_SERVICE = CMBaseApplication.Instance.getPackageName() + ".action.APNS_KEEP_ALIVE_SERVICE";

	public static final String ACTION_APNS_RECONNECT_SERVICE = CMBaseApplication.Instance.getPackageName() + ".action.APNS_RECONNECT_SERVICE";

	public static final String ACTION_APNS_SEND_RPNTF_SERVICE = CMBaseApplication.Instance.getPackageName() + ".action.APNS_SEND_RPNTF_SERVICE";

	public static final String ACTION_APNS_EMB_CONFIG_CHANGED = CMBaseApplication.Instance.getPackageName() + ".action.APNS_EMB_CONFIG_CHANGED";

	public static final String ACTION_CHAT_TARGET_OFF_LINE = CMBaseApplication.Instance.getPackageName() + ".action.CHAT_TARGET_OFF_LINE";

	public static final String ACTION_LOGIN_SUCCESS = AppGlobal.packageName + ".action.login_success";

	public static final String ACTION_LOGOUT = AppGlobal.packageName + ".action.logout";

	public static final String ACTION_UPDATE_TOKEN = AppGlobal.packageName + ".action.update_token_success";

	public static final String ACTION_INVOKE_TIMER_TASK = AppGlobal.packageName + ".action.invoke_timer_task";

	public static final String ACTION_SINGLE_DEVICE = AppGlobal.packageName + ".action.single_device";

	public static final String ACTION_BULLETIN_ADD = AppGlobal.packageName + ".action.bulletin_add";
	public static final String ACTION_LOCATION_SHARE_STATE_CHANGE = AppGlobal.packageName + ".location.share_state_change";

	public static final String ACTION_BULLETIN_DELETE = AppGlobal.packageName + ".action.bulletin_delete";

	public static final String ACTION_BULLETIN_READED = AppGlobal.packageName + ".action.bulletin_readed";

	public static final String ACTION_DELETED_MSG = AppGlobal.packageName + ".action.deleted_msg";

    public static final String ACTION_DELETE_AFTER_READ_MESSAGE_READED = AppGlobal.packageName + ".action.delete_after_read_message_readed";

    /**
     * These toast actions carry no package prefix, so their values are the bare literals.
     */
    public static final String ACTION_CHANGE_PASSWORD_UNBIND_TOAST = "action_change_password_unbind_toast";

    public static final String ACTION_UNBIND_TOAST = "action_unbind_toast";

    public static final String ACTION_OTHER_DEVICE_BIND_TOAST = "action_other_device_bind_toast";

    public static final String ACTION_DEVICE_LOST_TOAST = "action_device_lost_toast";

    public static final String ACTION_FORBID_LOAD_TOAST = "action_forbid_load_toast";

	/**
	 * 收到消息发送状态返回的Intent.action
	 */
	public static final String ACTION_REFRESH_ONE_MSG   = AppGlobal.packageName + ".action.refresh_one_msg";

	/**
	 * 收到消息发送状态返回的Intent.action
	 */
	public static final String ACTION_SEND_MSG_RESPONSE = AppGlobal.packageName + ".com.apns.processor.SEND_MSG_RESPONSE";

	/**
	 * 收到消息的Intent.action
	 */
	public static final String ACTION_RECEIVE_ONE_MSG   = AppGlobal.packageName + ".com.apns.processor.RECEIVE_ONE_MSG";

	/**
	 * 发送消息的Intent.action
	 */
	public static final String ACTION_SEND_MSG          = AppGlobal.packageName + ".com.apns.processor.SEND_MSG";
	
	/**
	 * 在推送来消息时候 判断当前消息所对应的页面是不是现在处于顶部 当现在处于传过来的页面顶部的时候 
	 * 就通知服务器进行已读回执 把当前消息的未读数变为0 
	 */
	public static final String ACTION_MESSAGE_READED = BaseApplication.Instance.getPackageName() + ".action.MESSAGE_READED";
	
	/**
	 * 收到消息的Intent.action
	 */
	public static final String ACTION_RECEIVE_ONE_BLOG_MSG   = AppGlobal.packageName + ".com.apns.processor.RECEIVE_ONE_BLOG_MSG";

	/**
	 * 批量 已读回执消息的Intent.action
	 */
	public static final String ACTION_READED_BLOG_MSG = AppGlobal.packageName + ".com.apns.processor.ACTION_READED_BLOG_MSG";

	/**
	 * PC 在线/离线时， 本地广播派发此Action
	 */
	public static final String ACTION_PC_ONLINE_CHANGED = AppGlobal.packageName+ ".action.ACTION_PC_ONLINE_CHANGED";

	/**
	 * 消息撤销，给接收者发送
	 */
	public static final String ACTION_CANCEL_MESSAGE   = AppGlobal.packageName + ".action.CANCEL_MESSAGE";
	//IM下载失败或失败urlPath
	public static final String ACTION_CANCEL_DOWNLOAD_AND_RETRY   = AppGlobal.packageName + ".action.ACTION_CANCEL_DOWNLOAD_AND_RETRY";

	/**消息中心所有标签的未读消息数的动作*/
	public static final String ACTION_MESSAGE_CENTER_TAB_UNREAD_COUNT_CHANGE = AppGlobal.packageName + ".action.MESSAGE_CENTER_TAB_UNREAD_COUNT_CHANGE";

	/**输入框上方滚动的提示信息**/
	public static final String ACTION_CHAT_ACTION_TIP_CHANGED = AppGlobal.packageName + ".action.ACTION_CHAT_ACTION_TIP_CHANGED";

	/**
	 * The system connectivity-change broadcast action, written out as a literal.
	 */
	public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	public static final String ACTION_USER_CONTEXT_CHANGE = "action_user_context_change";

	public static final String ACTION_BT_BROADCAST = "com.quaviro.action.BT_BROADCAST";

	public static final String ACTION_TIME_INTERVAL_HTTPREQUEST = "ACTION_TIME_INTERVAL_HTTPREQUEST";

	/**
	 * DEFAULT and HIGH both equal 1, so code that switches on these values cannot tell the two
	 * apart.
	 */
	public static final int IMAGE_DEFINITION_ORIGINAL = 0;

	public static final int IMAGE_DEFINITION_DEFAULT = 1;

	public static final int IMAGE_DEFINITION_HIGH = 1;

	public static final int IMAGE_DEFINITION_STANDARD = 2;

	/**
	 * Uses BaseApplication.Instance, while nearby actions use CMBaseApplication or AppGlobal, so
	 * that instance must also be set before class load.
	 */
	public static final String ACTION_DISK_SORT_NAME = BaseApplication.Instance.getPackageName() + ".action.disk_sort_name";

	public static final String ACTION_DISK_URL_CHANGED = AppGlobal.packageName + ".action.ACTION_DISK_URL_CHANGED";

	public static final String ACTION_INVOKE_ACTION_PARAMS = AppGlobal.packageName + ".action.INVOKE_ACTION_PARAMS";

	/**
	 * 300 dp converted to pixels once at class load using the device density; for example, at
	 * density 2.0 the value is 600. The field is not final, so callers can overwrite it.
	 */
	public static int ROUND_SIZE = (int)UnitConverter.applyDimension(CMBaseApplication.Instance, TypedValue.COMPLEX_UNIT_DIP, 300);

	/** 微应用中发送关于微博的评论或点赞消息之后，发送对应的广播 */
	
	/** 成功 */
	public static final String WEEX_SEND_BLOG_COMMENT_OR_REPLY_SUCCESS_ACTION = AppGlobal.packageName + ".WEEX_SEND_BLOG_COMMENT_OR_REPLY_SUCCESS_ACTION";
	/** 成功的返回标记 */
	public static final String WEEX_SEND_BLOG_COMMENT_OR_REPLY_SUCCESS_FLAG = AppGlobal.packageName + ".WEEX_SEND_BLOG_COMMENT_OR_REPLY_SUCCESS_FLAG";
	
	
	/**
	 * Disk space kinds, 0 to 3.
	 */
	public static final int DISK_DOCUMENT_TYPE = 0;

	public static final int DISK_DEPARTMENT_TYPE = 1;

	public static final int DISK_GOUP_TYPE = 2;

	public static final int DISK_SHARE_TYPE = 3;

	/**
	 * Disk operation modes, 0 to 5, each distinct.
	 */
	public static final int DISK_OPERATE_BROWSE_TYPE = 0;

	public static final int DISK_OPERATE_SEND_MSG_TYPE = 1;

	public static final int DISK_OPERATE_SAVE_TYPE = 2;

    public static final int DISK_OPERATE_LOOK_TYPE = 3;

	public static final int DISK_OPERATE_CHOICE_TYPE = 4;

	public static final int DISK_OPERATE_UPLOAD_TYPE = 5;

	/**
	 * Where a disk item is saved from or to, 0 to 2.
	 */
	public static final int DISK_SAVE_LOCAL_TYPE = 0;

	public static final int DISK_SAVE_NET_TYPE = 1;

	public static final int DISK_SAVE_ID_TYPE = 2;

	public static final String DISK_TARGET_TYPE_USER = "user";

	public static final String DISK_TARGET_TYPE_GROUP = "group";

	/**
	 * Reads DISK_GROUP_ID from the dictionary model. An empty value, a null value, or the literal
	 * text "null" makes it return the fixed fallback id instead, so callers always get a non-empty
	 * id.
	 */
	public static String getDiskPublicGroupId(){
		String groupId = DictModel.getValue("DISK_GROUP_ID");
		if(TextUtils.isEmpty(groupId) || "null".equals(groupId)){
			return "a40de9d9-64d1-4e07-8866-f6dd265bdc5b";
		}else{
			return groupId;
		}
	}

    public static final String BROWSE_LOCAL_TYPE = "local";

    public static final String BROWSE_DISK_TYPE = "disk";

	/**
	 * File type codes: IM types take 0 to 5 and WB types take 6 to 11, with no value shared
	 * between them.
	 */
	public static final int FILE_TYPE_IM_FILE = 0;

	public static final int FILE_TYPE_IM_VOICE = 1;

	public static final int FILE_TYPE_IM_VIDEO = 2;

	public static final int FILE_TYPE_IM_AUDIO = 3;

	/**消息中的原图*/
	public static final int FILE_TYPE_IM_ORIG_IMG = 4;

	/**消息中的缩略图*/
	public static final int FILE_TYPE_IM_THUMBNAIL_IMG = 5;

	public static final int FILE_TYPE_WB_FILE = 6;
	public static final int FILE_TYPE_WB_VOICE = 7;
	public static final int FILE_TYPE_WB_AUDIO = 8;
	public static final int FILE_TYPE_WB_VIDEO = 9;

	public static final int FILE_TYPE_WB_ORIG_IMG = 10;
	public static final int FILE_TYPE_WB_THUMBNAIL_IMG = 11;

	public static final String BUSINESS_MAP_APP_CODE = "BusinessMap";

	/**
	 * Local and disk file operation codes; 2 is not assigned in this group, and the values are not
	 * in declaration order.
	 */
	public static final int OPERATE_EAMIL_CHOOSE_LOCAL_FILE = 0;

	public static final int OPERATE_UPLOAD_CHOOSE_LOCAL_FILE = 1;

	public static final int OPERATE_SEND_CHOOSE_LOCAL_FILE = 3;

	public static final int OPERATE_SEND_CHOOSE_DISK_FILE = 4;

	public static final int OPERATE_BROWSE_DISK_FILE = 6;

	public static final int OPERATE_SAVE_LOCAL_FILE = 5;

	public static final int OPERATE_EDIT_DISK_FILE = 7;

	public static final int OPERATE_MOVE_DISK_FILE = 8;

	/**
	 * Activity request codes 0 to 10, each used once, so results can be routed by code alone.
	 */
	public static final int REQUEST_CODE_BROWSER_PIC = 4;

	public static final int REQUEST_CODE_GET_TOPIC = 1;

	public static final int REQUEST_CODE_GET_PROJECT = 3;

	public static final int REQUEST_CODE_GET_PIC = 0;

	public static final int REQUEST_CODE_TAKE_PHOTO = 2;

	public static final int REQUEST_CODE_GET_AT_TARGET = 7;

	public static final int REQUEST_CODE_SELECT_USER = 6;

	public static final int REQUEST_CODE_SELECT_DISK_URL = 8;

	public static final int REQUEST_CODE_SELECT_LOCAL_FILE = 9;

	public static final int REQUEST_CODE_GET_LOCATON = 5;

	public static final int REQUEST_CODE_GET_LONG_WB = 10;

	public static final String UNKONW_ECODE = "sole.com";

	/**
	 * Picks the displayer from the compile-time user photo stretch mode: AUTO_FILL uses
	 * UserPhotoAutoFillBitmapDisplayer, and any other mode uses RoundedBitmapDisplayer. Both cache
	 * in memory and on disk, and each call builds a new options object.
	 */
	public static DisplayImageOptions genUserPhotoDisplayImageOptions(int cornerRadiusPixels){
		BitmapDisplayer displayer;
		if(ATCompileUtil.ATContact.USER_PHOTO_STRETCH_MODE == ATCompileUtil.UserPhotoStretchMode.AUTO_FILL){
			displayer = new UserPhotoAutoFillBitmapDisplayer(cornerRadiusPixels);
		}else{
			displayer = new RoundedBitmapDisplayer(cornerRadiusPixels);
		}
		DisplayImageOptions options =
				new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
						.displayer(displayer).build();
		return options;
	}

	/**
	 * Same caching as the user-photo variant, but always rounds corners with
	 * RoundedBitmapDisplayer.
	 */
	public static DisplayImageOptions genDisplayImageOptions(int cornerRadiusPixels){
		DisplayImageOptions options =
				new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
						.displayer(new RoundedBitmapDisplayer(cornerRadiusPixels)).build();
		return options;
	}


	/**
	 * Linear scan of the four pairs, returning the account type of the first match. For example, 5
	 * (PUBLIC or COMPANY) gives 3, and an unknown value such as 101 gives ACCOUNT_TYPE_USER.
	 */
	public static int talkWithTypeToAccountType(int talkWithType){
		for (Pair<Integer, Integer> pair : getContactTypeMap()) {
			// The Integer in the pair is unboxed against the int argument, so this compares by
			// value.
			if(pair.first == talkWithType)
				return pair.second;
		}
		return ACCOUNT_TYPE_USER;
	}

	/**
	 * Reverse of talkWithTypeToAccountType. Each account type appears once in the map, so the
	 * result is unambiguous: 3 gives 5, and anything outside 0 to 3 gives TALK_WITH_TYPE_USER.
	 */
	public static int accountTypeToTalkWithType(int accountType){
		for (Pair<Integer, Integer> pair : getContactTypeMap()) {
			if(pair.second == accountType)
				return pair.first;
		}
		return TALK_WITH_TYPE_USER;
	}

	/**
	 * Looks up the resource on each call, so it follows locale changes that the CHAT_AT_ALL
	 * constant does not.
	 */
	public static String getChatAtAll(){
		return UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.all_member);
	}
}
