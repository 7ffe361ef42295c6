package com.quaviro.sled.http;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.RetrofitRequestClient;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.GroupUserModel;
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

        /** searchScope: 0 all, 1 own enterprise, 2 organisation tree. page starts at 1. */
        @GET("contact/users/search")
        Observable<DataResult<List<DUserModel>>> searchUsers(@Query("keyword") String keyword, @Query("page") int page,
                                                             @Query("pageSize") int pageSize, @Query("searchScope") int searchScope);

        @FormUrlEncoded
        @POST("contact/enterprise/acceptInvite")
        Observable<DataResult<Object>> enterpriseAcceptInvite(@Field("inviteId") String inviteId);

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
