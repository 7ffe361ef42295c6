/* Stand-in for the Weex engine (not served): plain Java, no JS engine; see WXSDKEngine. */
package com.taobao.weex.ui.component;

import android.view.ViewGroup;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;

import java.util.ArrayList;
import java.util.List;

/** A component that holds child components. */
public class WXVContainer<T extends ViewGroup> extends WXComponent<T> {
    protected final List<WXComponent> mChildren = new ArrayList<WXComponent>();

    public WXVContainer(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    public WXVContainer(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, boolean isLazy) {
        super(instance, dom, parent, isLazy);
    }

    /**
     * Attaches the child's view at once, unlike the engine's addChild, which only records the
     * child.
     */
    public void addChild(WXComponent child) {
        mChildren.add(child);
        T host = getHostView();
        if (host != null && child.getHostView() != null) {
            host.addView(child.getHostView());
        }
    }

    public WXComponent getChild(int index) {
        return mChildren.get(index);
    }

    public int childCount() {
        return mChildren.size();
    }
}
