/*
 * Runs the forgotten-password flow from the login screen: the forget link opens ForgetPwdActivity,
 * where bob's name and email are submitted. The mailed password is read back from the mails the
 * server records (UamRoutes.mails). That password and a new one are entered on SubmitPwdActivity,
 * and a login with the new one must reach the main screen. The finally block puts bob's original
 * password back in the server's user store, so later tests that use it still log in.
 */
package com.quaviro.sled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import com.quaviro.sled.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.server.SsoRoutes;
import standin.server.StandInServer;
import standin.server.UamRoutes;

/** Forgot password: from the login screen a new password is mailed, then replaced by one of the user's own. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPwdActivityTest {

    @Test
    public void forgottenPasswordIsMailedAndReplaced() throws Exception {
        StandInServer server = TestApp.server();
        try {
            LoginActivity login = TestApp.loginScreen();
            login.forgetPwdTv.performClick();
            ForgetPwdActivity forget = (ForgetPwdActivity) TestApp.start(TestApp.waitFor(ForgetPwdActivity.class, 5));
            ((EditText) forget.findViewById(com.quaviro.sled.R.id.name_et)).setText("bob");
            ((EditText) forget.findViewById(com.quaviro.sled.R.id.email_et)).setText("bob@quaviro.test");
            forget.findViewById(com.quaviro.sled.R.id.submit_view).performClick();
            Intent next = TestApp.waitFor(SubmitPwdActivity.class, 10);
            assertNotNull("no password form after the mail", next);

            List<JSONObject> mails = UamRoutes.mails(server);
            // The latest mail is the last in the list; earlier tests may have left mails before
            // it.
            JSONObject mail = mails.get(mails.size() - 1);
            assertEquals("bob@quaviro.test", mail.getString("to"));
            // The greedy pattern removes everything up to the last space, leaving the final word:
            // "your password is k9x" becomes "k9x".
            String mailed = mail.getString("text").replaceAll(".* ", "");

            SubmitPwdActivity submit = (SubmitPwdActivity) TestApp.start(next);
            ((EditText) submit.getWindow().getDecorView().findViewWithTag("mail_password")).setText(mailed);
            ((EditText) submit.getWindow().getDecorView().findViewWithTag("new_password")).setText("bob-new-1");
            ((EditText) submit.getWindow().getDecorView().findViewWithTag("confirm_password")).setText("bob-new-1");
            submit.getWindow().getDecorView().findViewWithTag("submit_button").performClick();
            assertNotNull("not back at the login screen", TestApp.waitFor(LoginActivity.class, 10));
            assertNotNull(TestApp.login("bob", "bob-new-1"));
        } finally {
            // Restored under the user id u-bob, even if the flow failed partway.
            SsoRoutes.users(server).get("u-bob").put("password", "bob123");
        }
    }
}
