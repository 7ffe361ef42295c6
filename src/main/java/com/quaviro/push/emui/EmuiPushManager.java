/*
 * EMUI push client: init registers this instance with the message receiver and requests a token,
 * which the receiver later stores through setToken before reporting success. A static flag, set
 * through setting, decides whether the factory creates this manager at all.
 */
package com.quaviro.push.emui;

import android.app.Application;

import com.quaviro.push.AbstractPushManager;
import com.quaviro.push.SystemInfo;
import com.huawei.android.pushagent.api.PushManager;

public class EmuiPushManager extends AbstractPushManager{
	protected String token;
	protected Boolean isPushNotification;
	protected static boolean IS_SETTING_READY = false;
	public static void setting(boolean isSettingReady){
		IS_SETTING_READY = isSettingReady;
	}
	
	public static boolean isSettingReady(){
		return IS_SETTING_READY;
	}
	
	@Override
	public void init(Application application, PushManagerListener listener) {
		super.init(application, listener);
		EmuiPushMsgReceiver.setEmuiPushManager(this);
		PushManager.requestToken(application);
	}
	
	@Override
	public String getPushId() {
		return token;
	}

	@Override
	public String getDeviceOs() {
		return "HUAWEI";
	}

	@Override
	public String getDeviceOsVersion() {
		return SystemInfo.getSystemProperty("ro.build.version.emui",null);
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	@Override
	public boolean isPushNotification(){
		// The version check runs once and is cached in the Boolean field. For example, a version
		// string such as EMUI_3.1 splits to major 3, so push is off. Any parse failure leaves it
		// true.
		if(isPushNotification == null){
			// EMUI versions below 4 do not support push notifications
			boolean isPushNotification = true;
			try
			{
				String deviceOsVersion = getDeviceOsVersion();
				String[] data= deviceOsVersion.split("_");
				String[] vers= data[1].split("\\.");
				int firstVer = Integer.parseInt(vers[0]);
				if(firstVer < 4){
					isPushNotification = false;
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			this.isPushNotification = isPushNotification;
		}
		// The result also requires a stored push id from the base check.
		return isPushNotification && super.isPushNotification();
	}
}
