/*
 * Sets up authentication at startup by loading an optional IAuthExtra implementation named in the
 * app's manifest meta-data. It then registers an AuthApi whose login screen class comes from that
 * extra when one exists. When server settings change, it reinitialises the auth and SSO services
 * and installs the function DUserModel uses to find the logged-in user.
 */
package com.quaviro.sled.module;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.authentication.extra.AuthExtraHolder;
import com.quaviro.sled.authentication.extra.IAuthExtra;
import com.quaviro.sled.http.AuthService;
import com.quaviro.sled.http.SsoService;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.Method;

import java.lang.reflect.Constructor;

public class AuthModule implements IModule {
    protected IAuthExtra authExtra;

    @Override
    public void setup() {
        // The class name comes from the auth_extra_class meta-data entry, and the instance is
        // built with its public no-argument constructor. Any failure, such as a missing entry or
        // class, is printed and leaves the holder unchanged.
        try {
            ApplicationInfo appInfo = BaseApplication.Instance.getPackageManager()
                    .getApplicationInfo(AppGlobal.packageName, PackageManager.GET_META_DATA);
            String authExtraClassString = appInfo.metaData.getString("auth_extra_class");
            Class<?> authExtraClass = Class.forName(authExtraClassString);
            Constructor<?> constructor = authExtraClass.getConstructor();

            constructor.setAccessible(true);
            IAuthExtra authExtra = (IAuthExtra) constructor.newInstance();
            AuthExtraHolder.getInstance().setAuthExtra(authExtra);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Read back from the holder so the override below sees either the new extra or one set
        // earlier; when it is null, the default LoginActivity is used.
        this.authExtra = AuthExtraHolder.getInstance().getAuthExtra();
        ModuleApiManager.setAuthApi(new AuthApi() {
            @Override
            public Class<?> getLoginActivityClass() {
                if (AuthModule.this.authExtra == null)
                    return super.getLoginActivityClass();

                return AuthModule.this.authExtra.getLoginActivityClass();
            }
        });
    }

    @Override
    public void onServerConfigChanged() {
        AuthService.init();
        SsoService.init();

        DUserModel.setLoginUserFunc(new Method.Func<DUserModel>() {
            @Override
            public DUserModel invoke() {
                // Returns null when nobody is logged in, otherwise the user model held in the
                // current login info.
                if (!ModuleApiManager.getAuthApi().isLogin())
                    return null;

                return ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
            }
        });
    }

    @Override
    public void logout() {

    }
}
