/*
 * Forwards a Weex QR-scan request to the discovery API from ModuleApiManager, passing along only a
 * Boolean isHandleResult from config, as its string form.
 */
package com.quaviro.weex.module;

import android.support.annotation.Nullable;

import com.quaviro.sled.module.ModuleApiManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

import bingo.lightapp.WeexCallback;

public class ScannerModule extends WXModule {
    /** The scan of LinkModule.scanCode: the scanned text goes to success ("isHandleResult" true lets the app act on it first). */
    @JSMethod(uiThread = false)
    public void scanQRCode(Map<String, Object> config, JSCallback success, @Nullable JSCallback error) {
        Map<String, String> params = new HashMap<>();
        // A non-Boolean value, such as the string "true", is ignored and leaves params empty.
        if (config != null && config.get("isHandleResult") instanceof Boolean)
            params.put("isHandleResult", config.get("isHandleResult").toString());
        // WeexCallback wraps both callbacks for the scan's result. Exceptions thrown by invoke
        // itself go to error as text.
        try {
            ModuleApiManager.getDiscoveryApi().invoke(mWXSDKInstance.getContext(), "[OpenBuiltIn]\nkey=scanQRCodeForBT", params, new WeexCallback(success, error));
        } catch (Exception e) {
            if (error != null)
                error.invoke(e.toString());
        }
    }
}
