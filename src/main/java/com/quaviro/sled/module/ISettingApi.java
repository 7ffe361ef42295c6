/*
 * Contract for the settings module. It covers going to settings screens, building their Intents,
 * lock-screen state (password, gesture and face lock), notification switches, language and text
 * size, data sync and account shortcuts. Most calls take a Context; the go... methods start a
 * screen and return nothing, while the make.../get...Intent methods only build the Intent for the
 * caller to start.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.lockscreen.ILockScreen;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.util.Method;

import org.json.JSONObject;

public interface ISettingApi {
    /**
     * Intent extra key whose string value is its own name in camel case.
     */
    String INTENT_KEY_FINISH_ON_RESPOND_WHEN_FACE = "finishOnRespondWhenFace";

    void goPersonalInfoActivity(Context context);//跳转到个人信息界面
    void gotoMySelfActivity(Context context);
    void goMessageAlertSettingActivity(Context context);//前往消息提醒界面
    public void goLockScreenSettingsActivity(Context context);
    public ILockScreen getLockScreenImpl();
    /**
     * canBack is passed along with the Context; the same flag appears on makeCheckLockScreenIntent
     * and goLockScreenActivity.
     */
    public Intent makeFaceLockIntent(Context context,boolean canBack);
    public Intent makeLockScreenSettingsIntent(Context context);
    public Intent makeFaceCaptureLockIntent(Context context);
    public Intent makeCheckLockScreenIntent(Context context,boolean canBack);
    public void goLockScreenActivity(Context context,boolean canBack);
    /**
     * The overload with activity and isFirstForward goes from an open Activity; the one-argument
     * form takes no such Activity.
     */
    public void goChanagePwdActivity(Context context,Activity activity,boolean isFirstForward);
    public void goChanagePwdActivity(Context context);
    public void checkOldScreenPwd(Context context);
    /**
     * The password getter and setter form a pair, both resolved through the given Context.
     */
    public String getLockScreenPwd(Context context);
    public void setLockScreenPwd(Context context,String pwd);
    /**
     * Unlike the gesture and face lock flags below, this check takes no Context.
     */
    public boolean isEnableLockScreen();
    public boolean isEnableGestureLock(Context context);
    public void setEnableGestureLock(Context context,boolean isEnable);
    public boolean isEnableFaceLock(Context context);
    public void setEnableFaceLock(Context context,boolean isEnable);
    public void goAdvicesActivity(Context context);
    public void goAboutActivity(Context context);
    public void goFunctionActivity(Context context);
    String getCurrentLanguage(Context context);
    public void goTextSizeSettingActivity(Context context);
    /**
     * Returned as a float multiple with no Context argument, so implementations must answer from
     * state they already hold.
     */
    public float getTextSizeMultiple();
    public void goMyDynamicActivity(Context context);
    public Intent getMyDynamicActivityintent(Context context);
    public boolean getDynamicRemindState(Context context);
    public void setDynamicRemindState(Context context,boolean isEnable);
    public void goReplacePhoneActivity(Context context);
    public void goClearCacheActivity(Context context);
    void clearData(Context context);
    public void goDiagnosisNetworkActivity(Context context);
    /**
     * The notification getters and the setters below form matching on/off pairs: sys notify, chat
     * msg, a-people, sound and vibrate. Communication mode pairs setCommunicationModeEnable with
     * isCommunicationModeEnable.
     */
    public boolean getSysNotifyState(Context context);
    public boolean getChatMsgState(Context context);
    public boolean getaPeopleState(Context context);
    public boolean getSoundState(Context context);
    public boolean getVibrateState(Context context);
    public void setSysNotifyState(Context context,boolean isOn);
    public void setChatMsgState(Context context,boolean isOn);
    public void setCommunicationModeEnable(Context context,boolean isOn);
    public void setaPeopleState(Context context,boolean isOn);
    public void setSoundState(Context context,boolean isOn);
    public void setVibrateState(Context context,boolean isOn);
    public boolean isCommunicationModeEnable(Context context);
    public Intent getAboutActivityIntent(Context context);
    public void startChangeLanguageFragment(Context context);
    public void goBindDevicesActivity(Context context);
    public void goScanActivity(Context context);
    public void goClearChatFragment(Context context);
    public void goSyncActivity(Context context);
    /**
     * Declares a checked Exception, so every caller must catch or rethrow; the boolean carries the
     * result.
     */
    public boolean syncSystemConfigData()throws Exception;
    /**
     * The outcome is reported through callbacks rather than a return value: onAddingShortcut takes
     * no argument, while onAdded and onError each receive a JSONObject. isCreateNewShortcut
     * selects between creating a new shortcut and reusing one for the account.
     */
    public void createAccountShortcut(Context context, DAccountModel account, boolean isCreateNewShortcut, final Method.Action onAddingShortcut, final Method.Action1<JSONObject> onAdded, final Method.Action1<JSONObject> onError);
    /**
     * Refreshes the unread counts of account shortcuts: every conversation is checked when id is
     * empty, otherwise only the shortcut of id.
     */
    public void updateAllShortcut(Context context, int type, String id);
}
