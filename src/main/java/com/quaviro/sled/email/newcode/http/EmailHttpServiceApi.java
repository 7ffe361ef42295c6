package com.quaviro.sled.email.newcode.http;

import com.google.gson.JsonObject;
import com.google.gson.extension.GsonFactory;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.EmailServerConfig;

/**
 * Blocking form of EmailHttpService: run it off the main thread.
 */
public class EmailHttpServiceApi {

    /**
     * The enterprise's mail server settings, or null when the server has none.
     */
    public static EmailServerConfig getEnterpriseEmailServer() throws Exception {
        DataResult<JsonObject> result = EmailHttpService.Instance.getEnterpriseEmailServer().blockingFirst();
        if (result == null || !result.isS() || result.getR() == null)
            return null;
        return GsonFactory.getGson().fromJson(result.getR(), EmailServerConfig.class);
    }
}
