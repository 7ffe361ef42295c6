/*
 * Starts the team-work screens. Each to-do or work entry opens the same UnityTodoFragment page in
 * NormalFragmentActivity, and a form opens its URL in LinkWebviewActivity.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.module.empty.EmptyTeamWorkApi;
import com.quaviro.sled.unitytodo.UnityTodoFragment;

import java.util.ArrayList;

/**
 * Team work API installed by TeamWorkModule: one's work is the unified to-do list
 * (UnityTodoFragment), and a process form is its web address opened in the in-app browser.
 */
public class TeamWorkApi extends EmptyTeamWorkApi {

    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public String getModuleName() {
        return "TeamWork";
    }

    @Override
    public void startMySelfWork(Context context) {
        start(context, NormalFragmentActivity.makeIntent(context, UnityTodoFragment.class));
    }

    /**
     * companyFormId and createdFormIds are not used; the same to-do page opens.
     */
    @Override
    public void startMySelfWork(Context context, String companyFormId, ArrayList<String> createdFormIds) {
        startMySelfWork(context);
    }

    @Override
    public void startTodoListActivity(Context context) {
        startMySelfWork(context);
    }

    @Override
    public void startForm(Context context, String linkUrl, String title) {
        // title and linkUrl are passed in that order, the reverse of this method's parameters.
        start(context, LinkWebviewActivity.createIntent(context, title, linkUrl, true));
    }

    protected static void start(Context context, Intent intent) {
        // Non-Activity contexts get FLAG_ACTIVITY_NEW_TASK, which startActivity needs outside an
        // activity.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
