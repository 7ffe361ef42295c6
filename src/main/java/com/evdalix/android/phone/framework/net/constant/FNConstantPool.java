/*
 * Holds the network layer's fixed names and codes, plus one shared mutable instance for per-run
 * settings: request URL, timeouts, user account, session ID, key holder and initialization data.
 * Static constants are read directly. The mutable fields are reached through getInstance, which
 * always returns the single object created when the class loads. readResolve maps a deserialized
 * copy back to that same object.
 */
package com.evdalix.android.phone.framework.net.constant;

import com.evdalix.android.phone.framework.net.javabean.InitializationInfo;
import com.evdalix.android.phone.framework.net.util.HNAKey;

public class FNConstantPool {
	public static final String[] DEVICE_TYPE = new String[] { "Android Phone", "Android Pad" };
	public static final String[] DEVICE_TYPE_ID = new String[] { "5", "6" };
	public static final int MIN_HEAP_SIZE = 6291456;
	public static final float HEAP_UTILIZATION = 0.75f;
	public static final String QUERY_DEVICE_INFO = "true";
	public String URL_REQUEST = "";// 请求连接
	public int TIMEOUT_CONNECTION = 20000;// 连接超时
	public int TIMEOUT_SOCKET = 20000;// 等待数据超时
	public String USER_ACCOUNT = "";
	public String SESSION_ID = "";
	public HNAKey HNA_KEY = null;
	public InitializationInfo initializationInfo = null;

	/**
	 * Created eagerly at class load, so getInstance needs no lock or null check.
	 */
	private static FNConstantPool _inst = new FNConstantPool();

	public static FNConstantPool getInstance() {
		return _inst;
	}

	/* 防止单例对象在反序列化时重新生成对象 */
	private Object readResolve() {
		return _inst;
	}

	public static final String METHOD_CHECK_VERSION = "CheckAppVerInfo";
	/**
	 * ReportBodyUtil compares route names against this value to choose a fresh random session ID
	 * and the static-key encryption path instead of the negotiated session keys.
	 */
	public static final String METHOD_INIT = "Init";
	public static final String METHOD_LOGIN = "ADLoginUser";
	public static final String RESPONSE_TYPE_XML = "XML";
	public static final String RESPONSE_TYPE_JSON = "json";

	/**
	 * Result codes are kept as strings, so they are compared as text rather than as numbers.
	 */
	public static final String RESULT_CODE_NULL = "1";
	public static final String RESULT_CODE_FAILED = "-1";
	public static final String RESULT_CODE_SUCCEED = "0";

	public static final String LOGIN_MESSAGE_CN = "LoginMessageCN";
	public static final String LOGIN_DETAIL_CN = "LoginDetailCN";
	public static final String ERROR_TITLE = "警告";
	public static final String MESSAGE_CN = "MessageCN";
	public static final String DETAIL_CN = "DetailCN";
	public static final String SERVER_BUSINESS_OK = "Success";
	public static final String SERVER_OK = "Suc-A-001-0001";
	public static final String ERROR_FILE_MESSAGE = "请将密钥文件正确置于“assets”目录下";
}
