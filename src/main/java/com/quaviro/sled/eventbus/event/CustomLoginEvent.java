/*
 * Login result event carrying an Authentication through BaseResultEvent, plus a LoginContext set
 * by whoever posts it.
 */
package com.quaviro.sled.eventbus.event;

import bingo.sso.client.android.Authentication;

import com.quaviro.sled.httpclient.LoginContext;

public class CustomLoginEvent extends BaseResultEvent<Authentication> {

    protected LoginContext loginContext;

    public LoginContext getLoginContext() {
        return loginContext;
    }

    public void setLoginContext(LoginContext loginContext) {
        this.loginContext = loginContext;
    }
}
