/*
 * Implements the authentication facade. Login state, tokens and login info are delegated to
 * AuthManager and SsoService, while the navigation methods build intents for the login, guide,
 * registration, password recovery and trial screens. cancellation and goLoginActivity end a
 * session by clearing stored state or notifications and then finishing the tracked activities,
 * keeping only the login screen where it should stay. syncContextUser refreshes the current user
 * from the server and detects an enterprise change for the same user. It then writes the admin
 * flag, permissions and enterprise code back to shared preferences and to the in-memory login
 * info.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import bingo.sso.client.android.Credentials;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.ActivityManager;
import com.quaviro.sled.activity.ForgetPasswordFirstStepFragment;
import com.quaviro.sled.activity.ForgetPwdActivity;
import com.quaviro.sled.activity.Guide2Activity;
import com.quaviro.sled.activity.LoginActivity;
import com.quaviro.sled.activity.LoginWebConfirmFragment;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.activity.RegisteUserFirstStepFragment;
import com.quaviro.sled.activity.SimulateExperienceByMobileFragment;
import com.quaviro.sled.activity.SimulateExperienceFragment;
import com.quaviro.sled.activity.SyncDataActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.AuthManager;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.authentication.LoginThread;
import com.quaviro.sled.authentication.TokenModel;
import com.quaviro.sled.eventbus.BGEventBus;
import com.quaviro.sled.eventbus.event.message.ClearMessageNotificationEvent;
import com.quaviro.sled.http.SsoService;
import com.quaviro.sled.model.DLoginCookieModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.empty.EmptyApi;
import com.quaviro.sled.util.EnterpriseUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.extension.RxHelper;

public class AuthApi extends EmptyApi implements IAuthApi {
    private final static String TAG = "AuthApiLOG";

    @Override
    public String getModuleName() {
        return "Authentication";
    }

    @Override
    public boolean isEnable() {
        return true;
    }

    /**
     * Listeners are kept in a plain ArrayList in insertion order. Duplicates are allowed, and
     * removeLoggedListener drops only the first match. getLoggedListenerList returns this same
     * list, so callers can change it directly.
     */
    protected List<Method.Action1<Activity>> loggedListenerList = new ArrayList<>();

    @Override
    public boolean isLogin() {
        return AuthManager.isLogin();
    }

    @Override
    public LoginInfo getLoginInfo() {
        return AuthManager.getLoginInfo();
    }

    @Override
    public void logout() {
        LogPrint.debug("logout call");
        AuthManager.logout();
    }

    @Override
    public void setLoginInfo(LoginInfo loginInfo) {
        AuthManager.setLoginInfo(loginInfo);
    }

    @Override
    public void setPassword(String pwd) {
        AuthManager.setPassword(pwd);
    }

    @Override
    public void cancellation(Context context) {
        cancellation(context, true);
    }

    /**
     * Order matters here. Preferences and the auth session are cleared first, then the push
     * service is stopped and message notifications are cleared, and only then are activities
     * finished.
     */
    @Override
    public void cancellation(Context context, boolean isNeedBackLoginActivity) {
        SharedPrefManager.getInstance(context).logout();
        AuthManager.logout(isNeedBackLoginActivity);

        Intent intent = new Intent(CommonStatic.ACTION_APNS_STOP_SERVICE);
        // Setting the package makes the stop intent explicit, so it is delivered only to this
        // app's own service.
        intent.setPackage(BaseApplication.Instance.getPackageName());
        context.startService(intent);
        BGEventBus.getInstance().getEventBus().post(new ClearMessageNotificationEvent());

        // 清空所有activity
        List<Activity> activities = ActivityManager.getActivities();
        if (activities == null || activities.isEmpty()) {
            return;
        }
        // The loop runs over a copy because ActivityManager.remove changes the tracked list while
        // the loop is running.
        List<Activity> finishActivities = new ArrayList<>();
        finishActivities.addAll(activities);

        LogPrint.debug(TAG, "size:" + finishActivities.size());
        for (Iterator<Activity> iterator = finishActivities.iterator(); iterator.hasNext(); ) {
            Activity activity = iterator.next();
            // When isNeedBackLoginActivity is true, LoginActivity instances survive so the user
            // lands on the login screen. When it is false, every non-null tracked activity is
            // finished.
            if (activity == null || (activity instanceof LoginActivity && isNeedBackLoginActivity)) {
                continue;
            }
            LogPrint.debug(TAG, "activity:" + activity.getClass().getSimpleName());
            activity.finish();
            iterator.remove();
            ActivityManager.remove(activity);
        }
    }

    @Override
    public void goLoginActivity(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // The login screen is started from the application instance, which is not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required. CLEAR_TOP clears any activities above an existing
        // login screen in that task.
        Intent intent = new Intent(context, getLoginActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        CMBaseApplication.Instance.startActivity(intent);

        // Iterates over a copy of the tracked activities and finishes every one except instances
        // of the login class. getLoginActivityClass may be overridden, so that class can differ
        // from LoginActivity.
        List<Activity> cloneActivities = new ArrayList<Activity>(ActivityManager.getActivities());
        for (Activity activity : cloneActivities) {
            if (getLoginActivityClass().isInstance(activity))
                continue;
            activity.finish();
        }
    }

    @Override
    public void goGuideActivity(Context context) {
        Intent intent = new Intent(context, Guide2Activity.class);
        context.startActivity(intent);
    }

    @Override
    public void tryAutoLogin(boolean isNeedBackLoginActivity) {
        AuthManager.tryAutoLogin(isNeedBackLoginActivity);
    }

    @Override
    public void forgetPwd(Context context) {
        Intent intent = null;
        // The build-time setting picks the flow: EMAIL opens ForgetPwdActivity, and any other type
        // opens the fragment-based first step.
        if (ATCompileUtil.FORGET_PWD_TYPE == ATCompileUtil.ForgetPwdType.EMAIL)
            intent = new Intent(context, ForgetPwdActivity.class);
        else
            intent = NormalFragmentActivity.makeIntent(context, ForgetPasswordFirstStepFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void loginByQcode(Context context, String uuid) {
        Intent intent = NormalFragmentActivity.makeIntent(context, LoginWebConfirmFragment.class);
        intent.putExtra("key", uuid);
        context.startActivity(intent);
    }

    @Override
    public Intent makeSyncDataActivityIntent(Context context, String userId) {
        Intent intent = new Intent(context, SyncDataActivity.class);
        intent.putExtra("userId", userId);
        return intent;
    }

    @Override
    public void startSimulateExperienceActivity(Context context) {
        // A logged-in user with a stored mobile number goes straight to the trial screen with that
        // number. Otherwise, including when logged out, the user is first asked for a mobile
        // number.
        String mobile = null;
        if (isLogin()) {
            mobile = getLoginInfo().getUserModel().getMobile();
        }
        Intent intent = null;
        if (TextUtils.isEmpty(mobile)) {
            intent = NormalFragmentActivity.makeIntent(context, SimulateExperienceByMobileFragment.class);
        } else {
            intent = NormalFragmentActivity.makeIntent(context, SimulateExperienceFragment.class);
            intent.putExtra("mobile", mobile);
        }
        context.startActivity(intent);
    }

    /**
     * Login state, user id and enterprise code are captured before the remote call so the response
     * can be compared with what was stored. Being synchronized, two refreshes cannot interleave
     * these reads and writes.
     */
    @Override
    public synchronized DUserModel syncContextUser() throws Exception {
        boolean isLoginingBeforeRequest = ModuleApiManager.getAuthApi().isLogin();
        String userIdBeforeRequest = SharedPrefManager
                .getInstance(CMBaseApplication.Instance)
                .getLoginUserId();
        String beforeECode = SharedPrefManager.getInstance(CMBaseApplication.Instance).getECode();
        String beforeEName = SharedPrefManager.getInstance(CMBaseApplication.Instance).getEName();
        DUserModel userModel = LoginThread.getContextUser();
        // Only the same user with a different enterprise code counts as a change. Example: stored
        // id u1 with code A, and the server returns u1 with code B. While logged in, the app
        // switches enterprise, logs out and throws; while logged out, it only sets the
        // changed-enterprise flag for u1. A different user id skips this check.
        if (userModel.getUserId().equals(userIdBeforeRequest)
                && !StringUtil.isEqualsNoCaseEmptyOrNull(beforeECode, userModel.getECode())) {
            if (isLoginingBeforeRequest) {
                EnterpriseUtil.changeEnterpriseAndLogout(userModel.getECode(), userModel.getEName());
                throw new Exception("enterprise changed!");
            } else {
                SharedPrefManager.getInstance(BaseApplication.Instance).setChangedEnterpriseFlag(userModel.getUserId(), true);
            }
        }
        // The admin flag and permission come from CommonStatic.currUserJson rather than from
        // userModel. Both are stored in preferences and on the current login info when one exists.
        boolean isAdmin = JsonUtil.getBoolean(CommonStatic.currUserJson, "isAdmin");
        String permission = JsonUtil.getString(CommonStatic.currUserJson, "permission");
        SharedPrefManager spm = SharedPrefManager.getInstance(BaseApplication.Instance);
        spm.setLoginUserId(userModel.getUserId());
        spm.setIsAdmin(isAdmin);
        spm.setPermissionInfo(permission);
        spm.saveECode(userModel.getECode());
        spm.saveEName(userModel.getEName());
        LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
        if (loginInfo != null) {
            loginInfo.setAdmin(isAdmin);
            loginInfo.setPermissionInfoString(permission);
        }
        // The own-enterprise sync is skipped for the sole.com code. Any failure in it is printed
        // and ignored, so the user model is still returned.
        try {
            if (!"sole.com".equals(userModel.getECode())) {
                ModuleApiManager.getContactApi().getSelfEnterpriseSync(userModel.getECode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return userModel;
    }

    /**
     * Only stores the builder in a static field of LoginActivity, replacing any earlier one; no
     * dialog is shown here.
     */
    @Override
    public void showLoginAlertDialog(Method.Func1<Context, AlertDialog> alertBuilderCreator) {
        LoginActivity.alertBuilderCreator = alertBuilderCreator;
    }

    @Override
    public void startRegisteUserActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, RegisteUserFirstStepFragment.class);
        context.startActivity(intent);
    }

    @Override
    public boolean isLoginActivity(Activity activity) {
        return activity instanceof LoginActivity;
    }

    @Override
    public boolean isSyncDataActivity(Activity activity) {
        return activity instanceof SyncDataActivity;
    }

    @Override
    public void addLoggedListener(Method.Action1<Activity> listener) {
        this.loggedListenerList.add(listener);
    }

    @Override
    public void removeLoggedListener(Method.Action1<Activity> listener) {
        this.loggedListenerList.remove(listener);
    }

    @Override
    public List<Method.Action1<Activity>> getLoggedListenerList() {
        return loggedListenerList;
    }

    /**
     * Subclasses may override this. goLoginActivity uses it both to start the screen and to decide
     * which activities survive.
     */
    @Override
    public Class<?> getLoginActivityClass() {
        return LoginActivity.class;
    }

    @Override
    public Observable<List<DLoginCookieModel>> getLoginCookiesRemote() {
        return SsoService.getLoginCookies();
    }

    /**
     * Takes the first result of the client authorization call and returns its access token.
     * Failures surface as a thrown Throwable.
     */
    @Override
    public String authorizeClientAccessToken(String clientId) throws Throwable {
        return RxHelper.getNextFirstResult(SsoService.authorizeClientToken(clientId)).getAccessToken();
    }

    @Override
    public String getLoginToken() throws Throwable {
        return SsoService.getLoginToken();
    }

    @Override
    public TokenModel getTokenWithPassword(String loginName, String password, Credentials.LoginMode mode) throws Throwable {
        return SsoService.getTokenWithPassword(loginName, password, mode);
    }

    @Override
    public TokenModel refreshToken() throws Throwable {
        return SsoService.refreshToken();
    }

    @Override
    public Class getUserPwdActivityCls() {
        return LoginActivity.class;
    }

    @Override
    public TokenModel getTokenWithoutValidPassword() throws Throwable {
        return SsoService.getTokenWithoutValidPassword();
    }
}
