/*
 * Tests the network diagnosis screen under Robolectric. The test logs in, grants the phone-state
 * permission, and empties the started-activity queue so that the next recorded start is the
 * diagnosis screen. It starts the check, then polls the screen's fragments until the finish
 * fragment appears. Finally it sends the report and unwraps the chooser to compare the mail's text
 * and first recipient against the finish fragment's info.
 */
package com.quaviro.sled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Network diagnosis of the link to the app's server on this machine, run from the settings and mailed. */
@RunWith(RobolectricTestRunner.class)
public class DiagosisMainFragmentTest {

    /**
     * Searches the activity's top-level fragments and one level of their children, returning the
     * first instance of the class. Fragments nested deeper are not found, and null means no match.
     */
    static <T extends Fragment> T find(FragmentActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f))
                return cls.cast(f);
            for (Fragment child : f.getChildFragmentManager().getFragments())
                if (cls.isInstance(child))
                    return cls.cast(child);
        }
        return null;
    }

    @Test
    public void diagnosisRunsAndTheReportIsMailed() throws Exception {
        MainActivity main = TestApp.login();
        // The permission is granted before the screen opens, so the screen finds it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Draining the recorded starts ensures that the next intent read is the diagnosis screen.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
            ;
        ModuleApiManager.getSettingApi().goDiagnosisNetworkActivity(main);
        FragmentActivity screen = (FragmentActivity) TestApp.start(TestApp.nextStartedActivity(5));
        DiagnosisNetworkFragment network = find(screen, DiagnosisNetworkFragment.class);
        assertNotNull(network);
        network.getView().findViewById(R.id.checked_view).performClick();
        DiagosisFinshFragment finish = null;
        // The diagnosis runs asynchronously, so the test polls up to 300 times at 50 ms each,
        // about fifteen seconds, for the finish fragment.
        for (int i = 0; i < 300 && finish == null; i++) {
            Thread.sleep(50);
            TestApp.idle();
            finish = find(screen, DiagosisFinshFragment.class);
        }
        assertNotNull("the diagnosis did not finish", finish);
        // The report must mention the local server's address that the diagnosis reached.
        assertTrue(finish.getInfo().contains("127.0.0.1"));

        finish.getView().findViewById(R.id.send_view).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in its extra, so the mail details are read from
        // that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(finish.getInfo(), mail.getStringExtra(Intent.EXTRA_TEXT));
        // to a mail address of the enterprise (users.json)
        assertEquals("office@quaviro.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
