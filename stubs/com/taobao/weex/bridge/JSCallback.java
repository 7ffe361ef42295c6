/* Stand-in for the Weex engine (not served): plain Java, no JS engine; see WXSDKEngine. */
package com.taobao.weex.bridge;

/** A page function handed to native code: invoke calls it once, invokeAndKeepAlive keeps it for more calls. */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
