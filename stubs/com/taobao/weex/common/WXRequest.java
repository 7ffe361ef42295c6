/* Stand-in for the Weex engine (not served): plain Java, no JS engine; see WXSDKEngine. */
package com.taobao.weex.common;

import java.util.Map;

/** A network request of a page. */
public class WXRequest {
    public String url;
    public String method = "GET";
    public String body;
    public Map<String, String> paramMap;
    public int timeoutMs = 3000;
}
