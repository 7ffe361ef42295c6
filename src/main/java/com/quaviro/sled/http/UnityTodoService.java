/*
 * Wraps a Retrofit client for a to-do back end: the nested interface declares the HTTP endpoints,
 * a static initializer builds one shared implementation into Instance, and the static helpers turn
 * plain arguments into query maps or JSON bodies before calling it. The three list helpers share
 * one paging scheme (a page size, an optional numeric cursor, and optional time and title filters)
 * and differ only in endpoint. Each helper returns the Retrofit Observable without subscribing, so
 * no request is sent until the caller subscribes.
 */
package com.quaviro.sled.http;

import android.text.TextUtils;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.UnityTodoModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public class UnityTodoService {
    /**
     * Retrofit turns each annotated method into a request relative to the base URL given in init;
     * the QueryMap methods send every map entry as a query parameter.
     */
    public interface IUnityTodoService {
        //获取已办列表
        @GET("api/todo/done_list")
        Observable<DataResult2<List<UnityTodoModel>>> getDoneList(@QueryMap Map<String, String> variable);
        //获取待办列表
        @GET("v1/api/todos")
        Observable<DataResult2<List<UnityTodoModel>>> getTodoList(@QueryMap Map<String, String> variable);

        //获取已阅列表
        @GET("v1/api/toreads")
        Observable<DataResult2<List<UnityTodoModel>>> getReadsList(@QueryMap Map<String, String> variable);

        @GET("api/todo/info/{todoTaskId}")
        Observable<DataResult2<UnityTodoModel>> getTodoDetail(@Path("todoTaskId") String todoTaskId);
        /**
         * Sends the JsonObject that quickDeal(String[], String, String) assembles as the request
         * body.
         */
        @POST("api/todo/quick_deal")
        Observable<DataResult2> quickDeal(@Body JsonObject jsonObject);

        /**
         * Only this endpoint sets an explicit JSON content type, for the PUT body built by
         * doneTodoNotify.
         */
        @Headers("Content-Type:application/json;charset=UTF-8")
        @PUT("api/done/update")
        Observable<DataResult2> doneUpdate(@Body JsonObject jsonObject);
    }
    static {
        // Runs when the class loads, so Instance is already built before any static helper below
        // dereferences it.
        init();
    }

    /**
     * Public and reassignable; calling init again replaces the shared client for every later call.
     */
    public static IUnityTodoService Instance;

    public static void init() {
        Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UNITY_TODO_URL, IUnityTodoService.class);
    }

    /**
     * Single-task shortcut: wraps the id in a one-element array and fixes the result to "approve"
     * and the comment to "none".
     */
    public static Observable<DataResult2> quickDeal(String todoTaskId) {
        String endResult = "approve";
        String endComment = "none";
        return quickDeal(new String[] { todoTaskId }, endResult, endComment);
    }

    public static Observable<DataResult2> quickDeal(String[] todoTaskIds, String endResult, String endComment) {
        JsonObject jsonObject = new JsonObject();
        JsonArray todoTaskIdsJA = new JsonArray();
        for(String todoTaskId : todoTaskIds) {
            todoTaskIdsJA.add(todoTaskId);
        }
        jsonObject.add("todoTaskIds", todoTaskIdsJA);
        jsonObject.addProperty("endResult", endResult);
        jsonObject.addProperty("endComment", endComment);
        return Instance.quickDeal(jsonObject);
    }

    /**
     * Fetches the task detail and keeps only its status, falling back to 0 when the envelope or
     * its data is null, so the stream emits a value instead of failing.
     */
    public static Observable<Integer> getStatus(String id) {
        return Instance.getTodoDetail(id).map(new Function<DataResult2<UnityTodoModel>, Integer>() {
            @Override
            public Integer apply(DataResult2<UnityTodoModel> result) throws Exception {
                if(result != null && result.getData() != null) {
                    return result.getData().getStatus();
                }
                return 0;
            }
        });
    }

    /**
     * Convenience overload with no time range or title filter.
     */
    public static Observable<DataResult2<List<UnityTodoModel>>> getDoneList(long lastQueryTime, int size) {
        return getDoneList(lastQueryTime, size, null, null, null);
    }

    /**
     * For lastQueryTime 0, size 20 and title "x" the query is {total=true, limit=20, title=x}; a
     * positive lastQueryTime such as 1700 adds cursor=1700 to fetch the following page.
     */
    public static Observable<DataResult2<List<UnityTodoModel>>> getDoneList(long lastQueryTime, int size,
                                                                            String startTime, String endTime, String title) {
        Map<String, String> map = new HashMap<>();
        map.put("total", String.valueOf(true));
        map.put("limit", String.valueOf(size));
        // Zero or negative means the first page, so no cursor is sent.
        if (lastQueryTime > 0) {
            map.put("cursor", String.valueOf(lastQueryTime));
        }
        //查询时间范围
        if(!TextUtils.isEmpty(startTime)) {
            map.put("startTime", startTime);
        }
        if(!TextUtils.isEmpty(endTime)) {
            map.put("endTime", endTime);
        }

        // Filters are added only when non-empty; TextUtils.isEmpty is true for both null and "",
        // so the null-passing overloads send none of them.
        if(!TextUtils.isEmpty(title)) {
            map.put("title", title);
        }
        return Instance.getDoneList(map);
    }

    public static Observable<DataResult2<List<UnityTodoModel>>> getTodoList(long lastQueryTime, int size) {
        return getTodoList(lastQueryTime, size, null, null, null);
    }

    /**
     * Builds the same query map as the done-list variant; only the endpoint called differs.
     */
    public static Observable<DataResult2<List<UnityTodoModel>>> getTodoList(long lastQueryTime, int size,
                                                                            String startTime, String endTime, String title) {
        Map<String, String> map = new HashMap<>();
        map.put("total", String.valueOf(true));
        map.put("limit", String.valueOf(size));
        if (lastQueryTime > 0) {
            map.put("cursor", String.valueOf(lastQueryTime));
        }
        //查询时间范围
        if(!TextUtils.isEmpty(startTime)) {
            map.put("startTime", startTime);
        }
        if(!TextUtils.isEmpty(endTime)) {
            map.put("endTime", endTime);
        }

        if(!TextUtils.isEmpty(title)) {
            map.put("title", title);
        }
        return Instance.getTodoList(map);
    }


    /**
     * Same paging rules as the other list overloads, aimed at the read-items endpoint.
     */
    public static Observable<DataResult2<List<UnityTodoModel>>> getReadsList(long lastQueryTime, int size) {
        return getReadsList(lastQueryTime, size, null, null, null);
    }

    public static Observable<DataResult2<List<UnityTodoModel>>> getReadsList(long lastQueryTime, int size,
                                                                            String startTime, String endTime, String title) {
        Map<String, String> map = new HashMap<>();
        map.put("total", String.valueOf(true));
        map.put("limit", String.valueOf(size));
        if (lastQueryTime > 0) {
            map.put("cursor", String.valueOf(lastQueryTime));
        }
        //查询时间范围
        if(!TextUtils.isEmpty(startTime)) {
            map.put("startTime", startTime);
        }
        if(!TextUtils.isEmpty(endTime)) {
            map.put("endTime", endTime);
        }

        if(!TextUtils.isEmpty(title)) {
            map.put("title", title);
        }
        return Instance.getReadsList(map);
    }

    public static Observable<DataResult2> doneTodoNotify(String todoTaskId) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("todoTaskId", todoTaskId);
        jsonObject.addProperty("endLocation", 1);
        return Instance.doneUpdate(jsonObject);
    }
}
