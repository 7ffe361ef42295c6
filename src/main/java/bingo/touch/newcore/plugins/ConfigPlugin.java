/*
 * Cordova plugin that forwards header-bar commands from JavaScript to the host's onMessage, each
 * wrapped with this plugin's web view.
 */
package bingo.touch.newcore.plugins;

import bingo.touch.newcore.CordovaWebviewMessageData;
import bingo.touch.newcore.ExCordovaPlugin;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigPlugin extends ExCordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Unknown actions still return true but send no callback; a missing or mistyped argument
		// throws a JSONException to the caller.
		if (action.equals("config")) {
			JSONObject json = args.getJSONObject(0);
			CordovaWebviewMessageData data = createCordovaWebviewMessageData(json);
			cordova.onMessage("headerConfig", data);
		} else if (action.equals("show")) {
			boolean json = args.getBoolean(0);
			CordovaWebviewMessageData data = createCordovaWebviewMessageData(json);
			cordova.onMessage("showHeader", data);
		} else if (action.equals("setTitle")) {
			// setTitle forwards the whole args array, unlike the other actions, which unwrap the
			// first element.
			CordovaWebviewMessageData data = createCordovaWebviewMessageData(args);
			cordova.onMessage("setHeaderTitle", data);
		} else if (action.equals("setLeftButton")) {
			JSONArray json = args.getJSONArray(0);
			CordovaWebviewMessageData data = createCordovaWebviewMessageData(json);
			cordova.onMessage("setLeftButton", data);
		} else if (action.equals("setRightButton")) {
			JSONArray json = args.getJSONArray(0);
			CordovaWebviewMessageData data = createCordovaWebviewMessageData(json);
			cordova.onMessage("setRightButton", data);
		}
		return true;
	}

	protected CordovaWebviewMessageData createCordovaWebviewMessageData(
			Object json) {
		CordovaWebviewMessageData data = new CordovaWebviewMessageData();
		data.setCordovaWebView(this.webView);
		data.setData(json);
		return data;
	}
}
