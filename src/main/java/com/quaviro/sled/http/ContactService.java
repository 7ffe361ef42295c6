package com.quaviro.sled.http;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.ApplyFriendUserModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.GroupInviteModel;
import com.quaviro.sled.model.GroupUserModel;
import com.quaviro.sled.model.InviteRecordModel;
import com.quaviro.sled.rx.DataResultFlatMap;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Contact calls on the UAM server (UAM_URL); replies are DataResult envelopes {"s","m","r"}.
 */
public class ContactService {
    public static IContactService Instance;

    static {
        init();
    }

    public static void init() {
        Instance = RetrofitRequestClient.getInstance().createService(ATCompileUtil.UAM_URL, IContactService.class);
    }

    /** Groups of the signed-in user changed after maxDate (epoch ms); a failed reply becomes an error. */
    public static Observable<List<DGroupModel>> getLatestUpdatedContextGroups(long maxDate) {
        return Instance.getLatestUpdatedContextGroups(maxDate)
                .flatMap(new DataResultFlatMap<List<DGroupModel>>())
                .map(new Function<DataResult<List<DGroupModel>>, List<DGroupModel>>() {
                    @Override
                    public List<DGroupModel> apply(DataResult<List<DGroupModel>> result) {
                        return result.getR();
                    }
                });
    }

    /** One group; a failed reply becomes an error. */
    public static Observable<DGroupModel> getGroupByGroupId(String groupId) {
        return Instance.getGroupByGroupId(groupId)
                .flatMap(new DataResultFlatMap<DGroupModel>())
                .map(new Function<DataResult<DGroupModel>, DGroupModel>() {
                    @Override
                    public DGroupModel apply(DataResult<DGroupModel> result) {
                        return result.getR();
                    }
                });
    }

    public interface IContactService {
        @FormUrlEncoded
        @POST("contact/org/add")
        Observable<DataResult<Object>> orgAdd(@Field("name") String organName, @Field("parentId") String parentOrganId);

        /** searchScope: ContactSelectorSearchFragment's FRIEND_WORKMATE (0), ALL_USER (1, other enterprises too) or WORKMAT (2). page starts at 1. */
        @GET("contact/users/search")
        Observable<DataResult<List<DUserModel>>> searchUsers(@Query("keyword") String keyword, @Query("page") int page,
                                                             @Query("pageSize") int pageSize, @Query("searchScope") int searchScope);

        /** The same search on the interaction node of nodeId (the unified search's node); a null nodeId searches as above. */
        @GET("contact/users/search")
        Observable<DataResult<List<DUserModel>>> searchUsers(@Query("keyword") String keyword, @Query("page") int page,
                                                             @Query("pageSize") int pageSize, @Query("searchScope") int searchScope, @Query("nodeId") String nodeId);

        @FormUrlEncoded
        @POST("contact/enterprise/acceptInvite")
        Observable<DataResult<Object>> enterpriseAcceptInvite(@Field("inviteId") String inviteId);

        /** The enterprise invitations of the signed-in user. */
        @GET("contact/enterprise/invites")
        Observable<DataResult<List<InviteRecordModel>>> getEnterpriseInvites();

        /** Invites the user of that login id, mobile or e-mail into the caller's enterprise. */
        @FormUrlEncoded
        @POST("contact/enterprise/invite")
        Observable<DataResult<Object>> enterpriseInvite(@Field("account") String account);

        /** The friend requests to the signed-in user. */
        @GET("contact/friend/applies")
        Observable<DataResult<List<ApplyFriendUserModel>>> getFriendApplies();

        @FormUrlEncoded
        @POST("contact/friend/apply")
        Observable<DataResult<Object>> friendApply(@Field("userId") String userId, @Field("content") String content);

        @FormUrlEncoded
        @POST("contact/friend/approve")
        Observable<DataResult<Object>> friendApprove(@Field("userId") String userId);

        @GET("contact/user")
        Observable<DataResult<DUserModel>> getUserById(@Query("userId") String userId);

        /** A group of the caller and the users (ids joined by ","); r is the group. */
        @FormUrlEncoded
        @POST("contact/group/create")
        Observable<DataResult<Object>> createGroup(@Field("name") String name, @Field("userIds") String userIds, @Field("isThirdGroup") boolean isThirdGroup);

        /** Adds the users (ids joined by ","; none: the caller) to the group; r is the group. */
        @FormUrlEncoded
        @POST("contact/group/join")
        Observable<DataResult<Object>> joinGroup(@Field("groupId") String groupId, @Field("userIds") String userIds);

        @GET("contact/groups/public")
        Observable<DataResult<List<DGroupModel>>> getPublicGroups();

        /** The invitations of the signed-in user into groups. */
        @GET("contact/group/invites")
        Observable<DataResult<List<GroupInviteModel>>> getGroupInvites();

        @GET("contact/enterprise/info")
        Observable<DataResult<Object>> enterpriseInfo(@Query("eCode") String eCode);

        @GET("contact/serviceno/groups")
        Observable<DataResult<List<SelectorModel>>> getServicenoGroups(@Query("accountId") String accountId, @Query("page") int page,
                                                                       @Query("pageSize") int pageSize, @Query("keyword") String keyword,
                                                                       @Query("onlySelected") boolean onlySelected);

        @GET("contact/group/users")
        Observable<DataResult<List<GroupUserModel>>> getGroupUsers(@Query("groupId") String groupId, @Query("keyword") String keyword,
                                                                   @Query("page") int page, @Query("pageSize") int pageSize,
                                                                   @Query("onlyAdmin") boolean onlyAdmin);

        @GET("contact/context/groups")
        Observable<DataResult<List<DGroupModel>>> getContextGroups();

        /** The units of the signed-in user's enterprise. */
        @GET("contact/context/organizations")
        Observable<DataResult<List<DOrganizationModel>>> getContextOrganizations();

        /** The users of the signed-in user's enterprise. */
        @GET("contact/context/users")
        Observable<DataResult<List<DUserModel>>> getContextUsers();

        @GET("contact/context/groupUsers")
        Observable<DataResult<List<DGroupUserRelationModel>>> getContextGroupsUsers();

        @GET("contact/context/groups")
        Observable<DataResult<List<DGroupModel>>> getLatestUpdatedContextGroups(@Query("lastUpdatedDate") long maxDate);

        @GET("contact/context/groupUsers")
        Observable<DataResult<List<DGroupUserRelationModel>>> getLatestUpdatedContextGroupsUsers(@Query("lastUpdatedDate") long maxDate);

        @GET("contact/group")
        Observable<DataResult<DGroupModel>> getGroupByGroupId(@Query("groupId") String groupId);

        @GET("contact/group/relations")
        Observable<DataResult<List<DGroupUserRelationModel>>> getGroupUsersByGroupId(@Query("groupId") String groupId);
    }
}
