/*
 * Subclasses supply the activity intent. createLockScreenActivityIntent marks it with
 * EXTRA_LOCK_SCREEN and the canBack flag, and isOpened reads that mark back from the current
 * activity's intent.
 */
package com.quaviro.sled.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.activity.BaseActivity;

/**
 * Lock screen whose intent carries EXTRA_LOCK_SCREEN, so that isOpened can tell whether the
 * screen in front is a lock screen.
 */
public abstract class BaseLockScreen implements ILockScreen {
    public static final String EXTRA_LOCK_SCREEN = "isLockScreen";

    protected abstract Intent createIntent(Context context, boolean canBack);

    @Override
    public Intent createLockScreenActivityIntent(Context context, boolean canBack) {
        Intent intent = createIntent(context, canBack);
        intent.putExtra(EXTRA_LOCK_SCREEN, true);
        intent.putExtra("canBack", canBack);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public boolean isOpened() {
        Activity activity = BaseActivity.currentActivity;
        // An activity that is finishing counts as not showing a lock screen.
        if (activity == null || activity.isFinishing() || activity.getIntent() == null)
            return false;
        return activity.getIntent().getBooleanExtra(EXTRA_LOCK_SCREEN, false);
    }
}
