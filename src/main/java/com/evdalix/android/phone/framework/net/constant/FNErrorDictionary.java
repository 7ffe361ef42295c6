/*
 * Pairs machine-readable error codes with the Chinese messages shown to users for network,
 * initialization, interface, empty-result and key failures. ERROR_KEY and ERROR_KEY_CN are used by
 * ReportBodyUtil.decrypt. It embeds them in a ReturnCode/ReturnMsg fragment when 3DES decryption
 * throws.
 */
package com.evdalix.android.phone.framework.net.constant;

public class FNErrorDictionary {
    public static final String ERROR_NETWORK_NULL = "ERROR_NETWORK_NULL";
    public static final String ERROR_NETWORK_NULL_CN = "网络不通,请设置网络后重试";
    public static final String ERROR_INIT_FAILED = "ERROR_INIT";
    public static final String ERROR_INIT_FAILED_CN = "初始化失败,请先完成初始化接口调用";
    /**
     * This is the only entry that carries a numeric code, held as text, next to a name and a
     * message.
     */
    public static final String ERROR_INIT_FAILED_CODE = "-10";
    public static final String ERROR_INTERFACE = "ERROR_INTERFACE";
    public static final String ERROR_INTERFACE_CN = "接口异常";
    /**
     * The connection and socket codes have no _CN message of their own; the only timeout text here
     * is ERROR_INVOKE_TIME_OUT_CN.
     */
    public static final String ERROR_INVOKE_CONNECT = "ERROR_INVOKE_CONNECT";
    public static final String ERROR_INVOKE_TIME_OUT_CN = "您的网速不太给力噢!";
    public static final String ERROR_INVOKE_SOCKET = "ERROR_INVOKE_SOCKET";
    public static final String ERROR_INVOKE_RESULT_NULL = "ERROR_INVOKE_RESULT_NULL";
    public static final String ERROR_INVOKE_RESULT_NULL_CN = "返回值为空";
    public static final String ERROR_INTERFACE_RESULT_NULL = "ERROR_INTERFACE_RESULT_NULL";
    public static final String ERROR_INTERFACE_RESULT_NULL_CN = "业务接口无返回数据";
    public static final String ERROR_KEY = "ERROR_KEY";
    public static final String ERROR_KEY_CN = "密钥异常";
    public static final String ERROR_FILE_READ = "ERROR_FILE_READ";
}
