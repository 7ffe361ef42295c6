/*
 * Checks how the HTTP client recovers when the server refuses its access token, and how it sends a
 * password change. The first two tests log in and make the server stop accepting the current
 * token. They then call syncContextUser off the main thread, so the call only succeeds if the
 * client renews the session first. The third test points UAM_URL at a test route that records the
 * request it receives. accessToken() reads the token the client holds at that moment.
 */
package com.quaviro.sled.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.SharedPrefManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.SsoRoutes;
import standin.server.StandInServer;

/** A call refused with 401 renews the session: with the refresh token, else with the stored password. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestClientTest {

    /**
     * Reads the token from SharedPrefManager, so after a renewal it returns the new token, not the
     * one the test captured.
     */
    static String accessToken() {
        return SharedPrefManager.getInstance(RuntimeEnvironment.getApplication()).getAccessToken().token;
    }

    @Test
    public void expiredTokenIsRenewedWithTheRefreshToken() throws Exception {
        StandInServer server = TestApp.server();
        // A 3-second access-token life makes the token expire on its own. The finally block puts
        // it back to two hours even if login throws, so later logins get normal tokens.
        SsoRoutes.accessLifeMillis = 3000;
        try {
            TestApp.login();
        } finally {
            SsoRoutes.accessLifeMillis = 2 * 3600 * 1000L;
        }
        String expired = accessToken();
        // Polls every 100 ms until the server no longer maps the old token to a user, so the next
        // call is sure to be refused.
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
        // Emptying the server's refresh-token map makes the refresh step fail too, so only a new
        // login with the stored password can succeed.
        server.state("sso.refresh", new java.util.concurrent.ConcurrentHashMap<String, String>()).clear();
        assertEquals(TestApp.USER_ID, TestApp.background(() -> ModuleApiManager.getAuthApi().syncContextUser()).getUserId());
        assertNull(server.userOfToken(refused));
        assertEquals(TestApp.USER_ID, server.userOfToken(accessToken()));
    }

    @Test
    public void passwordChangeSendsThePasswordsInTheBody() throws Exception {
        StandInServer server = TestApp.server();
        // Slots for what the route sees: the method, the raw query string and the body decoded as
        // UTF-8.
        final String[] seen = new String[3];
        server.route("*", "/pwd/odata/resetpassword", ex -> {
            seen[0] = ex.method();
            seen[1] = ex.raw.getRequestURI().getRawQuery();
            seen[2] = new String(ex.body(), "UTF-8");
            ex.json(200, new JSONObject().put("d", new JSONObject().put("resetpassword", true)));
        });
        String uam = ATCompileUtil.UAM_URL;
        // UAM_URL is a static that the client reads, so it is put back in finally whether or not
        // the call succeeds.
        ATCompileUtil.UAM_URL = server.url() + "pwd";
        try {
            assertEquals(true, HttpRequestClient.updatePwd("alice123", "alice456").getBoolean("resetpassword"));
        } finally {
            ATCompileUtil.UAM_URL = uam;
        }
        assertEquals("POST", seen[0]);
        // The query must not contain the passwords, and the body must hold the new one as
        // newPassword.
        assertFalse(seen[1].contains("alice"));
        assertEquals("alice456", new JSONObject(seen[2]).getString("newPassword"));
    }
}
