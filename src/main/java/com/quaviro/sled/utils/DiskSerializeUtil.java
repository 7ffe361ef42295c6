/*
 * Stores three "disk guide shown" flags and a share-link page title in a private SharedPreferences
 * file named "disk" followed by the logged-in user's id. Each accessor opens that file on every
 * call, so the values follow whichever user is logged in at that moment. Setters write
 * synchronously with commit.
 */
package com.quaviro.sled.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.module.ModuleApiManager;

public class DiskSerializeUtil {

	private static final String DISK_FIRST_GUIDE = "disk_first_guide";
	private static final String DISK_FIRST_GUIDE2 = "disk_first_guide2";
	private static final String DISK_FIRST_GUIDE3 = "disk_first_guide3";
	public static boolean isShowGuide1 = false;
	public static boolean isShowGuide2 = false;
	public static boolean isShowGuide3 = false;

	private static final String DISK_SHARE_LINK_WEB_PAGE_TITLE = "disk_share_link_web_page_title";

	/**
	 * Looks up the login info on every call, so it needs a logged-in user to be present.
	 */
	private static SharedPreferences getSharedPreferences(){
		return BaseApplication.Instance.getSharedPreferences("disk" + ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), Context.MODE_PRIVATE);
	}

	public static boolean getHasBeenShownDiskGuide(){
		// Returns false when the flag has never been stored.
		return getSharedPreferences().getBoolean(DISK_FIRST_GUIDE,false);
	}

	public static void setHasBeenShownDiskGuide(boolean isShown){
			getSharedPreferences().edit().putBoolean(DISK_FIRST_GUIDE,isShown).commit();
	}

	public static boolean getHasBeenShownDiskGuide2(){
		return getSharedPreferences().getBoolean(DISK_FIRST_GUIDE2,false);
	}

	public static void setHasBeenShownDiskGuide2(boolean isShown){
			getSharedPreferences().edit().putBoolean(DISK_FIRST_GUIDE2,isShown).commit();
	}

	public static boolean getHasBeenShownDiskGuide3(){
		return getSharedPreferences().getBoolean(DISK_FIRST_GUIDE3,false);
	}

	public static void setHasBeenShownDiskGuide3(boolean isShown){
		getSharedPreferences().edit().putBoolean(DISK_FIRST_GUIDE3,isShown).commit();
	}


	public static void setDiskShareLinkWebPageTitle(String title){
		getSharedPreferences().edit().putString(DISK_SHARE_LINK_WEB_PAGE_TITLE,title).commit();
	}

	public static String getDiskShareLinkWebPageTitle(){
		// Returns null when no title has been stored.
		return getSharedPreferences().getString(DISK_SHARE_LINK_WEB_PAGE_TITLE,null);
	}

}
