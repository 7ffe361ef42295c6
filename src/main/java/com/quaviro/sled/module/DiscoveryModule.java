/*
 * Installs a new DiscoveryApi into ModuleApiManager on setup; server config changes and logout do
 * nothing here.
 */
package com.quaviro.sled.module;

/**
 * Registers DiscoveryApi, the action dispatcher behind ModuleApiManager.getDiscoveryApi().
 */
public class DiscoveryModule implements IModule {

    @Override
    public void setup() {
        ModuleApiManager.setDiscoveryApi(new DiscoveryApi());
    }

    @Override
    public void onServerConfigChanged() {

    }

    @Override
    public void logout() {

    }
}
