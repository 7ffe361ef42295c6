package com.quaviro.sled.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetworkUtil {
	public static final String NOT_AVAILABLE_MESSAGE = notAvailableMessage();

	protected static String notAvailableMessage() {
		try {
			return UITools.getLocaleTextResource(com.quaviro.sled.R.string.network_unavailable);
		} catch (Throwable e) {
			return "Network unavailable";
		}
	}

	public enum NetworkState { UNABLE, WIFI, MOBILE, OTHER }

	public static NetworkState getNetworkState(Context context) {
		NetworkInfo info = activeInfo(context);
		if (info == null || !info.isConnected())
			return NetworkState.UNABLE;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return NetworkState.WIFI;
		if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			return NetworkState.MOBILE;
		return NetworkState.OTHER;
	}

	protected static NetworkInfo activeInfo(Context context) {
		if (context == null)
			return null;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm == null ? null : cm.getActiveNetworkInfo();
		} catch (Throwable e) {
			return null;
		}
	}

	public static boolean networkIsAvailable(Context context) {
		return getNetworkState(context) != NetworkState.UNABLE;
	}

	/** Like networkIsAvailable, and tells the user with a toast when there is no network. */
	public static boolean checkNetwork(Context context) {
		boolean available = networkIsAvailable(context);
		if (!available && context != null)
			Toast.makeText(context, NOT_AVAILABLE_MESSAGE, Toast.LENGTH_SHORT).show();
		return available;
	}
}
