package com.quaviro.sled.http;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.RetrofitRequestClient;

/**
 * User setting calls on the UAM REST API (UAM_API_URL); re-created when the server config changes.
 * The settings themselves go through CommonService (setUserSetts); nothing is declared here yet.
 */
public class SettingService {
    public static ISettingService Instance;

    static {
        init();
    }

    public static void init() {
        Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_API_URL, ISettingService.class);
    }

    public interface ISettingService {
    }
}
