/* Stand-in for the Weex engine (not served): plain Java, no JS engine; see WXSDKEngine. */
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.ui.component.WXComponent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One page. There is no JS engine here: render keeps the page's script (getTemplate), gives the render
 * listener a root view and reports success; the host drives the page's calls with callModule and
 * hears callbacks and events through a PageListener. A script that is a JSON node tree (what the JS
 * framework hands the native side: {"type", "ref", "attr", "children"}) is built into components under the
 * root view (see WXComponentFactory); any other script leaves the root empty.
 */
public class WXSDKInstance {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /** What the page would receive: callbacks, component events and global events. */
    public interface PageListener {
        void onCallback(String callbackId, Object data, boolean keepAlive);

        void onEvent(String ref, String type, Map<String, Object> params);

        void onGlobalEvent(String eventName, Map<String, Object> params);
    }

    public interface OnInstanceVisibleListener {
        void onAppear();

        void onDisappear();
    }

    private final Context mContext;
    private final String mInstanceId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, WXModule> modules = new HashMap<String, WXModule>();
    private final List<OnInstanceVisibleListener> visibleListeners = new CopyOnWriteArrayList<OnInstanceVisibleListener>();
    private final List<WXComponent> components = new CopyOnWriteArrayList<WXComponent>();
    private final List<PageListener> pageListeners = new CopyOnWriteArrayList<PageListener>();
    private IWXRenderListener renderListener;
    private String bundleUrl;
    private String template;
    private String initData;
    private FrameLayout rootView;
    private boolean trackComponent;
    private volatile boolean destroyed;

    public WXSDKInstance(Context context) {
        mContext = context;
        mInstanceId = String.valueOf(NEXT_ID.getAndIncrement());
        WXSDKManager.getInstance().add(this);
    }

    public Context getContext() {
        return mContext;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public String getTemplate() {
        return template;
    }

    public String getInitData() {
        return initData;
    }

    public View getRootView() {
        return rootView;
    }

    public boolean isDestroy() {
        return destroyed;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        renderListener = listener;
    }

    public void addPageListener(PageListener listener) {
        pageListeners.add(listener);
    }

    public void removePageListener(PageListener listener) {
        pageListeners.remove(listener);
    }

    public void setTrackComponent(boolean trackComponent) {
        this.trackComponent = trackComponent;
    }

    public void addOnInstanceVisibleListener(OnInstanceVisibleListener listener) {
        visibleListeners.add(listener);
    }

    public void removeOnInstanceVisibleListener(OnInstanceVisibleListener listener) {
        visibleListeners.remove(listener);
    }

    /** Renders a page script; options may carry "bundleUrl". */
    public void render(String pageName, String template, Map<String, Object> options, String jsonInitData, WXRenderStrategy flag) {
        // pageName and flag are ignored, and jsonInitData is only kept for getInitData; Weex hands
        // them to the JS framework.
        if (options != null && options.get("bundleUrl") != null) {
            bundleUrl = String.valueOf(options.get("bundleUrl"));
        }
        this.template = template;
        this.initData = jsonInitData;
        // Called on the UI thread, the listener gets onViewCreated and onRenderSuccess before
        // render returns; in Weex they always come later, once the JS thread has run the page.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (WXInstanceHelper.isEmpty(WXSDKInstance.this.template)) {
                    if (renderListener != null)
                        renderListener.onException(WXSDKInstance.this, "wx_render_error", "empty page script");
                    return;
                }
                rootView = new FrameLayout(mContext);
                WXComponentFactory.build(WXSDKInstance.this, WXSDKInstance.this.template, rootView);
                if (renderListener != null) {
                    renderListener.onViewCreated(WXSDKInstance.this, rootView);
                    // Size is reported as 0 by 0, where Weex passes the rendered root's width and
                    // height.
                    renderListener.onRenderSuccess(WXSDKInstance.this, 0, 0);
                }
            }
        });
    }

    /** Downloads the page script, then renders it; a failed download reports "wx_network_error". */
    public void renderByUrl(final String pageName, final String url, final Map<String, Object> options, final String jsonInitData,
                            final WXRenderStrategy flag) {
        bundleUrl = url;
        new Thread("weex-download") {
            @Override
            public void run() {
                try {
                    // Fetches with HttpURLConnection on its own thread and ignores the
                    // IWXHttpAdapter in InitConfig, which Weex uses to download the page.
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    if (conn.getResponseCode() >= 400) {
                        throw new java.io.IOException("HTTP " + conn.getResponseCode());
                    }
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        bos.write(buf, 0, n);
                    }
                    is.close();
                    Map<String, Object> opts = options == null ? new HashMap<String, Object>() : options;
                    opts.put("bundleUrl", url);
                    render(pageName, bos.toString("UTF-8"), opts, jsonInitData, flag);
                } catch (final Exception e) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (renderListener != null && !destroyed)
                                renderListener.onException(WXSDKInstance.this, "wx_network_error", String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }.start();
    }

    /** The page's call of a module method; see WXSDKEngine.callModuleMethod. */
    public Object callModule(String moduleName, String methodName, String jsonArgs) {
        return WXSDKEngine.callModuleMethod(this, moduleName, methodName, jsonArgs);
    }

    /** The module object of this page (one per name), created on first use; null for an unknown name. */
    public synchronized WXModule getModule(String moduleName) {
        // Every module name gets its own object per page; Weex shares one object across pages for
        // a module registered as global.
        WXModule module = modules.get(moduleName);
        if (module == null) {
            Class<? extends WXModule> cls = WXSDKEngine.getModuleClass(moduleName);
            if (cls == null) {
                return null;
            }
            try {
                module = cls.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot create module " + moduleName, e);
            }
            module.mWXSDKInstance = this;
            modules.put(moduleName, module);
        }
        return module;
    }

    /** Called by each component made for this page, so it gets the activity's lifecycle. */
    public void addComponent(WXComponent component) {
        components.add(component);
    }

    public List<WXComponent> getComponents() {
        return components;
    }

    /** The component of the page's node with that ref, or null. */
    public WXComponent getComponent(String ref) {
        for (WXComponent c : components) {
            if (ref.equals(c.getRef())) return c;
        }
        return null;
    }

    private synchronized List<WXModule> moduleList() {
        return new ArrayList<WXModule>(modules.values());
    }

    /** Hands a module's result to the page's callback. */
    public void callbackToPage(String callbackId, Object data, boolean keepAlive) {
        for (PageListener l : pageListeners) {
            l.onCallback(callbackId, data, keepAlive);
        }
    }

    public void fireEvent(String ref, String type, Map<String, Object> params) {
        for (PageListener l : pageListeners) {
            l.onEvent(ref, type, params);
        }
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        for (PageListener l : pageListeners) {
            l.onGlobalEvent(eventName, params);
        }
    }

    public void onActivityCreate() {
        for (WXModule m : moduleList()) m.onActivityCreate();
        for (WXComponent c : components) c.onActivityCreate();
    }

    public void onActivityStart() {
        for (WXModule m : moduleList()) m.onActivityStart();
        for (WXComponent c : components) c.onActivityStart();
    }

    public void onActivityResume() {
        for (WXModule m : moduleList()) m.onActivityResume();
        for (WXComponent c : components) c.onActivityResume();
        for (OnInstanceVisibleListener l : visibleListeners) l.onAppear();
    }

    public void onActivityPause() {
        for (WXModule m : moduleList()) m.onActivityPause();
        for (WXComponent c : components) c.onActivityPause();
        for (OnInstanceVisibleListener l : visibleListeners) l.onDisappear();
    }

    public void onActivityStop() {
        for (WXModule m : moduleList()) m.onActivityStop();
        for (WXComponent c : components) c.onActivityStop();
    }

    public void onActivityDestroy() {
        for (WXModule m : moduleList()) m.onActivityDestroy();
        for (WXComponent c : components) c.onActivityDestroy();
        destroy();
    }

    public boolean onActivityBack() {
        for (WXModule m : moduleList()) {
            if (m.onActivityBack()) return true;
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXModule m : moduleList()) m.onActivityResult(requestCode, resultCode, data);
        for (WXComponent c : components) c.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (WXModule m : moduleList()) m.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void destroy() {
        destroyed = true;
        WXSDKManager.getInstance().remove(this);
        pageListeners.clear();
        for (WXComponent c : components) c.destroy();
        components.clear();
    }

    void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    static class WXInstanceHelper {
        static boolean isEmpty(String s) {
            return s == null || s.trim().length() == 0;
        }
    }
}
