package com.quaviro.sled.lockscreen;

import android.content.Context;
import android.content.Intent;

/**
 * One way of locking the app (gesture or face). The settings API hands out the active one.
 */
public interface ILockScreen {

    /**
     * Intent of the screen that asks the user to unlock. canBack lets the user leave it without
     * unlocking.
     */
    Intent createLockScreenActivityIntent(Context context, boolean canBack);

    /**
     * Whether the lock screen is showing now, so that it is not opened twice.
     */
    boolean isOpened();
}
