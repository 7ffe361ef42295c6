/*
 * Checks the start-up installer. An apk file placed in the replugins folder under
 * AppGlobal.sdcardDir must be installed as a plug-in named after the file once
 * installOnPreStartAppAsync runs. The test also waits for the RE_PLUGIN_MANAGER_IS_INITED local
 * broadcast and checks RePluginManager.isInited.
 */
package com.quaviro.sled.plugin;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qihoo360.replugin.RePlugin;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** At start-up the plug-ins dropped into sdcard/replugins are installed and the start is announced. */
@RunWith(RobolectricTestRunner.class)
public class RePluginManagerTest {

    @Test
    public void startupInstallsPluginsFromSdcard() throws Exception {
        TestApp.login();
        File dir = new File(AppGlobal.sdcardDir + "replugins");
        dir.mkdirs();
        // An empty file is written. The plug-in is then looked up by the file name without ".apk".
        new FileOutputStream(new File(dir, "com.example.chart.apk")).close();
        // A one-element array, so the anonymous receiver can set a flag that the test thread
        // reads.
        final boolean[] announced = {false};
        BaseApplication.Instance.registerLocalBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced[0] = true;
            }
        }, new IntentFilter(RePluginManager.RE_PLUGIN_MANAGER_IS_INITED));

        RePluginManager.installOnPreStartAppAsync(BaseApplication.Instance);
        // Up to 100 rounds 50 ms apart, about five seconds. Each round runs the main looper's
        // pending tasks, which is where the local broadcast is delivered.
        for (int i = 0; i < 100 && !announced[0]; i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        assertTrue(announced[0]);
        assertTrue(RePluginManager.isInited);
        assertTrue(RePlugin.isPluginInstalled("com.example.chart"));
    }
}
