/*
 * When it receives a broadcast and the auth API reports a login, it starts this app's own service
 * with the APNS start action. The intent carries a fixed channel tag and a freshly generated
 * device id. With no login it does nothing.
 */
package com.quaviro.sled.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.LogPrint;

public class PhoneBootCompleteReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        LogPrint.debug("PhoneBootCompleteReceiver");
        if(ModuleApiManager.getAuthApi().getLoginInfo() == null)return;
        String devid = DeviceUniqueIdFactory.generateDeviceUniqueId(context);
        Intent startSrvIntent = new Intent(CommonStatic.ACTION_APNS_START_SERVICE);
        // Restricting the intent to this app's package makes it explicit, which startService
        // requires on newer Android versions.
        startSrvIntent.setPackage(BaseApplication.Instance.getPackageName());
        startSrvIntent.putExtra("ch", "android-co3");
        startSrvIntent.putExtra("devId", devid);
        context.startService(startSrvIntent);
    }
}
