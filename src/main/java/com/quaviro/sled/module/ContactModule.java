package com.quaviro.sled.module;

import com.quaviro.sled.http.ContactService;

/**
 * Registers ContactApi (contact data sync, selector, avatars).
 */
public class ContactModule implements IModule {

    @Override
    public void setup() {
        ModuleApiManager.setContactApi(new ContactApi());
    }

    @Override
    public void onServerConfigChanged() {
        // The contact HTTP service follows the server config.
        ContactService.init();
    }

    @Override
    public void logout() {

    }
}
