/*
 * Registers the app with the Xiaomi push SDK using statically configured credentials, and exposes
 * the registration id once MiuiPushMsgReceiver reports it. setting must come before init, since
 * init passes APP_ID and APP_KEY straight to registerPush. init also hands this instance to the
 * receiver, whose successful register result calls setRegId and then onInitSuccess.
 */
package com.quaviro.push.miui;

import android.app.Application;
import android.text.TextUtils;

import com.quaviro.push.AbstractPushManager;
import com.quaviro.push.SystemInfo;
import com.xiaomi.mipush.sdk.MiPushClient;

public class MiuiPushManager extends AbstractPushManager {

	protected static String APP_ID;
	protected static String APP_KEY;

	public static void setting(String appId, String appKey){
		APP_ID = appId;
		APP_KEY = appKey;
	}
	public static boolean isSettingReady(){
		if(!TextUtils.isEmpty(APP_ID) && !TextUtils.isEmpty(APP_KEY)){
			return true;
		}
		return false;
	}
	

	/**
	 * This stays null until the receiver's successful register callback arrives, and getPushId
	 * returns it as is.
	 */
	protected String regId;

	@Override
	public void init(Application application, PushManagerListener listener) {
		super.init(application, listener);
		MiuiPushMsgReceiver.setMiuiPushManager(this);
		MiPushClient.registerPush(application, APP_ID, APP_KEY);
	}
	@Override
	public void clearNotification() {
		MiPushClient.clearNotification(application);
	}
	
	@Override
	public String getPushId() {
		return regId;
	}

	@Override
	public boolean isPushNotification() {
		return true;
	}

	@Override
	public String getDeviceOs() {
		return "XIAOMI";
	}
	@Override
	public String getDeviceOsVersion() {
		String deviceOsVersion = null;
		// Any Throwable from the property read is printed, and the method then returns null.
		try {
			deviceOsVersion = SystemInfo.getSystemProperty("ro.build.version.incremental", null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return deviceOsVersion;
	}
	
	public void setRegId(String regId) {
		this.regId = regId;
	}

}
