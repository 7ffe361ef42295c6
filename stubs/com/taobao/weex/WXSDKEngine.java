/* Stand-in for the Weex engine (not served): plain Java, no JS engine; see WXSDKEngine. */
package com.taobao.weex;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.bridge.SimpleJSCallback;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's registry of modules and components. callModuleMethod does what the engine does for a
 * page's script: finds the module's @JSMethod method by name (or alias), turns the JSON arguments into
 * its parameter types (a JSCallback parameter takes the callback id the page passed), and runs it on
 * the UI thread when the method asks for that.
 */
public class WXSDKEngine {
    private static final Map<String, Class<? extends WXModule>> MODULES = new ConcurrentHashMap<String, Class<? extends WXModule>>();
    private static final Map<String, Class<? extends WXComponent>> COMPONENTS = new ConcurrentHashMap<String, Class<? extends WXComponent>>();
    private static final Map<String, Object> CUSTOM_OPTIONS = new ConcurrentHashMap<String, Object>();
    private static volatile boolean initialized;
    private static InitConfig config;

    public static void initialize(Application application, InitConfig initConfig) {
        WXEnvironment.sApplication = application;
        config = initConfig;
        // webSocket is the only built-in module registered here, and no built-in component is;
        // Weex's initialize also registers its other modules and components such as div and text.
        MODULES.put("webSocket", com.taobao.weex.appfram.websocket.WebSocketModule.class); // the engine's own module
        // The engine counts as initialized as soon as this returns; in Weex the flag turns true
        // only after the JS framework has started in the background.
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static InitConfig getConfig() {
        return config;
    }

    /** Restarts the engine: nothing to restart without a JS engine, so it only keeps the registrations. */
    public static void reload() {
    }

    public static void addCustomOptions(String key, String value) {
        CUSTOM_OPTIONS.put(key, value);
    }

    public static Map<String, Object> getCustomOptions() {
        return CUSTOM_OPTIONS;
    }

    public static boolean registerModule(String moduleName, Class<? extends WXModule> moduleClass) throws WXException {
        if (moduleName == null || moduleClass == null) {
            throw new WXException("module name and class are required");
        }
        MODULES.put(moduleName, moduleClass);
        return true;
    }

    public static boolean registerComponent(String type, Class<? extends WXComponent> clazz) throws WXException {
        if (type == null || clazz == null) {
            throw new WXException("component type and class are required");
        }
        COMPONENTS.put(type, clazz);
        return true;
    }

    public static Class<? extends WXModule> getModuleClass(String moduleName) {
        return MODULES.get(moduleName);
    }

    public static Class<? extends WXComponent> getComponentClass(String type) {
        return COMPONENTS.get(type);
    }

    public static Map<String, Class<? extends WXModule>> getModules() {
        return new HashMap<String, Class<? extends WXModule>>(MODULES);
    }

    public static Map<String, Class<? extends WXComponent>> getComponents() {
        return new HashMap<String, Class<? extends WXComponent>>(COMPONENTS);
    }

    /**
     * Calls module.method(args) for a page. jsonArgs is a JSON array. Returns the method's result when it
     * runs on the calling thread (uiThread = false, or when called on the UI thread), otherwise null.
     */
    public static Object callModuleMethod(final WXSDKInstance instance, String moduleName, String methodName, String jsonArgs) {
        final WXModule module = instance.getModule(moduleName);
        // An unknown module throws here, where Weex's module manager logs the call and returns
        // null.
        if (module == null) {
            throw new IllegalArgumentException("unknown module " + moduleName);
        }
        return callJSMethod(instance, module, methodName, jsonArgs);
    }

    /** The same for a component's @JSMethod method (e.g. a video component's play). */
    public static Object callComponentMethod(WXComponent component, String methodName, String jsonArgs) {
        return callJSMethod(component.getInstance(), component, methodName, jsonArgs);
    }

    private static Object callJSMethod(final WXSDKInstance instance, final Object target, String methodName, String jsonArgs) {
        final Method method = findMethod(target.getClass(), methodName);
        if (method == null) {
            throw new IllegalArgumentException("unknown method " + target.getClass().getSimpleName() + "." + methodName);
        }
        JSONArray args = jsonArgs == null || jsonArgs.length() == 0 ? new JSONArray() : JSON.parseArray(jsonArgs);
        Type[] types = method.getGenericParameterTypes();
        Class<?>[] classes = method.getParameterTypes();
        final Object[] params = new Object[classes.length];
        for (int i = 0; i < classes.length; i++) {
            Object arg = i < args.size() ? args.get(i) : null;
            params[i] = convert(instance, arg, classes[i], types[i]);
        }
        JSMethod annotation = method.getAnnotation(JSMethod.class);
        boolean uiThread = annotation == null || annotation.uiThread();
        // Called on the UI thread, a uiThread method runs at once and its result comes back; in
        // Weex, calls arrive on the JS thread, so such a method is posted and gives no value back.
        if (!uiThread || Looper.myLooper() == Looper.getMainLooper()) {
            return invoke(target, method, params);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                invoke(target, method, params);
            }
        });
        return null;
    }

    private static Object invoke(Object target, Method method, Object[] params) {
        try {
            method.setAccessible(true);
            return method.invoke(target, params);
        } catch (InvocationTargetException e) {
            // The method's exceptions reach the caller, unwrapped; Weex catches and reports them
            // instead of rethrowing.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Method findMethod(Class<?> cls, String name) {
        for (Method m : cls.getMethods()) {
            JSMethod a = m.getAnnotation(JSMethod.class);
            if (a == null) {
                continue;
            }
            String alias = JSMethod.NOT_SET.equals(a.alias()) ? m.getName() : a.alias();
            if (alias.equals(name)) {
                return m;
            }
        }
        return null;
    }

    private static Object convert(WXSDKInstance instance, Object arg, Class<?> cls, Type type) {
        if (JSCallback.class.isAssignableFrom(cls)) {
            return arg == null ? null : new SimpleJSCallback(instance, String.valueOf(arg));
        }
        if (arg == null) {
            if (cls.isPrimitive()) {
                return TypeUtils.cast(cls == boolean.class ? Boolean.FALSE : (Object) 0, type, ParserConfig.getGlobalInstance());
            }
            return null;
        }
        if (cls == Object[].class && arg instanceof List) {
            return ((List<?>) arg).toArray();
        }
        if (cls == String.class && !(arg instanceof String)) {
            return JSON.toJSONString(arg);
        }
        if (cls.isInstance(arg)) {
            return arg;
        }
        return TypeUtils.cast(arg, type, ParserConfig.getGlobalInstance());
    }
}
