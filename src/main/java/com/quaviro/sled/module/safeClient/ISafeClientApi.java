/*
 * Contract for a pluggable safe-client module: starting it, checking readiness through an
 * ISafeClientListener, registering and unregistering receivers, logging out, naming the plugin,
 * connecting a VPN and supplying a welcome action. Results that come back later are passed to
 * Method.Action1 callbacks that carry a JSONObject.
 */
package com.quaviro.sled.module.safeClient;

import android.app.Activity;
import android.content.Context;

import com.quaviro.sled.util.Method;

import org.json.JSONObject;

public interface ISafeClientApi {
	
	/**
	 * Default plugin name, which EmptySafeClientApi starts with.
	 */
	String NO_SAFE_CLIENT = "no_safe_client.jar";

	String SANG_FOR_VPN = "sang_for_vpn.jar";
    String FINISH_ALL_ACTIVITY = "finish_all_activity";
    String TURN_TO_NEW_ACTIVITY = "turn_to_new_activity";
    String TURN_TO_LOGIN_ACTIVITY = "turn_to_login_activity";

    /**
     * 启动安全客户端
     */
	void startSafeClient(int classNetwork, String serverUrl);

	/**
	 * 安全客户端主界面
     */
	String getHomePage();

	/**
	 * 检测安全客户端
	 * @param listener 安全客户端监听
     */
	void checkEnable(int classNetWork, String serverUrl, ISafeClientListener listener);

    /**
     * 注册广播
     */
    void registerReceiver();

    /**
     * 反注册广播
     */
    void unregisterReceiver();

    /**
     * 注销安全客户端
     */
    void Logout(Method.Action1<JSONObject> action);

	/**
	 * 设置安全客户端插件名字
     */
	void setSafeClientName(String safeClientName);

	/**
	 * 获取安全客户端插件名字
     */
	String getSafeClientName();

	/**
	 * 连接VPN
	 */
	void connectVpn(Boolean isCheckVpn, Context context, Method.Action1<JSONObject> action);

	/**
	 * 判断是否返回登录界面
	 */
	boolean isBackLoginActiviy();

	/**
	 * 安全启动和安全认证是否使用插件
	 */
	boolean isUsedRePlugin();

	/**
	 *安全客户端自己的登录请求处理
	 */
	Method.Action2<Activity, Method.Action1<JSONObject>> getWelComeAction();
}
