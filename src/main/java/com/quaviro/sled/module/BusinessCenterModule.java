package com.quaviro.sled.module;

/**
 * Registers BusinessCenterApi (business center account, @-me and approval tags).
 */
public class BusinessCenterModule implements IModule {

    @Override
    public void setup() {
        ModuleApiManager.setBusinessCenterApi(new BusinessCenterApi());
    }

    @Override
    public void onServerConfigChanged() {

    }

    @Override
    public void logout() {

    }
}
