package com.quaviro.sled.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** An SSO call refused with 401 (SsoAuthInterceptor): the token is refreshed and put into the repeated call. */
@RunWith(RobolectricTestRunner.class)
public class SsoServiceTest {

    @Test
    public void refusedTokenOfAnSsoCallIsRefreshedAndReplaced() throws Exception {
        StandInServer server = TestApp.server();
        TestApp.login();
        String refused = SsoService.getAccessToken();
        server.revokeToken(refused);
        // the login ticket a QR-code login hands on, asked for with the access token as a query parameter
        String ticket = TestApp.background(() -> {
            try {
                return ModuleApiManager.getAuthApi().getLoginToken();
            } catch (Throwable e) {
                throw new Exception(e);
            }
        });
        assertNotEquals(refused, SsoService.getAccessToken());
        assertEquals(TestApp.USER_ID, server.userOfToken(SsoService.getAccessToken()));
        assertFalse(ticket.isEmpty());
    }
}
