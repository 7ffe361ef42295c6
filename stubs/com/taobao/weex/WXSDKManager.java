/* Stand-in for the Weex engine (not served): plain Java, no JS engine; see WXSDKEngine. */
package com.taobao.weex;

import java.util.concurrent.ConcurrentHashMap;

/** Keeps the live instances by id. */
public class WXSDKManager {
    private static final WXSDKManager INSTANCE = new WXSDKManager();
    private final ConcurrentHashMap<String, WXSDKInstance> instances = new ConcurrentHashMap<String, WXSDKInstance>();

    public static WXSDKManager getInstance() {
        return INSTANCE;
    }

    public WXSDKInstance getSDKInstance(String id) {
        return id == null ? null : instances.get(id);
    }

    void add(WXSDKInstance instance) {
        instances.put(instance.getInstanceId(), instance);
    }

    void remove(WXSDKInstance instance) {
        instances.remove(instance.getInstanceId());
    }
}
