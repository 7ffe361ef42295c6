/* Stand-in for the Weex engine (not served): plain Java, no JS engine; see WXSDKEngine. */
package com.taobao.weex.appfram.websocket;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's "webSocket" module: a page's socket over the web-socket adapter of the InitConfig. The page
 * opens it with WebSocket(url, protocol) and hears it through onopen, onmessage ({data}), onclose ({code,
 * reason, wasClean}) and onerror ({data}).
 */
public class WebSocketModule extends WXModule {
    private IWebSocketAdapter adapter;
    private JSCallback onOpen, onMessage, onClose, onError;

    @JSMethod(alias = "WebSocket")
    public void webSocket(String url, String protocol) {
        if (adapter != null) {
            adapter.close(1000, "replaced");
        }
        IWebSocketAdapterFactory factory = WXSDKEngine.getConfig() == null ? null : WXSDKEngine.getConfig().getWebSocketAdapterFactory();
        adapter = factory == null ? null : factory.createWebSocketAdapter();
        if (adapter == null) {
            report(onError, "data", "No implementation found for IWebSocketAdapter");
            return;
        }
        adapter.connect(url, protocol, new IWebSocketAdapter.EventListener() {
            public void onOpen() {
                if (onOpen != null) onOpen.invokeAndKeepAlive(new HashMap<String, Object>());
            }

            public void onMessage(String data) {
                report(onMessage, "data", data);
            }

            public void onClose(int code, String reason, boolean wasClean) {
                if (onClose == null) return;
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("code", code);
                info.put("reason", reason);
                info.put("wasClean", wasClean);
                onClose.invokeAndKeepAlive(info);
            }

            public void onError(String msg) {
                report(onError, "data", msg);
            }
        });
    }

    @JSMethod
    public void send(String data) {
        if (adapter != null) adapter.send(data);
        else report(onError, "data", "WebSocket is not ready");
    }

    @JSMethod
    public void close(String code, String reason) {
        // With no socket this call does nothing, and a code that is not a number throws
        // NumberFormatException here; the engine's module reports the missing socket to onerror
        // and falls back to the normal close code.
        if (adapter != null) adapter.close(code == null ? 1000 : Integer.parseInt(code), reason);
    }

    @JSMethod
    public void onopen(JSCallback callback) {
        onOpen = callback;
    }

    @JSMethod
    public void onmessage(JSCallback callback) {
        onMessage = callback;
    }

    @JSMethod
    public void onclose(JSCallback callback) {
        onClose = callback;
    }

    @JSMethod
    public void onerror(JSCallback callback) {
        onError = callback;
    }

    @Override
    public void onActivityDestroy() {
        if (adapter != null) adapter.destroy();
        adapter = null;
    }

    private static void report(JSCallback callback, String key, Object value) {
        if (callback == null) return;
        Map<String, Object> info = new HashMap<String, Object>();
        info.put(key, value);
        callback.invokeAndKeepAlive(info);
    }
}
