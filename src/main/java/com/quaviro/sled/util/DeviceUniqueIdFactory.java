package com.quaviro.sled.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * A stable id of this device for the server: made once (from ANDROID_ID, or a random UUID when
 * there is none) and kept in the app's preferences so it survives restarts.
 */
public class DeviceUniqueIdFactory {
	protected static final String SP_NAME = "DeviceUniqueId";
	private static String deviceId;
	private static String deviceId2;

	public static synchronized String generateDeviceUniqueId(Context context) {
		if (deviceId != null)
			return deviceId;
		SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		String id = sp.getString("deviceId", null);
		if (TextUtils.isEmpty(id)) {
			String androidId = null;
			try {
				androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Throwable ignored) {
			}
			String seed = TextUtils.isEmpty(androidId) || "9774d56d682e549c".equals(androidId)
					? UUID.randomUUID().toString() : androidId + Build.SERIAL + Build.MODEL;
			id = MD5Util.strToMd5(seed);
			sp.edit().putString("deviceId", id).apply();
		}
		deviceId = id;
		return id;
	}

	/** A second id form: a random UUID kept in preferences (independent of hardware ids). */
	public static synchronized String generateDeviceUniqueId2(Context context) {
		if (deviceId2 != null)
			return deviceId2;
		SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		String id = sp.getString("deviceId2", null);
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			sp.edit().putString("deviceId2", id).apply();
		}
		deviceId2 = id;
		return id;
	}

	/** The IMEI, "" when the phone-state permission is missing or the system gives none. */
	@SuppressWarnings("MissingPermission")
	public static String getImeiId(Context context) {
		try {
			if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
				return "";
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm == null ? null : tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Throwable e) {
			return "";
		}
	}

	public static String getPhoneModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
