/*
 * Holds the Retrofit service ICommonService and helpers built on it. The service is created
 * against ATCompileUtil.UAM_URL when the class loads and again on each init call. The server
 * configuration URL is the custom URL from ServerConfigManager if one is set, otherwise
 * ATCompileUtil.SERVER_CONFIG_URL. A URL with no path gets SERVER_CONFIG_PATH added, and the
 * chosen URL is registered with CMOkHttpClientFactory before the request is built.
 * findUsersFromSentence turns raw JSON objects from the server into DUserModel instances.
 */
package com.quaviro.sled.http;

import android.net.Uri;
import android.text.TextUtils;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.httpclient.DataResultWithD;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.DInteractionNodeModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.EnterpriseVersionModel;
import com.quaviro.sled.model.ServerConfigModel;
import com.quaviro.sled.util.ServerConfigManager;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public class CommonService {
    public static final String SERVER_CONFIG_PATH = "server/configs";
    /**
     * Set by the static block and replaced on every init call, which rebuilds the service through
     * RetrofitRequestClient.
     */
    public static ICommonService Instance;
    static{
        init();
    }

    public static void init(){
        Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_URL, ICommonService.class);
    }

    public static Observable<DataResult2<ServerConfigModel>> serverConfig() {
        String url = getServerConfigPath();
        return serverConfig(url);
    }

    /**
     * Normalises the given URL and records it with CMOkHttpClientFactory.putServerConfigUrl before
     * building the request. The request itself is sent only on subscription.
     */
    public static Observable<DataResult2<ServerConfigModel>> serverConfig(String url) {
        url = resolveServerConfigUrl(url);
        CMOkHttpClientFactory.putServerConfigUrl(url);
        return Instance.serverConfig(url);
    }

    /**
     * The result is already resolved. serverConfig(url) resolves it a second time, which leaves a
     * URL that has a path unchanged.
     */
    public static String getServerConfigPath() {
        String mainPath = ATCompileUtil.SERVER_CONFIG_URL;
        String customUrl = ServerConfigManager.getServerConfigUrl();
        if(!TextUtils.isEmpty(customUrl)) {
            mainPath = customUrl;
        }
        mainPath = resolveServerConfigUrl(mainPath);
        return mainPath;
    }

    protected static String resolveServerConfigUrl(String url) {
        Uri uri = Uri.parse(url);
        String filePath = uri.getPath();
        if(TextUtils.isEmpty(filePath) || TextUtils.isEmpty(filePath.replace("/", ""))) {
            return HttpRequest.packUrl(url, SERVER_CONFIG_PATH);
        }
        return url;
    }

    public static Observable<List<DUserModel>> findUsersFromSentence(String sentence){
        // Each Gson JsonObject is written to text and parsed again as an org.json JSONObject,
        // because ModelHelper.fill takes that type. The same object is also kept as the user's
        // extra data. An empty list gives an empty result.
        return Instance.findUsersFromSentence(sentence).map(new Function<DataResult<List<JsonObject>>, List<DUserModel>>() {
            @Override
            public List<DUserModel> apply(DataResult<List<JsonObject>> listDataResult) throws Exception {
                List<DUserModel> lst = new ArrayList<>();
                List<JsonObject> data = listDataResult.getR();
                for(JsonObject iJson : data){
                    JSONObject iJsonObject = new JSONObject(iJson.toString());
                    DUserModel iUser = new DUserModel();
                    ModelHelper.fill(iUser, iJsonObject);
                    iUser.setExtraData(iJsonObject);
                    lst.add(iUser);
                }
                return lst;
            }
        });
    }

    public interface ICommonService{
        //获取服务端配置
        @GET
        Observable<DataResult2<ServerConfigModel>> serverConfig(@Url String url);
        //验证手机和发送短信受否成功
        @GET("api/user/checkAndSendSms")
        Observable<DataResult<HashMap<String,String>>> checkMobileAndSendSms(@Query("mobile") String mobileNumber, @Query("type") int type);
        @GET("api/uam/sms/verify")
        Observable<DataResult<String>> checkMobileAndVerifyCode(@Query("mobile") String mobileNumber, @Query("code") String code, @Query("type") int type);
        //获取服务端环境版本内容(企业版)
        @GET("api/enterprise/getEptVersions")
        Observable<DataResult<List<EnterpriseVersionModel>>> enterpriseGetEptVersions();
        //设置用户外部属性
        @FormUrlEncoded
        @Headers({"okhttpAutoRetry:1"})
        @POST("odata/setUserSetts?$format=json")
        Observable<DataResultWithD<Object>> setUserSetts(@Field("settType") String settType, @Field("key") String key, @Field("value") String value);
        @GET("api/user/getUserById")
        Observable<DataResult<DUserModel>> getUserById(@Query("id") String id);

        @Headers({"okhttpRetryCount:0"})
        @GET("api/user/extract/sentence")
        Observable<DataResult<List<JsonObject>>> findUsersFromSentence(@Query("sentence") String sentence);
        @GET("api/interaction/nodes")
        Observable<DataResult<List<DInteractionNodeModel>>> getInteractionNodes();
        @GET("api/user/getUsersByOrgId")
        Observable<DataResult<List<DUserModel>>> getUsersByOrgId(@Query("orgId") String orgId,
                                                                 @Query("page") int page,
                                                                 @Query("size") int size);
    }
}
