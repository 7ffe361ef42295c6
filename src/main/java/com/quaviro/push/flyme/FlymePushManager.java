/*
 * Connects the app to the Meizu push SDK using credentials held in static fields, and reports a
 * fixed OS name plus the build display id. Callers store credentials with setting and may check
 * them with isSettingReady before calling init, which passes those static values straight to
 * PushManager.register.
 */
package com.quaviro.push.flyme;

import android.app.Application;
import android.text.TextUtils;

import com.quaviro.push.AbstractPushManager;
import com.quaviro.push.SystemInfo;
import com.meizu.cloud.pushsdk.PushManager;

public class FlymePushManager extends AbstractPushManager {
 
	protected static String APP_ID;
	protected static String APP_KEY;
	
	public static void setting(String appId, String appKey){
		APP_ID = appId;
		APP_KEY = appKey;
	}

	public static boolean isSettingReady(){
		// Both values must be non-empty, so a null or "" in either one keeps this false.
		if(!TextUtils.isEmpty(APP_ID) && !TextUtils.isEmpty(APP_KEY)){
			return true;
		}
		return false;
	}

	@Override
	public void init(Application application, PushManagerListener listener) {
		super.init(application, listener);
		// This instance is handed to FlymePushMsgReceiver before the SDK registration call is
		// made.
		FlymePushMsgReceiver.setFlymePushManager(this);
		PushManager.register(application, APP_ID, APP_KEY);
	}

	@Override
	public String getPushId() {
		return PushManager.getPushId(application);
	}
	
	@Override
	public String getDeviceOs() {
		return "FLYME";
	}
	@Override
	public String getDeviceOsVersion() {
		return SystemInfo.getSystemProperty("ro.build.display.id", null);
	}

	@Override
	public boolean isPushNotification() {
		return true;
	}
	
}
