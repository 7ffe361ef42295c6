/*
 * Requests runtime permissions at startup and starts RePluginManager's asynchronous preinstall
 * through PermissionDetector callbacks. checkRePluginInited asks only for storage and returns
 * early when the stored flag for the current version is already set. checkMainActivityPermission
 * asks for phone, storage, location and contacts, and skips only when the IMEI is readable,
 * RePluginManager.isInited holds and the stored flag is set.
 */
package com.quaviro.sled.plugin;

import android.Manifest;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PermissionDetector;
import com.quaviro.sled.util.R;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UITools;
import com.tbruyelle.rxpermissions2.Permission;

import java.util.ArrayList;
import java.util.List;

/**
 * 开启APP需申请的权限
 */
public class PermissionsUtil {

    //打开APP，安装插件
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void checkRePluginInited(final FragmentActivity activity, final Method.Action1<List<Permission>> failAction){
        // The stored flag is looked up with the current AppGlobal.versionName.
        SharedPrefManager spf = SharedPrefManager.getInstance(activity);
        boolean isRePluginInited = spf.isRePluginInited(activity, AppGlobal.versionName);
        if(isRePluginInited){
            return;
        }
        PermissionDetector detector = new PermissionDetector(activity)
                .setSuccessCallback(new Method.Action() {
                    @Override
                    public void invoke() {
                        // Starting the preinstall on the application object keeps it independent
                        // of this activity.
                        RePluginManager.installOnPreStartAppAsync(BaseApplication.Instance);
                    }
                });
        // Without a fail action the detector's own dialog (settings or cancel) still explains the denial.
        if(failAction != null) {
            // Denied names are turned into Permission objects with granted false, the form the
            // caller's callback takes.
            detector.setNotGrantedPermissionsCallback(new Method.Action1<List<String>>() {
                @Override
                public void invoke(List<String> notGranteds) {
                    List<Permission> denied = new ArrayList<>();
                    for(String name : notGranteds){
                        denied.add(new Permission(name, false));
                    }
                    failAction.invoke(denied);
                }
            });
        }
        detector.requestEach(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 打开APP，申请全部权限
     */
    public static void checkMainActivityPermission(final FragmentActivity activity){
        // Nothing is requested for a null, finishing or destroyed activity.
        if(null == activity || activity.isFinishing() || activity.isDestroyed()){
            return;
        }
        // A non-empty IMEI is taken as proof that phone-state access is already available.
        boolean canReadPhoneState = !TextUtils.isEmpty(DeviceUniqueIdFactory.getImeiId(activity));
        // The plugin-ready flag stands in as the sign that storage access is already available.
        boolean canUseExternalStorage = RePluginManager.isInited;

        String[] permisssions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS};

        // The stored flag can skip the request only when both signs hold. Otherwise the full set
        // is always asked for.
        if(canReadPhoneState && canUseExternalStorage){
            SharedPrefManager spf = SharedPrefManager.getInstance(activity);
            boolean isRePluginInited = spf.isRePluginInited(activity, AppGlobal.versionName);
            if(isRePluginInited){
                return;
            }
        }

        // Replaces the detector's phone and storage denial messages with texts saying the app
        // cannot be used.
        new PermissionDetector(activity){
            @Override
            protected String notGrantedPhonePermissionMessage() {
                return UITools.getLocaleTextResource(R.string.phone_permission_has_been_denied_can_not_user_app);
            }

            @Override
            protected String notGrantedStorePermissionMessage() {
                return UITools.getLocaleTextResource(R.string.storage_permission_has_been_denied_can_not_user_app);
            }
        }
                .setSuccessCallback(new Method.Action() {
                    @Override
                    public void invoke() {
                        RePluginManager.installOnPreStartAppAsync(BaseApplication.Instance);
                    }
                })
                .setNotGrantedPermissionsCallback(new Method.Action1<List<String>>() {
                    @Override
                    public void invoke(List<String> notGranteds) {
                        // Denials still start the preinstall unless a storage permission is among
                        // them. For example, denying only location still installs.
                        if(!notGranteds.contains(Manifest.permission.READ_EXTERNAL_STORAGE) && !notGranteds.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                            RePluginManager.installOnPreStartAppAsync(BaseApplication.Instance);
                        }
                    }
                })
                .requestEach(permisssions);
    }
}
