/*
 * Runs one built-in app action chosen by name: invoke() first rewrites a few parameters through
 * tryInitEnvData, then hands Reflector.tryGet the text of the "key" parameter plus "()", so
 * key=MyDisk gives "MyDisk()" and names the method of this class to run. Each action reads its
 * inputs from the inherited params (a Properties), the inherited context and the inherited extra
 * object. Most actions get an Intent or a start call from a module API through ModuleApiManager
 * and open a screen. Where a result must go back, the runtime type of extra picks the route: an
 * ICallback goes through the BingoTouch API's startActivityForResult, a Method.Action3 or
 * Method.Action1 through a CMBaseActivity ActivityResultAction, and anything else gets a plain
 * startActivity. A few actions (logout, version check, account fetch, add service) do part of
 * their work on background threads and report through ProgressDialog, toasts or callbacks.
 */
package com.quaviro.sled.service.action;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import bingo.lightapp.ICallback;
import bingo.lightapp.WeexCallback;
import bingo.touch.link.BingoTouchLinkActivity;
import bingo.weex.WeexDevelopActivity;

import com.quaviro.contact.selector.CheckChatConversationModel;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.SafeClient.SafeClientManager;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.activity.ResizeNormalFragmentActivity;
import com.quaviro.sled.activity.VideoRecordStartActivity;
import com.quaviro.sled.analytic.Event;
import com.quaviro.sled.analytic.EventLogHelper;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.eventbus.BGEventBus;
import com.quaviro.sled.eventbus.event.MainDrawerLeftSlipEvent;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.fragment.DcAppCategoryMainFragment;
import com.quaviro.sled.fragment.LogNetworkInfoFragment;
import com.quaviro.sled.fragment.ServerConfigSettingFragment;
import com.quaviro.sled.fragment.UnityCollectionFragment;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.FriendCompanyModel;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.module.IAppApi;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ISettingApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.service.MapLocationService;
import com.quaviro.sled.speechassistant.SpeechAssistantFragment;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.ACache;
import com.quaviro.sled.util.AppUpgradeManager;
import com.quaviro.sled.util.DialogUtil;
import com.quaviro.sled.util.IniReader;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.ProgressDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能目标：系统内嵌调用（如：打开消息中心）
 * 按参数 key 反射调用同名方法
 */
public class BuiltInActionInvoker extends BaseActionInvoker {
	
	/**
	 * The base class keeps this context, and actions build intents against it and start activities
	 * from it. Several actions cast it to Activity or CMBaseActivity, so for those it has to be
	 * such an activity or the cast throws.
	 */
	public BuiltInActionInvoker(Context context) {
		super(context);
	}
	
	@Override
	public void invoke() throws Exception {
		// This must run before dispatch so that actions reading groupId (GroupCard, GroupBlogList,
		// SearchMessage and others) already see the value mapped from targetId.
		tryInitEnvData();
		// The method name comes only from the "key" parameter; the parameter values themselves are
		// read later by the chosen method from params and extra.
		Reflector.tryGet(this, params.getProperty("key")+"()");
	}	
	
	protected static final int INVITE_REQUEST_CODE = 0;
	public static final String LOGINKEY = "link://cgi-bin/login/qrcode";


	/**
	 * Opens the disk2 module's main screen; MyDisk builds and starts the same intent.
	 */
	protected void StartNewDisk() throws Exception {
		Intent intent = ModuleApiManager.getDisk2Api().makeMainIntent(context);
		context.startActivity(intent);
	}

	/**
	 * link is always copied, even when absent (then null); baseUrl and password are set only when
	 * their keys exist, so absent keys leave the model's own defaults. An optional title is added
	 * to the intent after it is built.
	 */
	protected void StartDiskShare(){
		DiskShareModel diskShareModel = new DiskShareModel();
		diskShareModel.setLink(params.getProperty("link"));
		if(params.containsKey("baseUrl")) {
			diskShareModel.setBaseUrl(params.getProperty("baseUrl"));
		}
		if(params.containsKey("password")){
			diskShareModel.setPassword(params.getProperty("password"));
		}
		Intent intent = ModuleApiManager.getDisk2Api().makeSharedFileListIntent(context, diskShareModel,true);
		if(params.containsKey("title")) {
			intent.putExtra("title", params.getProperty("title"));
		}
		context.startActivity(intent);
	}

	protected void VideoCapture(){
		Intent intent = new Intent(context, VideoRecordStartActivity.class);
		context.startActivity(intent);
	}

	/**
	 * The text parameter is passed through as is (null when absent); FriendsList does exactly the
	 * same call.
	 */
	protected void FriendUserList(){
		ModuleApiManager.getContactApi().startFriendUsersActivity(context, params.getProperty("text"));
	}
	
	/**
	 * Invite and InviteUser are two keys for the same contact-invite screen.
	 */
	protected void Invite() {
		ModuleApiManager.getContactApi().startContactInviteActivity(context);
	}
	
	protected void InviteUser() {
		ModuleApiManager.getContactApi().startContactInviteActivity(context);
	}
	
	/**
	 * Only targetType 2 is handled: its targetId is copied into groupId, replacing any groupId
	 * already given; every other number is ignored. Example: targetType=2, targetId=g7 gives
	 * groupId=g7. A targetType that is not an integer makes parseInt throw out of invoke before
	 * any action runs.
	 */
	protected void tryInitEnvData(){
		if(params.containsKey("targetType")){
			int targetType = Integer.parseInt(params.getProperty("targetType"));
			String currTalkWithId = params.getProperty("targetId");
			switch (targetType) {
				case 2:
					this.params.setProperty("groupId", currTalkWithId);
					break;
			}
		}
	}

	/**
	 * 我的微博收藏(已废弃)
	 */
	@Deprecated
	protected void MicroFavorBlog(){
		Intent intent = ModuleApiManager.getMicroblogApi().getFavorBlogMainActivityIntent(context);
		context.startActivity(intent);
	}

	/**
	 * 微博首页
	 */
	protected void DcMicroBlog(){
		// displayType is parsed to an int for the intent only when present; a non-numeric value
		// throws before the screen opens.
		Intent intent = ModuleApiManager.getMicroblogApi().getBlogMainActivityIntent(context);
		if(params.containsKey("displayType")) {
			int displayType = Integer.parseInt(params.getProperty("displayType"));
			intent.putExtra("displayType", displayType);
		}
		context.startActivity(intent);
		// Logged after the screen starts; the raw displayType string (null when the key is absent)
		// goes into the event unparsed.
		EventLogHelper.onEvent(
				Event.ModuleCategory.MicroBlog,
				UITools.getLocaleTextResource(R.string.blog_homepage),
				UITools.getLocaleTextResource(R.string.go_homepage),
				UITools.getLocaleTextResource(R.string.discovery),
				(params.getProperty("displayType")),
				"","");

	}

	/**
	 * 微博广场
	 */
	protected void BlogSquare(){
		ModuleApiManager.getMicroblogApi().startBlogSquare(context);
	}
	/**
	 * 微博话题
	 * [params]
	 * topic=话题
	 */
	protected void TopicBlogList(){
		ModuleApiManager.getMicroblogApi().goBlogTopicListActivity(context, params.getProperty("topic"));
	}

	/**
	 * 服务分类（应用中心）
	 */
	protected void DcService(){
		Intent intent = ModuleApiManager.getDiscoveryApi().makeServiceCategoryActivityIntent(context, UITools.getLocaleTextResource(R.string.app_center));
		// The default is "1", so a missing hideButton means true; only the exact text "1" is true,
		// so "0", "true" or "yes" all give false.
		intent.putExtra("hideButton", "1".equals(params.getProperty("hideButton", "1")));
		context.startActivity(intent);
	}

	/**
	 * 应用桌面
	 */
	@Deprecated
	protected void DcApp() {
		ModuleApiManager.getAppApi().startDesktopActivity(context);
	}

	protected void MyWork(){
		ModuleApiManager.getTeamWorkApi().startMySelfWork(context);

	}

	@Deprecated
	protected void MyMicroBlog() {
		ModuleApiManager.getSettingApi().goMyDynamicActivity(context);
	}
	protected void MyCheckIn(){
		ModuleApiManager.getSignInApi().startSignInList(context);

	}

	/**
	 * 微应用列表
	 */
	@Deprecated
	protected void MyApp() {
		Intent intent = NormalFragmentActivity.makeIntent(context,DcAppCategoryMainFragment.class);
		context.startActivity(intent);
	}

	protected void MyDisk() {
		Intent intent = ModuleApiManager.getDisk2Api().makeMainIntent(context);
		context.startActivity(intent);
	}

	protected void MyAbout(){
		ModuleApiManager.getSettingApi().goAboutActivity(context);
	}

	protected void MySchedule(){
		ModuleApiManager.getScheduleApi().startScheduleFragment(context);

	}

	/**
	 * Opens the BingoTouch developer screen with a fixed title string.
	 */
	protected void MyDeveloper(){
		ModuleApiManager.getBingoTouchApi().startBTDevelopActivity(context, "轻应用调试");
	}
	/**
	 * Starts the Weex develop screen directly by class, without a module API.
	 */
	protected void WeexDeveloper(){
		Intent intent = new Intent(context, WeexDevelopActivity.class);
		context.startActivity(intent);
	}

	protected void StNotification(){
		ModuleApiManager.getSettingApi().goMessageAlertSettingActivity(context);
	}

	protected void StGestureLock(){
		ModuleApiManager.getSettingApi().goLockScreenSettingsActivity(context);
	}
	
	/**
	 * Toggles the gesture lock in three cases. Enabled with a non-empty password: the user must
	 * pass the check screen before it is turned off. Disabled with a null password: a dialog asks
	 * the user to set one, and it is turned on only if that setup returns OK. Any other state
	 * flips at once, e.g. enabled with an empty password turns off, and disabled with an existing
	 * password turns on. In the first two cases an Action1<Boolean> in extra gets the state
	 * afterwards.
	 */
	protected void EnableGestureLock()
	{
		final ISettingApi api = ModuleApiManager.getSettingApi();
		// Read once up front; every branch below decides from this snapshot and the stored
		// password.
		boolean isEnable = api.isEnableGestureLock(context);
		if(isEnable && !TextUtils.isEmpty(api.getLockScreenPwd(context)))
		{
			// The second argument passed to the check-screen builder is true here.
			Intent intent = api.makeCheckLockScreenIntent(context, true);
			// The context must be a CMBaseActivity; the result handler is an inner class of that
			// activity, so it is built with ctx.new.
			CMBaseActivity ctx = (CMBaseActivity)context;
			ctx.startActivityForResult(intent, Objects.requireNonNull(ctx).new ActivityResultAction() {
				
				@Override
				public void run(Integer requestCode, Integer resultCode, Intent data) {
					
					// Only a passed check disables the lock; a cancelled or failed check leaves it
					// enabled.
					if(resultCode == Activity.RESULT_OK)
					{
						ModuleApiManager.getSettingApi().setEnableGestureLock(context, false);
					}
					
					// Called whatever the result, with the state read fresh from settings, so a
					// caller can redraw its switch even after a cancel.
					if(extra instanceof Method.Action1)
					{
						((Method.Action1<Boolean>)extra).invoke(ModuleApiManager.getSettingApi().isEnableGestureLock(context));
					}
				}
			});
		}
		else if(isEnable == false && api.getLockScreenPwd(context)==null)
		{
			// Confirming opens the lock-screen settings; dismissing runs the second action, which
			// only reports the still-disabled state.
			new CommonDialog((Activity)context).showCommonDialog(UITools.getLocaleTextResource(R.string.security_hint), false, UITools.getLocaleTextResource(R.string.please_set_gestures_pwd), "", new Method.Action1<String>() {
				
				@Override
				public void invoke(String p) {
					Intent intent = ModuleApiManager.getSettingApi().makeLockScreenSettingsIntent(context);
					CMBaseActivity ctx = (CMBaseActivity)context;
					ctx.startActivityForResult(intent, Objects.requireNonNull(ctx).new ActivityResultAction() {
						
						@Override
						public void run(Integer requestCode, Integer resultCode, Intent data) {
							
							// The lock is enabled only when the settings screen finishes with
							// RESULT_OK, which the settings screen decides.
							if(resultCode == Activity.RESULT_OK)
							{
								ModuleApiManager.getSettingApi().setEnableGestureLock(context, true);
							}
							
							if(extra instanceof Method.Action1)
							{
								((Method.Action1<Boolean>)extra).invoke(ModuleApiManager.getSettingApi().isEnableGestureLock(context));
							}
						}
					});
				}
			},new Method.Action() {
				
				@Override
				public void invoke() {
					
					// Cancel path: nothing is changed, but the caller still gets the current
					// state, normally false.
					if(extra instanceof Method.Action1)
					{
						((Method.Action1<Boolean>)extra).invoke(ModuleApiManager.getSettingApi().isEnableGestureLock(context));
					}
				}
			});
		}
		else
			api.setEnableGestureLock(context,!isEnable);
	}
	
	protected void EnableCommunicationMode()
	{
		final ISettingApi api = ModuleApiManager.getSettingApi();
		// Plain toggle with no callback: whatever the stored flag is, the opposite is written
		// back.
		boolean isEnable = api.isCommunicationModeEnable(context);
		api.setCommunicationModeEnable(context, !isEnable);
	}

	protected void EnableFaceLock()
	{
		final ISettingApi api = ModuleApiManager.getSettingApi();
		// Same flip pattern as communication mode, with no password check and no callback.
		boolean isEnable = api.isEnableFaceLock(context);
		api.setEnableFaceLock(context, !isEnable);
	}
	protected void StDevice(){
		ModuleApiManager.getSettingApi().goBindDevicesActivity(context);
	}

	protected void StSync(){
		ModuleApiManager.getSettingApi().goSyncActivity(context);
	}

	protected void StCleanCache(){
		ModuleApiManager.getSettingApi().goClearCacheActivity(context);
	}

	protected void StQrcode(){

		ModuleApiManager.getSettingApi().goScanActivity(context);
	}

	/**
	 * Opens a multi-select contact picker and, on OK, sends an SMS invitation to the picked users.
	 * The result handler is built on CMBaseActivity.currentActivity while the call goes through
	 * context, so that static must be non-null here or requireNonNull throws.
	 */
	protected void StInvite() {
		Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(context, UITools.getLocaleTextResource(R.string.invite_friend), 1);
		((CMBaseActivity)context).startActivityForResult(intent, Objects.requireNonNull(CMBaseActivity.currentActivity).new ActivityResultAction() {

			@Override
			public void run(Integer requestCode,Integer resultCode,Intent data) {

					// A cancelled picker does nothing: no toast and no SMS.
					if(resultCode==Activity.RESULT_OK) {

						List<DUserModel> userData = new ArrayList<DUserModel>();

						// The "user" extra holds SelectorModels. A raw DUserModel is used as is, a
						// CheckChatConversationModel is resolved to a user through its talk-with
						// id, and any other raw type is dropped.
						List<SelectorModel> result = (List<SelectorModel>)data.getSerializableExtra("user");
						for (SelectorModel selectorModel : result) {
							Object obj = selectorModel.getRaw();
							if (obj instanceof DUserModel)
								userData.add((DUserModel)obj);
							else if (obj instanceof CheckChatConversationModel)
							{
								try {
									CheckChatConversationModel model = (CheckChatConversationModel)selectorModel.getRaw();
									// A failed lookup is only printed, so that conversation is
									// skipped and the rest of the list still goes out.
									DUserModel userModel = DUserModel.getUserById(model.getChatConversationModel().getTalkWithId());
									userData.add(userModel);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						// The invitation text is the localized template filled with the logged-in
						// user's name and ATCompileUtil.APP_UPGRADE as the link.
						String inviteStr = UITools.getLocaleTextResource(R.string._str_link_invite_msg);
						String link = ATCompileUtil.APP_UPGRADE;
						String content = StringUtil.format(inviteStr, ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName(), link);
               // sendMsg handles an empty selection itself by showing a toast instead of opening
               // SMS.
               sendMsg(content, userData);
					}

			}

		});
	}

	protected void StReplace(){

		ModuleApiManager.getSettingApi().goReplacePhoneActivity(context);
	}

	protected void StFont(){
		ModuleApiManager.getSettingApi().goTextSizeSettingActivity(context);
	}

	/**
	 * Opens the language picker fragment through the settings module.
	 */
	protected void changeLanguage(){
		ModuleApiManager.getSettingApi().startChangeLanguageFragment(context);
	}

	/**
	 *  清理App
	 */
	protected  void  gotoClearApp(){
		ModuleApiManager.getAppApi().gotoClearApp(context);
	}

	/**
	 * Logs out in two stages. First the message service client logs out; its success callback, and
	 * its failure callback when no pushManager exists, then run logoutCoreAction, which clears the
	 * safe client, asks the safe-client API to log out and stops email in the background. Both
	 * message-service callbacks return at once if the progress dialog is no longer showing, so a
	 * dismissed dialog stops the flow.
	 */
	protected void StLogout(){

		// Captured so that the final callback can tell whether the user is still on the screen
		// where logout started.
		final BaseActivity currentActivity = BaseActivity.currentActivity;
		final ProgressDialog progressDialog = new ProgressDialog(currentActivity);
		progressDialog.setMessage(UITools.getLocaleTextResource(R.string.exiting));
		progressDialog.show();

		// Held in a final local so that both message-service callbacks below can run the same
		// steps.
		final Method.Action logoutCoreAction =new Method.Action() {
			
			@Override
			public void invoke() {
				
				try {
					LogPrint.debug("StLogout","SafeClientManager.getSafeClient().Logout()1");
					// Exceptions here are only logged, so the safe-client API logout below still
					// runs even if this call fails.
					SafeClientManager.getSafeClient().Logout();
				} catch(Exception e){
					e.printStackTrace();
					LogPrint.debug("StLogout","SafeClientManager.getSafeClient().Logout()2");
				}

				LogPrint.debug("StLogout","SafeClientManager.getSafeClient().Logout()3");

				ModuleApiManager.getSafeClientApi().Logout(new Method.Action1<JSONObject>() {
					
					@Override
					public void invoke(JSONObject p) {
						
						progressDialog.dismiss();
						// Read when the callback fires, not when logout starts, so the latest
						// setting decides where cancellation returns to.
						boolean isBackLoginActiviy = ModuleApiManager.getSafeClientApi().isBackLoginActiviy();
						// True only when the same activity is still current; if another screen
						// came up meanwhile, no event is logged and no cancellation happens.
						boolean isCancellation = BaseActivity.currentActivity==currentActivity;
						LogPrint.debug("StLogout", "isBackLoginActiviy:" + isBackLoginActiviy + "\tisCancellation:" + isCancellation);
						if(isCancellation){
							EventLogHelper.onEvent(
									Event.ModuleCategory.Login,
									UITools.getLocaleTextResource(R.string.login),
									UITools.getLocaleTextResource(R.string.login),
									UITools.getLocaleTextResource(R.string.setting_text),
									ModuleApiManager.getAuthApi().getLoginInfo().getUserId(),
									ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());

								// Cancellation runs after the login event is logged, while the
								// login info used for that event is still available.
								ModuleApiManager.getAuthApi().cancellation(context, isBackLoginActiviy);
						}
					}
				});
				
				// Started right after the Logout request, without waiting for its callback;
				// anything thrown while stopping email stays on this thread.
				new Thread(){
				    @Override
					public void run() {
				        super.run();
				        try{
				        	ModuleApiManager.getEmailApi().stopEmailService();
				        } catch (Throwable e) {
							e.printStackTrace();
						}
				    };
				}.start();
				
			}
		};
		
		MessageService.getClient().logout(new Method.Action() {

			@Override
			public void invoke() {
				// A dialog that is no longer showing means the flow was closed or already handled,
				// so a late success does nothing.
				if(!progressDialog.isShowing()) return;
					logoutCoreAction.invoke();
			}
		}, new Method.Action() {
			
			@Override
			public void invoke() {
				if(!progressDialog.isShowing()) return;
				// On failure the network-unavailable toast shows first and the dialog is
				// dismissed. With a pushManager present the submit failure is shown and logout
				// stops there; without one, logout goes on with the local steps despite the failed
				// network call.
				BaseApplication.Instance.postToast(R.string.network_unavailable,Toast.LENGTH_LONG);
				progressDialog.dismiss();
				if(CMBaseApplication.pushManager!=null)
					progressDialog.error(UITools.getLocaleTextResource(R.string.submit_fail), null);
				else
					logoutCoreAction.invoke();
			}

		});
	}

	protected void StModifyPassword(){
		ModuleApiManager.getSettingApi().goChanagePwdActivity(context);
	}

	protected void ThemeColor(){
	}
	protected void ChangeStatu(){
	}
	/**
	 * Hosts any CMBaseFragment subclass in NormalFragmentActivity; MyApp, MyFavorites and others
	 * use the same makeIntent pattern inline.
	 */
	protected void startNewActivity(Class<? extends CMBaseFragment> clazz){
		Intent intent = NormalFragmentActivity.makeIntent(context,clazz);
		context.startActivity(intent);

	}
	
	/**
	 * 消息
	 * [params]
	 * isShowService=是否显示服务号
	 */
	protected void MessageCenter(){
		// Present and exactly "1" means true, any other present value means false; when absent the
		// one-argument overload is used and the module picks its own default.
		if(params.containsKey("isShowService")) {
			ModuleApiManager.getMsgCenterApi().gotoMessageMain(context, params.getProperty("isShowService").equals("1"));
		}else{
			ModuleApiManager.getMsgCenterApi().gotoMessageMain(context);
		}
	}

	/**
	 * A null or empty list only shows the select-invite-contact toast. Otherwise the mobiles that
	 * are non-blank and contain no "*" are joined, each followed by ";". Example: "111", "" and
	 * "1**2" give "smsto:111;". If none qualify, the SMS screen opens with no recipient. Only
	 * ActivityNotFoundException is caught here; any other exception leaves the method.
	 */
	protected void sendMsg( String content ,List<DUserModel> data){
		if(data==null||data.size()<=0){
			Toast.makeText(context,UITools.getLocaleTextResource(R.string.select_invite_contact),Toast.LENGTH_SHORT).show();
			return;
		} try{
			StringBuffer numberEvery=new StringBuffer();
			for(int i=0;i< data.size();i++){
				DUserModel user=data.get(i);
				if(!StringUtil.isNullOrWhiteSpace(user.getMobile())&&(!user.getMobile().contains("*"))){
					numberEvery.append(user.getMobile().toString()+";");

				}
			}
			// This toast shows every time the SMS screen is about to open, before the intent
			// starts.
			Toast.makeText(context,UITools.getLocaleTextResource(R.string.not_accept_invite),Toast.LENGTH_SHORT).show();
			Uri uri=Uri.parse("smsto:"+numberEvery.toString());
			Intent it=new Intent(Intent.ACTION_SENDTO,uri);
			it.putExtra("sms_body", content);
			context.startActivity(it);

		}catch (ActivityNotFoundException e ){
			Toast.makeText(context, UITools.getLocaleTextResource(R.string.device_not_send_msg), Toast.LENGTH_LONG).show();
		}
	}
   /**
	 * 发微博
	 */
	protected void PublishMicroBlog(){


		Intent intent = ModuleApiManager.getMicroblogApi().getTweetActivityIntent(context);
		// This map holds every parameter, including the ones copied one by one below, so the
		// target screen can read either form.
		intent.putExtra("blogParams", new HashMap<Object, Object>(params)); // read back as a HashMap
		if(params.containsKey("labelIds")) {
			// The comma list is wrapped in brackets, e.g. labelIds=3,9 becomes "[3,9]", an
			// array-shaped string.
			intent.putExtra("labelIds","["+(String) params.get("labelIds")+"]");
		}
		if(params.containsKey("sourceName")){
			intent.putExtra("sourceName",(String) params.get("sourceName"));
		}
		if(params.containsKey("sourceId")){
			intent.putExtra("sourceId",(String) params.get("sourceId"));
		}
		if(params.containsKey("sourceLink")){
			intent.putExtra("sourceLink",(String) params.get("sourceLink"));
		}
		if(params.containsKey("sourceModule")){
			intent.putExtra("sourceModule",(String) params.get("sourceModule"));
		}
		//话题
		if (params.containsKey("topic")){
			intent.putExtra("topic",(String) params.get("topic"));
		}
		//资源
		if(params.containsKey("resources")){
			try {
				// resources must be a JSON array text. Each element is turned back into text and
				// mapped by Gson to a BlogResourceModel, e.g. [{...},{...}] gives two models. Any
				// parse failure is printed and the resources extra is left out entirely, because
				// putExtra runs only after the whole loop succeeds.
				String resource = (String) params.get("resources");
				JSONArray jsonArray = new JSONArray(resource);
				ArrayList<BlogResourceModel> blogResourceModels = new ArrayList<>();
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						Object object = jsonArray.get(i);
						BlogResourceModel blogResourceModel = new Gson().fromJson(object.toString(),BlogResourceModel.class);
						blogResourceModels.add(blogResourceModel);
					}
				}
				intent.putExtra("resources",blogResourceModels);
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}

		// ICallback is tested first, so an extra that is also an Action3 takes this route; other
		// extra types just open the screen with no result delivered.
		if(extra instanceof ICallback){
			ModuleApiManager.getBingoTouchApi().startActivityForResult(context, intent, new Method.Action3<Integer, Integer, Intent>() {
				
				@Override
				public void invoke(Integer requestCode, Integer resultCode, Intent data) {
					
					// Only RESULT_OK reaches the callback; a cancelled edit never calls success or
					// error.
					if(resultCode == Activity.RESULT_OK){
						try{
							if(data.hasExtra("blogJson")) {
								String blogJsonString = data.getStringExtra("blogJson");
								ICallback callback = (ICallback)extra;
								// A WeexCallback gets a JSON object holding only blogId, other
								// callbacks get the whole blogJson text, and a result without
								// blogJson gets a bare success().
								if(extra instanceof WeexCallback)
								{
									JSONObject blogJsonObj = new JSONObject(blogJsonString);
									String blogId = blogJsonObj.getString("blogId");
									JSONObject resultCallbackObj = new JSONObject();
									resultCallbackObj.put("blogId", blogId);
									callback.success(resultCallbackObj);
								}
								else
									callback.success(blogJsonString);
							}
							else
								((ICallback)extra).success();
						}catch (Throwable e){
							// Any failure here, such as bad JSON or a missing blogId field, turns
							// into error() with the exception message.
							e.printStackTrace();
							((ICallback)extra).error(e.getMessage());
						}
					}
				}
			});
		}
		else if(extra instanceof Method.Action3){
			// Requires a CMBaseActivity; the Action3 is called only for RESULT_OK, with the
			// original request code, result code and data.
			CMBaseActivity ctx = (CMBaseActivity)context;
			ctx.startActivityForResult(intent, Objects.requireNonNull(ctx).new ActivityResultAction(){
				@Override
				public void run(Integer requestCode, Integer resultCode, Intent data) {
					if(resultCode == Activity.RESULT_OK){
						Method.Action3<Integer,Integer,Intent> callback = (Method.Action3<Integer,Integer,Intent>)extra;
						callback.invoke(requestCode,resultCode,data);
					}
				}
			});
		}
		else
			context.startActivity(intent);
	}

	/**
	 * 微博详情
	 */
	protected void BlogDetail(){
		// Only an ICallback extra gets a result; any other extra, an Action3 included, just opens
		// the detail screen through startBlogDetail.
		if(extra instanceof ICallback){
			Intent intent = ModuleApiManager.getMicroblogApi().getBlogDetailIntent(context);
			intent.putExtra("intent_blog_id", params.getProperty("blogId"));
			ModuleApiManager.getBingoTouchApi().startActivityForResult(context, intent, new Method.Action3<Integer, Integer, Intent>() {
				
				@Override
				public void invoke(Integer requestCode, Integer resultCode, Intent data) {
					
					// A non-OK result leaves the callback uncalled.
					if(resultCode != Activity.RESULT_OK)return;
					
					try {
						ICallback callback= (ICallback)extra;
						// haveChanged starts false. It becomes true if the blog was deleted, or if
						// either comment list is non-empty. Example: sendBlogComment=["c1"] and no
						// deletions gives {"haveChanged":true}; both lists null or empty gives
						// false.
						Boolean deleteBlog = data.getBooleanExtra("deleteBlog", false);
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("haveChanged", false);
						if(deleteBlog){
							jsonObject.put("haveChanged", true);
							callback.success(jsonObject);
						}else{
							ArrayList<String> sendComments = data.getStringArrayListExtra("sendBlogComment");
							ArrayList<String> deleteComments = data.getStringArrayListExtra("deletedBlogComment");
							if((sendComments!=null && !sendComments.isEmpty()) || (deleteComments!=null && !deleteComments.isEmpty()))
								jsonObject.put("haveChanged", true);
							callback.success(jsonObject);
						}
					} catch (Exception e) {
						// Errors are only printed here, so the callback receives neither success
						// nor error in that case.
						e.printStackTrace();
					}
				}
			});
		}
		else
			ModuleApiManager.getMicroblogApi().startBlogDetail(context, params.getProperty("blogId"));
	}

	/**
	 * 项目详情
	 */
	@Deprecated
	protected void ProjectDetail(){

		String projectId = params.getProperty("projectId");
		ModuleApiManager.getMicroblogApi().goProjectDetailActivity(context, projectId);
	}

	/**
	 * 博客名片
	 * paramsDesc:
	 * accountName	博客名称
	 * accountId	博客Id
	 * accountType	博客类型
	 */
	protected void BlogCard(){
		// A missing or blank accountType becomes -1; a non-numeric value makes parseInt throw.
		String accountTypeStr = params.getProperty("accountType");
		int accountType = -1;
		if(!StringUtil.isNullOrWhiteSpace(accountTypeStr))
		{
			accountType = Integer.parseInt(accountTypeStr);
		}
		ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(context, params.getProperty("accountName"), params.getProperty("accountId"), accountType);
	}

	/**
	 * 我的微博名片
	 */
	protected void MyBlogCard(){
		// Uses the logged-in user's name and id with account type 0; the context is cast to
		// Activity for this call.
		LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
		ModuleApiManager.getMicroblogApi().goMicroblogCardActivity((Activity)context, loginInfo.getUserModel().getName(), loginInfo.getUserId(), 0);
	}

	/**
	 * 圈子微博列表
	 */
	protected void GroupBlogList() {
		String groupId = params.getProperty("groupId");
		// The group is looked up by id; when none is found (including a null groupId) only the
		// group-not-exist toast shows.
		DGroupModel group = DGroupModel.getById(groupId);
		if(group != null)
			ModuleApiManager.getMicroblogApi().startGroupBlogListActivity(context, group);
		else
			Toast.makeText(context, UITools.getLocaleTextResource(R.string.group_not_exist), Toast.LENGTH_SHORT).show();
	}

	/**
	 * 创建群聊
	 */
	protected void CreateGroup(){
		// pickUsers defaults to "1"; only the exact value "0" skips the contact picker.
		if("0".equals(params.getProperty("pickUsers","1")))
		{
			//直接创建群聊，不提供联系人选择
			CreateGroupDirectly();
			return;
		}

		// The contact module gets all params and builds the intent itself, handing it back through
		// this callback; each route below also checks that context is non-null before using it.
		ModuleApiManager.getContactApi().makeCreateGroupIntent(context, params, new Method.Action1<Intent>() {

			@Override
			public void invoke(Intent intent) {


					if(extra instanceof ICallback && context!=null){
						ModuleApiManager.getBingoTouchApi().startActivityForResult(context, intent, new Method.Action3<Integer, Integer, Intent>() {

						@Override
						public void invoke(Integer requestCode, Integer resultCode, Intent data) {
							// A cancelled create gives the ICallback no call at all.
							if(resultCode == Activity.RESULT_OK){
								if(data.hasExtra("groupJson")) {
									try {
										JSONObject jsonObject = new JSONObject(data.getStringExtra("groupJson"));
										// Renames lastUpdatedDateOnServer to lastUpdatedDate
										// before returning the group. If that field is missing,
										// get throws JSONException and the callback gets a bare
										// success() instead.
										jsonObject.put("lastUpdatedDate", jsonObject.get("lastUpdatedDateOnServer"));
										jsonObject.remove("lastUpdatedDateOnServer");
										((ICallback)extra).success(jsonObject.toString());
									} catch (JSONException e) {
										e.printStackTrace();
										((ICallback)extra).success();
									}
								}
								else
									((ICallback)extra).success();
							}
						}
					});
				}
				else if(extra instanceof Method.Action3 && context!=null){
					CMBaseActivity ctx = (CMBaseActivity)context;
					ctx.startActivityForResult(intent, Objects.requireNonNull(ctx).new ActivityResultAction() {
						
						@Override
						public void run(Integer requestCode, Integer resultCode, Intent data) {

							if(resultCode == Activity.RESULT_OK)
							{
								((Method.Action3<Integer, Integer, Intent>)extra).invoke(requestCode, resultCode, data);
							}
						}
					});
				}
				else if(context!=null)
					context.startActivity(intent);
			}
		});
	}

	protected void CreateGroupDirectly() {
		// isThirdGroup defaults to "0", so only "1" makes it true. Only an ICallback receives the
		// created group's JSON; other extra types get no result.
		ModuleApiManager.getContactApi().createGroup(context, params.getProperty("isThirdGroup", "0").equals("1"), params, new Method.Action1<JSONObject>() {

			@Override
			public void invoke(JSONObject p) {

				if(extra instanceof ICallback)
					((ICallback)extra).success(p);
			}
		});
	}

	/**
	 * 联系人
	 */
	protected void Contact(){
		ModuleApiManager.getContactApi().startContactMainActivity(context);
	}

	/**
	 * 群名片
	 * [params] 
	 * groupId=群Id
	 */
	protected void GroupCard(){
		ModuleApiManager.getContactApi().startContactGroupCardActivity(context, params.getProperty("groupId"));
	}

	/**
	 * 群列表
	 */
	protected void GroupList(){
		// Starts from the plain group list; when sCode is present the intent is replaced by the
		// company group list, carrying the FriendCompanyModel found for that code.
		Intent intent = ModuleApiManager.getContactApi().makeContactGroupListIntent(context);


		if(params.containsKey("sCode")){
			FriendCompanyModel companyModel = FriendCompanyModel.getFriendCompanyModelByEcode(params.getProperty("sCode"));
			intent = ModuleApiManager.getContactApi().makeContactCompanyGroupListIntent(context);
			intent.putExtra("model", companyModel);
		}

		// Only "1" is true; the default "0" gives false.
		intent.putExtra("isThirdGroup", "1".equals(params.getProperty("isThirdGroup", "0")));
		// Applied before the title lookup on the next line, which falls back to the localized
		// group_text when no text parameter is given.
		UITools.changeLocaleLanguage(com.quaviro.sled.atcompile.BaseApplication.Instance);
		intent.putExtra("title", ATCompileUtil.getString(params.getProperty("text", UITools.getLocaleTextResource(R.string.group_text))));

		context.startActivity(intent);
	}

	/**
	 * 加入群
	 */
	protected void JoinGroup(){
		ModuleApiManager.getContactApi().startContactGroupJoinActivity(context);
	}

	protected void JoinGroupDirectly(){
		// Only presence of the key is checked, so an empty groupId still goes through; sCode is
		// passed as null when absent.
		if(params.containsKey("groupId")) {
			ModuleApiManager.getContactApi().joinGroup(context, params.getProperty("sCode", null), params.getProperty("groupId"));
		}
		else{
			LogPrint.error("群组Id不能为空！");
			// A missing groupId is logged and answered with the handle-fail toast; nothing else
			// happens.
			BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.handle_fail),Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 组织树
	 */
	protected void OrganizationList(){
		Intent intent = ModuleApiManager.getContactApi().makeContactOrganizationListIntent(context);
		// With an orgId found in the local store the list opens at that organization; an unknown
		// or absent orgId keeps the plain list intent.
		if(params.containsKey("orgId")){
			DOrganizationModel organizationModel = DOrganizationModel.getById(params.getProperty("orgId"));
			if(organizationModel != null)
				intent.putExtra("model", organizationModel);
		}
		context.startActivity(intent);
	}

	/**
	 * 我的组织
	 */
	protected void MyOrganizationList(){
		// Looks up the logged-in user's own organization; the result is put on the intent whether
		// or not one was found.
		DOrganizationModel organizationModel = DOrganizationModel.getById(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getOrgId());
		Intent intent = ModuleApiManager.getContactApi().makeContactOrganizationListIntent(context);
		intent.putExtra("model", organizationModel);
		context.startActivity(intent);
	}

	/**
	 * 组织名片
	 */
	protected void OrganizationCard(){
		ModuleApiManager.getContactApi().startContactOrganizationCardActivity(context, params.getProperty("orgId"));
	}

	/**
	 * 个人名片
	 * [params] 
	 * id=用户Id
	 */
	protected void UserCard(){
		ModuleApiManager.getContactApi().startContactUserCardActivity(context, params.getProperty("id"));
	}

	/**
	 * 服务号名片，本地没有时先从服务器获取
	 */
	protected void ServiceAccountCard(){

		// Uses the local account when present; otherwise it fetches the account on a background
		// thread with a progress dialog.
		String accountId = params.getProperty("accountId");
		final DAccountModel accountModel = DAccountModel.getById(accountId);
		if(accountModel != null)
			ModuleApiManager.getContactApi().startContactAccountCardActivity(context, accountId);
		else{
			final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(UITools.getLocaleTextResource(R.string.get_account_msg));
			progressDialog.show();
			new Thread()
			{

				@Override
				public void run() {

						try {
							// Network fetch off the main thread; on success the dialog shows a
							// message, then its action opens the card with the returned id.
							final DAccountModel account = DataInvoker.getAccountById(accountId);
							progressDialog.success(UITools.getLocaleTextResource(R.string.open_business_card), new Method.Action() {

								@Override
								public void invoke() {

									ModuleApiManager.getContactApi().startContactAccountCardActivity(context, account.getAccountId());
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							// The exception message becomes the dialog's error text, and no card
							// is opened.
							progressDialog.error(e.getMessage(), null);
						}
				}

			}.start();
		}
	}

	/**
	 * 服务号列表
	 */
	protected void ServiceAccountList(){
		ModuleApiManager.getContactApi().startContactAccountListActivity(context);
	}

	/**
	 * 添加服务号
	 */
	protected void AddServiceAccount(){
		ModuleApiManager.getContactApi().startContactAccountAddActivity(context);
	}

	/**
	 * 群公告
	 * [params] 
	 * groupId=群Id
	 */
	protected void GroupAnnouncementList(){
		ModuleApiManager.getContactApi().startBulletinListActivity(context, params.getProperty("groupId"));
	}

	/**
	 * 编辑群公告
	 */
	protected void PublishGroupAnnouncement(){
		// The third argument to the bulletin send screen is passed as null.
		ModuleApiManager.getContactApi().startBulletinSendActivity(context, params.getProperty("groupId"), null);
	}

	/**
	 * 发布公告
	 */
	protected void SendBulletin(){
		String accountId = params.getProperty("accountId");
		Intent intent;
		// -1 is the value used when bulletinType is absent, and it falls to the default case
		// below.
		int bulletinType=-1;
		if (params.containsKey("bulletinType")){
			bulletinType = Integer.parseInt(params.getProperty("bulletinType"));

		}

		// 1 opens the edit screen, 2 the voice screen (with -1 as its extra argument), 3 the
		// picture screen, and anything else, absent included, the bulletin type selector. Example:
		// bulletinType=3 opens the picture screen.
		switch (bulletinType){
			case 1:
				intent =  ModuleApiManager.getContactApi().makeBulletinEditActivityIntent(context,accountId);
				break;
			case 3:
				intent = ModuleApiManager.getContactApi().makeBulletinPicActivityIntent(context, accountId);
				break;
			case 2:
				intent = ModuleApiManager.getContactApi().makeBulletinVoiceActivityIntent(context, accountId,-1);
                    break;
			default:
				intent = ModuleApiManager.getContactApi().makeBulletinSelectorActivityIntent(context, accountId);
				break;
		}
		if (params.containsKey("isOnlySelfOrg")){
			// Only 1 gives true, e.g. 0 or 2 give false; a non-numeric value throws before the
			// screen opens.
			int isOnlySelfOrgInt=Integer.parseInt(params.getProperty("isOnlySelfOrg"));
			boolean isOnlySelfOrg = (isOnlySelfOrgInt == 1);
			intent.putExtra("isOnlySelfOrg",isOnlySelfOrg);
		}
		context.startActivity(intent);

	}

	/**
	 * 应用商店
	 */
	@Deprecated
	protected void AppMarket(){
		ModuleApiManager.getAppApi().startAppMarketActivity(context);
	}

	/**
	 * 应用桌面
	 */
	@Deprecated
	protected void AppDesktop(){
		ModuleApiManager.getAppApi().startDesktopActivity(context);
	}

	/**
	 * 应用详情
	 * [params] 
	 * AppCode=应用编码
	 */
	protected void AppDetail(){
		// The parameter name here is "AppCode" with a capital A, unlike OpenApp's "appCode".
		ModuleApiManager.getAppApi().gotoAppDetail(context, params.getProperty("AppCode"));
	}

	/**
	 * 签到
	 */
	protected void CheckIn(){
		Intent intent = ModuleApiManager.getSignInApi().makeSignInIntent(context);
		// Set to false on every route below before the intent starts.
		intent.putExtra("gotoListAfterSendSuccess", false);

		if(extra instanceof ICallback){
			ModuleApiManager.getBingoTouchApi().startActivityForResult(context, intent, new Method.Action3<Integer, Integer, Intent>() {

				@Override
				public void invoke(Integer requestCode, Integer resultCode, Intent data) {
					if(resultCode == Activity.RESULT_OK){
						// The sign-in result text is passed to the ICallback unparsed; without it
						// the callback gets a bare success().
						if(data.hasExtra("signinJson")){
							String resultCheckInLists = data.getStringExtra("signinJson");
							ICallback callback = (ICallback)extra;
							callback.success(resultCheckInLists);
						}
						else
							((ICallback)extra).success();
					}
				}
			});
		}
		else if(extra instanceof Method.Action3){
			CMBaseActivity ctx = (CMBaseActivity)context;
			ctx.startActivityForResult(intent, Objects.requireNonNull(ctx).new ActivityResultAction() {

				@Override
				public void run(Integer requestCode, Integer resultCode, Intent data) {
					if(resultCode == Activity.RESULT_OK)
					{
						((Method.Action3<Integer, Integer, Intent>)extra).invoke(requestCode, resultCode, data);
					}
				}
			});
		}
		else
			context.startActivity(intent);
	}

	/**
	 * 签到列表
	 */
	protected void CheckInList() {
		// With groupId the module opens the group's list itself; otherwise the general list opens,
		// with displayType parsed as an int when given.
		if(params.containsKey("groupId"))
			ModuleApiManager.getSignInApi().startSignInList(context, params.getProperty("groupId"));
		else {
			Intent intent = ModuleApiManager.getSignInApi().makeSignInListIntent(context);
			if (params.containsKey("displayType")){
				intent.putExtra("displayType", Integer.parseInt(params.getProperty("displayType")));
			}
			context.startActivity(intent);

		}
	}


	/**
	 * 签到详情
	 */
	protected void CheckinDetail(){
		ModuleApiManager.getSignInApi().startSignInDetail(context, params.getProperty("checkinId"));
		// Logged after the detail screen starts, with the raw checkinId (null when absent).
		EventLogHelper.onEvent(
				Event.ModuleCategory.SignIn,
				UITools.getLocaleTextResource(R.string.sign_in),
				UITools.getLocaleTextResource(R.string.check_sign_in),
				UITools.getLocaleTextResource(R.string.sign_in_list),
				params.getProperty("checkinId"),
				"");
	}

	/**
	 * 编辑个人信息
	 */

	protected void EditPersonInfo(){
		ModuleApiManager.getSettingApi().goPersonalInfoActivity(context);
	}

	/**
	 * 启动应用
	 * [params] 
	 * eCode、appCode、appUrl、param
	 */
	protected void OpenApp() {

		// Builds one string map for the target app. All params are copied first, then the "param"
		// value is read as INI text and every key of every section is merged in flat, so a section
		// key replaces an outer parameter of the same name. Example: appCode=a with
		// param="[s]\nx=1" gives {appCode=a, param=..., x=1}.
		String eCode = params.getProperty("eCode");
		String appCode = params.getProperty("appCode");
		String appUrl = params.getProperty("appUrl");
		HashMap<String, String> param = new HashMap<String, String>();

		// 将全部参数传递到目标应用中
		for (Map.Entry<Object, Object> entry : this.params.entrySet()) {
			// Values are turned into text with toString, so non-string values put into params
			// still pass.
			param.put(entry.getKey().toString(), entry.getValue().toString());
		}
		try{
			String paramString = params.getProperty("param");
			IniReader iniReader = new IniReader(paramString);
			for (Map.Entry<String, Properties> entry: iniReader.getSections().entrySet()) {
				for (Map.Entry<Object, Object> entry2: entry.getValue().entrySet()) {
					param.put(entry2.getKey().toString(), entry2.getValue().toString());
				}
			}
		}catch (Exception ex){
			// A parse failure is only printed; the app still starts with the outer params and
			// whatever section keys were merged before it.
			ex.printStackTrace();
		}

		ModuleApiManager.getAppApi().startBingoTouchApp(context, eCode, appCode, appUrl, param);
	}

	protected void updateTabBadge(){
		// The context must be an Activity, since the badge update takes one.
		Activity activity = (Activity)context;
		String badgeValue = params.getProperty("badgeValue");
		boolean result = ModuleApiManager.getBingoTouchApi().updateTabBadge(activity, badgeValue);
		// Only an ICallback hears whether the badge update worked; other extras get nothing.
		if(extra instanceof ICallback)
		{
			if(result)
				((ICallback)extra).success();
			else
				((ICallback)extra).error(UITools.getLocaleTextResource(R.string.update_fail));
		}
	}
	
	protected void ShareContentTest(){
		
		try{
			// The class is loaded by name at run time; when it is absent the exception is printed
			// and nothing opens.
			Class clazz = Class.forName("com.quaviro.sdk.share.demo.MainActivity");
			if(clazz != null)
				context.startActivity(new Intent(context, clazz));
		}catch(ClassNotFoundException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 例如：
	 [SetEnv] 
	 env="param"
	 usage="[params]
	 isSingle=1
	 title=选择朋友
	 dataType=0";
	 
	 [OpenApp] 
	 go=1;
	 appCode=contact;
	 */
	protected void startContactSelector(){
		// isSingle is true only for "1"; dataType defaults to 1 and throws if non-numeric; the
		// title falls back to the selector context's own default.
		boolean isSingle = params.getProperty("isSingle", "0").equals("1");
		int dataType = Integer.parseInt(params.getProperty("dataType", "1"));

		IContactApi.SelectorParamContext selectorParamContext = new IContactApi.SelectorParamContext();
		selectorParamContext.setTitle(params.getProperty("title",selectorParamContext.getTitle()));
		selectorParamContext.setDataType(dataType);


		Intent intent;
		if(isSingle) {
			intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(context, selectorParamContext, new IContactApi.OnSingleSelectedListener() {
				@Override
				public boolean onSelected(Activity selectorActivity, String id, String name, Object raw) {
					// Single selection shows the chosen name in a toast, then returns whatever the
					// base listener returns.
					Toast.makeText(context,name,Toast.LENGTH_SHORT).show();
					return super.onSelected(selectorActivity, id, name, raw);
				}
			});
			context.startActivity(intent);
		}
		else{
			intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(context, selectorParamContext, new IContactApi.OnMulitSelectedListener() {
				@Override
				public boolean onSelected(Activity selectorActivity, IContactApi.MulitSelectedResultContext resultContext) {
					// The multi-select listener only delegates, so this action adds no handling of
					// its own for the selection.
					return super.onSelected(selectorActivity, resultContext);
				}
			});
			context.startActivity(intent);
		}
	}


	protected void getDeptInfoByOrgId() throws Exception {

		// Shows the query result's text in a toast; the method is declared to throw, so a failed
		// query leaves it with an exception.
		String orgId = params.getProperty("orgId");
		String result = DataInvoker.getDeptInfoByOrgId(orgId).toString();
		Toast.makeText(context, result, Toast.LENGTH_SHORT).show();

	}

	protected void getChildListByOrgId() throws Exception {

		String orgId = params.getProperty("orgId");
		// pageNum defaults to 0 and pageSize to -1; both throw when non-numeric.
		int pageNum = Integer.parseInt(params.getProperty("pageNum", "0"));
		int pageSize = Integer.parseInt(params.getProperty("pageSize", "-1"));

		String result = DataInvoker.getChildListByOrgId(orgId, pageNum, pageSize).toString();
		Toast.makeText(context, result, Toast.LENGTH_SHORT).show();

	}

	protected void getUserListByOrgId() throws Exception {

		String orgId = params.getProperty("orgId");
		// isChildInclude is true only for "1"; paging defaults match getChildListByOrgId.
		boolean isChildInclude = params.getProperty("isChildInclude", "0").equals("1");
		int pageNum = Integer.parseInt(params.getProperty("pageNum", "0"));
		int pageSize = Integer.parseInt(params.getProperty("pageSize", "-1"));


		String result = DataInvoker.getUserListByOrgId(orgId, isChildInclude, pageNum, pageSize).toString();
		Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
	}


	protected void GetFavoriteService(){
		// Only an ICallback gets the favorite services, as their text form; other extras get
		// nothing.
		if(extra instanceof ICallback){
			((ICallback)extra).success(DataInvoker.getFavoriteService().toString());
		}
	}

	protected void FollowServiceAccount(){
		// The id is read from serviceAccountId, not accountId as in ServiceAccountCard.
		String accountId = params.getProperty("serviceAccountId");
		ModuleApiManager.getMicroblogApi().attentAccount(context, accountId, new Method.Action1<Boolean>() {

			@Override
			public void invoke(Boolean p) {
				if(extra instanceof ICallback){
					// true gives success(); false gives error() with the focus-fail text.
					if(p)
						((ICallback)extra).success();
					else
						((ICallback)extra).error(UITools.getLocaleTextResource(R.string.focus_fail));
				}
			}
		});
	}

	protected void AddService() {
		Intent intent = ModuleApiManager.getDiscoveryApi().makeServiceCategoryActivityIntent(context, UITools.getLocaleTextResource(R.string.add_server));

		// Uses CMBaseActivity.currentActivity rather than context for both the call and the result
		// handler, so that static must be set.
		CMBaseActivity.currentActivity.startActivityForResult(intent, Objects.requireNonNull(CMBaseActivity.currentActivity).new ActivityResultAction() {

			@Override
			public void run(Integer requestCode, Integer resultCode, Intent data) {
				if(resultCode==Activity.RESULT_OK){
					// On OK the picked ServiceModel is favorited remotely on a worker thread after
					// a 200 ms sleep, while the local save below runs at once on this thread.
					final ServiceModel serviceModel = (ServiceModel ) data.getSerializableExtra("model");

					new Thread(){

						@Override
						public void run() {

								try {
									Thread.sleep(200);
									ModuleApiManager.getDiscoveryApi().favoriteService(serviceModel, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
						}

					}.start();

					// The new service goes after every existing one: with a current maximum order
					// of 4 it gets 5, then is saved.
					serviceModel.setLocalOrder(ServiceModel.getMaxOrder() + 1);
					serviceModel.save();
				}

				// The ICallback hears success even when the picker was cancelled.
				if(extra instanceof ICallback){
					((ICallback)extra).success();
				}

			}

		});

	}

	/**
	 * 常用好友
	 */
	protected void FriendsList(){
		ModuleApiManager.getContactApi().startFriendUsersActivity(context, params.getProperty("text"));
	}

	protected void ForgetPW(){
		ModuleApiManager.getAuthApi().forgetPwd(context);
	}

	protected void RecordLocation() {
		// The cache key includes the action key, e.g. "OpenBuiltIn->RecordLocation".
		String tag = "OpenBuiltIn->"+params.getProperty("key");
		// Any stored value other than "1", or none at all, means recording is off, so this call
		// starts the service and stores "1"; the next call sees "1", stops it and stores "0".
		boolean isRecord = !"1".equals(ACache.get(context).getAsString(tag));
		if(isRecord)
		{
			((Activity)context).startService(new Intent(context, MapLocationService.class));
			ACache.get(context).put(tag, "1");
		}
		else
		{
			((Activity)context).stopService(new Intent(context, MapLocationService.class));
			ACache.get(context).put(tag, "0");
		}
	}

	protected void Feedback(){
		ModuleApiManager.getSettingApi().goAdvicesActivity(context);
	}

	protected void CheckVersion(){
		// Without a network it shows a dialog and stops; otherwise it fetches upgrade info on a
		// worker thread and handles the answer on the UI thread, which needs context to be an
		// Activity.
		if(!NetworkUtil.checkNetwork(context))
			DialogUtil.showDialog(context, UITools.getLocaleTextResource(R.string.reminder), NetworkUtil.NOT_AVAILABLE_MESSAGE, UITools.getLocaleTextResource(R.string.ok));
		else{
			new Thread(){
				@Override
				public void run() {
					final AppUpgradeManager.UpgradeInfo upgradeInfo = AppUpgradeManager.getRemoteUpgradeInfo();
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// null means the check failed; otherwise the upgrade alert shows when
							// an upgrade is needed, else the no-update toast.
							if(upgradeInfo!=null){
								if(upgradeInfo.isNeedUpgrade()){
									AppUpgradeManager.showAlert(upgradeInfo);
								}else{
									Toast.makeText(context, R.string.soft_update_no, Toast.LENGTH_LONG).show();
								}
							}else{
								Toast.makeText(context, UITools.getLocaleTextResource(R.string.check_fail), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}.start();

		}
	}

	protected void NetWorkCheck(){
		ModuleApiManager.getSettingApi().goDiagnosisNetworkActivity(context);
	}

	protected void ScanCode(){

		// isCallBack is "1" only on request; its negation is passed as the second argument to
		// scanQRCodeCore.
		boolean isCallBack = "1".equals(params.getProperty("isCallBack", "0"));
		BuiltInActionBusiness.scanQRCodeCore(
				(CMBaseActivity) context,
				!isCallBack,
				false,
				params, extra,
				new Method.Action1<String>() {
					@Override
					public void invoke(String p) {
						boolean isHandle = false;
						// The scan text goes to an Action1 extra only in callback mode; in every
						// other case it is shown as a toast.
						if(isCallBack && extra instanceof Method.Action1) {
							((Method.Action1<String>) extra).invoke(p);
							isHandle = true;
						}
						if(!isHandle)
							Toast.makeText(context, p, Toast.LENGTH_SHORT).show();
					}
				},
				new Method.Action1<String>() {
					@Override
					public void invoke(String errMsg) {
						// Errors and cancels are only logged here; no callback is told.
						LogPrint.debug(errMsg);
					}
				},
				new Method.Action1<String>() {
					@Override
					public void invoke(String canceledMsg) {
						LogPrint.debug(canceledMsg);
					}
				});

	}

	protected void scanQRCodeForBT(){
		// Both flags count as true only for the exact text "true": isHandleResult defaults to
		// true, onlyHandleLogin to false, so "1" or "TRUE" give false.
		boolean isHandleResult = Boolean.TRUE.toString().equals(params.getProperty("isHandleResult", Boolean.TRUE.toString()));
		boolean onlyHandleLogin = Boolean.TRUE.toString().equals(params.getProperty("onlyHandleLogin", Boolean.FALSE.toString()));
		BuiltInActionBusiness.scanQRCodeCore(
				(CMBaseActivity) context,
				isHandleResult,
				onlyHandleLogin,
			params, extra,
				new Method.Action1<String>() {
					@Override
					public void invoke(String p) {

						// An ICallback is preferred; an Action1 gets the same text; any other
						// extra gets no result.
						if(extra instanceof ICallback) {
							ICallback callback = (ICallback) extra;
							callback.success(p);
						} else if(extra instanceof Method.Action1) {
							((Method.Action1<String>) extra).invoke(p);
						}
					}
				},
				new Method.Action1<String>() {
					@Override
					public void invoke(String errMsg) {
						if(extra instanceof ICallback) {
							ICallback callback = (ICallback) extra;
							callback.error(errMsg);
						} else if(extra instanceof Method.Action1) {
							((Method.Action1<String>) extra).invoke(errMsg);
						}

					}
				},
				new Method.Action1<String>() {
					@Override
					public void invoke(String canceledMsg) {
						if(extra instanceof ICallback) {
							ICallback callback = (ICallback) extra;
							// A cancel reaches an ICallback as success with an empty string, while
							// an Action1 gets the cancel message itself.
							callback.success("");
						} else if(extra instanceof Method.Action1) {
							((Method.Action1<String>) extra).invoke(canceledMsg);
						}
					}
				});
	}

	protected void showNetworkErrorLog(){
		Intent intent = NormalFragmentActivity.makeIntent(context,LogNetworkInfoFragment.class);
		context.startActivity(intent);
	}

	protected void ShareToMessage(){
		// The share actions reuse ShareActionInvoker under the key "Share", with this action's
		// params and extra and null as the last init argument.
		ShareActionInvoker actionInvoker = new ShareActionInvoker(context);
		actionInvoker.init("Share", params, extra, null);
		actionInvoker.ShareToMessage();
	}

	protected void ShareToBlog(){
		ShareActionInvoker actionInvoker = new ShareActionInvoker(context);
		actionInvoker.init("Share", params, extra, null);
		actionInvoker.ShareToBlog();
	}

	protected void ShareContent(){
		ShareActionInvoker actionInvoker = new ShareActionInvoker(context);
		actionInvoker.init("Share", params, extra, null);
		actionInvoker.share();
	}

	protected void PlayVideo(){
        // Runs only above JELLY_BEAN; on older devices the call does nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            String url = params.getProperty("url");
            List<FileModel> fileModels = new ArrayList<>();
            FileModel fileModel = new FileModel();
            // The url is stored as the disk id of one remote video FileModel, and the disk
            // module's picture browser opens that single item.
            fileModel.setDiskId(url);
            fileModel.setLocatedType(FileModel.LOCATED_TYPE_REMOTE);
            fileModel.setFileType(FileModel.FILE_TYPE_VIDEO);
            fileModels.add(fileModel);
            Intent intent = ModuleApiManager.getDiskApi().getPicBrowserIntent(context, fileModels);
            context.startActivity(intent);
        }
	}

	private void startBusinessCenter() {
		try {
			// With the work tab enabled and an appCode given, it starts that app with the same
			// merged parameter map as OpenApp; otherwise the discovery module runs a fixed OpenApp
			// action for businesscenter. Any exception is only printed.
			if (SystemConfigModel.isEnableTabWork() && params.containsKey("appCode")) {

				String eCode = params.getProperty("eCode");
				String appCode = params.getProperty("appCode");
				String appUrl = params.getProperty("appUrl");
				HashMap<String, String> param = new HashMap<String, String>();

				// 将全部参数传递到目标应用中
				for (Map.Entry<Object, Object> entry : this.params.entrySet()) {
					param.put(entry.getKey().toString(), entry.getValue().toString());
				}
				try {
					String paramString = params.getProperty("param");
					IniReader iniReader = new IniReader(paramString);
					for (Map.Entry<String, Properties> entry : iniReader.getSections().entrySet()) {
						for (Map.Entry<Object, Object> entry2 : entry.getValue().entrySet()) {
							param.put(entry2.getKey().toString(), entry2.getValue().toString());
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				IAppApi.StartAppParamsContext startAppParamsContext = new IAppApi.StartAppParamsContext();
				startAppParamsContext.seteCode(eCode);
				startAppParamsContext.setAppCode(appCode);
				startAppParamsContext.setAppUrl(appUrl);
				startAppParamsContext.setParam(param);
				ModuleApiManager.getAppApi().startApp(context, startAppParamsContext);
			} else
				ModuleApiManager.getDiscoveryApi().invoke(context, "[OpenApp] \n appCode=businesscenter", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startFragmentActivity(){
		try {
			// class must be a fully qualified class name; an unknown or missing name is only
			// printed and nothing opens.
			String clazzName = params.getProperty("class");
			String title = params.getProperty("title");
			Class clazz = Class.forName(clazzName);
			Intent intent = ResizeNormalFragmentActivity.makeIntent(context, clazz);
			// title is added only when non-empty, so the screen keeps its own title otherwise.
			if(!TextUtils.isEmpty(title)){
				intent.putExtra("title",title);
			}
			context.startActivity(intent);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void ShowBusinessMap(){
		IAppApi.StartAppParamsContext startAppParamsContext = new IAppApi.StartAppParamsContext();
		startAppParamsContext.setAppCode("BusinessMap");
		ModuleApiManager.getAppApi().startApp(context, startAppParamsContext);
		((Activity)context).overridePendingTransition(R.anim.scale_in, R.anim.scale_none);
		// Queues a listener so that when the BingoTouch link activity finishes, its exit uses the
		// matching scale-out animation.
		BingoTouchLinkActivity.onFinishListenerStack.add(new Method.Action1<Activity>() {
			@Override			
			public void invoke(Activity activity) {
				activity.overridePendingTransition(R.anim.scale_none, R.anim.scale_out);
			}
		});
	}

	private void OnlineServicer(){
		ModuleApiManager.getContactApi().goOnlineServicerChat(context);
	}
	
	private void newUser(){
        ModuleApiManager.getAuthApi().startRegisteUserActivity(context);
    }
   private void simulationExperience(){
	    ModuleApiManager.getAuthApi().startSimulateExperienceActivity(context);
   }
   
   private void StartAddFriend(){
	   ModuleApiManager.getContactApi().startAddFriend(context);
   }

	private void ServiceMarket(){
		Intent i = ModuleApiManager.getDiscoveryApi().makeServiceCategoryActivityIntent(context,UITools.getLocaleTextResource(R.string.app_center));
		context.startActivity(i);
	}

	private void ServiceMarketDesktop(){
		Intent i = ModuleApiManager.getDiscoveryApi().makeServiceMarketDesktopActivityIntent(context);
		context.startActivity(i);
	}

	private void ServiceMarketDesktopForAll(){
		Intent i = ModuleApiManager.getDiscoveryApi().makeServiceMarketDesktopForAllActivityIntent(context);
		context.startActivity(i);
	}

	private void SearchMessage(){
		// talkWithType is required; an absent or non-numeric value throws. A private chat reads
		// userId and userName, a group reads groupId and groupName (which tryInitEnvData may have
		// filled from targetId), and any other type leaves both null.
		int talkWithType = Integer.parseInt(params.getProperty("talkWithType"));
		String talkWithId = null;
		String talkWithName = null;
		if(talkWithType == BaseMessageModel.TALK_WITH_TYPE_PRIVATE)
		{
			talkWithId = params.getProperty("userId");
			talkWithName =  params.getProperty("userName");
		}
		else if(talkWithType == BaseMessageModel.TALK_WITH_TYPE_GROUP)
		{
			talkWithId = params.getProperty("groupId");
			talkWithName =  params.getProperty("groupName");
		}

		Intent i = ModuleApiManager.getMsgCenterApi().generaSearchMessageIntent(context, talkWithType,talkWithId,talkWithName);
		context.startActivity(i);
	}
	/**
	 * 邮箱
	 */
	protected void StartEmail(){
		ModuleApiManager.getEmailApi().startEMail(context);
	}

	/**
	 * 写邮件
	 */
	protected void SendEmail(){
		ModuleApiManager.getEmailApi().sendEMail(context);
	}

	private void MyFavorites()
	{
		Intent intent = NormalFragmentActivity.makeIntent(context, UnityCollectionFragment.class);
		context.startActivity(intent);
	}
	private void ServerConfigSetting()
	{
		Intent intent = NormalFragmentActivity.makeIntent(context, ServerConfigSettingFragment.class);
		context.startActivity(intent);
	}

	private void MainDrawerLeftSlip() {
		// Only posts the drawer event on the shared bus; whichever screen subscribes does the
		// actual drawer work.
		BGEventBus.getInstance().getEventBus().post(new MainDrawerLeftSlipEvent());
	}

	/**
	 * 设置	个人中心
	 */
	protected void MySelf()
	{
		ModuleApiManager.getSettingApi().gotoMySelfActivity(context);
	}

	protected void SpeechAssistant(){
		Intent intent = NormalFragmentActivity.makeIntent(context,SpeechAssistantFragment.class);
		context.startActivity(intent);
	}
}
