/*
 * Registers a new SettingApi with ModuleApiManager on setup, re-initialises SettingService when
 * server configuration changes, and does nothing on logout.
 */
package com.quaviro.sled.module;

import com.quaviro.sled.http.SettingService;

public class SettingModule implements IModule {

    @Override
    public void setup() {
        ModuleApiManager.setSettingApi(new SettingApi());
    }

    @Override
    public void logout() {

    }

    @Override
    public void onServerConfigChanged() {
        SettingService.init();
    }
}
