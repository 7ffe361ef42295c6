/*
 * Keeps one JSCallback per known key and a single local broadcast receiver. The receiver is
 * created on the first successful registration and shared by all keys. Each matching broadcast is
 * routed by its "key" extra to that key's callback, with data built by toData, and the callback is
 * kept alive so it can fire repeatedly. Registering a key again replaces its callback. Removing or
 * clearing callbacks leaves the receiver registered until the activity is destroyed, which
 * unregisters it and clears the map.
 */
package bingo.weex.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.quaviro.sled.CMBaseApplication;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Weex "NativeBroadCast" module, the counterpart of the Cordova NativeBroadCastPlugin: local broadcasts
 * with action com.quaviro.action.BT_BROADCAST whose extra "key" the page registered are handed to the
 * page's callback for that key (kept alive). Known keys: link_unreadMessageChanged,
 * link_receiveMessage, link_videoStateChanged.
 */
public class NativeBroadCastModule extends WXModule {
    public static final String ACTION = "com.quaviro.action.BT_BROADCAST";

    /**
     * Read on the broadcast thread and written from JS calls, so each access locks the map itself.
     */
    protected final Map<String, JSCallback> callbacks = new HashMap<String, JSCallback>();
    protected BroadcastReceiver receiver;

    /**
     * Only these three keys are accepted. Any other key, null included, is rejected before any
     * state changes.
     */
    protected static boolean isKnownKey(String key) {
        return "link_unreadMessageChanged".equals(key) || "link_receiveMessage".equals(key) || "link_videoStateChanged".equals(key);
    }

    @JSMethod(uiThread = false)
    public void registerReceiver(String key, JSCallback callback, JSCallback error) {
        if (!isKnownKey(key)) {
            if (error != null)
                error.invoke("the key is not exists!");
            return;
        }
        synchronized (callbacks) {
            // A null callback can be stored here; onReceive then skips that key.
            callbacks.put(key, callback);
        }
        ensureReceiver();
    }

    @JSMethod(uiThread = false)
    public void removeReceiver(String key) {
        synchronized (callbacks) {
            callbacks.remove(key);
        }
    }

    @JSMethod(uiThread = false)
    public void cleanReceiver() {
        synchronized (callbacks) {
            callbacks.clear();
        }
    }

    /**
     * Synchronized on the module, so concurrent first registrations create and register only one
     * receiver.
     */
    protected synchronized void ensureReceiver() {
        if (receiver != null)
            return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String key = intent.getStringExtra("key");
                JSCallback callback;
                synchronized (callbacks) {
                    // The callback is fetched under the lock but invoked outside it, so a slow
                    // page callback does not block registration calls.
                    callback = callbacks.get(key);
                }
                if (callback != null)
                    callback.invokeAndKeepAlive(toData(key, intent));
            }
        };
        CMBaseApplication.Instance.registerLocalBroadcastReceiver(receiver, new IntentFilter(ACTION));
    }

    /** The data the page gets for a broadcast (null when the broadcast carries none). */
    protected Map<String, Object> toData(String key, Intent intent) {
        if ("link_unreadMessageChanged".equals(key)) {
            int talkWithType = intent.getIntExtra("talkWithType", -1);
            String talkWithId = intent.getStringExtra("talkWithId");
            // A missing type (the -1 default) or an empty id yields null data rather than a
            // partial map.
            if (talkWithType == -1 || TextUtils.isEmpty(talkWithId))
                return null;
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("accountType", talkWithType);
            data.put("accountInstanceId", talkWithId);
            return data;
        } else if ("link_videoStateChanged".equals(key)) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("playWhenReady", intent.getBooleanExtra("playWhenReady", false));
            // -1 here means the broadcast carried no playbackState.
            data.put("playbackState", intent.getIntExtra("playbackState", -1));
            return data;
        }
        return null;
    }

    @Override
    public void onActivityDestroy() {
        if (receiver != null) {
            CMBaseApplication.Instance.unregisterLocalBroadcastReceiver(receiver);
            // Clearing the field lets a later registration create a fresh receiver.
            receiver = null;
        }
        cleanReceiver();
    }
}
