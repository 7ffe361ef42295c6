package com.quaviro.sled.http;

import com.google.gson.JsonObject;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.BulletinModel;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The bulletins (group announcements) on UAM_API_URL, for the bulletin list, detail and sending screens;
 * replies are DataResult2 envelopes.
 */
public class BulletinService {

    /** The service on the current UAM address (the address can change with the server config). */
    public static IBulletinService api() {
        return RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_API_URL, IBulletinService.class);
    }

    public interface IBulletinService {
        /** The bulletins of a group, newest first. */
        @GET("v1/bulletins")
        Observable<DataResult2<List<BulletinModel>>> getBulletins(@Query("groupId") String groupId);

        @GET("v1/bulletins/{bulletinId}")
        Observable<DataResult2<BulletinModel>> getBulletin(@Path("bulletinId") String bulletinId);

        /** Pins (important true) or unpins a bulletin; data may carry a "msg" to show. */
        @PUT("v1/bulletins/{bulletinId}/important")
        Observable<DataResult2<Map>> setImportant(@Path("bulletinId") String bulletinId, @Query("important") boolean important);

        @DELETE("v1/bulletins/{bulletinId}")
        Observable<DataResult2<Object>> deleteBulletin(@Path("bulletinId") String bulletinId);

        /** Posts a group's bulletin (groupId, title, content). */
        @POST("v1/bulletins")
        Observable<DataResult2<BulletinModel>> sendBulletin(@Body JsonObject bulletin);

        /** Changes a bulletin's title and content. */
        @PUT("v1/bulletins/{bulletinId}")
        Observable<DataResult2<BulletinModel>> updateBulletin(@Path("bulletinId") String bulletinId, @Body JsonObject bulletin);

        /** Posts a service account's bulletin (title, content, resources) to receiveScope / receivers. */
        @POST("v1/accounts/{accountId}/bulletins")
        Observable<DataResult2<BulletinModel>> sendAccountBulletin(@Path("accountId") String accountId, @Body JsonObject bulletin);
    }
}
