/*
 * Registers the launcher API with ModuleApiManager on setup; reacts to neither config changes nor
 * logout.
 */
package com.quaviro.sled.module;

public class LauncherModule implements IModule {
    @Override
    public void setup() {
        ModuleApiManager.setLauncherApi(new LauncherApi());
    }

    @Override
    public void onServerConfigChanged() {

    }

    @Override
    public void logout() {

    }
}
