/*
 * Plugin that opens ContractActivity for a contact pick and turns the returned comma-separated
 * "name-phone" string into a JSON array for the JavaScript callback. execute starts the activity,
 * and onActivityResult builds the reply using the stored callback context.
 */
package bingo.touch.newcore.plugins;

import android.annotation.SuppressLint;
import android.content.Intent;

import bingo.touch.newcore.ExCordovaPlugin;
import bingo.touch.newcore.R;
import bingo.touch.newcore.plugins.contractEx.ContractActivity;

import com.quaviro.sled.util.UITools;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContractExPlugin extends ExCordovaPlugin {
	public final static int REQUEST_CODE = 1212;
	/**
	 * Each call overwrites this, so only the latest request receives the result.
	 */
	CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		if (action.equals("getContracts")) {
			try {
				Intent intent = new Intent(cordova.getActivity(),ContractActivity.class);
				// Registering as the result callback before starting the activity routes
				// onActivityResult back to this plugin.
				cordova.setActivityResultCallback(this);
				cordova.getActivity().startActivityForResult(intent, REQUEST_CODE);
				cordova.getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error(e.getMessage());
			}
		}
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE) {
			// -1 is Activity.RESULT_OK; a cancel or any other code reports the localized
			// scan_nothing text as an error.
			if (resultCode == -1) {
				String result = intent.getStringExtra("result");
				if(!result.isEmpty()){
					// For example, "Ann-123,Bob" gives
					// [{"name":"Ann","phone":"123"},{"name":"Bob","phone":""}]. Empty segments are
					// skipped, and only the first two "-" parts are used.
					String[] strArr = result.split(",");
					StringBuilder sb=new StringBuilder();
					sb.append("[");
					String tempStr;
					String[] temp;
					for (int i = 0; i < strArr.length; i++) {
						tempStr = strArr[i];
						if(!tempStr.isEmpty()){
							temp = tempStr.split("-");
							// Length above 1 means something already follows "[", so a separator
							// is needed.
							if(sb.length() > 1)
								sb.append(",");
							sb.append("{\"name\":"+JSONObject.quote(temp[0])+",\"phone\":"+JSONObject.quote(temp.length > 1 ? temp[1] : "")+"}");
						}
					}
					sb.append("]");
					callbackContext.success(sb.toString());
				}
				else {
					callbackContext.error(UITools.getLocaleTextResource(R.string.scan_nothing));
				}
			}
			else {
				callbackContext.error(UITools.getLocaleTextResource(R.string.scan_nothing));
			}
		}
	}

}
