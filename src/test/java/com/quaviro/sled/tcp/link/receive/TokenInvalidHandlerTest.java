/*
 * Checks that when the message server refuses the link's access token, the app renews it and a new
 * link verifies again. The test connects, revokes the current token on the server, and records the
 * current client and verify count. It then starts the service with the config-changed action so a
 * new link is built. It waits for the new link to reach ServerOk, then checks that the saved token
 * changed and that the server maps the new token to the test user.
 */
package com.quaviro.sled.tcp.link.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.tcp.link.ConnectionState;
import com.quaviro.sled.tcp.link.ILinkMessageClient;
import com.quaviro.sled.tcp.link.LinkSupport;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.SharedPrefManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** The message server refuses the access token ("token invalid"): the token is renewed and the link verified again. */
@RunWith(RobolectricTestRunner.class)
public class TokenInvalidHandlerTest {

    @After
    public void tearDown() throws Exception {
        // Runs even when the test fails, so the link started by loginAndConnect is stopped before
        // the next test.
        LinkSupport.stop();
    }

    @Test
    public void refusedTokenOfTheLinkIsRenewed() throws Exception {
        LinkSupport.loginAndConnect();
        StandInServer server = TestApp.server();
        SharedPrefManager prefs = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication());
        // Read before the revoke, so it is the token the new link's verify will present and have
        // refused.
        String refused = prefs.getAccessToken().token;
        server.revokeToken(refused);
        // The old client and the verify count are snapshotted so the wait below cannot be
        // satisfied by the link or verifies that existed before the restart.
        final ILinkMessageClient old = MessageService.getClient();
        final int verifies = LinkSupport.tcp().verifies.get();
        // a new link is made (the message server's address was handed out again); its verify carries the refused token
        RuntimeEnvironment.getApplication().startService(new Intent(CommonStatic.ACTION_APNS_EMB_CONFIG_CHANGED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // All three conditions are needed: a new client alone may still hold the refused token,
        // and a higher count alone may be the refused verify; ServerOk shows a later verify
        // succeeded.
        LinkSupport.await("verified again", () -> MessageService.getClient() != old && LinkSupport.tcp().verifies.get() > verifies
                && MessageService.getClient().getConnectionState() == ConnectionState.ServerOk);
        String renewed = prefs.getAccessToken().token;
        assertNotEquals(refused, renewed);
        // Asking the server who owns the new token, not only that it differs, shows it is a real
        // token for the same user.
        assertEquals(TestApp.USER_ID, server.userOfToken(renewed));
    }
}
