/*
 * Implements the settings module API on top of the app's shared stores and screens. Sound,
 * vibration, notification and lock-screen switches are read and written through UserSettingUtil
 * and SharedPrefManager. Navigation methods build intents that host a settings fragment in
 * NormalFragmentActivity or ResizeNormalFragmentActivity, and then start or return them. Other
 * methods clear caches, download system configuration into the database, and keep launcher
 * shortcuts for account chats in step with unread counts. The three lock-related setters write the
 * preference and then copy it as "1" or "0" into ACache under an "OpenBuiltIn->" key, so the two
 * stores must be changed together.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.quaviro.link.business.DataCleanManagerUtil;
import com.quaviro.sled.activity.CreateShortcutHelper;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.activity.ResizeNormalFragmentActivity;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.AboutFragment;
import com.quaviro.sled.fragment.AdviceFragment;
import com.quaviro.sled.fragment.BindDevicesFragment;
import com.quaviro.sled.fragment.ChangeLanguageFragment;
import com.quaviro.sled.fragment.ChangePwdFragment;
import com.quaviro.sled.fragment.ClearCacheFragment;
import com.quaviro.sled.fragment.ClearChatMsgFragemnt;
import com.quaviro.sled.fragment.DiagosisMainFragment;
import com.quaviro.sled.fragment.FaceCaptureLockScreenFirstFragment;
import com.quaviro.sled.fragment.FunctionFragment;
import com.quaviro.sled.fragment.LockScreenFragment;
import com.quaviro.sled.fragment.LockScreenSettingsFragment;
import com.quaviro.sled.fragment.MessageAlertSettingFragment;
import com.quaviro.sled.fragment.MyDynamicFragment;
import com.quaviro.sled.fragment.MySelfFragment;
import com.quaviro.sled.fragment.PersonalInfoFragment;
import com.quaviro.sled.fragment.ReplcePhoneFragment;
import com.quaviro.sled.fragment.ScanFragment;
import com.quaviro.sled.fragment.SyncFragmentNew;
import com.quaviro.sled.fragment.TextSizeSettingFragment;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.lockscreen.FaceLockScreen;
import com.quaviro.sled.lockscreen.ILockScreen;
import com.quaviro.sled.lockscreen.LockScreenProvider;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.module.empty.EmptyApi;
import com.quaviro.sled.service.RecordLocationService;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.ACache;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UserSettingUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields of its own, so all state lives in the preference stores, caches and singletons
 * it delegates to. getTextSizeMultiple and getMyDynamicActivityintent read the logged-in user from
 * ModuleApiManager's auth API without first checking isLogin, so they need a login to be present.
 */
public class SettingApi extends EmptyApi implements ISettingApi{

    @Override
    public boolean isEnable() {
        return true;
    }

    @Override
    public String getModuleName() {
        // The title is resolved from a string resource through UITools on every call and is not
        // cached here.
        return UITools.getLocaleTextResource(R.string.disk_text);
    }

    @Override
    public boolean getSoundState(Context context) {
        // Sound is stored inverted as a mute flag: on means not muted, and setSoundState writes
        // the negation back, so true here pairs with setMute(false).
        return !UserSettingUtil.isMute();
    }

    @Override
    public void setSoundState(Context context, boolean isOn) {
        UserSettingUtil.setMute(!isOn);
    }

    @Override
    public boolean getVibrateState(Context context) {
        return UserSettingUtil.isVibrate();
    }

    @Override
    public void setVibrateState(Context context, boolean isOn) {
        UserSettingUtil.setVibrate(isOn);
    }


    @Override
    public boolean getSysNotifyState(Context context) {
        // The notification, chat-message, reminder and password getters and setters look up the
        // SharedPrefManager instance for the given context on each call and keep nothing in this
        // class.
        return SharedPrefManager.getInstance(context).getSysNotifyState();
    }

    @Override
    public void setSysNotifyState(Context context, boolean isOn) {
        SharedPrefManager.getInstance(context).setSysNotifyState(isOn);
    }

    @Override
    public boolean getChatMsgState(Context context) {
        return SharedPrefManager.getInstance(context).getChatMsgState();
    }

    @Override
    public void setChatMsgState(Context context, boolean isOn) {
        SharedPrefManager.getInstance(context).setChatMsgState(isOn);
    }

    @Override
    public String getLockScreenPwd(Context context) {
        // The password string comes back exactly as SharedPrefManager stores it, and
        // checkOldScreenPwd writes migrated values through setLockScreenPwd.
        return SharedPrefManager.getInstance(context).getLockScreenPwd();
    }

    @Override
    public void setLockScreenPwd(Context context, String pwd) {
        SharedPrefManager.getInstance(context).setLockScreenPwd(pwd);
    }

    @Override
    public boolean isEnableGestureLock(Context context) {
        return SharedPrefManager.getInstance(context).isEnableGestureLock();
    }

    @Override
    public void setEnableGestureLock(Context context ,boolean enableGestureLock) {
        SharedPrefManager.getInstance(context).setEnableGestureLock(enableGestureLock);
        // The ACache copy is written after the preference, so both hold the same value. Turning
        // the lock off stores "0" rather than removing the entry.
        ACache.get(context).put("OpenBuiltIn->EnableGestureLock", enableGestureLock ? "1" : "0");
    }

    @Override
    public boolean isEnableFaceLock(Context context) {
        return SharedPrefManager.getInstance(context).isEnableFaceLock();
    }

    @Override
    public void setEnableFaceLock(Context context ,boolean enableFaceLock) {
        SharedPrefManager.getInstance(context).setEnableFaceLock(enableFaceLock);
        // Uses the same two-step write as the gesture lock, with the preference first and then
        // ACache under its own key.
        ACache.get(context).put("OpenBuiltIn->EnableFaceLock", enableFaceLock ? "1" : "0");
    }

    @Override
    public boolean isCommunicationModeEnable(Context context) {
        return SharedPrefManager.getInstance(context).isCommunicationModeEnable();
    }

    @Override
    public void setCommunicationModeEnable(Context context, boolean isEnable) {
        SharedPrefManager.getInstance(context).setCommunicationModeEnable(isEnable);
        // Also mirrored into ACache as "1" or "0" after the preference is saved.
        ACache.get(context).put("OpenBuiltIn->EnableCommunicationMode", isEnable ? "1" : "0");
    }

    @Override
    public void goChanagePwdActivity(Context context, Activity activity, boolean isFirstForward) {
        // The intent is built from activity but started from context. is_first_forward is carried
        // as a boolean extra for ChangePwdFragment to read.
        Intent intent = NormalFragmentActivity.makeIntent(activity, ChangePwdFragment.class);
        intent.putExtra("is_first_forward", isFirstForward);
        context.startActivity(intent);
    }

    @Override
    public void clearData(Context context) {
        // Clears in this order: the image loader's memory cache, its disc cache, the external and
        // internal app caches, and finally the whole directory at DirectoryUtil's root path.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiscCache();
        DataCleanManagerUtil.cleanExternalCache(context);
        DataCleanManagerUtil.cleanInternalCache(context);
        FileUtil.deleteFile(new File(DirectoryUtil.getRootDirectory()));
    }

    @Override
    public void setDynamicRemindState(Context context, boolean checked) {
        SharedPrefManager.getInstance(context).setDynamicRemind(checked);
    }

    @Override
    public boolean getDynamicRemindState(Context context) {
        return SharedPrefManager.getInstance(context).getDynamicRemind();
    }

    @Override
    public void setaPeopleState(Context context, boolean checked) {
        SharedPrefManager.getInstance(context).setaPeople(checked);
    }

    @Override
    public boolean getaPeopleState(Context context) {
        return SharedPrefManager.getInstance(context).getaPeople();
    }

    @Override
    public float getTextSizeMultiple() {
        // Text size is stored per user id, so this reads the logged-in user's id first. The stored
        // value is then matched against two exact sizes.
        String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId();
        int textSize = SharedPrefManager.getInstance(BaseApplication.Instance).getTextSize(userId);
        // Maps the stored size to a scale: 13 gives 0.9 and 20 gives 1.4. Any other value, such as
        // 16, falls through to 1.0.
        if(textSize == 13){
            return 0.9f;
        }else if(textSize == 20){
            return 1.4f;
        }
        return 1.0f;
    }

    @Override
    public void checkOldScreenPwd(Context context) {
        // One-time migration. A non-blank password under the old key is copied to the current key,
        // and gesture lock is switched on, which also updates ACache. The old entry is then
        // removed, so later calls do nothing.
        String oldPwd = SharedPrefManager.getInstance(context).checkOldLockScreenPwd();
        if (!StringUtil.isNullOrWhiteSpace(oldPwd)) {
            setLockScreenPwd(context, oldPwd);
            setEnableGestureLock(context, true);
            // Removal comes last, so if an earlier step throws, the old password is still there
            // for the next attempt.
            SharedPrefManager.getInstance(context).removeOldLockScreenPwd();
        }
    }

    @Override
    public void goLockScreenActivity(Context context, boolean canBack) {
        // The intent comes from whichever ILockScreen implementation LockScreenProvider currently
        // returns. makeCheckLockScreenIntent, by contrast, always targets LockScreenFragment.
        Intent intent = LockScreenProvider.getInstance().getLockScreenImpl().createLockScreenActivityIntent(context, canBack);
        context.startActivity(intent);
    }


    @Override
    public Intent makeCheckLockScreenIntent(Context context, boolean canBack) {
        Intent i = NormalFragmentActivity.makeIntent(context, LockScreenFragment.class);
        // canBack is passed under the "canBack" key, and the intent is returned to the caller
        // rather than started.
        i.putExtra("canBack", canBack);
        return i;
    }

    @Override
    public Intent makeFaceLockIntent(Context context, boolean canBack) {
        // Creates a new FaceLockScreen on each call instead of asking LockScreenProvider, so it
        // yields the face lock screen whatever implementation is configured.
        return new FaceLockScreen().createLockScreenActivityIntent(context, canBack);
    }

    @Override
    public Intent makeFaceCaptureLockIntent(Context context) {
        return NormalFragmentActivity.makeIntent(context, FaceCaptureLockScreenFirstFragment.class);
    }

    @Override
    public void goMyDynamicActivity(Context context) {
        Intent intent = getMyDynamicActivityintent(context);
        context.startActivity(intent);
    }

    @Override
    public Intent getMyDynamicActivityintent(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, MyDynamicFragment.class);
        // Extras: the login's blog account model as "model", the user's name as "name", and
        // account_type fixed at 0.
        intent.putExtra("model", ModuleApiManager.getAuthApi().getLoginInfo().getBlogAccountModel());
        intent.putExtra("name", ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
        intent.putExtra("account_type", 0);
        return intent;
    }

    @Override
    public void goAboutActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, AboutFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void goPersonalInfoActivity(Context context) {
        // The only navigation here that uses ResizeNormalFragmentActivity instead of
        // NormalFragmentActivity.
        Intent intent = ResizeNormalFragmentActivity.makeIntent(context, PersonalInfoFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void goScanActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, ScanFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void goMessageAlertSettingActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, MessageAlertSettingFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void goSyncActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, SyncFragmentNew.class);
        context.startActivity(intent);
    }

    @Override
    public void goClearCacheActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, ClearCacheFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void goFunctionActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, FunctionFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void goLockScreenSettingsActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, LockScreenSettingsFragment.class);
        context.startActivity(intent);
    }

    @Override
    public Intent makeLockScreenSettingsIntent(Context context) {
      // Builds the same intent as goLockScreenSettingsActivity but returns it without starting it.
      return NormalFragmentActivity.makeIntent(context, LockScreenSettingsFragment.class);
    }

    @Override
    public void goChanagePwdActivity(Context context) {
        // Casts context to Activity, so callers must pass an Activity or a ClassCastException is
        // thrown. The first-forward flag is always false on this path.
        goChanagePwdActivity(context, (Activity)context, false);
    }

    @Override
    public void goTextSizeSettingActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, TextSizeSettingFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void goBindDevicesActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, BindDevicesFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void goAdvicesActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, AdviceFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void goDiagnosisNetworkActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, DiagosisMainFragment.class);
        context.startActivity(intent);
    }

    @Override
    public boolean syncSystemConfigData() throws Exception {
        boolean isSuccess = true;
        // Fetches all config entries in one request and wraps the response's "allconfigs" string
        // in DataResult. If isS() is false, a CustomException carrying getM() is thrown before any
        // database work or service restart.
        JSONObject d = HttpRequestClient.doRequest("odata/allconfigs?$format=json");
        DataResult<JSONArray> dataResult = new DataResult<JSONArray>(d.getString("allconfigs"));
        if (!dataResult.isS()) {
            throw new CustomException(dataResult.getM());
        }
        JSONArray jsonArray = dataResult.getR();
        try {
            // All saves share one ActiveAndroid transaction. Any exception inside skips
            // setTransactionSuccessful, so every saved row is rolled back, and it sets isSuccess
            // to false instead of propagating.
            ActiveAndroid.beginTransaction();

            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                SystemConfigModel m = new SystemConfigModel();
                m.loadFromJSONObject(jsonObject);
                m.save();
            }
            // SystemConfigModel.reset() runs after all rows are saved and before the transaction
            // is marked successful.
            SystemConfigModel.reset();
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            // endTransaction always runs, committing if the transaction was marked successful and
            // rolling back otherwise.
            ActiveAndroid.endTransaction();
        }
        //更新系统配置之后，停止并且重新启动位置记录服务
        BaseApplication.Instance.stopService(new Intent(BaseApplication.Instance, RecordLocationService.class));
        // The service restart runs whether or not the database step succeeded, so it also happens
        // when false is returned.
        RecordLocationService.checkRecordLocationService();
        return isSuccess;
    }

    @Override
    public void goReplacePhoneActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, ReplcePhoneFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void goClearChatFragment(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, ClearChatMsgFragemnt.class);
        context.startActivity(intent);
    }

    @Override
    public void startChangeLanguageFragment(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, ChangeLanguageFragment.class);
        context.startActivity(intent);
    }

    @Override
    public String getCurrentLanguage(Context context) {
        Locale locale = UITools.getLocaleLanguage(context);
        String languageCode = locale.getLanguage();
        // A null language code makes this throw a RuntimeException whose text is a localized
        // not-found string.
        if (locale.getLanguage() == null)
            throw new RuntimeException(UITools.getLocaleTextResource(R.string.not_found_lang));
        // "en" maps to "en". For "zh", "zh-cn" is returned only when the locale equals
        // Locale.SIMPLIFIED_CHINESE (zh_CN), so zh_TW yields "zh-hk". Any other language, such as
        // "fr", falls back to "zh-cn".
        if ("en".equals(languageCode)) {
            return "en";
        } else if ("zh".equals(languageCode)) {
            if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
                return "zh-cn";
            } else {
                return "zh-hk";
            }
        }
        return "zh-cn";
    }

    @Override
    public boolean isEnableLockScreen() {
        // Both lock-screen queries delegate to the LockScreenProvider singleton and keep no copy
        // here.
        return LockScreenProvider.getInstance().isEnable();
    }

    @Override
    public ILockScreen getLockScreenImpl() {
        return LockScreenProvider.getInstance().getLockScreenImpl();
    }

    @Override
    public void gotoMySelfActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, MySelfFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void createAccountShortcut(Context context, DAccountModel accountModel, boolean isCreateNewShortcut, Method.Action onBefore, Method.Action1<JSONObject> onSuccess, Method.Action1<JSONObject> onFail) {
        // A null account fails at once with an empty JSONObject. Each callback may be null and is
        // then skipped.
        if (accountModel == null) {
            if (onFail != null)
                onFail.invoke(new JSONObject());
            return;
        }

        if (isCreateNewShortcut) {
            // When creating anew, any image file in IMAGE_DIR_PATH named "shortcut_" plus the
            // shortcut id is deleted before CreateShortcutHelper.createAccount runs.
            File shortcutFile = new File(DirectoryUtil.IMAGE_DIR_PATH, "shortcut_" + CreateShortcutHelper.createShortcutId(BaseMessageModel.TALK_WITH_TYPE_ACCOUNT, accountModel.getAccountId()));
            if (shortcutFile.exists()) {
                shortcutFile.delete();
            }

            CreateShortcutHelper.createAccount(context, accountModel, onBefore, onSuccess, onFail);
        } else {
            // Otherwise the shortcut is refreshed only if it is already pinned. On API 25 (N_MR1)
            // and above, pinned shortcuts are searched for the id built from the account type and
            // account id, and createAccount runs for the first match only. With no pinned match,
            // none of the callbacks fire.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager =
                        context.getSystemService(ShortcutManager.class);
                List<ShortcutInfo> shortcuts = shortcutManager.getPinnedShortcuts();
                if (shortcuts != null && !shortcuts.isEmpty()) {
                    for (ShortcutInfo shortcutInfo : shortcuts) {
                        if (shortcutInfo.getId() != null) {
                            if (shortcutInfo.getId().equals(CreateShortcutHelper.createShortcutId(BaseMessageModel.TALK_WITH_TYPE_ACCOUNT, accountModel.getAccountId()))) {
                                CreateShortcutHelper.createAccount(context, accountModel, onBefore, onSuccess, onFail);
                                break;
                            }

                        }
                    }
                }
            } else {
                // ShortcutManager is not available below API 25, so the refresh path reports
                // failure with an empty JSONObject.
                if (onFail != null)
                    onFail.invoke(new JSONObject());
            }
        }
    }

    @Override
    public Intent getAboutActivityIntent(Context context) {
        return NormalFragmentActivity.makeIntent(context, AboutFragment.class);
    }

    @Override
    public void updateAllShortcut(final Context context, int type, String id) {
        try {
            // Does nothing without a context or a logged-in user. Every Throwable from the body is
            // caught and printed, so callers never see an error.
            if (context != null && ModuleApiManager.getAuthApi().isLogin()) {
                List<String> ids = new ArrayList<String>();
                // With an empty id, candidates come from the conversation list in
                // ChatConversationManager's order. A non-empty id is used alone, with no
                // unread-count check.
                if (TextUtils.isEmpty(id)) {
                    List<DChatConversationModel> chatConversationModels = ChatConversationManager.getInstance().getListByOrder();
                    // No conversations means there is nothing to compare, so the method returns
                    // before any shortcut update.
                    if (chatConversationModels == null || chatConversationModels.isEmpty())
                        return;
                    for (DChatConversationModel chatConversationModel : chatConversationModels) {
                        DMessageModel messageModel = chatConversationModel.getMessageModel();
                        if (messageModel != null) {
                            int shortcutUnReadCount, talkWithType;
                            String accoundId;
                            // Only conversations whose message model is an account chat are
                            // considered. The rest are skipped with continue, and the sender id
                            // serves as the account id.
                            if (messageModel.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
                                talkWithType = messageModel.getTalkWithType();
                                accoundId = messageModel.getFromId();

                            } else
                                continue;
                            shortcutUnReadCount = com.quaviro.sled.activity.CreateShortcutHelper.getUnReadCount(context, talkWithType, accoundId);
                            // An account is queued only when the shortcut's count is known (not
                            // -1) and differs from the conversation's unread count. For example, 2
                            // on the shortcut against 5 unread is queued, while 5 against 5, or
                            // -1, is not.
                            if (shortcutUnReadCount != -1 && chatConversationModel.getUnreadCount() != shortcutUnReadCount) {
                                ids.add(accoundId);
                            }
                        }
                    }
                } else {
                    ids.add(id);
                }
                // Runs even when the id list ends up empty, as long as at least one conversation
                // existed.
                com.quaviro.sled.activity.CreateShortcutHelper.updateAccountShortcut(context, ids);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
