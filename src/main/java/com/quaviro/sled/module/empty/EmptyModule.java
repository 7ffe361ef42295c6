package com.quaviro.sled.module.empty;

import com.quaviro.sled.module.IModule;

/**
 * Module created by ModuleApiManager.getModules for an entry of res/raw/module_api_config whose
 * "enable" is false. It registers nothing, so ModuleApiManager keeps the Empty* API for it.
 */
public class EmptyModule implements IModule {

    @Override
    public void setup() {

    }

    @Override
    public void onServerConfigChanged() {

    }

    @Override
    public void logout() {

    }
}
