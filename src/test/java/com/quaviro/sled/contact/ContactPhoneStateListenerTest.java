/*
 * Drives the phone-state and outgoing-call broadcasts and reads which UserCardView windows
 * Robolectric's window manager holds. This checks that a colleague's name card appears during a
 * call and is gone after hang-up. phoneState sets the TelephonyManager shadow's call state and
 * sends the matching broadcast, so the manager and the broadcast extras report the same state.
 * settle then pumps the looper for about a second. The last test goes from a colleague's card to
 * the dial and mail intents, and the phone permission is granted between two taps on the number.
 */
package com.quaviro.sled.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quaviro.contact.selector.ContactSelectorFragmentTest;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.email.activity.EditEmailActivity;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.PermissionRequestActivity;
import com.quaviro.sled.view.UserCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The caller-ID card over the screen during a call with a colleague; dialling and mailing from a colleague's card. */
@RunWith(RobolectricTestRunner.class)
public class ContactPhoneStateListenerTest {

    /**
     * Maps the broadcast's state string to the TelephonyManager constant; any state other than
     * ringing or off-hook becomes idle.
     */
    static void phoneState(String state, String number) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int callState = TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? TelephonyManager.CALL_STATE_RINGING
                : TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE;
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState, number);
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // The number extra is set only when a number is given, so hang-up and off-hook are sent
        // without one.
        if (number != null)
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        settle();
    }

    /**
     * Twenty rounds of idling and 50 ms sleeps, about one second; unlike waitFor it checks nothing
     * and always takes the full time.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
    }

    /** The name on the card shown, or null when none is. */
    static String card() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        String name = null;
        // Checks every view added to the window manager; a second UserCardView makes the
        // assertNull below fail.
        for (View view : ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews())
            if (view instanceof UserCardView) {
                assertNull("two cards", name);
                name = ((TextView) view.findViewById(R.id.name_view)).getText().toString();
            }
        return name;
    }

    @Test
    public void incomingCallFromColleagueShowsCardUntilHangUp() throws Exception {
        TestApp.login();
        // The ringing number contains spaces, yet the card must still show the colleague's name.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "138 0000 0002");
        assertEquals("Bob Li", card());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(card());
    }

    @Test
    public void outgoingCallKeepsNumberUntilOffHookAndStrangersGetNoCard() throws Exception {
        TestApp.login();
        // The outgoing-call broadcast alone shows no card; the card appears at off-hook, even
        // though that broadcast carries no number of its own.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "13800000003"));
        settle();
        assertNull(card());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals("Carol Wu", card());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        // a number no colleague has: looked up on the server too, no card
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "02099999999");
        assertNull(card());
    }

    @Test
    public void colleagueCardDialsOnceAllowedAndWritesMail() throws Exception {
        Activity main = TestApp.login();
        // Opens a colleague's card through the OpenBuiltIn action with key UserCard and the user's
        // id.
        ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=UserCard\nid=u-bob", null);
        Activity card = TestApp.start(TestApp.nextStartedActivity(5));

        // dialling directly needs the phone permission: asked for first, no call without it
        while (shadowOf(card).getNextStartedActivity() != null)
            ; // what the screens asked for on their start
        ContactSelectorFragmentTest.tap(card, "13800000002");
        // Without CALL_PHONE, the tap starts only the permission request screen; the null that
        // follows shows that no call was started.
        assertEquals(PermissionRequestActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(card).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ContactSelectorFragmentTest.tap(card, "13800000002");
        Intent call = shadowOf(card).getNextStartedActivity();
        // ACTION_CALL places the call directly, which is why the tap needs CALL_PHONE first.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());

        // Tapping the email address opens the app's own EditEmailActivity, with the address in the
        // to extra.
        ContactSelectorFragmentTest.tap(card, "bob@quaviro.test");
        Intent mail = shadowOf(card).getNextStartedActivity();
        assertEquals(EditEmailActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals("bob@quaviro.test", mail.getStringExtra("to"));
    }
}
