package com.quaviro.sled.module;

/**
 * The network disk module: registers Disk2Api with ModuleApiManager (named in res/raw/module_api_config).
 */
public class Disk2Module implements IModule {

    @Override
    public void setup() {
        ModuleApiManager.setDisk2Api(new Disk2Api());
    }

    @Override
    public void onServerConfigChanged() {
    }

    @Override
    public void logout() {
    }
}
