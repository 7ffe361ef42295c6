package com.quaviro.sled.module;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.email.newcode.http.EmailHttpService;
import com.quaviro.sled.email.service.LinkEmailService;
import com.quaviro.sled.email.utils.Utils;

/**
 * The e-mail module: registers EMailApi, follows the server config and stops the new-mail check
 * on logout.
 */
public class EMailModule implements IModule {
    @Override
    public void setup() {
        ModuleApiManager.setEmailApi(new EMailApi());
    }

    @Override
    public void onServerConfigChanged() {
        EmailHttpService.init();
        Utils.init();
    }

    @Override
    public void logout() {
        LinkEmailService.stopService(BaseApplication.Instance);
    }
}
