/*
 * Sends an SMS to the address param, either silently through SmsManager or by opening the system
 * composer prefilled with the content. isSilent being "1" chooses the silent path.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;

import java.util.List;

public class SendSmsActionInvoker extends BaseActionInvoker {
    public SendSmsActionInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() {
        boolean isSilent = "1".equals(params.getProperty("isSilent"));
        String successHint = params.getProperty("successHint");
        String failHint = params.getProperty("failHint");
        String address = params.getProperty("address");
        String content = params.getProperty("content");

        if (isSilent) {
            try {
                SmsManager smsManager = SmsManager.getDefault();
                // Long text is split into parts that each go out as a separate sendTextMessage; an
                // exception on any part stops the rest and shows failHint instead of successHint.
                List<String> contents = smsManager.divideMessage(content);
                for (String text : contents) {
                    smsManager.sendTextMessage(address, null, text, null, null);
                }
                // The success toast means every part was handed to SmsManager, not that it was
                // delivered, since no sent or delivery intents are passed.
                CMBaseApplication.Instance.postToast(successHint, Toast.LENGTH_LONG);
            } catch (Exception e) {
                e.printStackTrace();
                CMBaseApplication.Instance.postToast(failHint, Toast.LENGTH_LONG);
            }
        } else {
            Uri smsToUri = Uri.parse("smsto:" + address);
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
            intent.putExtra("sms_body", content);
            context.startActivity(intent);
        }
    }
}
