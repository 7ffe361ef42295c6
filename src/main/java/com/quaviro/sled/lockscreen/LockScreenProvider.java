package com.quaviro.sled.lockscreen;

import android.content.Context;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.module.ISettingApi;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * Picks the app lock from the user's settings: the face lock when it is switched on, else the
 * gesture lock when it is switched on and a gesture password is set.
 */
public class LockScreenProvider {
    private static LockScreenProvider instance;

    protected final ILockScreen faceLockScreen = new FaceLockScreen();
    protected final ILockScreen gestureLockScreen = new GestureLockScreen();

    public static synchronized LockScreenProvider getInstance() {
        if (instance == null)
            instance = new LockScreenProvider();
        return instance;
    }

    protected Context context() {
        return BaseApplication.Instance;
    }

    public boolean isFaceLockEnable() {
        return ModuleApiManager.getSettingApi().isEnableFaceLock(context());
    }

    public boolean isGestureLockEnable() {
        ISettingApi settingApi = ModuleApiManager.getSettingApi();
        return settingApi.isEnableGestureLock(context())
                && !TextUtils.isEmpty(settingApi.getLockScreenPwd(context()));
    }

    /**
     * Whether any app lock is on.
     */
    public boolean isEnable() {
        return isFaceLockEnable() || isGestureLockEnable();
    }

    /**
     * The lock to show; the gesture lock when none is on.
     */
    public ILockScreen getLockScreenImpl() {
        if (isFaceLockEnable())
            return faceLockScreen;
        return gestureLockScreen;
    }
}
