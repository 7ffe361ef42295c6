/*
 * Builds outgoing request bodies and encrypts and decrypts their payloads. getPostBody gathers the
 * session ID, account, package name and app info, passes the session ID, app info and parameters
 * through encryptParams, and returns a PostBody; decryptParams reverses responses. Keys depend on
 * the phase. The Init route, or INVOKE_INIT for responses, uses keys from HNAKey, which are first
 * AES-decrypted with mKey. Later calls use the session keys and cipher names stored in
 * InitializationInfo, so Init data must exist before other routes can encrypt. The device ID, app
 * version and package name are cached in static fields after the first non-empty lookup.
 */
package com.evdalix.android.phone.framework.net.report;

import android.content.Context;
import android.text.TextUtils;

import com.evdalix.android.phone.framework.net.constant.FNConstantPool;
import com.evdalix.android.phone.framework.net.constant.FNErrorDictionary;
import com.evdalix.android.phone.framework.net.encryanddecry.AESHelper;
import com.evdalix.android.phone.framework.net.encryanddecry.DES3Helper;
import com.evdalix.android.phone.framework.net.javabean.InitializationInfo;
import com.evdalix.android.phone.framework.net.util.FrameworkNetConfig;
import com.evdalix.android.phone.framework.net.util.FrameworkNetUtil;
import com.evdalix.android.phone.framework.net.util.HNAKey;
import com.evdalix.android.phone.framework.net.util.MyLog;

import java.util.UUID;

public class ReportBodyUtil {
	/**
	 * Callers pass this value to decryptParams to select the Init response keys; any other int
	 * selects the session keys.
	 */
	private static final int INVOKE_INIT = 1;
	/**
	 * AES key that unwraps the public and private keys read from HNAKey before they are used.
	 */
	public static final String mKey = "<STATIC_KEY_PLACEHOLDER>";
	/**
	 * These caches start empty, and an empty lookup result leaves them empty, so the lookup is
	 * repeated on the next call.
	 */
	protected static String mDeviceID = "";
	protected static String mAppID = "";
	protected static String mAppVersion = "";

	public static PostBody getPostBody(Context context, String routeName, String reponseType, String parameter) {
		PostBody pb = new PostBody();
		String sessionID = "";
		// Init has no session yet, so it sends a random UUID as its session ID; other routes reuse
		// the ID stored from initialization.
		if (FNConstantPool.METHOD_INIT.equals(routeName)) {
			sessionID = UUID.randomUUID().toString();
		} else {
			InitializationInfo info = FrameworkNetConfig.getInitializationInfo(context);
			sessionID = info.getSessionID();// 单点登录返回SessionID
		}

		// The session ID is always encrypted with the Init route's static key, even on later
		// routes, then wrapped in a SessionID element; an empty ID gives
		// "<SessionID></SessionID>".
		pb.setWSHeader("<SessionID>" + (TextUtils.isEmpty(sessionID) ? "" : encryptParams(context, FNConstantPool.METHOD_INIT, sessionID)) + "</SessionID>");
		pb.setRouteName(routeName);// 接口后缀名称
		pb.setUserAccount(FrameworkNetConfig.getUserAccount());// 用户帐号
		pb.setAppID(getAppID(context));// 应用包名
		pb.setResponseType(reponseType);// 后台返回的数据是xml还是json
		// 参数加密
		String info = getAppinfo(context);
		// App info and parameters are encrypted under the route's own key: the static key for
		// Init, the session c2s key afterwards.
		pb.setAppInfo(TextUtils.isEmpty(info)?"":encryptParams(context, routeName, info));// 应用信息

		pb.setParameters(TextUtils.isEmpty(parameter) ? "" : encryptParams(context, routeName, parameter));// 业务参数
		return pb;
	}

	/** 封装参数 */
	protected static String getParameters(Context context, String[] keys, String[] values, boolean isEncode) {
		// Builds <Parameters><k>v</k>...</Parameters> with each value HTML-escaped and each key
		// inserted as is; values needs at least keys.length entries. For example, keys {"a"} and
		// values {"x<y"} give <Parameters><a>x&lt;y</a></Parameters>. When isEncode is true, the
		// result is also passed through FrameworkNetUtil.formatXml2Html.
		String parameters = "<Parameters>";
		for (int i = 0; i < keys.length; i++) {
			parameters = parameters.concat("<").concat(keys[i]).concat(">").concat(TextUtils.htmlEncode(values[i])).concat("</").concat(keys[i]).concat(">");

		}
		parameters = parameters.concat("</Parameters>");
		return isEncode ? FrameworkNetUtil.formatXml2Html(parameters) : parameters;
	}

	protected static String getDeviceID(Context context) {
		if (TextUtils.isEmpty(mDeviceID)) {
			mDeviceID = FrameworkNetUtil.getDeviceID(context);
		}
		return mDeviceID;
	}

	protected static String getAppVersion(Context content) {
		if (TextUtils.isEmpty(mAppVersion)) {
			mAppVersion = FrameworkNetUtil.getAppVersion(content);
		}
		return mAppVersion;
	}

	protected static String getAppID(Context content) {
		if (TextUtils.isEmpty(mAppID)) {
			// The package name serves as the app ID.
			mAppID = content.getPackageName();
		}
		return mAppID;
	}

	/**
	 * 加密参数
	 * 
	 * @param context
	 * @param routeName
	 * @param content
	 * @return
	 */
	public static String encryptParams(Context context, String routeName, String content) {
		String parameter = "";
		String key = "";
		int isInit = 0;
		HNAKey hna = null;
		if (FNConstantPool.METHOD_INIT.equals(routeName)) {
			if (isInit == 0) {// 未初始化，静态密钥
				hna = FrameworkNetConfig.getHNAKey(context);
			}
			// The stored public key is AES-encrypted with mKey and is unwrapped on every call, and
			// the cipher is named by getRequestType. An empty stored key gives an empty key string
			// to the cipher.
			key = TextUtils.isEmpty(hna.getPublicKey1()) ? "" : AESHelper.decrypt(hna.getPublicKey1(), ReportBodyUtil.mKey);
			parameter = encrypt(hna.getRequestType(), key, content);
		} else {
			InitializationInfo info = FrameworkNetConfig.getInitializationInfo(context);
			// With no initialization data stored, the result is an empty string rather than an
			// exception.
			if (info == null) {
				return "";
			}
			key = info.getC2sKey();
			parameter = encrypt(info.getC2sType(), key, content);
		}
		return parameter;
	}

	/**
	 * Picks the cipher by type name, ignoring case. DES3Helper takes (key, content) but AESHelper
	 * takes (content, key), so keep the argument orders as they are. If 3DES throws, a fixed
	 * ReturnMsg fragment is returned in place of ciphertext; an unknown type gives "".
	 */
	private static String encrypt(String c2sType, String key, String content) {
		String parameter = "";
		if (c2sType.equalsIgnoreCase("3DES")) {// 3Des加密
			try {
				parameter = DES3Helper.encrypt(key, content);
			} catch (Exception e) {
				e.printStackTrace();
				return "<ReturnMsg>密钥异常</ReturnMsg>";
			}
		} else if (c2sType.equalsIgnoreCase("AES")) {// AES加密
			parameter = AESHelper.encrypt(content, key);
		}
		return parameter;
	}

	/**
	 * 解密参数
	 * 
	 * @param context
	 * @param invokeKey
	 * @param content
	 * @return
	 */
	public static String decryptParams(Context context, int invokeKey, String content) {
		String parameter = "";
		String key = "";
		int isInit = 0;
		HNAKey hna = null;
		if (INVOKE_INIT == invokeKey) {
			if (isInit == 0) {// 未初始化，静态密钥
				hna = FrameworkNetConfig.getHNAKey(context);
			}
			// The response path mirrors encryption: it uses the private key unwrapped with mKey
			// and the cipher named by getResponseType.
			key = TextUtils.isEmpty(hna.getPrivateKey1()) ? "" : AESHelper.decrypt(hna.getPrivateKey1(), ReportBodyUtil.mKey);
			parameter = decrypt(hna.getResponseType(), key, content);

		} else {
			InitializationInfo info = FrameworkNetConfig.getInitializationInfo(context);
			if (info == null) {
				return "";
			}
			key = info.getS2cKey();
			parameter = decrypt(info.getS2cType(), key, content);
		}
		// An empty result and the literal text "null", in any letter case, both come back as "".
		return !TextUtils.isEmpty(parameter)&&!parameter.equalsIgnoreCase("null")?parameter:"";
	}

	/**
	 * Uses the same cipher selection as encrypt. If 3DES throws, it returns a ReturnCode/ReturnMsg
	 * fragment carrying ERROR_KEY and ERROR_KEY_CN in place of plaintext.
	 */
	private static String decrypt(String s2cType, String key, String content) {
		String parameter = "";
		if (s2cType.equalsIgnoreCase("3DES")) {
			MyLog.i("-->3DES<--");
			try {
				parameter = DES3Helper.decrypt(key, content);
			} catch (Exception e) {
				e.printStackTrace();
				return "<ReturnCode>" + FNErrorDictionary.ERROR_KEY + "</ReturnCode><ReturnMsg>" + FNErrorDictionary.ERROR_KEY_CN + "</ReturnMsg>";
			}
		} else if (s2cType.equalsIgnoreCase("AES")) {
			parameter = AESHelper.decrypt(content, key);
		}
		return parameter;
	}

	/** 报文体中的<AppInfo></AppInfo> */
	public static String getAppinfo(Context context) {
		// Builds the AppInfo element from the platform type (first entry of getDevcieName), the
		// app version and the device ID. It calls FrameworkNetUtil directly each time rather than
		// using the cached getters above.
		StringBuilder sb = new StringBuilder();
		sb.append("<AppInfo>");
		sb.append("<PlatformType>").append(FrameworkNetUtil.getDevcieName(context)[0]).append("</PlatformType>");
		sb.append("<AppVersion>").append(FrameworkNetUtil.getAppVersion(context)).append("</AppVersion>");
		sb.append("<DeviceID>").append(FrameworkNetUtil.getDeviceID(context)).append("</DeviceID>");
		sb.append("</AppInfo>");
		return sb.toString();
	}
}
