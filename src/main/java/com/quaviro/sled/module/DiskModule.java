/*
 * Module whose setup registers a new DiskApi with ModuleApiManager; its other two hooks are empty.
 */
package com.quaviro.sled.module;

public class DiskModule implements IModule{

    @Override
    public void setup() {
        ModuleApiManager.setDiskApi(new DiskApi());
    }

    @Override
    public void onServerConfigChanged() {

    }

    @Override
    public void logout() {

    }


}
