package com.quaviro.sled.tcp.link.receive;

import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.tcp.link.MessageClient;
import com.quaviro.sled.tcp.receive.ReceivePackage;

import org.json.JSONObject;

import java.util.Date;

/**
 * The account logged in on another device (command 0xC9). The block may name the device and the
 * time, as JSON {device, time} or as plain device text. The app's single-device receiver then
 * logs the user out.
 */
public class SingleDeviceHandler extends BaseHandler {
    public SingleDeviceHandler(MessageClient client, ReceivePackage pkg) {
        super(client, pkg);
    }

    @Override
    public void handle() throws Exception {
        String device = null;
        Date time = new Date(client.getCurrentServerTime());
        String text = getContentString();
        if (!TextUtils.isEmpty(text)) {
            text = text.trim();
            if (text.startsWith("{")) {
                JSONObject json = new JSONObject(text);
                device = json.optString("device", json.optString("DeviceName", null));
                long t = json.optLong("time", 0);
                if (t > 0) time = new Date(t);
            } else {
                device = text;
            }
        }
        Intent intent = new Intent(CommonStatic.ACTION_SINGLE_DEVICE);
        intent.putExtra("device", device);
        intent.putExtra("time", time);
        BaseApplication.Instance.sendLocalBroadcast(intent);
    }
}
