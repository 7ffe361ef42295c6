/*
 * Declares the Retrofit interface of the microblog v1 and v2 endpoints, and keeps one instance of
 * it built when the class loads on BLOG_URL; init rebuilds it. Each method returns an RxJava
 * Observable, and the request is only sent once that Observable is subscribed. Endpoints come in
 * groups: sending and acting on blogs, paged blog lists driven by a query map, comments and
 * replies, labels, and account follows.
 */
package com.quaviro.sled.http;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.entity.TopBlogModel;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogCommentV2Model;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.DBlogLabelModel;
import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The microblog REST API v1 on BLOG_URL; replies are DataResult2 envelopes {"code","message","data","total"}.
 * List pages are asked for with a page size and the time of the last item already shown.
 */
public class BlogServiceV1 {
    /**
     * Replaced by init, so callers should read it on each use rather than keep a copy.
     */
    public static IBlogServiceV1 Instance;

    static {
        init();
    }

    public static void init() {
        Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.BLOG_URL, IBlogServiceV1.class);
    }

    public interface IBlogServiceV1 {
        /**
         * Added as a header to every call whose body is a JsonObject, so the server parses that
         * body as UTF-8 JSON.
         */
        String JSON = "Content-Type:application/json;charset=UTF-8";

        // ---- blogs
        @Headers(JSON)
        @POST("v1/blogs/user")
        Observable<DataResult2<BlogModelV1>> sendUserBlog(@Body JsonObject blog);

        /**
         * Same body and reply as sendUserBlog; only the path changes, and with it the kind of
         * target the blog is posted to.
         */
        @Headers(JSON)
        @POST("v1/blogs/group")
        Observable<DataResult2<BlogModelV1>> sendGroupBlog(@Body JsonObject blog);

        /**
         * Same call as sendUserBlog, on the project path.
         */
        @Headers(JSON)
        @POST("v1/blogs/project")
        Observable<DataResult2<BlogModelV1>> sendProjectBlog(@Body JsonObject blog);

        /**
         * Same call as sendUserBlog, on the service path.
         */
        @Headers(JSON)
        @POST("v1/blogs/service")
        Observable<DataResult2<BlogModelV1>> sendServiceBlog(@Body JsonObject blog);

        @DELETE("v1/blogs/{blogId}")
        Observable<DataResult2<Object>> deleteBlog(@Path("blogId") String blogId);

        /**
         * The reply has no data type here, so callers must read or convert the data themselves.
         * The three sizes are always sent as query values.
         */
        @GET("v1/blogs/{blogId}")
        Observable<DataResult2> getBlogDetail(@Path("blogId") String blogId, @Query("commentSize") int commentSize,
                                              @Query("forwardSize") int forwardSize, @Query("praiseSize") int praiseSize);

        /**
         * Same parameters as getBlogDetail, on the v2 path.
         */
        @GET("v2/blogs/{blogId}")
        Observable<DataResult2> getBlogDetailV2(@Path("blogId") String blogId, @Query("commentSize") int commentSize,
                                                @Query("forwardSize") int forwardSize, @Query("praiseSize") int praiseSize);

        /**
         * POST on this path adds a praise; the DELETE below on the same path removes it.
         */
        @POST("v1/blogs/{blogId}/praise")
        Observable<DataResult2<Object>> blogPraise(@Path("blogId") String blogId);

        @DELETE("v1/blogs/{blogId}/praise")
        Observable<DataResult2<Object>> blogCancelPraise(@Path("blogId") String blogId);

        /**
         * Offset and limit are strings here, unlike the int sizes elsewhere; a null value is left
         * out of the query.
         */
        @GET("v1/blogs/{blogId}/securities")
        Observable<DataResult2> getBlogSecurities(@Path("blogId") String blogId, @Query("offset") String offset, @Query("limit") String limit);

        @Headers(JSON)
        @PUT("v1/blogs/scope")
        Observable<DataResult2> changeBlogScope(@Body JsonObject scope);

        /**
         * Typed reply: each item is read into a TopBlogModel.
         */
        @GET("v1/blogs/top")
        Observable<DataResult2<List<TopBlogModel>>> getTopBlogList();

        /**
         * Removes the blog from the top list that getTopBlogList returns.
         */
        @DELETE("v1/blogs/{blogId}/top")
        Observable<DataResult2> deleteBlogTop(@Path("blogId") String blogId);

        /**
         * pageSize is an int and is always sent; lastQueryTime is a string and is left out when
         * null, which asks for the first page.
         */
        @GET("v1/blogs/{blogId}/forwards")
        Observable<DataResult2<List<Object>>> getForwardList(@Path("blogId") String blogId, @Query("pageSize") int pageSize,
                                                             @Query("lastQueryTime") String lastQueryTime);

        /**
         * Same paging as getForwardList, for the blog's praises.
         */
        @GET("v1/blogs/{blogId}/praises")
        Observable<DataResult2<List<Object>>> getPraiseList(@Path("blogId") String blogId, @Query("pageSize") int pageSize,
                                                            @Query("lastQueryTime") String lastQueryTime);

        // ---- blog lists (queries: filters and paging of the list); each item is a blog's JSON (BlogModelV1)
        @GET("v1/blogs/navigation")
        Observable<DataResult2<List<JsonObject>>> getNavigationBlogList(@QueryMap Map<String, Object> queries);

        /**
         * Every map entry becomes one query parameter. Retrofit rejects a null key or value in a
         * QueryMap, so callers must leave such entries out rather than put null.
         */
        @GET("v1/blogs/all")
        Observable<DataResult2<List<JsonObject>>> getAllBlogList(@QueryMap Map<String, Object> queries);

        @GET("v1/blogs/attention")
        Observable<DataResult2<List<JsonObject>>> getAttentionBlogList(@QueryMap Map<String, Object> queries);

        @GET("v1/blogs/org")
        Observable<DataResult2<List<JsonObject>>> getOrgBlogList(@QueryMap Map<String, Object> queries);

        @GET("v1/blogs/share")
        Observable<DataResult2<List<JsonObject>>> getShareBlogList(@QueryMap Map<String, Object> queries);

        @GET("v1/blogs/project")
        Observable<DataResult2<List<JsonObject>>> getProjectBlogList(@QueryMap Map<String, Object> queries);

        @GET("v1/blogs/profile")
        Observable<DataResult2<List<JsonObject>>> getProfileBlogList(@QueryMap Map<String, Object> queries);

        @GET("v1/blogs/mine")
        Observable<DataResult2<List<JsonObject>>> getMyProfileBlogList(@QueryMap Map<String, Object> queries);

        @GET("v1/blogs/group")
        Observable<DataResult2<List<JsonObject>>> getGroupBlogList(@QueryMap Map<String, Object> queries);

        @GET("v1/blogs/topic")
        Observable<DataResult2<List<JsonObject>>> getTopicBlogList(@QueryMap Map<String, Object> queries);

        @GET("v1/blogs/favor")
        Observable<DataResult2<List<JsonObject>>> getFavorBlogList(@QueryMap Map<String, Object> queries);

        @GET("v1/blogs/search")
        Observable<DataResult2<List<JsonObject>>> getSearchBlogList(@QueryMap Map<String, Object> queries);

        @GET("v1/blogs/detail")
        Observable<DataResult2<List<JsonObject>>> getBlogListDetail(@QueryMap Map<String, Object> queries);

        // ---- comments
        @Headers(JSON)
        @POST("v1/comments")
        Observable<DataResult2<Object>> comment(@Body JsonObject comment);

        /**
         * Deletes one comment by id; the reply carries no typed data.
         */
        @DELETE("v1/comments/{commentId}")
        Observable<DataResult2<Object>> deleteComment(@Path("commentId") String commentId);

        /** pageSize and lastQueryTime null: all comments. */
        @GET("v2/blogs/{blogId}/comments")
        Observable<Object> getCommentListV2(@Path("blogId") String blogId, @Query("lastQueryTime") Long lastQueryTime,
                                            @Query("pageSize") Integer pageSize);

        /**
         * Unlike the other detail calls, the reply is read straight into BlogCommentV2Model.
         */
        @GET("v1/comments/{commentId}")
        Observable<DataResult2<BlogCommentV2Model>> getCommentDetail(@Path("commentId") String commentId, @Query("replySize") int replySize,
                                                                     @Query("forwardSize") int forwardSize, @Query("praiseSize") int praiseSize);

        /**
         * Here the paging values are boxed, so either may be null and is then left out of the
         * query.
         */
        @GET("v1/comments/{commentId}/replies")
        Observable<DataResult2<List<Object>>> getReplyList(@Path("commentId") String commentId, @Query("lastQueryTime") Long lastQueryTime,
                                                           @Query("pageSize") Integer pageSize);

        /**
         * Same paging as getForwardList (int size, string time), for a comment.
         */
        @GET("v1/comments/{commentId}/forwards")
        Observable<DataResult2<List<Object>>> getCommentForwardList(@Path("commentId") String commentId, @Query("pageSize") int pageSize,
                                                                    @Query("lastQueryTime") String lastQueryTime);

        /**
         * Same paging as getForwardList, for a comment's praises.
         */
        @GET("v1/comments/{commentId}/praises")
        Observable<DataResult2<List<Object>>> getCommentPraiseList(@Path("commentId") String commentId, @Query("pageSize") int pageSize,
                                                                   @Query("lastQueryTime") String lastQueryTime);

        // ---- labels
        @GET("v2/labels")
        Observable<DataResult2<List<DBlogLabelModel>>> getLabelList2();

        /**
         * Sent as a form body; labelIds is one field holding all ids in a single string.
         */
        @FormUrlEncoded
        @POST("v1/blogs/labels")
        Observable<Object> setLabel(@Field("blogId") String blogId, @Field("labelIds") String labelIds);

        /**
         * Posts to the comments' label path with the same blogId and labelIds fields as setLabel.
         */
        @FormUrlEncoded
        @POST("v1/comments/labels")
        Observable<Object> setCcommentLabel(@Field("blogId") String blogId, @Field("labelIds") String labelIds);

        // ---- accounts
        @GET("v1/accounts/{accountId}")
        Observable<DataResult2<BlogAccountModel>> getUnitAccount(@Path("accountId") String accountId);

        /**
         * The accountInstanceId value fills the {accountId} path segment; data is the follow
         * state.
         */
        @GET("v1/accounts/{accountId}/follow")
        Observable<DataResult2<Boolean>> isFollow(@Path("accountId") String accountInstanceId);

        /**
         * accountType is always sent with the follow, and with the unfollow below.
         */
        @POST("v1/accounts/{accountId}/follow")
        Observable<DataResult2<Object>> addAccountFollow(@Path("accountId") String accountInstanceId, @Query("accountType") int accountType);

        @DELETE("v1/accounts/{accountId}/follow")
        Observable<DataResult2<Object>> deleteAccountFollow(@Path("accountId") String accountInstanceId, @Query("accountType") int accountType);
    }
}
