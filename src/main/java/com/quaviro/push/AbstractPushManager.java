/*
 * Base for vendor push clients: init stores the application and a listener, and subclasses report
 * their outcome through onInitSuccess or onInitFail, which forward to the listener only when one
 * was given. init must run before clearNotification or isPushNotification, because both read the
 * stored application.
 */
package com.quaviro.push;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.quaviro.sled.util.SharedPrefManager;

public abstract class AbstractPushManager {
	protected Application application;
	protected PushManagerListener listener;
	
	public interface PushManagerListener{
		void onInitSuccess();
		void onInitFail();
	}
	
	public void init(Application application,PushManagerListener listener){
		this.application = application;
		this.listener = listener;
	}
	
	public void onInitSuccess(){
		if(listener != null)listener.onInitSuccess();
	}
	
	public void onInitFail(){
		if(listener != null)listener.onInitFail();
	}
	
	public void clearNotification(){
		((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
	
	public abstract String getPushId();
	
	public abstract String getDeviceOs();
	
	public abstract String getDeviceOsVersion();
	
	/**
	 * True only when the shared preferences hold a non-empty push id; null counts as empty.
	 */
	public boolean isPushNotification(){
		return !TextUtils.isEmpty(SharedPrefManager.getInstance(application).getPushId());
	}
}
