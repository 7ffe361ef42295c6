package bingo.touch.link;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Which light apps are installed (per app, and per app and version), and each app's own info store
 * (id, versionName, versionCode, appPath, appName, startPage).
 */
public class BTSharedPreferences {
	private static final String INSTALLED = "bt_installed_apps";
	private static final String APP_INFO_PREFIX = "bt_app_info_";

	protected static SharedPreferences installed(Context context) {
		return context.getSharedPreferences(INSTALLED, Context.MODE_PRIVATE);
	}

	private static String key(String appId, String versionCode) {
		return appId + "@" + versionCode;
	}

	public static void installedApp(Context context, String appId, String versionCode) {
		installed(context).edit().putBoolean(key(appId, versionCode), true).commit();
	}

	public static void installedAppIngoreVersionCode(Context context, String appId) {
		installed(context).edit().putBoolean(appId, true).commit();
	}

	public static void uninstalledApp(Context context, String appId, String versionCode) {
		installed(context).edit().remove(key(appId, versionCode)).commit();
	}

	public static void uninstalledAppIngoreVersionCode(Context context, String appId) {
		installed(context).edit().remove(appId).commit();
	}

	/** Whether some version of the app is installed. */
	public static boolean checkExistApp(Context context, String appId) {
		return appId != null && installed(context).getBoolean(appId, false);
	}

	/** Whether exactly this version of the app is installed. */
	public static boolean checkExistApp(Context context, String appId, String versionCode) {
		return appId != null && installed(context).getBoolean(key(appId, versionCode), false)
				&& installed(context).getBoolean(appId, false);
	}

	public static SharedPreferences getAppInfoSharedPreferences(Context context, String appId) {
		return context.getSharedPreferences(APP_INFO_PREFIX + appId, Context.MODE_PRIVATE);
	}
}
