package com.quaviro.sled.http;

import com.google.gson.JsonObject;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.httpclient.RetrofitRequestClient;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The check-ins (sign-ins) on UAM_API_URL, for the sign-in screens of SignInApi; replies are
 * DataResult2 envelopes, a check-in is {checkinId, userId, userName, time, longitude, latitude,
 * address, content, toUsers, toGroups}.
 */
public class SignInService {

    /** The service on the current UAM address (the address can change with the server config). */
    public static ISignInService api() {
        return RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_API_URL, ISignInService.class);
    }

    public interface ISignInService {
        /** Checks in at a place (longitude, latitude, address), with a note (content) and whom it is sent to. */
        @POST("v1/checkins")
        Observable<DataResult2<JsonObject>> checkIn(@Body JsonObject checkIn);

        /** One's check-ins, or those sent to a group, newest first. */
        @GET("v1/checkins")
        Observable<DataResult2<List<JsonObject>>> getCheckIns(@Query("groupId") String groupId);

        @GET("v1/checkins/{checkinId}")
        Observable<DataResult2<JsonObject>> getCheckIn(@Path("checkinId") String checkinId);
    }
}
