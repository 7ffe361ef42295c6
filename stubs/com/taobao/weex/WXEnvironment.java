/* Stand-in for the Weex engine (not served): plain Java, no JS engine; see WXSDKEngine. */
package com.taobao.weex;

import android.app.Application;

public class WXEnvironment {
    public static boolean sRemoteDebugMode;
    public static boolean sDebugServerConnectable;
    public static String sRemoteDebugProxyUrl = "";
    static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }
}
