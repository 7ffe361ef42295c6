/*
 * Contract for a pluggable login extension: it performs or processes a login from a LoginContext
 * and names the activity class that shows its login screen.
 */
package com.quaviro.sled.authentication.extra;

import bingo.sso.client.android.Authentication;

import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.httpclient.LoginContext;

public interface IAuthExtra {

    public boolean login(LoginContext loginContext) throws HttpRequestClient.AuthException;

    public Authentication processLogin(LoginContext loginContext) throws Throwable;

    public Class<?> getLoginActivityClass();

}
