/* Stand-in for the Weex engine (not served): plain Java, no JS engine; see WXSDKEngine. */
package com.taobao.weex.bridge;

import com.taobao.weex.WXSDKInstance;

/** The callback the engine makes for a callback id the page passed: results go back to the instance. */
public class SimpleJSCallback implements JSCallback {
    private final String instanceId;
    private final String callbackId;
    private final WXSDKInstance instance;
    private boolean invoked;

    public SimpleJSCallback(WXSDKInstance instance, String callbackId) {
        this.instance = instance;
        this.instanceId = instance == null ? null : instance.getInstanceId();
        this.callbackId = callbackId;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public void invoke(Object data) {
        send(data, false);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        send(data, true);
    }

    private synchronized void send(Object data, boolean keepAlive) {
        if (invoked) {
            return;
        }
        invoked = !keepAlive;
        if (instance != null) {
            instance.callbackToPage(callbackId, data, keepAlive);
        }
    }
}
