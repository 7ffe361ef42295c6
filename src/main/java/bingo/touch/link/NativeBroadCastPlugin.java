/*
 * Lets a web page subscribe to native local broadcasts by key. initialize registers one receiver,
 * and onDestroy unregisters that same object. The JS actions registerReceiver, removeReceiver and
 * cleanReceiver reach this class through execute by method name and edit registedKeyList. When a
 * broadcast arrives, the handler named by its key runs only while that key is listed, and each
 * handler ends in callback, which calls the page's nativeCallback function. Every access to the
 * list synchronizes on the list itself, since both the receiver and the actions use it.
 */
package bingo.touch.link;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.reflect.ClassesMatcher;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.webview.WebviewUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards local broadcasts with action com.quaviro.action.BT_BROADCAST to JS. The intent extra
 * "key" names a handler method taking (String, Intent). Only keys registered from JS are
 * dispatched.
 */
public class NativeBroadCastPlugin extends CordovaPlugin {
	private CordovaWebView webView;
	protected BroadcastReceiver receiver;
	/**
	 * Holds the keys registered from JS; registerReceiver adds each key at most once.
	 */
	protected List<String> registedKeyList = new ArrayList<>();
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		this.webView = webView;
		
		IntentFilter filter = new IntentFilter("com.quaviro.action.BT_BROADCAST");
		CMBaseApplication.Instance.registerLocalBroadcastReceiver(receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try{
					String key = intent.getStringExtra("key");
					synchronized (registedKeyList) {
						if(registedKeyList.contains(key)) {
							// The handler runs while the lock is held, so a concurrent
							// removeReceiver waits for it to return.
							Reflector.tryGet(NativeBroadCastPlugin.this, key + "({0},{1})", new Object[]{key, intent}, new Class<?>[]{String.class,Intent.class});
						}
					}
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}, filter);
	}
	
	@Override
	public void onDestroy() {
		CMBaseApplication.Instance.unregisterLocalBroadcastReceiver(receiver);
		super.onDestroy();
	}
	
	protected void link_unreadMessageChanged(String key,Intent intent) throws JSONException {
		int talkWithType = intent.getIntExtra("talkWithType", -1);
		String talkWithId = intent.getStringExtra("talkWithId");
		JSONObject data = null;
		// Data is sent only when both extras are present, e.g. type 2 and id "a" give
		// {"accountType":2,"accountInstanceId":"a"}; otherwise JS receives null.
		if(talkWithType != -1 && !TextUtils.isEmpty(talkWithId)) {
			data = new JSONObject();
			data.put("accountType", talkWithType);
			data.put("accountInstanceId", talkWithId);
		}
		
		callback(key, data);
	}
	
	protected void link_receiveMessage(String key,Intent intent) {
		callback(key, null);
	}
	
	protected void link_videoStateChanged(String key,Intent intent) throws JSONException {
		// Missing extras fall back to false and -1.
		boolean playWhenReady = intent.getBooleanExtra("playWhenReady", false);
		int playbackState = intent.getIntExtra("playbackState", -1);
		JSONObject data = new JSONObject();
		data.put("playWhenReady", playWhenReady);
		data.put("playbackState", playbackState);
		callback(key, data);
	}
	
	protected void callback(String key,JSONObject data) {
		// Both arguments reach JS as quoted strings, so data is JSON text the page must parse;
		// absent data becomes the literal null.
		WebviewUtil.evaluateJavascript(webView, StringUtil.format("nativeCallback(%s,%s);", JSONObject.quote(key), data == null ? "null" : JSONObject.quote(data.toString())));
	}
	
	@Override
	public boolean execute(String name, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		try {
			Reflector.tryGet(this, name + "({0},{1})", new Object[]{args, callbackContext}, new Class<?>[]{JSONArray.class,CallbackContext.class});
		} catch (Exception ex) {
			ex.printStackTrace();
			callbackContext.error(wrapException(ex));
		}
		return true;
	}

	protected void registerReceiver(JSONArray args,CallbackContext callbackContext) throws Exception{
		String key = args.getString(0);
		Method method = null;
		try{
			// The lookup runs on the runtime class, so subclasses can add handlers; a failed
			// lookup counts as a missing key, and the exception reaches JS through execute's error
			// reply.
			method = Reflector.Cache.getMethod(getClass(), key, new ClassesMatcher(new Class<?>[]{String.class,Intent.class}));
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		if(method == null) {
			throw new Exception("the key is not exists!");
		}
		synchronized (registedKeyList) {
			if(!registedKeyList.contains(key)) {
				registedKeyList.add(key);
			}
		}
		
		callbackContext.success();
	}
	
	protected void removeReceiver(JSONArray args,CallbackContext callbackContext) throws Exception{
		String key = args.getString(0);
		synchronized (registedKeyList) {
			if(registedKeyList.contains(key)) {
				registedKeyList.remove(key);
			}
		}
		
	    // Removing a key that was never registered still reports success.
	    callbackContext.success();
	}
	
	protected void cleanReceiver(JSONArray args,CallbackContext callbackContext) throws Exception {
		synchronized (registedKeyList) {
			registedKeyList.clear();
		}
		
		callbackContext.success();
	}
	
	/**
	 * Gives the class name, then ":message" when a message exists.
	 */
	protected String wrapException(Exception ex) {
		String msg = ex.getClass().getName();
		if(ex.getMessage() != null)
			msg += ":" + ex.getMessage();
		return msg;
	}
}
