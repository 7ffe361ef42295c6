package com.quaviro.sled.activity;

import android.content.Intent;
import android.os.Bundle;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.R;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.fragment.AppMarketFragment;
import com.quaviro.sled.fragment.Disk2MainFragment;
import com.quaviro.sled.fragment.MessageCenterFragment;
import com.quaviro.sled.fragment.MySelfFragment;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.plugin.PermissionsUtil;

/**
 * The main screen: the tab host with messages, apps, the network disk (when enabled) and the
 * user's own page, followed by any tabs that modules registered (AbstractTabItemInject). A user
 * who is not logged in is sent to the login screen.
 */
public class MainActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ModuleApiManager.getAuthApi().isLogin()) {
            startActivity(new Intent(this, ModuleApiManager.getAuthApi().getLoginActivityClass()));
            finish();
            return;
        }
        initTabs();
        startMessageService();
        PermissionsUtil.checkMainActivityPermission(this);
    }

    protected void initTabs() {
        try {
            addTab(icon("tab_message_n"), icon("tab_message_p"), "Messages", null, true, MessageCenterFragment.class);
            addTab(icon("tab_app_n"), icon("tab_app_p"), "Apps", null, true, AppMarketFragment.class);
            if (ATCompileUtil.DISK_ENABLED && SyncDataActivity.isModuleEnabled(ModuleApiManager.getDisk2Api())) {
                addTab(icon("tab_disk_n"), icon("tab_disk_p"), "Disk", null, true, Disk2MainFragment.class);
            }
            addTab(icon("tab_myself_n"), icon("tab_myself_p"), "Me", null, true, MySelfFragment.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AbstractTabItemInject.injectAll(this);
    }

    /**
     * The tab icon drawable of that name, or the app icon while the art is not in the package.
     */
    protected int icon(String name) {
        int id = getResources().getIdentifier(name, "drawable", getPackageName());
        return id != 0 ? id : R.drawable.icon;
    }

    /** Makes sure the message link runs for the logged-in user. */
    protected void startMessageService() {
        try {
            Intent intent = new Intent(CommonStatic.ACTION_APNS_START_SERVICE);
            intent.setPackage(getPackageName());
            startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
