/*
 * Implements ISettingApi with empty bodies, so the app's settings, lock-screen, notification and
 * shortcut calls can be made and have no effect. Every getter of an Intent, lock implementation,
 * password or language returns null, every boolean state returns false and the text size multiple
 * is 0. The setters store nothing, so a later getter still returns its fixed value whatever was
 * set. Callbacks passed in are never invoked.
 */
package com.quaviro.sled.module.empty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.quaviro.sled.lockscreen.ILockScreen;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.util.Method;
import org.json.JSONObject;
import com.quaviro.sled.module.*;

/**
 * Stand-in used by ModuleApiManager while no real ISettingApi is registered (the module is absent or
 * disabled in res/raw/module_api_config): every call does nothing and returns an empty result.
 */
public class EmptySettingApi extends EmptyApi implements ISettingApi {

    /**
     * The go* methods in this class open no screen for the given context.
     */
    @Override
    public void goPersonalInfoActivity(Context context) {
    }

    @Override
    public void gotoMySelfActivity(Context context) {
    }

    @Override
    public void goMessageAlertSettingActivity(Context context) {
    }

    @Override
    public void goLockScreenSettingsActivity(Context context) {
    }

    @Override
    public ILockScreen getLockScreenImpl() {
        // Returns null, so no lock screen implementation is provided.
        return null;
    }

    @Override
    public Intent makeFaceLockIntent(Context context,boolean canBack) {
        // The lock intents here and below return null whatever canBack holds.
        return null;
    }

    @Override
    public Intent makeLockScreenSettingsIntent(Context context) {
        return null;
    }

    @Override
    public Intent makeFaceCaptureLockIntent(Context context) {
        return null;
    }

    @Override
    public Intent makeCheckLockScreenIntent(Context context,boolean canBack) {
        return null;
    }

    @Override
    public void goLockScreenActivity(Context context,boolean canBack) {
    }

    @Override
    public void goChanagePwdActivity(Context context,Activity activity,boolean isFirstForward) {
    }

    @Override
    public void goChanagePwdActivity(Context context) {
    }

    @Override
    public void checkOldScreenPwd(Context context) {
    }

    @Override
    public String getLockScreenPwd(Context context) {
        // Returns null, not an empty string.
        return null;
    }

    @Override
    public void setLockScreenPwd(Context context,String pwd) {
    }

    @Override
    public boolean isEnableLockScreen() {
        // The lock checks here and below report false; the setters for gesture and face lock do
        // not change them.
        return false;
    }

    @Override
    public boolean isEnableGestureLock(Context context) {
        return false;
    }

    @Override
    public void setEnableGestureLock(Context context,boolean isEnable) {
    }

    @Override
    public boolean isEnableFaceLock(Context context) {
        return false;
    }

    @Override
    public void setEnableFaceLock(Context context,boolean isEnable) {
    }

    @Override
    public void goAdvicesActivity(Context context) {
    }

    @Override
    public void goAboutActivity(Context context) {
    }

    @Override
    public void goFunctionActivity(Context context) {
    }

    @Override
    public String getCurrentLanguage(Context context) {
        // Returns null rather than a language code.
        return null;
    }

    @Override
    public void goTextSizeSettingActivity(Context context) {
    }

    @Override
    public float getTextSizeMultiple() {
        // Returns 0, not 1, so a size multiplied by it becomes 0; for example 14 * 0 = 0.
        return 0;
    }

    @Override
    public void goMyDynamicActivity(Context context) {
    }

    @Override
    public Intent getMyDynamicActivityintent(Context context) {
        return null;
    }

    @Override
    public boolean getDynamicRemindState(Context context) {
        // Returns false, and setDynamicRemindState below does not change that.
        return false;
    }

    @Override
    public void setDynamicRemindState(Context context,boolean isEnable) {
    }

    @Override
    public void goReplacePhoneActivity(Context context) {
    }

    @Override
    public void goClearCacheActivity(Context context) {
    }

    /**
     * No files or settings are deleted.
     */
    @Override
    public void clearData(Context context) {
    }

    @Override
    public void goDiagnosisNetworkActivity(Context context) {
    }

    @Override
    public boolean getSysNotifyState(Context context) {
        // The notification, chat, mention, sound and vibrate states all read false, and the
        // matching setters below store nothing.
        return false;
    }

    @Override
    public boolean getChatMsgState(Context context) {
        return false;
    }

    @Override
    public boolean getaPeopleState(Context context) {
        return false;
    }

    @Override
    public boolean getSoundState(Context context) {
        return false;
    }

    @Override
    public boolean getVibrateState(Context context) {
        return false;
    }

    @Override
    public void setSysNotifyState(Context context,boolean isOn) {
    }

    @Override
    public void setChatMsgState(Context context,boolean isOn) {
    }

    @Override
    public void setCommunicationModeEnable(Context context,boolean isOn) {
    }

    @Override
    public void setaPeopleState(Context context,boolean isOn) {
    }

    @Override
    public void setSoundState(Context context,boolean isOn) {
    }

    @Override
    public void setVibrateState(Context context,boolean isOn) {
    }

    @Override
    public boolean isCommunicationModeEnable(Context context) {
        // Returns false even after setCommunicationModeEnable(context, true).
        return false;
    }

    @Override
    public Intent getAboutActivityIntent(Context context) {
        return null;
    }

    @Override
    public void startChangeLanguageFragment(Context context) {
    }

    @Override
    public void goBindDevicesActivity(Context context) {
    }

    @Override
    public void goScanActivity(Context context) {
    }

    @Override
    public void goClearChatFragment(Context context) {
    }

    @Override
    public void goSyncActivity(Context context) {
    }

    /**
     * Declares Exception but returns false without syncing or throwing.
     */
    @Override
    public boolean syncSystemConfigData() throws Exception {
        return false;
    }

    /**
     * No shortcut is created, and none of onAddingShortcut, onAdded or onError is called.
     */
    @Override
    public void createAccountShortcut(Context context, DAccountModel account, boolean isCreateNewShortcut, final Method.Action onAddingShortcut, final Method.Action1<JSONObject> onAdded, final Method.Action1<JSONObject> onError) {
    }

    /**
     * No shortcuts are updated, whatever type and id are given.
     */
    @Override
    public void updateAllShortcut(Context context, int type, String id) {
    }
}
