/* Stand-in for the Weex engine (not served): plain Java, no JS engine; see WXSDKEngine. */
package com.taobao.weex.ui.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** A native view the page places: created from its dom node, attributes applied through @WXComponentProp setters. */
public class WXComponent<T extends View> {
    private final WXSDKInstance mInstance;
    private final WXDomObject mDomObj;
    private final WXVContainer mParent;
    private final String mInstanceId;
    private final boolean mLazy;
    private T mHost;

    /** Size a component reports from measure. */
    public static class MeasureOutput {
        public int width;
        public int height;
    }

    public WXComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        this(instance, dom, parent, instance == null ? null : instance.getInstanceId(), false);
    }

    public WXComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, boolean isLazy) {
        this(instance, dom, parent, instance == null ? null : instance.getInstanceId(), isLazy);
    }

    /**
     * The type argument is dropped in this stub, unlike the engine's WXComponent, which keeps it
     * as the component's type.
     */
    public WXComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, int type) {
        this(instance, dom, parent, instance == null ? null : instance.getInstanceId(), false);
    }

    public WXComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean isLazy) {
        mInstance = instance;
        mDomObj = dom == null ? new WXDomObject() : dom;
        mParent = parent;
        mInstanceId = instanceId;
        mLazy = isLazy;
        if (instance != null) {
            instance.addComponent(this);
        }
    }

    public void onActivityCreate() {
    }

    public void onActivityStart() {
    }

    public void onActivityPause() {
    }

    public void onActivityResume() {
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
    }

    public boolean onActivityBack() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public WXSDKInstance getInstance() {
        return mInstance;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public Context getContext() {
        return mInstance == null ? null : mInstance.getContext();
    }

    public WXDomObject getDomObject() {
        return mDomObj;
    }

    public String getRef() {
        return mDomObj.getRef();
    }

    public WXVContainer getParent() {
        return mParent;
    }

    public boolean isLazy() {
        return mLazy;
    }

    protected T initComponentHostView(Context context) {
        return null;
    }

    /** Creates the host view on first call. */
    public T getHostView() {
        if (mHost == null) {
            mHost = initComponentHostView(getContext());
        }
        return mHost;
    }

    public View getRealView() {
        return getHostView();
    }

    protected MeasureOutput measure(int width, int height) {
        MeasureOutput output = new MeasureOutput();
        output.width = width;
        output.height = height;
        return output;
    }

    /** Sets attributes: each value goes to the @WXComponentProp setter of that name, converted to its parameter type. */
    public void updateProperties(Map<String, Object> props) {
        if (props == null) {
            return;
        }
        for (Map.Entry<String, Object> e : props.entrySet()) {
            mDomObj.getAttrs().put(e.getKey(), e.getValue());
            setProperty(e.getKey(), e.getValue());
        }
    }

    /** Applies one attribute; false when the component has no setter for it. */
    public boolean setProperty(String name, Object value) {
        // This stub applies only @WXComponentProp setters, which it finds by reflection; the
        // engine's setProperty instead handles its own built-in keys, such as disabled and
        // backgroundColor.
        for (Method m : getClass().getMethods()) {
            WXComponentProp prop = m.getAnnotation(WXComponentProp.class);
            if (prop != null && prop.name().equals(name) && m.getParameterTypes().length == 1) {
                try {
                    Class<?> type = m.getParameterTypes()[0];
                    Object arg = value;
                    if (value != null && !type.isInstance(value)) {
                        arg = type == String.class ? String.valueOf(value) : TypeUtils.castToJavaBean(value, type);
                    }
                    m.invoke(this, arg);
                    return true;
                } catch (Exception ex) {
                    throw new IllegalArgumentException("cannot set " + name + " on " + getClass().getName(), ex);
                }
            }
        }
        return false;
    }

    /** The host view's bounds in its parent (empty before layout). */
    public Rect getComponentSize() {
        View host = getHostView();
        Rect r = new Rect();
        if (host != null) {
            r.set(host.getLeft(), host.getTop(), host.getRight(), host.getBottom());
        }
        return r;
    }

    public void fireEvent(String type) {
        fireEvent(type, null);
    }

    public void fireEvent(String type, Map<String, Object> params) {
        if (mInstance != null) {
            mInstance.fireEvent(getRef(), type, params == null ? new HashMap<String, Object>() : params);
        }
    }

    public void destroy() {
    }
}
