/*
 * Handles one unlock request. verify picks a check screen by verifyType, starts it for a result on
 * a BaseActivity and maps the result to one of three callbacks, so the setters must run before
 * verify. Callbacks left null are skipped by runCallback. A gesture request with no usable
 * password opens the lock settings instead and counts as a cancel.
 */
package com.quaviro.sled.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.module.ISettingApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

/**
 * Asks the user to unlock before an app or action runs. verifyType "gesture" asks for the
 * gesture password, "face" for the face check; any other value (or none) needs no check and
 * succeeds at once. The check screen answers RESULT_OK (success callback), RESULT_CANCELED with
 * extra "finishOnRespond" (the face check failed: fail-on-respond callback) or a plain
 * RESULT_CANCELED (cancel callback).
 */
public class LockValidator {
    public static final String VERIFY_TYPE_GESTURE = "gesture";
    public static final String VERIFY_TYPE_FACE = "face";

    protected Context context;
    protected String verifyType;
    /**
     * Only the face check receives this, and verify reads it while building the intent, so set it
     * before calling verify.
     */
    protected boolean finishOnRespondWhenFace;
    protected Method.ActionE successCallback;
    protected Method.ActionE cancelCallback;
    protected Method.ActionE failOnRespondCallback;

    public LockValidator(Context context, String verifyType) {
        this.context = context;
        this.verifyType = verifyType;
    }

    public void setFinishOnRespondWhenFace(boolean finishOnRespondWhenFace) {
        this.finishOnRespondWhenFace = finishOnRespondWhenFace;
    }

    public void setSuccessCallback(Method.ActionE successCallback) {
        this.successCallback = successCallback;
    }

    public void setCancelCallback(Method.ActionE cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    public void setFailOnRespondCallback(Method.ActionE failOnRespondCallback) {
        this.failOnRespondCallback = failOnRespondCallback;
    }

    public void verify() throws Exception {
        ISettingApi settingApi = ModuleApiManager.getSettingApi();
        Intent intent;
        if (VERIFY_TYPE_GESTURE.equals(verifyType)) {
            // Same test as LockScreenProvider.isGestureLockEnable: the switch must be on and the
            // password non-empty, and failing either leads to the settings screen.
            if (!settingApi.isEnableGestureLock(context) || TextUtils.isEmpty(settingApi.getLockScreenPwd(context))) {
                // No gesture password yet: the user has to set one first.
                settingApi.goLockScreenSettingsActivity(context);
                // The cancel callback runs at once, right after the settings screen is started,
                // not when the user comes back from it.
                runCallback(cancelCallback);
                return;
            }
            intent = settingApi.makeCheckLockScreenIntent(context, true);
            intent.putExtra("canBack", true);
        } else if (VERIFY_TYPE_FACE.equals(verifyType)) {
            intent = settingApi.makeFaceLockIntent(context, true);
            intent.putExtra("canBack", true);
            intent.putExtra(ISettingApi.INTENT_KEY_FINISH_ON_RESPOND_WHEN_FACE, finishOnRespondWhenFace);
        } else {
            runCallback(successCallback);
            return;
        }

        // Uses the given context when it is a BaseActivity, else the current activity, so an
        // application context works only while some BaseActivity is current.
        BaseActivity activity = context instanceof BaseActivity ? (BaseActivity) context : BaseActivity.currentActivity;
        if (activity == null)
            throw new IllegalStateException("No activity to show the lock check from");
        activity.startActivityForResult(intent, new BaseActivity.ActivityResultActionStatic(activity) {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                try {
                    // RESULT_OK always wins. Otherwise the flag in the returned data decides, and
                    // a null data intent falls through to the cancel callback.
                    if (resultCode == Activity.RESULT_OK)
                        runCallback(successCallback);
                    else if (data != null && data.getBooleanExtra("finishOnRespond", false))
                        runCallback(failOnRespondCallback);
                    else
                        runCallback(cancelCallback);
                } catch (Exception e) {
                    // Exceptions from callbacks run after the check screen returns are only
                    // printed here, while those raised inside verify itself propagate to its
                    // caller.
                    e.printStackTrace();
                }
            }
        });
    }

    protected static void runCallback(Method.ActionE action) throws Exception {
        if (action != null)
            action.invoke();
    }
}
