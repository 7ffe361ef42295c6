/*
 * Holds one process-wide login extension and, while one is set, listens on the shared event bus so
 * that custom login events are answered by it. setAuthExtra controls the bus registration, and
 * customLogin runs the extension and writes either its result or the thrown error back onto the
 * event for the sender to read.
 */
package com.quaviro.sled.authentication.extra;

import bingo.sso.client.android.Authentication;

import com.quaviro.sled.eventbus.BGEventBus;
import com.quaviro.sled.eventbus.event.CustomLoginEvent;
import com.google.common.eventbus.Subscribe;

public class AuthExtraHolder {

    private static AuthExtraHolder instance;

    public static AuthExtraHolder getInstance() {
        if (instance == null) {
            instance = new AuthExtraHolder();
        }
        return instance;
    }

    protected IAuthExtra authExtra;

    private AuthExtraHolder() {

    }

    public IAuthExtra getAuthExtra() {
        return authExtra;
    }

    public void setAuthExtra(IAuthExtra authExtra) {
        IAuthExtra previous = this.authExtra;
        this.authExtra = authExtra;
        // Unregistering happens only when an extension was set before, because the holder is only
        // registered after a non-null value.
        if (authExtra == null) {
            if (previous != null) {
                BGEventBus.getInstance().getEventBus().unregister(this);
            }
        } else {
            BGEventBus.getInstance().getEventBus().register(this);
        }
    }

    @Subscribe
    public void customLogin(CustomLoginEvent event) throws Exception {
        try {
            Authentication result = this.authExtra.processLogin(event.getLoginContext());
            event.setResult(result);
        } catch (Throwable e) {
            e.printStackTrace();
            event.setError(e);
        }

    }
}
