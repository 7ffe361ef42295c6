/* Stand-in for the Weex engine (not served): plain Java, no JS engine; see WXSDKEngine. */
package com.taobao.weex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * Builds a page from its node tree, as the engine does for the JS framework's createBody: each node becomes
 * the component registered under its type (a type not registered is a plain vertical container, like
 * "div"), its host view goes into the parent's, then its "attr" are applied through updateProperties.
 */
class WXComponentFactory {

    static void build(WXSDKInstance instance, String script, ViewGroup root) {
        String text = script.trim();
        if (!text.startsWith("{")) {
            return;
        }
        create(instance, JSON.parseObject(text, Feature.OrderedField), null, root); // attributes apply in the page's order
    }

    @SuppressWarnings("unchecked")
    private static WXComponent create(WXSDKInstance instance, JSONObject node, WXVContainer parent, ViewGroup parentView) {
        String type = node.getString("type");
        WXDomObject dom = new WXDomObject(node.getString("ref"), type);
        Class<? extends WXComponent> cls = WXSDKEngine.getComponentClass(type);
        WXComponent component = cls == null ? new Div(instance, dom, parent) : newComponent(cls, instance, dom, parent);
        View host = component.getHostView();
        if (host != null && parentView != null) {
            parentView.addView(host);
        }
        JSONObject attr = node.getJSONObject("attr");
        if (attr != null) {
            component.updateProperties((Map<String, Object>) (Map) attr);
        }
        JSONArray children = node.getJSONArray("children");
        for (int i = 0; children != null && i < children.size(); i++) {
            if (component instanceof WXVContainer) {
                WXVContainer container = (WXVContainer) component;
                container.addChild(create(instance, children.getJSONObject(i), container, null));
            } else {
                create(instance, children.getJSONObject(i), parent, parentView);
            }
        }
        return component;
    }

    /** The constructors the engine tries, in its order. */
    private static WXComponent newComponent(Class<? extends WXComponent> cls, WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        try {
            for (Constructor<?> c : cls.getConstructors()) {
                Class<?>[] p = c.getParameterTypes();
                if (p.length == 4 && p[3] == boolean.class) return (WXComponent) c.newInstance(instance, dom, parent, false);
            }
            for (Constructor<?> c : cls.getConstructors()) {
                Class<?>[] p = c.getParameterTypes();
                if (p.length == 3) return (WXComponent) c.newInstance(instance, dom, parent);
                if (p.length == 5) return (WXComponent) c.newInstance(instance, dom, parent, instance.getInstanceId(), false);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot create component " + cls.getName(), e);
        }
        throw new IllegalStateException("no component constructor in " + cls.getName());
    }

    /** A node of an unregistered type: a vertical container. */
    static class Div extends WXVContainer<LinearLayout> {
        Div(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
            super(instance, dom, parent);
        }

        @Override
        protected LinearLayout initComponentHostView(android.content.Context context) {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            return layout;
        }
    }
}
