package com.quaviro.sled.http;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Live location sharing in a chat, on LOCATION_SHARE_URL.
 */
public class HttpLocationShareService {
    public static IHttpLocationShareService Instance;

    static {
        init();
    }

    public static void init() {
        Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.LOCATION_SHARE_URL, IHttpLocationShareService.class);
    }

    public interface IHttpLocationShareService {
        /** Starts or joins the share of a chat; data lists the members' positions. */
        @Headers("Content-Type:application/json;charset=UTF-8")
        @POST("v1/locationshare/start")
        Observable<DataResult2<JsonArray>> start(@Body JsonObject params);

        /** Sends the own position; data holds the session state. */
        @Headers("Content-Type:application/json;charset=UTF-8")
        @POST("v1/locationshare/update")
        Observable<DataResult2<JsonObject>> update(@Body JsonObject params);

        @Headers("Content-Type:application/json;charset=UTF-8")
        @POST("v1/locationshare/leave")
        Observable<DataResult2<JsonObject>> leave(@Body JsonObject params);
    }
}
