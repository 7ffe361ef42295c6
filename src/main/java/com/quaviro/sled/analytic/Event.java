/*
 * Holds one analytics event and serializes it to JSON for the event log. Device id and phone model
 * are computed once when the class loads. Build.MODEL and the logged-in user's id, name and eCode
 * are read each time toJSON runs. The per-event string fields are filled in by EventIntentService
 * from the same package.
 */
package com.quaviro.sled.analytic;

import android.os.Build;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.LogPrint;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {


    /**
     * Each category carries a display label in value, and that label, not the constant name, is
     * what gets recorded as moduleCategory.
     */
    public enum ModuleCategory{
        Service("企业服务"),
        ServiceAccount("服务号"),
        Login("登录"),
        SignIn("签到"),
        Device("设备管理"),
        Organization("用户组织"),
        Group("群组"),
        MicroBlog("动态"),
        APP("应用"),
        AppPackage("程序包"),;

        protected String value;

        ModuleCategory(String value) {
            this.value = value;
        }
    }

    protected static String deviceId;
    protected static String deviceType;

    static {
        // Runs once per process at class load and needs CMBaseApplication.Instance to be set by
        // then.
        deviceId = DeviceUniqueIdFactory.generateDeviceUniqueId(CMBaseApplication.Instance);
        deviceType = DeviceUniqueIdFactory.getPhoneModel();
    }

    protected String moduleCategory;
    protected String moduleName;
    protected String eventType;
    protected String eventTime;
    protected String eventEntry;
    protected String eventParams;
    protected String targetId;
    protected String targetName;


    public JSONObject toJSON(){
        JSONObject json = new JSONObject();
        try {
            // The operator is whoever is logged in when the event is serialized, not when it was
            // recorded.
            DUserModel operator = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();

            json.put("deviceId", deviceId);
            json.put("deviceType", deviceType);
            json.put("deviceName", Build.MODEL);
            // org.json drops a key when put receives null, so fields left null are absent from the
            // output.
            json.put("moduleCategory", moduleCategory);
            json.put("moduleName", moduleName);
            json.put("eventType", eventType);
            json.put("eventTime", eventTime);
            json.put("eventEntry", eventEntry);
            json.put("eventParams", eventParams);
            json.put("targetId", targetId);
            json.put("targetName", targetName);
            json.put("operatorId", operator.getUserId());
            json.put("operatorName", operator.getName());
            json.put("eCode", operator.getECode());
        }catch (JSONException e){
            LogPrint.error("Got exception converting an Event to JSON");
        }
        return json;
    }
}
