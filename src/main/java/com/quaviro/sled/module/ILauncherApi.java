/*
 * Builds the welcome and main activity Intents for the caller to start.
 */
package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;

public interface ILauncherApi {
    public Intent makeWelcomeActivityIntent(Context context);
    public Intent makeMainActivityIntent(Context context);
}
