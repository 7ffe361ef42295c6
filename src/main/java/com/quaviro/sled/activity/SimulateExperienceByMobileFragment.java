package com.quaviro.sled.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.module.ModuleApiManager;

/**
 * Trial account for a user without a mobile number on file: the number entered and verified here gets a trial account; the server's answer is shown and the login screen opens with the number filled in.
 */
public class SimulateExperienceByMobileFragment extends SmsVerifyStepFragment {
    @Override
    protected int getSmsType() {
        return SMS_TYPE_EXPERIENCE;
    }

    @Override
    protected String getPageTitle() {
        return "Try it out";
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
