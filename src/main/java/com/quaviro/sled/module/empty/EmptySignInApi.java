package com.quaviro.sled.module.empty;

import android.content.Context;
import android.content.Intent;
import com.quaviro.sled.model.DUserModel;
import java.util.ArrayList;
import com.quaviro.sled.module.*;

/**
 * Stand-in used by ModuleApiManager while no real ISignInApi is registered (the module is absent or
 * disabled in res/raw/module_api_config): every call does nothing and returns an empty result, but the
 * location picker, which is in the tree, opens.
 */
public class EmptySignInApi extends EmptyApi implements ISignInApi {

    @Override
    public void startSignIn(Context context) {
    }

    @Override
    public void startSignInList(Context context) {
    }

    @Override
    public void startSignInList(Context context, String accountId) {
    }

    @Override
    public void startSignInDetail(Context context, String id) {
    }

    @Override
    public void startSignIn(Context context, String previewPlanId, boolean needPlan, ArrayList<DUserModel> previewSubordinates, ArrayList<String> previewImgs) {
    }

    @Override
    public void startSignIn(Context context, String previewPlanId, boolean needPlan, ArrayList<DUserModel> previewSubordinates, ArrayList<String> previewImgs, int signinCount) {
    }

    @Override
    public Intent makeSignInIntent(Context context) {
        return null;
    }

    @Override
    public Intent makeSignInListIntent(Context context) {
        return null;
    }

    /** The map picker of the tree (BDLocationSelectorFragment); the sign-in screens themselves are not in it. */
    @Override
    public Intent makeSelectLocationIntent(Context context) {
        return com.quaviro.sled.activity.NormalFragmentActivity.makeIntent(context, com.quaviro.sled.fragment.BDLocationSelectorFragment.class);
    }

    @Override
    public Intent makeSignInStartIntent(Context context, String previewPlanId, boolean needPlan, ArrayList<DUserModel> previewSubordinates, ArrayList<String> previewImgs, int signinCount) {
        return null;
    }
}
