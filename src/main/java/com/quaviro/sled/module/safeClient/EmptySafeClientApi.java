/*
 * A do-nothing ISafeClientApi for builds without a safe client. Start, check, receiver and welcome
 * hooks do nothing or return null. Logout invokes a non-null callback with null, and connectVpn
 * invokes its callback with null. The only state is the plugin name, which starts as
 * NO_SAFE_CLIENT and drives isUsedRePlugin.
 */
package com.quaviro.sled.module.safeClient;

import android.app.Activity;
import android.content.Context;

import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;

import org.json.JSONObject;

public class EmptySafeClientApi implements ISafeClientApi {

    /**
     * Holds NO_SAFE_CLIENT until setSafeClientName replaces it. isUsedRePlugin reads this value.
     */
    private String safeClientName = ISafeClientApi.NO_SAFE_CLIENT;

    @Override
    public void startSafeClient(int classNetwork, String serverUrl) {

    }

    @Override
    public String getHomePage() {
        return null;
    }

    @Override
    public void checkEnable(int classNetWork, String serverUrl, ISafeClientListener listener) {

    }

    @Override
    public void registerReceiver() {

    }

    @Override
    public void unregisterReceiver() {

    }

    @Override
    public void Logout(Method.Action1<JSONObject> action) {
        if (null != action){
            action.invoke(null);
        }
    }

    @Override
    public void setSafeClientName(String safeClientName) {
        this.safeClientName = safeClientName;
        LogPrint.debug("ModuleApiManager", "setSafeClientName:" + safeClientName);
    }

    @Override
    public String getSafeClientName() {
        return this.safeClientName;
    }

    @Override
    public boolean isBackLoginActiviy() {
        // Fixed answer for this implementation, whatever name is set.
        return true;
    }

    @Override
    public boolean isUsedRePlugin() {
        // True only when the stored name exactly matches one of these two jar names. With the
        // default NO_SAFE_CLIENT it returns false.
        return "xdja_safe_client.jar".equals(safeClientName) ||
                "xdja_safe_client_uaac.jar".equals(safeClientName);
    }

    @Override
    public Method.Action2<Activity, Method.Action1<JSONObject>> getWelComeAction() {
        return null;
    }

    @Override
    public void connectVpn(Boolean isCheckVpn, Context context, Method.Action1<JSONObject> action) {
    	// Calls back at once with a null result, so the caller carries on without any VPN data.
    	action.invoke(null);
    }

}
