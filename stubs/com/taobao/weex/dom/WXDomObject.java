/* Stand-in for the Weex engine (not served): plain Java, no JS engine; see WXSDKEngine. */
package com.taobao.weex.dom;

import java.util.HashMap;
import java.util.Map;

/** A node of the page: its ref, its type (the registered component name), attributes and styles. */
public class WXDomObject {
    private String ref;
    private String type;
    private final Map<String, Object> attrs = new HashMap<String, Object>();
    private final Map<String, Object> styles = new HashMap<String, Object>();

    public WXDomObject() {
    }

    public WXDomObject(String ref, String type) {
        this.ref = ref;
        this.type = type;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }

    public Map<String, Object> getStyles() {
        return styles;
    }
}
