/*
 * Retrofit declaration of two schedule server calls, built into one shared static client against
 * ATCompileUtil.SPECIAL_URL.
 */
package module;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class ScheduleService {

    /**
     * Built during class initialization, so the base URL is fixed when this class is first used.
     * Later changes to SPECIAL_URL do not reach this instance.
     */
    public static IScheduleService Instance =
            RetrofitRequestClient.getInstance().createService(
                    ATCompileUtil.SPECIAL_URL, IScheduleService.class);

    public interface IScheduleService {

        /**
         * 上传扩展的日程到服务端
         */
        @Headers("Content-Type:application/json;charset=UTF-8")
        @POST("ExtendSchedule/sync")
        Observable<JsonObject> syncExtendSchedule(@Body JsonArray schedules);


        @GET("config/getScheduleRefreshTime")
        Observable<JsonObject> getScheduleRefreshTime();

    }

}
