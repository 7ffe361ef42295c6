/*
 * Contract for the sign-in module: opening the sign-in screen, its list (for all or for one
 * accountId) and one record's detail. It also builds the matching Intents, including one for
 * picking a location. Sign-in can be preset with a plan id, subordinates and images.
 */
package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.model.DUserModel;

import java.util.ArrayList;

public interface ISignInApi {
    void startSignIn(Context context);

    void startSignInList(Context context);

    void startSignInList(Context context, String accountId);

    void startSignInDetail(Context context, String id);

    void startSignIn(Context context, String previewPlanId, boolean needPlan, ArrayList<DUserModel> previewSubordinates, ArrayList<String> previewImgs);

    /**
     * Same as the five-argument form plus signinCount; makeSignInStartIntent takes exactly these
     * six values.
     */
    void startSignIn(Context context, String previewPlanId, boolean needPlan, ArrayList<DUserModel> previewSubordinates, ArrayList<String> previewImgs, int signinCount);

    Intent makeSignInIntent(Context context);

    Intent makeSignInListIntent(Context context);

    public Intent makeSelectLocationIntent(Context context);

    Intent makeSignInStartIntent(Context context, String previewPlanId, boolean needPlan, ArrayList<DUserModel> previewSubordinates, ArrayList<String> previewImgs, int signinCount);
}
