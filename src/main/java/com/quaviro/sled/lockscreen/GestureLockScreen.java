/*
 * Builds the gesture lock's intent by asking the settings API for its check-lock screen, passing
 * canBack through unchanged, whereas the face lock ignores it.
 */
package com.quaviro.sled.lockscreen;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.module.ModuleApiManager;

/**
 * Gesture password lock: the settings module's check-lock screen.
 */
public class GestureLockScreen extends BaseLockScreen {

    @Override
    protected Intent createIntent(Context context, boolean canBack) {
        return ModuleApiManager.getSettingApi().makeCheckLockScreenIntent(context, canBack);
    }
}
