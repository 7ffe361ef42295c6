package com.quaviro.sled.email.newcode.http;

import com.google.gson.JsonObject;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.RetrofitRequestClient;

import io.reactivex.Observable;
import retrofit2.http.GET;

/**
 * The enterprise's mail server settings, served by UAM (reply r: emailName, receiveHost,
 * receivePort, sendHost, sendPort).
 */
public class EmailHttpService {
    public static final String ENTERPRISE_EMAIL_SERVER_PATH = "api/v1/email/server_config";

    public interface IEmailHttpService {
        @GET(ENTERPRISE_EMAIL_SERVER_PATH)
        Observable<DataResult<JsonObject>> getEnterpriseEmailServer();
    }

    public static IEmailHttpService Instance;

    static {
        init();
    }

    /**
     * Rebuilds the service for the current UAM address.
     */
    public static void init() {
        Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_URL, IEmailHttpService.class);
    }
}
