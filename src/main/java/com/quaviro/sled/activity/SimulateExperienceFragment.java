/*
 * Supplies the trial SMS type and page title to SmsVerifyStepFragment, then on success toasts the
 * answer or "Verified", opens the login screen only when no user is logged in, and closes the host
 * activity.
 */
package com.quaviro.sled.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.module.ModuleApiManager;

/**
 * Trial account for the logged-in user's mobile number ("mobile" extra, not editable): once verified, the server's answer is shown.
 */
public class SimulateExperienceFragment extends SmsVerifyStepFragment {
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
        // The answer can arrive after the fragment has left its activity; then nothing happens.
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
