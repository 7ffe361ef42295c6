/*
 * Keeps the app's settings, tokens and login state in the private preferences file SP_NAME,
 * reached through one manager from getInstance. Each getter returns its own default when the key
 * is absent, and each setter writes with apply, so a later read in this process sees the new value
 * at once while the disk write finishes in the background. Values of one user or item append its
 * id to a key prefix, such as "loginFlag_" plus the user id. Debug switches and the plugin version
 * live in the second file SP_DEBUG_NAME, reached by static methods with any context, and logout
 * touches only the first file.
 */
package com.quaviro.sled.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quaviro.sled.atcompile.ATCompileUtil;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The app's stored settings and login state (SharedPreferences "SharedPrefManager"). Values that
 * belong to one user take the user id as part of the key.
 */
public class SharedPrefManager {
	public static final String SP_NAME = "SharedPrefManager";
	/** Debug switches kept apart from login state, so logout leaves them. */
	public static final String SP_DEBUG_NAME = "SharedPrefManager_debug";

	/**
	 * Read and replaced only inside the synchronized getInstance.
	 */
	private static SharedPrefManager instance;
	/**
	 * Opened once in the constructor and shared by every getter and setter.
	 */
	protected final SharedPreferences sp;
	protected final Context context;

	/** A stored token and when it expires (milliseconds since 1970, 0 when unknown). */
	public static class Token {
		public String token;
		public long expires;

		public Token(String token, long expires) {
			this.token = token;
			this.expires = expires;
		}

		public boolean isEmpty() {
			return TextUtils.isEmpty(token);
		}
	}

	protected SharedPrefManager(Context context) {
		// The application context is kept when there is one, so the manager does not hold an
		// Activity; a context whose getApplicationContext is null is kept as given.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.sp = this.context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/** One manager per application (made again when the application object changes, as in tests). */
	public static synchronized SharedPrefManager getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// The manager is compared by identity with the application context, so the same
		// application always gets the same manager.
		if (instance == null || instance.context != app)
			instance = new SharedPrefManager(context);
		return instance;
	}

	/**
	 * These helpers open a new editor per call, so each put is its own apply; methods that must
	 * store two keys together build one editor themselves.
	 */
	protected String getString(String key, String def) {
		return sp.getString(key, def);
	}

	protected void putString(String key, String value) {
		sp.edit().putString(key, value).apply();
	}

	protected boolean getBool(String key, boolean def) {
		return sp.getBoolean(key, def);
	}

	protected void putBool(String key, boolean value) {
		sp.edit().putBoolean(key, value).apply();
	}

	// ---- tokens ----

	public Token getAccessToken() {
		// A missing token reads as "" with expiry 0, so isEmpty is true.
		return new Token(getString("accessToken", ""), sp.getLong("accessTokenExpires", 0));
	}

	public void saveAccessToken(String token, long expires) {
		// Token and expiry go in one edit, so they are applied together.
		sp.edit().putString("accessToken", token).putLong("accessTokenExpires", expires).apply();
	}

	public boolean isEmptyAccessToken() {
		return getAccessToken().isEmpty();
	}

	public Token getRefreshToken() {
		return new Token(getString("refreshToken", ""), sp.getLong("refreshTokenExpires", 0));
	}

	public void saveRefreshToken(String token, long expires) {
		sp.edit().putString("refreshToken", token).putLong("refreshTokenExpires", expires).apply();
	}

	public boolean isEmptyRefreshToken() {
		return getRefreshToken().isEmpty();
	}

	public String getTgtToken() {
		return getString("tgtToken", "");
	}

	public void saveTgtToken(String token) {
		putString("tgtToken", token);
	}

	public String getCipherToken() {
		return getString("cipherToken", "");
	}

	public void saveCipherToken(String token) {
		putString("cipherToken", token);
	}

	public ATCompileUtil.AuthType getAuthType() {
		String name = getString("authType", ATCompileUtil.AuthType.DEFAULT.name());
		// A stored name that no longer matches an AuthType constant makes valueOf throw, and the
		// setting falls back to DEFAULT.
		try {
			return ATCompileUtil.AuthType.valueOf(name);
		} catch (Exception e) {
			return ATCompileUtil.AuthType.DEFAULT;
		}
	}

	public void saveAuthType(ATCompileUtil.AuthType authType) {
		// A null type is stored as DEFAULT's name, so getAuthType reads back DEFAULT.
		putString("authType", authType == null ? ATCompileUtil.AuthType.DEFAULT.name() : authType.name());
	}

	// ---- login ----

	public String getLoginAutoLogin() {
		// "0" is the default, and logout writes "0" back, so both read the same.
		return getString("loginAutoLogin", "0");
	}

	public void setLoginAutoLogin(String autoLogin) {
		putString("loginAutoLogin", autoLogin);
	}

	public String getLoginUserId() {
		return getString("loginUserId", "");
	}

	public void setLoginUserId(String userId) {
		putString("loginUserId", userId);
	}

	public String getLoginName() {
		return getString("loginName", "");
	}

	public void setLoginName(String name) {
		putString("loginName", name);
	}

	public String getLoginPwd() {
		return getString("loginPwd", "");
	}

	public void setLoginPwd(String pwd) {
		putString("loginPwd", pwd);
	}

	public String getRememberName() {
		return getString("rememberName", "");
	}

	public void setRememberName(String name) {
		putString("rememberName", name);
	}

	public String getLastLoginName() {
		// When lastLoginName was never stored, the rememberName value is returned instead.
		return getString("lastLoginName", getRememberName());
	}

	public void setLastLoginName(String name) {
		putString("lastLoginName", name);
	}

	/** The device-binding flag the server gave at the user's last login ("" when none). */
	public String getLoginFlag(String userId) {
		// The user id is joined by string concatenation, so a null id gives the key
		// "loginFlag_null".
		return getString("loginFlag_" + userId, "");
	}

	public void setLoginFlag(String userId, String flag) {
		putString("loginFlag_" + userId, flag);
	}

	public String getPermissionInfo() {
		return getString("permissionInfo", "");
	}

	public void setPermissionInfo(String permissionInfo) {
		putString("permissionInfo", permissionInfo);
	}

	public boolean isAdmin() {
		return getBool("isAdmin", false);
	}

	public void setIsAdmin(boolean admin) {
		putBool("isAdmin", admin);
	}

	public boolean getIsApnsForceLogin() {
		return getBool("isApnsForceLogin", false);
	}

	public void setIsApnsForceLogin(boolean force) {
		putBool("isApnsForceLogin", force);
	}

	/** Forgets the session: tokens, auto login, password and admin flag (the login name stays). */
	public void logout() {
		// All removals are in one editor and applied together. permissionInfo is removed as well,
		// and loginAutoLogin is set to "0" rather than removed. Keys such as loginUserId,
		// rememberName, lastLoginName, eCode and every per-user key are kept.
		sp.edit().remove("accessToken").remove("accessTokenExpires").remove("refreshToken").remove("refreshTokenExpires")
				.remove("tgtToken").remove("cipherToken").putString("loginAutoLogin", "0").remove("loginPwd")
				.remove("isAdmin").remove("permissionInfo").apply();
	}

	// ---- enterprise ----

	public String getECode() {
		return getString("eCode", "");
	}

	public void saveECode(String eCode) {
		putString("eCode", eCode);
	}

	public String getEName() {
		return getString("eName", "");
	}

	public void saveEName(String eName) {
		putString("eName", eName);
	}

	public boolean getEnterpriseUIHasChange(Context context, String userId) {
		return getBool("enterpriseUIHasChange_" + userId, false);
	}

	public void setEnterpriseUIHasChange(Context context, boolean changed, String userId) {
		putBool("enterpriseUIHasChange_" + userId, changed);
	}

	public boolean getChangedEnterpriseFlag(String userId) {
		return getBool("changedEnterprise_" + userId, false);
	}

	public void setChangedEnterpriseFlag(String userId, boolean changed) {
		putBool("changedEnterprise_" + userId, changed);
	}

	public int getLastAppVersion(String userId) {
		// 0 until a version code has been stored for that user.
		return sp.getInt("lastAppVersion_" + userId, 0);
	}

	public void setLastAppVersion(String userId, int versionCode) {
		sp.edit().putInt("lastAppVersion_" + userId, versionCode).apply();
	}

	// ---- what the sync service loads (all on unless switched off) ----

	public boolean getUserData() { return getBool("syncUserData", true); }
	/**
	 * These flags default to true, so a fresh install loads every kind of data until a flag is
	 * switched off.
	 */
	public void setUserData(boolean b) { putBool("syncUserData", b); }
	public boolean getOrgData() { return getBool("syncOrgData", true); }
	public void setOrgData(boolean b) { putBool("syncOrgData", b); }
	public boolean getGroupData() { return getBool("syncGroupData", true); }
	public void setGroupData(boolean b) { putBool("syncGroupData", b); }
	public boolean getServiceData() { return getBool("syncServiceData", true); }
	public void setServiceData(boolean b) { putBool("syncServiceData", b); }
	public boolean getAppData() { return getBool("syncAppData", true); }
	public void setAppData(boolean b) { putBool("syncAppData", b); }
	public boolean getBlogData() { return getBool("syncBlogData", true); }
	public void setBlogData(boolean b) { putBool("syncBlogData", b); }

	// ---- notification and chat settings ----

	public boolean getChatMsgState() {
		return getBool("chatMsgState", true);
	}

	public void setChatMsgState(boolean on) {
		putBool("chatMsgState", on);
	}

	public boolean getSysNotifyState() {
		return getBool("sysNotifyState", true);
	}

	public void setSysNotifyState(boolean on) {
		putBool("sysNotifyState", on);
	}

	public boolean getDynamicRemind() {
		return getBool("dynamicRemind", true);
	}

	public void setDynamicRemind(boolean on) {
		putBool("dynamicRemind", on);
	}

	public boolean getaPeople() {
		return getBool("aPeople", true);
	}

	public void setaPeople(boolean on) {
		putBool("aPeople", on);
	}

	public int getDynamicCommentNum(String key) {
		// Each key has its own counter, 0 until set.
		return sp.getInt("dynamicCommentNum_" + key, 0);
	}

	public void setDynamicCommentNum(String key, int num) {
		sp.edit().putInt("dynamicCommentNum_" + key, num).apply();
	}

	public int getDynamicMentionNum(String key) {
		return sp.getInt("dynamicMentionNum_" + key, 0);
	}

	public void setDynamicMentionNum(String key, int num) {
		sp.edit().putInt("dynamicMentionNum_" + key, num).apply();
	}

	public String getPushId() {
		return getString("pushId", "");
	}

	public void setPushId(String pushId) {
		putString("pushId", pushId);
	}

	/** Pin order of a conversation (larger first), 0 when not pinned. */
	public long getTalkWithIdTopOrder(String talkWithId) {
		return sp.getLong("topOrder_" + talkWithId, 0);
	}

	public void setTalkWithIdTopOrder(String talkWithId, long order) {
		// An order of 0 or below removes the key, so getTalkWithIdTopOrder returns 0 again and
		// unpinned conversations leave no entry behind.
		if (order <= 0)
			sp.edit().remove("topOrder_" + talkWithId).apply();
		else
			sp.edit().putLong("topOrder_" + talkWithId, order).apply();
	}

	/** Chat text size level of a user (1 standard). */
	public int getTextSize(String userId) {
		return sp.getInt("textSize_" + userId, 1);
	}

	public void setTextSize(String userId, int size) {
		sp.edit().putInt("textSize_" + userId, size).apply();
	}

	/** The language the user picked, Locale.ROOT when none was picked (follow the system). */
	public Locale getStoreLanguage() {
		String tag = getString("storeLanguage", "");
		if (TextUtils.isEmpty(tag))
			return Locale.ROOT;
		// The tag is the Locale.toString form: "zh_CN" gives language "zh" and country "CN", "en"
		// gives the language alone, and a third part such as a variant is dropped.
		String[] parts = tag.split("_");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	public void setStoreLanguage(Locale locale) {
		// Null or ROOT is stored as "", which getStoreLanguage turns back into Locale.ROOT.
		putString("storeLanguage", locale == null || Locale.ROOT.equals(locale) ? "" : locale.toString());
	}

	public void saveHasSettingBlogLabel(String userId, boolean has) {
		putBool("hasSettingBlogLabel_" + userId, has);
	}

	public boolean getHasSettingBlogLabel(String userId) {
		return getBool("hasSettingBlogLabel_" + userId, false);
	}

	// ---- groups the user has left ----

	public Set<String> getInvalidGroupIds() {
		// A copy is returned because the set from getStringSet must not be changed; callers and
		// the save methods below can then change theirs freely.
		return new HashSet<>(sp.getStringSet("invalidGroupIds", new HashSet<String>()));
	}

	public void saveInvalidGroupId(String groupId) {
		Set<String> ids = getInvalidGroupIds();
		ids.add(groupId);
		// A new set instance is written with the added id; adding an id already present writes the
		// same contents again.
		sp.edit().putStringSet("invalidGroupIds", ids).apply();
	}

	public void removeInvalidGroupId(String groupId) {
		Set<String> ids = getInvalidGroupIds();
		// Only writes when the id was in the set.
		if (ids.remove(groupId))
			sp.edit().putStringSet("invalidGroupIds", ids).apply();
	}

	public boolean isInvalidGroupId(String groupId) {
		return getInvalidGroupIds().contains(groupId);
	}

	// ---- app lock ----

	public String getLockScreenPwd() {
		return getString("lockScreenPwd", "");
	}

	public void setLockScreenPwd(String pwd) {
		putString("lockScreenPwd", pwd);
	}

	/**
	 * A password kept by the older lock screen (preferences "LockScreen", key "pwd"); null when there
	 * is none. removeOldLockScreenPwd moves it out of the old storage once it is taken over.
	 */
	public String checkOldLockScreenPwd() {
		// The old password lives in its own file, apart from SP_NAME, so it is read with a
		// separate handle.
		SharedPreferences old = context.getSharedPreferences("LockScreen", Context.MODE_PRIVATE);
		return old.getString("pwd", null);
	}

	public void removeOldLockScreenPwd() {
		// Only the "pwd" key is removed; the "LockScreen" file itself stays.
		context.getSharedPreferences("LockScreen", Context.MODE_PRIVATE).edit().remove("pwd").apply();
	}

	public boolean isEnableGestureLock() {
		return getBool("enableGestureLock", false);
	}

	public void setEnableGestureLock(boolean enable) {
		putBool("enableGestureLock", enable);
	}

	public boolean isEnableFaceLock() {
		return getBool("enableFaceLock", false);
	}

	public void setEnableFaceLock(boolean enable) {
		putBool("enableFaceLock", enable);
	}

	public boolean isCommunicationModeEnable() {
		return getBool("communicationMode", false);
	}

	public void setCommunicationModeEnable(boolean enable) {
		putBool("communicationMode", enable);
	}

	// ---- debug switches and plugin state (process wide) ----

	protected static SharedPreferences debugSp(Context context) {
		// A separate file opened from the given context, so these values do not depend on the
		// manager instance and logout leaves them untouched.
		return context.getSharedPreferences(SP_DEBUG_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isHttpRecordEnable(Context context) {
		return debugSp(context).getBoolean("httpRecord", false);
	}

	public static void setHttpRecordEnable(Context context, boolean enable) {
		debugSp(context).edit().putBoolean("httpRecord", enable).apply();
	}

	public static boolean isIgnoreCerVerificationEnable(Context context) {
		return debugSp(context).getBoolean("ignoreCerVerification", false);
	}

	public static void setIgnoreCerVerificationEnable(Context context, boolean enable) {
		debugSp(context).edit().putBoolean("ignoreCerVerification", enable).apply();
	}

	public static boolean isLogcatRecordEnable(Context context) {
		return debugSp(context).getBoolean("logcatRecord", false);
	}

	public static void setLogcatRecordEnable(Context context, boolean enable) {
		debugSp(context).edit().putBoolean("logcatRecord", enable).apply();
	}

	/** Plugins were installed from the assets for this app version. */
	public boolean isRePluginInited(Context context, String versionName) {
		// True only when a version was saved and equals versionName: stored "2.1" and asked "2.2"
		// gives false until saveRePluginIsInited stores "2.2"; a null versionName gives false.
		return versionName != null && versionName.equals(debugSp(context).getString("rePluginInitedVersion", null));
	}

	public static void saveRePluginIsInited(Context context, String versionName) {
		// Overwrites the version saved before, so only the latest version counts as installed.
		debugSp(context).edit().putString("rePluginInitedVersion", versionName).apply();
	}
}
