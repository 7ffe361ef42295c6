package com.quaviro.link.business;

import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;

import org.json.JSONObject;

/**
 * Calls of the settings screens to the server.
 */
public class SettingBusiness {

    /**
     * Sends the user's feedback; true when the server accepted it. Blocks: run it off the main thread.
     */
    public static boolean sendAdvice(String userName, String content) throws Exception {
        JSONObject param = new JSONObject();
        param.put("userName", userName);
        param.put("content", content);
        JSONObject result = HttpRequestClient.doRequest("odata/saveAdvice?$format=json", HttpRequest.HttpType.POST, param, null);
        return result != null && !result.has("error");
    }
}
