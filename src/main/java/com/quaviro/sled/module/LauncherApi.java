/*
 * Launcher module API: it always reports itself enabled under the name "Launcher". It builds
 * explicit Intents for the main and welcome activities; any other API members come from EmptyApi.
 */
package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.WelcomeActivity;
import com.quaviro.sled.module.empty.EmptyApi;

public class LauncherApi extends EmptyApi implements ILauncherApi {
    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public String getModuleName() {
        return "Launcher";
    }

    @Override
    public Intent makeMainActivityIntent(Context context) {
        // Explicit Intent with no flags or extras; the caller adds any it needs before starting
        // it.
        return new Intent(context, MainActivity.class);
    }

    @Override
    public Intent makeWelcomeActivityIntent(Context context) {
        return new Intent(context, WelcomeActivity.class);
    }
}
