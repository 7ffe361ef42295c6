/*
 * Keeps one Retrofit client for the app market endpoints, built when the class loads and rebuilt
 * by init on the current UAM API address. The list form of getApps joins code lists into
 * comma-separated query values. The single-app form wraps one code in each list and narrows the
 * reply to its first app.
 */
package com.quaviro.sled.http;

import android.text.TextUtils;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.rx.DataResult2FlatMap;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.Collections;
import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The app market (light apps) on the UAM REST API (UAM_API_URL).
 */
public class AppMarketService {
    /**
     * Replaced whenever init runs, so callers should read it on each use rather than keep their
     * own copy.
     */
    public static IAppMarketService Instance;

    static {
        init();
    }

    public static void init() {
        Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_API_URL, IAppMarketService.class);
    }

    /** Apps by code, of the given enterprises (comma-joined in the query). */
    public static Observable<DataResult2<List<AppModel>>> getApps(List<String> appNames, List<String> eCodes) {
        // A null list is sent as a null query value, which Retrofit leaves out of the URL; for
        // example ["a","b"] is sent as "a,b".
        return Instance.getApps(appNames == null ? null : TextUtils.join(",", appNames),
                eCodes == null ? null : TextUtils.join(",", eCodes));
    }

    /** One app of an enterprise; no item when the server does not know it (its callers then get null). */
    public static Observable<AppModel> getApps(String eCode, String appCode) {
        // The app code fills the appNames list and the enterprise code fills eCodes, the reverse
        // of this method's parameter order. After DataResult2FlatMap, a reply of [x, y] emits only
        // x, and a null or empty list completes without an item.
        return getApps(Collections.singletonList(appCode), Collections.singletonList(eCode))
                .flatMap(new DataResult2FlatMap<List<AppModel>>())
                .flatMap(new Function<DataResult2<List<AppModel>>, Observable<AppModel>>() {
                    @Override
                    public Observable<AppModel> apply(DataResult2<List<AppModel>> result) throws Exception {
                        List<AppModel> apps = result.getData();
                        if (apps == null || apps.isEmpty())
                            return Observable.empty();
                        return Observable.just(apps.get(0));
                    }
                });
    }

    public interface IAppMarketService {
        @GET("v1/apps")
        Observable<DataResult2<List<AppModel>>> getApps(@Query("appCodes") String appCodes, @Query("eCodes") String eCodes);

        @GET("v1/apps/preinstall")
        Observable<DataResult2<List<AppModel>>> getPreInstallApps();
    }
}
