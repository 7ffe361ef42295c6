package bingo.touch.newcore.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the light-app engine kept in the app's preferences.
 */
public class SharedPreferencesUtils {
	private static final String PREFS = "bingotouch_settings";
	private static final String KEY_HTTP_URL_PREFIX = "httpUrlPrefix";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Where relative page URLs are resolved (e.g. a debug server or the packaged www folder). */
	public static String getHttpUrlPrefix(Context context, String defaultValue) {
		return prefs(context).getString(KEY_HTTP_URL_PREFIX, defaultValue);
	}

	public static void setHttpUrlPrefix(Context context, String prefix) {
		prefs(context).edit().putString(KEY_HTTP_URL_PREFIX, prefix).apply();
	}
}
