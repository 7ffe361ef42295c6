package com.quaviro.sled.module.empty;

import android.content.Context;
import com.quaviro.sled.model.EmailCcModel;
import com.quaviro.sled.model.EmailToModel;
import java.util.ArrayList;
import com.quaviro.sled.module.*;

/**
 * Stand-in used by ModuleApiManager while no real IEMailApi is registered (the module is absent or
 * disabled in res/raw/module_api_config): every call does nothing and returns an empty result.
 */
public class EmptyEMailApi extends EmptyApi implements IEMailApi {

    @Override
    public int getUnreadMessageCount() {
        return 0;
    }

    @Override
    public void startEMail(Context context) {
    }

    @Override
    public void startEMail(Context context, String uid) {
    }

    @Override
    public void startGzEMail(Context context) {
    }

    @Override
    public void sendEMail(Context context) {
    }

    @Override
    public void startEMailSendActivity(Context context , String subject , String body , ArrayList<EmailToModel> toList , ArrayList<EmailCcModel> ccList) {
    }

    @Override
    public void stopEmailService() {
    }

    @Override
    public void checkAndTryNoticeNewEmail(Context context) {
    }

    @Override
    public void stopLinkService(Context context) {
    }

    @Override
    public int checkUnseenEMail() {
        return 0;
    }

    @Override
    public void checkUnseenEMail(Context context) {
    }
}
