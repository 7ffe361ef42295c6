package com.quaviro.sled.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;

/**
 * Install/upgrade state of the app, worked out when the process starts (addCurVerCount):
 * isNewApp on the first start after install, isNewVersion on the first start of a new version,
 * and how many times this version started before.
 */
public class AppSharedPreferences {
	protected static final String SP_NAME = "AppSharedPreferences";

	public static boolean isNewApp = false;
	public static boolean isNewVersion = false;
	protected static int curVerCount = -1;

	protected static SharedPreferences sp() {
		return BaseApplication.Instance.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/** Counts this start of the current version; call once per process start. */
	public static synchronized void addCurVerCount() {
		SharedPreferences sp = sp();
		int version = AppGlobal.versionCode;
		int lastVersion = sp.getInt("versionCode", -1);
		int count;
		if (lastVersion == -1) {
			isNewApp = true;
			count = 0;
		} else if (lastVersion != version) {
			isNewVersion = true;
			count = 0;
		} else {
			count = sp.getInt("count", 0);
		}
		curVerCount = count;
		sp.edit().putInt("versionCode", version).putInt("count", count + 1).apply();
	}

	/** Starts of the current version before this one (0 on its first start). */
	public static synchronized int getCurVerCount() {
		if (curVerCount >= 0)
			return curVerCount;
		SharedPreferences sp = sp();
		if (sp.getInt("versionCode", -1) != AppGlobal.versionCode)
			return 0;
		return sp.getInt("count", 0);
	}
}
