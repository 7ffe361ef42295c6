/*
 * Launch screen that decides where the app opens. onCreate drops a repeat launcher start, resets
 * the locale and stores the intent extras. It then runs app initialization on a worker thread and
 * returns to the UI thread to choose the guide, the login screen, the launcher-image screen or the
 * main screen. turnToActivity lets an optional welcome hook from the safe-client module confirm
 * the chosen target or redirect it. It can also start a configured home page for a result, and
 * onActivityResult may resume the normal transition from that result. The shared field turnToClass
 * carries the chosen target across these callbacks, and startNewActivity sends appCode extras on
 * so an app can be opened directly.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.SpecificUtils.AnHuiUtils;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.AppInit;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.R;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.AppSharedPreferences;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.LauncherSync;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.XmlConfig;
import com.quaviro.sled.view.SlideView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;

import org.json.JSONObject;

public class WelcomeActivity extends Activity{
	private static final String TAG = "WelcomeActivity";
	
	/**
	 * Extras of the launching intent; stays null without extras, which sends a new install to the
	 * guide and skips the appCode handling in startNewActivity.
	 */
	Bundle bundle;
	protected SlideView slideView;
	protected IAuthApi authApi;
	private ImageView mainIView;
	
	private TextView versionTv;
	private TextView xinchunTv;
	/**
	 * Set in onCreate; startNewActivity measures elapsed time against it so the next screen never
	 * appears too soon after launch.
	 */
	private long startTime = 0;
	
	/**
	 * Request code for the home-page activity started in turnToActivity; onActivityResult only
	 * acts on results with this code.
	 */
	private int startPluginActivityCode = 1086;
	/**
	 * Set only when the home-page activity was actually started, so its turn_to_new_activity reply
	 * is honoured only then.
	 */
	private boolean startPluginActivity = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the task already has activities and the launcher icon is tapped again, this
		// duplicate splash closes at once so the user returns to the existing screen.
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String action = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
				finish();
				return;
			}
		}
		startTime =  System.currentTimeMillis();
		// Clearing the cached locale forces changeLocaleLanguage to apply the language to both
		// application instances before any text is read.
		UITools.mCurLocale = null;
		UITools.changeLocaleLanguage(BaseApplication.Instance);
		UITools.changeLocaleLanguage(com.quaviro.sled.atcompile.BaseApplication.Instance);
		getIntentData();
		satrtInit();
		ActivityManager.add(this);
	}
	
	
	@Override
    public void finish() {
        super.finish();
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.remove(this);
	}
	
	private void getIntentData() {
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			bundle = intent.getExtras();
		}
		AnHuiUtils.getIntentData(intent);
		
	}
	
	private void satrtInit() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Initialization runs on this worker thread; authApi is assigned only here, so
				// every later use of it happens inside the runOnUiThread callback below.
				AppInit.init(getApplication());
				authApi = ModuleApiManager.getAuthApi();
				if(authApi.isLogin())
				{
					try {
						// Prefetches the conversation list for a logged-in user; any failure is
						// printed and ignored so startup continues.
						ChatConversationManager.getInstance().getList();
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
				}
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// A fresh install or upgrade opens the guide when the build has one,
						// unless the launch carries an appCode extra; all other cases go through
						// CheckLogin. Example: new version, HAS_GUIDE true and no extras opens
						// Guide2Activity.
						if(AppSharedPreferences.isNewApp || AppSharedPreferences.isNewVersion)
						{
							if(ATCompileUtil.ATGlobal.HAS_GUIDE)
							{
								if(bundle == null)
								{
									turnToActivity(Guide2Activity.class);
								}else
								{
									if(bundle.get("appCode") != null)
									{
										CheckLogin();
									}else
									{
										turnToActivity(Guide2Activity.class);
									}
								}
							}else
							{
								CheckLogin();
							}
						}else
						{
							CheckLogin();
						}
					}
				});
			}
		};
		thread.start();
		
	}
	
	
	/**
	 * 检查登录状态，决定跳转到登录页、启动图页或主页
	 */
	final void CheckLogin()
	{
		//未登录
		if(!authApi.isLogin())
		{
			turnToActivity(ModuleApiManager.getAuthApi().getLoginActivityClass());
			return;
		}
		//通讯录基础数据不存在时重新登录
		if(!ModuleApiManager.getContactApi().hasBaseData(authApi.getLoginInfo().getUserId()))
		{
			turnToActivity(ModuleApiManager.getAuthApi().getLoginActivityClass());
			return;
		}
		
		//企业/个人缓存UI 更新
		SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(BaseApplication.Instance);
		// The change flag is cleared first so the toast and config reload happen once per change;
		// the current version code is then stored as this user's last version.
		if(sharedPrefManager.getEnterpriseUIHasChange(this, ModuleApiManager.getAuthApi().getLoginInfo().getUserId()))
        {
			sharedPrefManager.setEnterpriseUIHasChange(this, false, ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
			Toast.makeText(this, UITools.getLocaleTextResource(R.string.update_ui_config), Toast.LENGTH_LONG).show();
			XmlConfig.tryLoadIndiviConfig();
			SharedPrefManager.getInstance(this).setLastAppVersion(authApi.getLoginInfo().getUserId(), AppGlobal.versionCode);
        }
		
		// A launcher image already on disk selects LauncherActivity to show it; otherwise the user
		// goes straight to MainActivity.
		File image = new File(LauncherSync.launcherImagePath);
		if(image.exists())
		{
			overridePendingTransition(R.anim.scale_none, R.anim.scale_none);
			turnToActivity(LauncherActivity.class);
		}else
		{
			turnToActivity(MainActivity.class);
		}
	}
	
	
	/**
	 * Target chosen by CheckLogin or the routing above; kept in a field because the welcome hook
	 * may replace it and onActivityResult reads it later.
	 */
	private Class<?> turnToClass;
	final void turnToActivity(final Class<?> cls){
		turnToClass = cls;
		
		// Final step: a non-empty home page from the safe-client module is started by class name
		// in this package for a result; otherwise the normal transition to turnToClass runs.
		final Method.Action action = new Method.Action() {
			
			@Override
			public void invoke() {
				LogPrint.debug(TAG, "turnToActivity invoke");
				LogPrint.debug(TAG, "turnToActivity turnToClass:"+turnToClass.getSimpleName());
				String homePage = ModuleApiManager.getSafeClientApi().getHomePage();
				LogPrint.debug(TAG, "turnToActivity homePage:"+homePage);
				if(!TextUtils.isEmpty(homePage)) {
					startPluginActivity = true;
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(getPackageName(), homePage));
					startActivityForResult(intent, startPluginActivityCode);
					overridePendingTransition(0, 0);
				}else {
					turnToNewActivity(turnToClass);
				}
			}
		};
		
		// When the hook exists, navigation waits for its callback. Null data or
		// turn_to_new_activity proceeds unchanged, and turn_to_login_activity swaps a Main or
		// Launcher target for the login screen. Data with neither flag set leaves the splash where
		// it is.
		Method.Action2<Activity, Method.Action1<JSONObject>> action2 = ModuleApiManager.getSafeClientApi().getWelComeAction();
		if(action2 != null) {
			action2.invoke(this, new Method.Action1<JSONObject>() {
				
				@Override
				public void invoke(JSONObject data) {
					if(data == null) {
						action.invoke();
						return;
					}
					
					if(data.optBoolean("turn_to_new_activity")) {
						action.invoke();
						return;
					}
					
					if(data.optBoolean("turn_to_login_activity")) {
						if(turnToClass.equals(MainActivity.class)){
							turnToClass = ModuleApiManager.getAuthApi().getLoginActivityClass();
						}else if(turnToClass.equals(LauncherActivity.class)) {
							turnToClass = ModuleApiManager.getAuthApi().getLoginActivityClass();
						}
						action.invoke();
					}
				}
			});
		}else {
			action.invoke();
		}
	}
	
	private void turnToNewActivity(Class<?> cls) {
		// With HAS_COVER set, startWelcomeAnimation is used instead; given a non-null class it
		// also ends in startNewActivity.
		if(ATCompileUtil.ATGlobal.HAS_COVER){
			startWelcomeAnimation(cls);
		}else {
			startNewActivity(cls);
		}
	}
	
	
	private void startNewActivity(final Class<?> cls){
		LogPrint.debug(TAG, "startNewActivity:"+cls.getSimpleName());
		final Intent intent = new Intent(CMBaseApplication.Instance, cls);
		if(bundle == null){
			
		}else {
			// With an appCode extra and a logged-in user, the matching app opens directly, or a
			// toast reports it missing; either way the splash finishes. Logged out, the extras go
			// on to cls so the app can be opened after login. Without appCode, the normal start
			// below runs.
			if(authApi.isLogin()){
				String appCode = bundle.getString("appCode");
				if(appCode!=null){
					AppModel model = AppModel.getByCode(appCode);
					if(model!=null){
						CMBaseApplication.currentActivity = this ;//防止空指针异常打开必要的Activity
						ModuleApiManager.getAppApi().startApp(this, model);
						finish();
						return;
					}else{
						Toast.makeText(this, UITools.getLocaleTextResource(R.string.app_not_exist), Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
				}
			}else {
				String code = bundle.getString("appCode");
				if(code!=null){
					Intent loginIntent = new Intent(this, cls);
					loginIntent.putExtras(bundle);
					startActivity(loginIntent);
					finish();
					return;
				}
			}
		}

		intent.putExtra("isFromSystemLauncher", true);
		// If under 1000 ms have passed since onCreate, the start is delayed by 500 ms. Example:
		// init done 300 ms after launch shows the next screen at about 800 ms.
		if(System.currentTimeMillis() - startTime < 1000){
			BaseApplication.uiHandler.postDelayed(new Runnable(){
	
				@Override
				public void run() {
					startActivity(intent);
				}},500);
		}else{
			startActivity(intent);
		}
		// The splash finishes 5000 ms after this call rather than immediately, so it stays beneath
		// the new activity until then.
		BaseApplication.uiHandler.postDelayed(new Runnable(){

			@Override
			public void run() {
				finish();
			}}, 5000);
	}
	
	
	/**
	 * 是否显示广告
	 */
	private void startWelcomeAnimation(Class<?> clss){
		if(clss != null){
			startNewActivity(clss);
		}else {
			startAdverAnimation();
		}
	}
	
	
	/**
	 * 广告界面
	 */
	private void startAdverAnimation(){
		// Shows the launcher image file in the advert view; once loaded it becomes the background
		// and slideView moves to page 1.
		final ImageView imageView = (ImageView) findViewById(R.id.advert);
		DisplayImageOptions options = new DisplayImageOptions.Builder().build();
		ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(LauncherSync.launcherImagePath), imageView, options, new EmptyImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri,
					android.view.View view, Bitmap loadedImage) 
			{
				imageView.setBackgroundDrawable(new BitmapDrawable(loadedImage));
				slideView.setCurrentItem(1);
			}	
		});
		
		imageView.setAlpha(1);
		// Going from 1.0 to 1.0 keeps the view fully opaque, so the animation acts as a 2000 ms
		// timer whose end opens MainActivity.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 1.0f); 
		alphaAnimation.setDuration(2000);   
		imageView.startAnimation(alphaAnimation);    
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {  
		     @Override   
		     public void onAnimationStart(Animation animation) {      }      
		     @Override   
		     public void onAnimationRepeat(Animation animation){}   
		     @Override   
		     public void onAnimationEnd(Animation animation){
		    	startNewActivity(MainActivity.class);
		    }  
		  }); 
	}
	
	public void showLeftOutAnim()
	{
		// Slides mainIView left by its own width over 400 ms, and fillAfter keeps it at the end
		// position.
		TranslateAnimation animation  = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		animation.setDuration(400);
		animation.setFillAfter(true);
		mainIView.startAnimation(animation);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Handles only the home-page result; missing data or extras are ignored and leave the
		// splash as it is.
		if(requestCode == startPluginActivityCode) {
			if(data == null) {
				return;
			}
			if(data.getExtras() == null) {
				return;
			}
			Bundle bundle = data.getExtras();
			boolean isTurnToNewActivity = bundle.getBoolean("turn_to_new_activity", false);
			boolean isFinishAll = bundle.getBoolean("finish_all_activity", false);
			// turn_to_new_activity resumes the transition to turnToClass and returns, so when both
			// flags are set only the transition runs; otherwise finish_all_activity closes the
			// splash.
			if(isTurnToNewActivity && startPluginActivity)
			{
				if(turnToClass != null) {
					turnToNewActivity(turnToClass);
					return;
				}
			}
			if(isFinishAll)
			{
				finish();
			}
		}
	}
}
