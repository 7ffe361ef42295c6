/*
 * Implements IAuthApi with bodies that keep no state and reach no server. Setters and listener
 * calls drop their arguments, navigation calls open nothing, and each query gives the same fixed
 * answer whatever it is passed. Tokens, login info, user models, Intents and activity classes come
 * back null, while isLogin and both activity checks return false. The listener list is a fresh
 * empty ArrayList and the cookie stream is an empty Observable. Since nothing is stored,
 * setLoginInfo followed by getLoginInfo still yields null, and no call order matters.
 */
package com.quaviro.sled.module.empty;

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
import com.quaviro.sled.module.*;

/**
 * Stand-in used by ModuleApiManager while no real IAuthApi is registered (the module is absent or
 * disabled in res/raw/module_api_config): every call does nothing and returns an empty result.
 */
public class EmptyAuthApi extends EmptyApi implements IAuthApi {

    @Override
    public Observable<List<DLoginCookieModel>> getLoginCookiesRemote() {
        // Observable.empty() completes at once without emitting, so a subscriber gets onComplete
        // but never onNext; unlike null, it can be chained and subscribed to without a null check.
        return io.reactivex.Observable.empty();
    }

    /**
     * The callback is dropped, so it never runs, getLoggedListenerList stays empty and
     * removeLoggedListener has nothing to remove.
     */
    @Override
    public void addLoggedListener(Method.Action1<Activity> loggedCallBack) {
    }

    @Override
    public void removeLoggedListener(Method.Action1<Activity> loggedCallBack) {
    }

    @Override
    public List<Method.Action1<Activity>> getLoggedListenerList() {
        // A new list on each call; adding to it changes nothing kept here, and the next call
        // returns another empty list.
        return new java.util.ArrayList<>();
    }

    @Override
    public String getLoginToken() throws Throwable {
        return null;
    }

    @Override
    public String authorizeClientAccessToken(String clientId) throws Throwable {
        return null;
    }

    @Override
    public void goGuideActivity(Context context) {
    }

    @Override
    public void showLoginAlertDialog(Method.Func1<Context, AlertDialog> creater) {
    }

    @Override
    public void setLoginInfo(LoginInfo model) {
    }

    @Override
    public LoginInfo getLoginInfo() {
        return null;
    }

    @Override
    public void setPassword(String pwd) {
    }

    @Override
    public void goLoginActivity(Context context) {
    }

    @Override
    public void loginByQcode(Context context, String qcode) {
    }

    @Override
    public boolean isLogin() {
        return false;
    }

    @Override
    public void tryAutoLogin(boolean isNeedBackLoginActivity) {
    }

    @Override
    public void forgetPwd(Context context) {
    }

    @Override
    public void cancellation(Context context, boolean isNeedBackLoginActivity) {
    }

    @Override
    public void cancellation(Context context) {
    }

    @Override
    public void logout() {
    }

    @Override
    public boolean isLoginActivity(Activity act) {
        return false;
    }

    @Override
    public Class getUserPwdActivityCls() {
        return null;
    }

    @Override
    public DUserModel syncContextUser() throws Exception {
        return null;
    }

    @Override
    public void startRegisteUserActivity(Context context) {
    }

    @Override
    public Class<?> getLoginActivityClass() {
        return null;
    }

    @Override
    public Intent makeSyncDataActivityIntent(Context context, String userId) {
        return null;
    }

    @Override
    public boolean isSyncDataActivity(Activity act) {
        return false;
    }

    @Override
    public void startSimulateExperienceActivity(Context context) {
    }

    /**
     * Declared to throw, but none of the token methods here throws; each returns null, so a null
     * result is the only sign that no token exists.
     */
    @Override
    public TokenModel refreshToken() throws Throwable {
        return null;
    }

    @Override
    public TokenModel getTokenWithoutValidPassword() throws Throwable {
        return null;
    }

    @Override
    public TokenModel getTokenWithPassword(String loginName, String password, Credentials.LoginMode loginMode) throws Throwable {
        return null;
    }
}
