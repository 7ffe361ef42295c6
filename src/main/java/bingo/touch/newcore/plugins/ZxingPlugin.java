/*
 * Launches the ZXing capture screen for the "scan" action and delivers the scanned text later,
 * through onActivityResult, to the callback context kept from the most recent execute call.
 */
package bingo.touch.newcore.plugins;

import android.annotation.SuppressLint;
import android.content.Intent;

import bingo.touch.newcore.ExCordovaPlugin;
import bingo.touch.newcore.R;

import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.google.zxing.CaptureActivity;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class ZxingPlugin extends ExCordovaPlugin {
    public static final int REQUEST_CODE = 1234;
    /**
     * Overwritten on every execute call, so a scan result always goes to the latest caller's
     * context.
     */
    CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if(action.equals("scan")) {
            try {
                final Intent intentScan = new Intent(cordova.getActivity(), CaptureActivity.class);
                intentScan.setAction( "com.google.zxing.client.android.SCAN" );
                //An integer dimension to apply
                int dimension = UnitConverter.dip2px(cordova.getActivity(),200);
                intentScan.putExtra("SCAN_HEIGHT", dimension);
                intentScan.putExtra("SCAN_WIDTH", dimension);

                /**
                 * Start the scanner and receive its result in onActivityResult
                 */
                cordova.setActivityResultCallback(this);
                cordova.getActivity().startActivityForResult(
                        intentScan, REQUEST_CODE);
            }
            catch (Exception ex){
                ex.printStackTrace();
                callbackContext.error(ex.getMessage());
            }
        }
        // Returns true for any action name, though only "scan" does any work.
        return true;
    }
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request code skips results meant for other activities launched through the same
        // host.
        if (requestCode == REQUEST_CODE) {
            // -1 is Android's Activity.RESULT_OK; any other code, such as the user backing out, is
            // reported as "cancel".
            if (resultCode == -1) {
                String result = intent.getStringExtra("result");
                // An empty scan text gets a localized error message instead of an empty success.
                if(!result.isEmpty())
                    callbackContext.success(result);
                else
                    callbackContext.error(UITools.getLocaleTextResource(R.string.scan_nothing));
            } else {
                callbackContext.error("cancel");
            }
        }
    }
}
