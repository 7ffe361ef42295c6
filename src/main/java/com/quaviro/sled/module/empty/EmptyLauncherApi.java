package com.quaviro.sled.module.empty;

import android.content.Context;
import android.content.Intent;
import com.quaviro.sled.module.*;

/**
 * Stand-in used by ModuleApiManager while no real ILauncherApi is registered (the module is absent or
 * disabled in res/raw/module_api_config): every call does nothing and returns an empty result.
 */
public class EmptyLauncherApi extends EmptyApi implements ILauncherApi {

    @Override
    public Intent makeWelcomeActivityIntent(Context context) {
        return null;
    }

    @Override
    public Intent makeMainActivityIntent(Context context) {
        return null;
    }
}
