/*
 * Static front over the FNConstantPool singleton: each setter writes one pool field and the
 * matching getter reads it back, so values set here are shared across the process. getHNAKey also
 * loads the key from the assets and caches it in the pool on first use.
 */
package com.evdalix.android.phone.framework.net.util;

import android.content.Context;

import com.evdalix.android.phone.framework.net.constant.FNConstantPool;
import com.evdalix.android.phone.framework.net.javabean.InitializationInfo;
import com.evdalix.android.phone.framework.net.widget.CommonDialog;

/**
 * <p>网络框架配置类</p>
 */
public class FrameworkNetConfig {
    private static FrameworkNetConfig instance = new FrameworkNetConfig();

    public static FrameworkNetConfig getInstance() {
        return instance;
    }

    private Object readResolve() {
        return instance;
    }

    /**
     * 获取HNAKey，首次调用时从assets中的密钥文件解析
     *
     * @param context 上下文对象
     * @return HNAKey
     */
    public static HNAKey getHNAKey(Context context) {
        // Lazy load: the asset text is parsed once and the key cached in the pool. When the read
        // yields "ERROR_FILE_READ" (any case), a warning dialog is created, null is returned and
        // nothing is cached, so the next call tries again.
        if (FNConstantPool.getInstance().HNA_KEY == null) {
            String content = FrameworkNetUtil.getFromAssets(context);

            if (content.equalsIgnoreCase("ERROR_FILE_READ")) {
                new CommonDialog(context, "警告", "请将密钥文件正确置于“assets”目录下");
                return null;
            }
            FNConstantPool.getInstance().HNA_KEY = HNAXmllParserUtil.getHNAKey(content);
        }
        return FNConstantPool.getInstance().HNA_KEY;
    }

    /**
     * 设置请求地址
     *
     * @param requestUrl 网络框架请求地址
     */
    public static void setRequestURL(String requestUrl) {
        // The stored URL always ends with "/PlatformBase": passing "base" stores
        // "base/PlatformBase". RequsetMessage copies this value when its class is first
        // initialized, so it must be set before then.
        FNConstantPool.getInstance().URL_REQUEST = requestUrl + "/PlatformBase";
    }

    /**
     * 获取请求网络框架地址
     */
    public static String getRequestURL() {
        return FNConstantPool.getInstance().URL_REQUEST;
    }

    /**
     * 设置连接超时时间
     *
     * @param time 连接超时时间
     */
    public static void setConnectionTimeout(int time) {
        FNConstantPool.getInstance().TIMEOUT_CONNECTION = time;
    }

    /**
     * 获取连接超时时间
     */
    public static int getConnectionTimeout() {
        return FNConstantPool.getInstance().TIMEOUT_CONNECTION;
    }

    /**
     * 设置数据接收超时时间
     *
     * @param time 数据接收超时时间
     */
    public static void setSocketTimeout(int time) {
        FNConstantPool.getInstance().TIMEOUT_SOCKET = time;
    }

    /**
     * 获取数据接收超时时间
     */
    public static int getSocketTimeout() {
        return FNConstantPool.getInstance().TIMEOUT_SOCKET;
    }

    /**
     * 设置用户账号信息
     */
    public static void setUserAccount(String userAccount) {
        FNConstantPool.getInstance().USER_ACCOUNT = userAccount;
    }

    /**
     * 获取用户账号信息
     */
    public static String getUserAccount() {
        return FNConstantPool.getInstance().USER_ACCOUNT;
    }

    /**
     * 获取初始化信息
     *
     * @param context 上下文对象
     * @return 初始化信息
     */
    public static InitializationInfo getInitializationInfo(Context context) {
        // The context argument is not used; this returns whatever the pool currently holds.
        return FNConstantPool.getInstance().initializationInfo;
    }


}
