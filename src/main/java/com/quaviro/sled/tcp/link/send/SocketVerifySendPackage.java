/*
 * Builds the socket verification package (command code 11), whose single data content is a JSON
 * object of device, version, token and login flags, turned into bytes with the platform default
 * charset.
 */
package com.quaviro.sled.tcp.link.send;

import android.text.TextUtils;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.tcp.DataContent;
import com.quaviro.sled.tcp.send.SendPackage;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.LogPrint;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketVerifySendPackage extends SendPackage {
    public SocketVerifySendPackage(String userId, String accessToken, String DeviceToken, String deviceOs, String deviceOsVersion, boolean isForce, boolean isFirstLogin) throws JSONException {
        super((byte)11, (byte)0);
        // The device id is generated each time a package is built; it fills DeviceUID and stands
        // in for DeviceToken when none is given.
        String devId = DeviceUniqueIdFactory.generateDeviceUniqueId(BaseApplication.Instance);

        JSONObject dataJsonObject = new JSONObject();
        dataJsonObject.put("DeviceName", "android");
        // A null or empty DeviceToken falls back to the generated device id.
        dataJsonObject.put("DeviceToken", TextUtils.isEmpty(DeviceToken)?devId:DeviceToken);
        dataJsonObject.put("DeviceUID", devId);
        dataJsonObject.put("Version", AppGlobal.versionName);
        dataJsonObject.put("AccessToken", accessToken);
        dataJsonObject.put("Force", isForce);
        dataJsonObject.put("isFirstLogin", isFirstLogin);
        dataJsonObject.put("protocolVersion", 1.0);
        dataJsonObject.put("deviceOs",deviceOs);
        dataJsonObject.put("deviceOsVersion",deviceOsVersion);

        // Logging uses a copy of the JSON, so masking the token does not change the bytes that are
        // sent.
        if(ATCompileUtil.LOG_PRINT_ENABLED) {
            // mask the access token in the log output
            JSONObject logJsonObject = new JSONObject(dataJsonObject.toString());
            logJsonObject.put("AccessToken", "***");
            LogPrint.debug("TCP", "SocketVerifyPackage -> " + logJsonObject.toString());
        }

        DataContent dataContent = new DataContent(dataJsonObject.toString().getBytes());
        // Assigning the field directly makes this one content the whole payload.
        dataContents = new DataContent[]{dataContent};
    }
}
