package com.quaviro.sled.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaviro.sled.R;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.module.empty.EmptyCalendarApi;
import com.quaviro.sled.module.empty.EmptyModule;
import com.quaviro.sled.module.safeClient.EmptySafeClientApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The module registry: each module of res/raw/module_api_config is created at start and registers its API. */
@RunWith(RobolectricTestRunner.class)
public class ModuleApiManagerTest {

    @Test
    public void modulesOfTheRawConfigRegisterTheirApis() throws Exception {
        int modules = 0;
        for (IModule module : ModuleApiManager.getModules()) {
            assertTrue(module.getClass().getName(), !(module instanceof EmptyModule));
            modules++;
        }
        assertEquals(FileUtil.readRawFile(R.raw.module_api_config).getJSONArray("modules").length(), modules);
        assertTrue(ModuleApiManager.getAuthApi() instanceof AuthApi);
        assertTrue(ModuleApiManager.getContactApi() instanceof ContactApi);
        assertTrue(ModuleApiManager.getMicroblogApi() instanceof MicroblogApi);
        // not in the config: the empty API stays; no safe-client plug-in: the gate lets everything through
        assertTrue(ModuleApiManager.getCalendarApi() instanceof EmptyCalendarApi);
        assertTrue(ModuleApiManager.getSafeClientApi() instanceof EmptySafeClientApi);
        assertEquals(null, ModuleApiManager.getSafeClientApi().getHomePage());
    }
}
