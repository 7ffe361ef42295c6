/*
 * Changes the user's mobile number once SmsVerifyStepFragment has checked the SMS code. getSmsType
 * and getPageTitle configure the shared verify step, and onVerified posts the verified number to
 * the server on a worker thread, then reports the outcome on the UI thread.
 */
package com.quaviro.sled.fragment;

import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.activity.SmsVerifyStepFragment;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;

import org.json.JSONObject;

/**
 * Changes the signed-in user's mobile number: the new number is verified by an SMS code, then
 * saved on the UAM server.
 */
public class ReplcePhoneFragment extends SmsVerifyStepFragment {
    /** SMS type of the "change mobile number" check. */
    public static final int SMS_TYPE_REPLACE_PHONE = 4;

    @Override
    protected int getSmsType() {
        return SMS_TYPE_REPLACE_PHONE;
    }

    @Override
    protected String getPageTitle() {
        return "更换手机号";
    }

    @Override
    protected void onVerified(final String mobile, String result) {
        // The request blocks, so it runs off the main thread. error stays null only when the call
        // returns without an exception and without an "error" key in the answer.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    JSONObject params = new JSONObject();
                    params.put("mobile", mobile);
                    JSONObject answer = HttpRequestClient.doRequest("odata/updateMobile?$format=json", HttpRequest.HttpType.POST, params, null);
                    if (answer != null && answer.has("error")) error = answer.optString("error");
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception with no message falls back to the generic failure text.
                    error = TextUtils.isEmpty(e.getMessage()) ? "更换失败" : e.getMessage();
                }
                final String finalError = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The page may have closed while the request ran; without an activity
                        // there is nowhere to toast or finish.
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), finalError == null ? "手机号已更换" : finalError, Toast.LENGTH_LONG).show();
                        if (finalError == null) getActivity().finish();
                    }
                });
            }
        }).start();
    }
}
