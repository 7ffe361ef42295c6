package com.quaviro.sled.http;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.google.gson.JsonArray;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Older microblog calls on BLOG_URL.
 */
public class BlogService {
    public static IBlogService Instance;

    static {
        init();
    }

    public static void init() {
        Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.BLOG_URL, IBlogService.class);
    }

    public interface IBlogService {
        /** The blog accounts (service accounts, units) the signed-in user manages. */
        @GET("blog/account/managed")
        Call<DataResult<JsonArray>> getContextManagedAccount();

        /** Whether the signed-in user belongs to the project; data true or false. */
        @GET("v1/projects/{projectId}/isMember")
        Observable<DataResult2<Boolean>> isProjectMember(@Path("projectId") String projectId);
    }
}
