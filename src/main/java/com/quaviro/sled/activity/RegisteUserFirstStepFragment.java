package com.quaviro.sled.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.module.ModuleApiManager;

/**
 * Registration, first step: the mobile number becomes the account. Once it is verified the server's answer is shown and the login screen opens with the number filled in.
 */
public class RegisteUserFirstStepFragment extends SmsVerifyStepFragment {
    @Override
    protected int getSmsType() {
        return SMS_TYPE_REGISTER;
    }

    @Override
    protected String getPageTitle() {
        return "Register";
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
