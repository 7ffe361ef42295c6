package com.quaviro.sled.util;

import static org.junit.Assert.assertEquals;

import com.quaviro.sled.R;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.WelcomeActivityTest;
import com.quaviro.sled.atcompile.ATCompileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * After a login into another enterprise, the next start loads that enterprise's UI settings. A class of its own:
 * AuthManager keeps the SharedPrefManager of the first test's application, so the auto-login of a restart works only
 * in the first test of a class.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlConfigTest {

    @Test
    public void enterpriseChangedAtLoginLoadsItsUiConfigAtNextStart() throws Exception {
        // the device last held alice's session in another enterprise
        SharedPrefManager spm = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication());
        spm.setLoginUserId(TestApp.USER_ID);
        spm.saveECode("old.example");
        TestApp.destroy(TestApp.login());
        ATCompileUtil.ATColor.COMMON_BG = 0xff2e8ae6; // a new process starts with the built-in colour

        assertEquals(MainActivity.class.getName(), WelcomeActivityTest.restart());
        assertEquals(UITools.getLocaleTextResource(R.string.update_ui_config), ShadowToast.getTextOfLatestToast());
        // users.json gives quaviro.test's indiviConfig the colour #1f7a4d
        assertEquals(0xff1f7a4d, ATCompileUtil.ATColor.COMMON_BG);
    }
}
