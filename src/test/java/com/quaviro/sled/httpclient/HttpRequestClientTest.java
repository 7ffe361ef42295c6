package com.quaviro.sled.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.SharedPrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.SsoRoutes;
import standin.server.StandInServer;

/** A call refused with 401 renews the session: with the refresh token, else with the stored password. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestClientTest {

    static String accessToken() {
        return SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).getAccessToken().token;
    }

    @Test
    public void expiredTokenIsRenewedWithTheRefreshToken() throws Exception {
        StandInServer server = TestApp.server();
        SsoRoutes.accessLifeMillis = 3000;
        try {
            TestApp.login();
        } finally {
            SsoRoutes.accessLifeMillis = 2 * 3600 * 1000L;
        }
        String expired = accessToken();
        while (server.userOfToken(expired) != null)
            Thread.sleep(100);
        // the user is read again (as the app does after a message says the user changed)
        assertEquals(TestApp.USER_ID, TestApp.background(() -> ModuleApiManager.getAuthApi().syncContextUser()).getUserId());
        assertNotEquals(expired, accessToken());
        assertEquals(TestApp.USER_ID, server.userOfToken(accessToken()));
    }

    @Test
    public void refusedRefreshTokenLogsInAgainWithTheStoredPassword() throws Exception {
        StandInServer server = TestApp.server();
        TestApp.login();
        String refused = accessToken();
        server.revokeToken(refused);
        server.state("sso.refresh", new java.util.concurrent.ConcurrentHashMap<String, String>()).clear();
        assertEquals(TestApp.USER_ID, TestApp.background(() -> ModuleApiManager.getAuthApi().syncContextUser()).getUserId());
        assertNull(server.userOfToken(refused));
        assertEquals(TestApp.USER_ID, server.userOfToken(accessToken()));
    }
}
