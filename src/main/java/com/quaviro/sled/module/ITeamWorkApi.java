/*
 * Contract for the team-work module: personal work, optionally filtered by form ids, the to-do
 * list and forms.
 */
package com.quaviro.sled.module;

import android.content.Context;

import java.util.ArrayList;

public interface ITeamWorkApi {
    void startMySelfWork(Context context);
    void startMySelfWork(Context context, String companyFormId, ArrayList<String> createdFormIds);
    void startTodoListActivity(Context context);
    void startForm(Context context, String linkUrl, String title);
}
