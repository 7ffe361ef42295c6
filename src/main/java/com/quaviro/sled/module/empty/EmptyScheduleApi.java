package com.quaviro.sled.module.empty;

import android.app.Activity;
import android.content.Context;
import org.json.JSONObject;
import com.quaviro.sled.module.*;

/**
 * Stand-in used by ModuleApiManager while no real IScheduleApi is registered (the module is absent or
 * disabled in res/raw/module_api_config): every call does nothing and returns an empty result.
 */
public class EmptyScheduleApi extends EmptyApi implements IScheduleApi {

    @Override
    public void startScheduleFragment(Context context) {
    }

    @Override
    public void insertOrUpdateNaturalSchedules(Activity activity, JSONObject information) {
    }

    @Override
    public void deleteNaturalSchedules(Activity activity, String ids) {
    }

    @Override
    public void submitNaturalSchedules(Activity activity) {
    }
}
