/*
 * Cordova plugin that opens the local file chooser and returns the chosen path to JavaScript.
 * execute() stores the callback, and for "choose" it registers this plugin for activity results
 * and launches the chooser with REQUEST_CODE. onActivityResult() then reports the path or an
 * error. Every action returns true, and actions other than "choose" get no callback.
 */
package bingo.touch.link;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import bingo.touch.newcore.ExCordovaPlugin;

import com.quaviro.sled.common.R;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UITools;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class ChooseFilePlugin extends ExCordovaPlugin {
	public final static int REQUEST_CODE = 1212;
	CallbackContext callbackContext;
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		this.callbackContext =callbackContext;
		if (action.equals("choose")) {
			try{
				// Registration comes before launching, so the chooser's result is routed to
				// onActivityResult.
				cordova.setActivityResultCallback(this);
				ModuleApiManager.getDiskApi().goLocalChoice(cordova.getActivity(),cordova.getActivity(), 0, REQUEST_CODE);
			}catch (Exception e) {
				e.printStackTrace();
				callbackContext.error(e.getMessage());
			}
		}
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results for other request codes are ignored and leave the pending callback untouched.
		if (requestCode != REQUEST_CODE) {
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			callbackContext.error("cancelled");
			return;
		}
		String path = intent.getStringExtra("path");
		// A missing or empty path is reported as an error.
		if (path != null && !path.isEmpty()) {
			Toast.makeText(cordova.getActivity()," path  "+path, Toast.LENGTH_SHORT).show();
			callbackContext.success(path);
		}else {
			Toast.makeText(cordova.getActivity(),"null", Toast.LENGTH_SHORT).show();
			callbackContext.error(UITools.getLocaleTextResource(R.string.scan_nothing));
		}
	}

}
