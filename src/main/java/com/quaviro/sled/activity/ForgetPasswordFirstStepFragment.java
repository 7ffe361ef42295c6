package com.quaviro.sled.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.module.ModuleApiManager;

/**
 * Reset the password of the account bound to a mobile number: once the number is verified, the server sends the new password by SMS (its answer is shown) and the login screen opens again.
 */
public class ForgetPasswordFirstStepFragment extends SmsVerifyStepFragment {
    @Override
    protected int getSmsType() {
        return SMS_TYPE_FORGET_PASSWORD;
    }

    @Override
    protected String getPageTitle() {
        return "Reset password";
    }

    @Override
    protected void onVerified(String mobile, String result) {
        if (getActivity() == null) return;
        Toast.makeText(getActivity(), TextUtils.isEmpty(result) ? "Verified" : result, Toast.LENGTH_LONG).show();
        if (!ModuleApiManager.getAuthApi().isLogin()) {
            Intent intent = new Intent(getActivity(), ModuleApiManager.getAuthApi().getLoginActivityClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        getActivity().finish();
    }
}
