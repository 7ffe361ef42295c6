/*
 * Holds the inputs of one sign-in attempt (user name, password, login mode and authentication
 * type) as plain fields set one by one; any field never set stays null.
 */
package com.quaviro.sled.httpclient;

import bingo.sso.client.android.Credentials;

import com.quaviro.sled.atcompile.ATCompileUtil;

/**
 * What one sign-in attempt was asked to do: the user name, password, login mode and auth type.
 */
public class LoginContext {
    protected String username;
    protected String password;
    /**
     * The login mode comes from the SSO client library's Credentials type, and the auth type comes
     * from ATCompileUtil.
     */
    protected Credentials.LoginMode loginMode;
    protected ATCompileUtil.AuthType authType;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Credentials.LoginMode getLoginMode() {
        return loginMode;
    }

    public void setLoginMode(Credentials.LoginMode loginMode) {
        this.loginMode = loginMode;
    }

    public ATCompileUtil.AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(ATCompileUtil.AuthType authType) {
        this.authType = authType;
    }
}
