package com.quaviro.sled.http;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.google.gson.JsonObject;

import io.reactivex.Observable;

import retrofit2.http.GET;

/**
 * Tenant configuration calls on the UAM REST API (UAM_API_URL). init runs again when the server
 * config changes.
 */
public class ConfigService {
    public static IConfigService Instance;

    static {
        init();
    }

    public static void init() {
        Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_API_URL, IConfigService.class);
    }

    public interface IConfigService {
        /**
         * Signature for uploading a short video to the tenant's video cloud; data is {"sign": "..."}.
         */
        @GET("v1/configs/video/signature")
        Observable<DataResult2<JsonObject>> tenantVideoSignature();
    }
}
