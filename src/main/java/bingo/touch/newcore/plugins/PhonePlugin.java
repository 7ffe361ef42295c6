/*
 * Passes SMS and phone-call requests to other apps through Android intents. The only callback
 * either action sends is the error for a JSON failure in sms.
 */
package bingo.touch.newcore.plugins;

import android.content.Intent;
import android.net.Uri;

import bingo.touch.newcore.ExCordovaPlugin;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class PhonePlugin extends ExCordovaPlugin {

    public final String ACTION_SEND_SMS = "SendSMS";

    @Override
    public boolean execute(String actions, JSONArray args, CallbackContext callbackContext) throws JSONException {
        //sms:numbers:you can send sms to multi users
        //action    reciever   msg
        if(actions.equals("sms")){
            try {

                // The recipient string goes straight after "smsto:", so a string with several
                // numbers passes through as given. The text goes in the "sms_body" extra of the
                // composer that opens.
                Uri smsToUri = Uri.parse("smsto:"+args.getString(0));
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                sendIntent.putExtra("sms_body", args.getString(1));
                cordova.getActivity().startActivity(sendIntent);
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
        } else if( actions.equals("dial")){

            String strMastNumber = args.getString(0);
            // An empty number returns false, which Cordova treats as an unhandled action.
            if( strMastNumber.isEmpty()){
                return false;
            }else{

                // ACTION_CALL starts the call directly rather than opening the dialer, and it
                // needs the CALL_PHONE permission.
                Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strMastNumber));
                //启动
                cordova.getActivity().startActivity(phoneIntent);
                return true;
            }
        }
        return true;
    }
}
