/*
 * Registers a BingoTouchApi at setup; server config changes and logout need no work here.
 */
package com.quaviro.sled.module;

public class BingoTouchModule implements IModule {
    @Override
    public void setup() {
        ModuleApiManager.setBingoTouchApi(new BingoTouchApi());
    }

    @Override
    public void onServerConfigChanged() {

    }

    @Override
    public void logout() {

    }
}
