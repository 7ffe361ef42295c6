/*
 * Authentication contract covering login state and login info, token retrieval and refresh, the
 * login, logout and cancellation flows, and the activities these flows use. Callers can register
 * Activity callbacks as logged listeners. Every token call returns its result directly and
 * declares Throwable.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import bingo.sso.client.android.Credentials;

import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.authentication.TokenModel;
import com.quaviro.sled.model.DLoginCookieModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.Method;

import io.reactivex.Observable;

import java.util.List;

public interface IAuthApi {

    /**
     * Remote login cookies arrive through an RxJava Observable rather than a return value.
     */
    Observable<List<DLoginCookieModel>> getLoginCookiesRemote();

    /**
     * Listeners are Method.Action1<Activity> callbacks. Add and remove take the callback object
     * itself, and getLoggedListenerList returns the registered list.
     */
    void addLoggedListener(Method.Action1<Activity> loggedCallBack);
    void removeLoggedListener(Method.Action1<Activity> loggedCallBack);
    List<Method.Action1<Activity>> getLoggedListenerList();
    String getLoginToken() throws Throwable;
    String authorizeClientAccessToken(String clientId) throws Throwable;
    void goGuideActivity(Context context);

    void showLoginAlertDialog(Method.Func1<Context, AlertDialog> creater) ;
    /**
     * setLoginInfo and getLoginInfo form a pair, and the password is set separately through
     * setPassword.
     */
    void setLoginInfo(LoginInfo model);
    LoginInfo getLoginInfo();
    void setPassword(String pwd);

    void goLoginActivity(Context context);
    void loginByQcode(Context context, String qcode);

    boolean isLogin();

    void tryAutoLogin(boolean isNeedBackLoginActivity);
    void forgetPwd(Context context);

    /**
     * One variant takes an explicit isNeedBackLoginActivity flag, and the other omits it.
     */
    void cancellation(Context context, boolean isNeedBackLoginActivity);
    void cancellation(Context context);

    void logout() ;

    boolean isLoginActivity(Activity act);
    Class getUserPwdActivityCls();

    /**
     * Declares Exception rather than Throwable like the token calls, and returns a DUserModel.
     */
    DUserModel syncContextUser() throws Exception ;

    void startRegisteUserActivity(Context context);

    Class<?> getLoginActivityClass();
    Intent makeSyncDataActivityIntent(Context context, String userId);
    boolean isSyncDataActivity(Activity act) ;
    void startSimulateExperienceActivity(Context context);

    /**
     * There are three ways to get a TokenModel: refresh it, skip password validation, or pass
     * loginName, password and a Credentials.LoginMode.
     */
    TokenModel refreshToken() throws Throwable;
    TokenModel getTokenWithoutValidPassword()throws Throwable;
    TokenModel getTokenWithPassword(String loginName, String password, Credentials.LoginMode loginMode)throws Throwable;

}
