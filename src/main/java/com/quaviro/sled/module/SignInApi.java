package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.SignInDetailFragment;
import com.quaviro.sled.fragment.SignInFragment;
import com.quaviro.sled.fragment.SignInListFragment;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.empty.EmptySignInApi;

import java.util.ArrayList;

/**
 * Sign-in (check-in) API installed by SignInModule: checking in at the place the location picker
 * gives (SignInFragment), one's check-ins or a group's (SignInListFragment) and one check-in
 * (SignInDetailFragment). Plans, subordinates and pictures of a check-in are not kept.
 */
public class SignInApi extends EmptySignInApi {

    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public String getModuleName() {
        return "SignIn";
    }

    @Override
    public void startSignIn(Context context) {
        start(context, makeSignInIntent(context));
    }

    @Override
    public void startSignIn(Context context, String previewPlanId, boolean needPlan, ArrayList<DUserModel> previewSubordinates, ArrayList<String> previewImgs) {
        startSignIn(context, previewPlanId, needPlan, previewSubordinates, previewImgs, 0);
    }

    @Override
    public void startSignIn(Context context, String previewPlanId, boolean needPlan, ArrayList<DUserModel> previewSubordinates, ArrayList<String> previewImgs, int signinCount) {
        start(context, makeSignInStartIntent(context, previewPlanId, needPlan, previewSubordinates, previewImgs, signinCount));
    }

    @Override
    public Intent makeSignInIntent(Context context) {
        return NormalFragmentActivity.makeIntent(context, SignInFragment.class);
    }

    /** The check-in of a chat: sent to its users (previewSubordinates) or groups (previewImgs), then back to the chat. */
    @Override
    public Intent makeSignInStartIntent(Context context, String previewPlanId, boolean needPlan, ArrayList<DUserModel> previewSubordinates, ArrayList<String> previewImgs, int signinCount) {
        Intent intent = makeSignInIntent(context);
        ArrayList<String> toUsers = new ArrayList<String>();
        if (previewSubordinates != null)
            for (DUserModel user : previewSubordinates)
                toUsers.add(user.getUserId());
        intent.putStringArrayListExtra("toUsers", toUsers);
        if (previewImgs != null)
            intent.putStringArrayListExtra("toGroups", previewImgs);
        intent.putExtra("gotoListAfterSendSuccess", false);
        return intent;
    }

    @Override
    public Intent makeSignInListIntent(Context context) {
        return NormalFragmentActivity.makeIntent(context, SignInListFragment.class);
    }

    @Override
    public void startSignInList(Context context) {
        start(context, makeSignInListIntent(context));
    }

    /** The check-ins sent to a group (the id the [OpenBuiltIn] CheckInList action gives as groupId). */
    @Override
    public void startSignInList(Context context, String accountId) {
        start(context, makeSignInListIntent(context).putExtra("groupId", accountId));
    }

    @Override
    public void startSignInDetail(Context context, String id) {
        start(context, NormalFragmentActivity.makeIntent(context, SignInDetailFragment.class).putExtra("checkinId", id));
    }

    protected static void start(Context context, Intent intent) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
