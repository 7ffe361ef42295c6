/*
 * Exposes the UAM API through a Retrofit proxy built by the shared RetrofitRequestClient on the
 * compiled UAM base URL, plus favorites helpers. The add and delete helpers subscribe at once on
 * the IO scheduler and fill in default callbacks when given null, so callers without callbacks get
 * fire-and-forget behavior. The list query returns an unsubscribed Observable for the caller to
 * run. Before adding, a favorite refreshes itself from its content, and eight of its fields are
 * then sent as a JSON body.
 */
package com.quaviro.sled.http;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.LabelModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.rx.EmptyNextAction;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.util.ArrayUtil;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;

import org.apaches.commons.lang.ArrayUtils;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class UamApiService {
    /**
     * Assigned by the static initializer, so it is set before any helper here runs; calling init
     * again replaces it.
     */
    public static IUamApiService Instance;

    static {
        init();
    }

    public static void init(){
        Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_API_URL, IUamApiService.class);
    }

    public interface IUamApiService{
        @GET("v1/devices/{deviceid}/status")
        Observable<DataResult2<JsonObject>> getDeviceStatus(@Path("deviceid") String deviceId);

        /**
         * 收藏列表查询
         */
        @GET("v1/favorites")
        Observable<DataResult2<List<UnityCollectionModel>>> queryUnityCollectionList(@Query("cursor") Long cursor, @Query("limit") int limit,
                                                                                     @Query("contentTypes")String types, @Query("keyword") String keyword);

        /**
         * 添加收藏
         */
        @Headers({"okhttpAutoRetry:1", "Content-Type:application/json;charset=UTF-8"})
        @POST("v1/favorites")
        Observable<DataResult2<Object>> addUnityCollection(@Body JsonObject collection);

        /**
         * 删除收藏
         */
        @DELETE("v1/favorites/{itemId}")
        @Headers({"okhttpAutoRetry:1"})
        Observable<DataResult2<Object>> deleteUnityCollection(@Path("itemId") String itemId);

        /**
         * A null type is left out of the query, while offset and limit are always sent.
         */
        @GET("v1/labels")
        Observable<DataResult2<List<LabelModel>>> getLabelList(@Query("type") Integer currentType, @Query("offset") int offset,
                                                               @Query("limit") int limit);

        /**
         * Form POST; Retrofit sends the boolean isOverride as the text "true" or "false".
         */
        @FormUrlEncoded
        @POST("v1/groups/joincode")
        Observable<DataResult2<JsonObject>> getJoinCodeByGroupId(@Field("groupId") String groupId, @Field("isOverride") boolean isOverride);

        @GET("v1/groups/joincode/{joincode}")
        Observable<DataResult2<DGroupModel>> getGroupByJoinCode(@Path("joincode") String joincode);



        /**
         * Null name, offset or limit are omitted from the query; projectId is URL-encoded into the
         * path.
         */
        @GET("v1/projects/{projectId}/members")
        Observable<DataResult2<List<JsonObject>>> getMembersByProjectId(@Path("projectId") String projectId,
                                                                        @Query("name") String search,
                                                                        @Query("offset") Integer offset, @Query("limit") Integer limit);

    }

    /**
     * 添加收藏
     */
    public static void addUnityCollection(UnityCollectionModel collection,
                                                              EmptyNextAction<DataResult2<Object>> onNext){
        // No error handler is given, so the three-argument overload fills in the default
        // EmptyThrowableAction.
        addUnityCollection(collection, onNext, null);
    }

    /**
     * 添加收藏
     */
    public static void addUnityCollection(UnityCollectionModel collection,
                                                              EmptyNextAction<DataResult2<Object>> onNext, EmptyThrowableAction throwableAction){
        // The default handler runs the base accept first and then posts the favorite-success
        // toast.
        if(onNext == null){
            onNext = new EmptyNextAction<DataResult2<Object>>() {
                @Override
                public void accept(DataResult2<Object> value) throws Exception {
                    super.accept(value);
                    BaseApplication.Instance.postToast(R.string.favorite_success, 0);
                }
            };
        }
        if(throwableAction == null){
            throwableAction = new EmptyThrowableAction();
        }
        // Runs before any field is read, so the JSON body reflects the collection after this
        // refresh.
        collection.refreshByCollectionContent(); // 刷新内容

        JsonObject object = new JsonObject();
        object.addProperty("itemId", collection.getItemId());
        object.addProperty("sourceId", collection.getSourceId());
        object.addProperty("sourceType", collection.getSourceType());
        object.addProperty("sourceName", collection.getSourceName());
        object.addProperty("sourceDisplayName", collection.getSourceDisplayName());
        object.addProperty("contentType", collection.getContentType());
        object.addProperty("content", collection.getContent());
        object.addProperty("keyword", collection.getKeyword());

        // Subscription happens here on the IO scheduler with no observeOn, so onNext and the error
        // action run on an IO thread. The default success toast goes through postToast rather than
        // touching the UI directly.
        Instance.addUnityCollection(object)
                .subscribeOn(Schedulers.io())
                .subscribe(onNext, throwableAction);
    }

    /**
     * 添加收藏
     */
    public static void addUnityCollection(UnityCollectionModel collection){
        // Uses both defaults: the success toast and the default error action.
        addUnityCollection(collection, null);
    }

    /**
     * 删除收藏
     */
    public static void deleteUnityCollection(String itemId){
        // The result and any error go to default empty actions, so the caller gets no feedback.
        Instance.deleteUnityCollection(itemId)
                .subscribeOn(Schedulers.io())
                .subscribe(new EmptyNextAction(), new EmptyThrowableAction());
    }

    /**
     * 删除收藏
     */
    public static void deleteUnityCollection(String itemId, EmptyNextAction<DataResult2<Object>> onNext,
                                             EmptyThrowableAction throwableAction){
        // A null onNext is replaced with a raw EmptyNextAction, and a null error action with the
        // default one, before subscribing on IO.
        if(onNext == null){
            onNext = new EmptyNextAction();
        }
        if(throwableAction == null){
            throwableAction = new EmptyThrowableAction();
        }
        Instance.deleteUnityCollection(itemId)
                .subscribeOn(Schedulers.io())
                .subscribe(onNext, throwableAction);
    }

    /**
     * Content types are joined with commas, e.g. {1, 3} gives "1,3". When ArrayUtils.isEmpty
     * reports the array empty, contentTypes stays null and Retrofit omits it. The Observable is
     * returned without subscribing.
     */
    public static Observable<DataResult2<List<UnityCollectionModel>>> queryUnityCollectionList(Long cursor, int limit,
                                                                                    Integer[] contentTypes,
                                                                                    String keyword) {
        String contentTypeString = null;
        if(!ArrayUtils.isEmpty(contentTypes)){
            contentTypeString = ArrayUtil.join(Arrays.asList(contentTypes), ",");
        }
        return Instance.queryUnityCollectionList(cursor, limit, contentTypeString, keyword);
    }
}
