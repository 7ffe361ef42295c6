package com.quaviro.sled.module;

/**
 * Registers SignInApi (checking in, one's check-ins) behind ModuleApiManager.getSignInApi().
 */
public class SignInModule implements IModule {

    @Override
    public void setup() {
        ModuleApiManager.setSignInApi(new SignInApi());
    }

    @Override
    public void onServerConfigChanged() {

    }

    @Override
    public void logout() {

    }
}
