/*
 * Opens a chat with the logged-in user's own account, as target type 1, using the enterprise code
 * stored in shared preferences.
 */
package com.quaviro.sled.service.action;

import android.app.Activity;
import android.content.Context;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.SharedPrefManager;

public class FileTransferInvoker extends BaseActionInvoker{
    public FileTransferInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {

        DUserModel self = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        final  String eCode = SharedPrefManager.getInstance(CMBaseApplication.Instance).getECode();
        // The context is cast to Activity, so this invoker needs an Activity context; any other
        // Context throws ClassCastException.
        ModuleApiManager.getMsgCenterApi().goToActivityChat((Activity) context,eCode,self.getUserId(),self.getName(),1);
    }
}
