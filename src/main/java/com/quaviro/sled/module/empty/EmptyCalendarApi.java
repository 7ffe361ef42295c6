package com.quaviro.sled.module.empty;

import android.content.Context;
import com.quaviro.sled.module.*;

/**
 * Stand-in used by ModuleApiManager while no real ICalendarApi is registered (the module is absent or
 * disabled in res/raw/module_api_config): every call does nothing and returns an empty result.
 */
public class EmptyCalendarApi extends EmptyApi implements ICalendarApi {

    @Override
    public void gotoListActivity(Context context,boolean hasData) {
    }
}
