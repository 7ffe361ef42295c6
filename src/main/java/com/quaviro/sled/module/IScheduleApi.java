/*
 * Contract for the schedule module: opening its fragment, and inserting or updating, deleting and
 * submitting natural schedules from an Activity.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public interface IScheduleApi {
    public void startScheduleFragment(Context context);

    public void insertOrUpdateNaturalSchedules(Activity activity, JSONObject information);

    public void deleteNaturalSchedules(Activity activity, String ids);

    public void submitNaturalSchedules(Activity activity);
}
