package com.quaviro.sled.http;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.ServiceCategoryModel;
import com.quaviro.sled.model.ServiceModel;
import com.google.gson.JsonArray;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Discovery (service catalogue) calls on the UAM REST API (UAM_API_URL).
 */
public class DcServiceApi {
    public static IDcServiceApi Instance;

    static {
        init();
    }

    public static void init() {
        Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_API_URL, IDcServiceApi.class);
    }

    public interface IDcServiceApi {
        /** The categories of the discovery page with their apps. */
        @GET("v1/discovery/categories")
        Observable<DataResult2<List<ServiceCategoryModel>>> getServiceCategoryList();

        /** The services of the discovery page (each with its category). */
        @GET("v1/discovery/services")
        Observable<DataResult2<List<ServiceModel>>> getServiceList();

        /** Marks a service as the user's favourite, or no longer. */
        @PUT("v1/discovery/services/{serviceId}/favorite")
        Observable<DataResult2<Object>> favoriteService(@Path("serviceId") String serviceId, @Query("isFavorite") boolean isFavorite);

        /** Extension settings of the light apps (one object per app). */
        @GET("v1/apps/extends")
        Observable<DataResult2<JsonArray>> getAppExtendInfos();
    }
}
