/*
 * Exposes native app features to Weex JavaScript pages. Each @JSMethod reads positional arguments
 * and calls contact, messaging, disk, discovery, location or device helpers. Most methods answer
 * through a success or error JSCallback, and failures usually become a message from wrapException.
 * Model objects are flattened into plain maps and lists by getUserMap, getOrgMap and
 * formatStringMap so they can cross the bridge. Selector screens started through
 * startActivityForResult share the lastSuccessCallback and lastErrorCallback fields, which
 * onActivityResult consumes. The location client, two subscriptions and the local broadcast
 * receivers are held in fields and released in onActivityDestroy.
 */
package bingo.weex.module;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import bingo.lightapp.WeexCallback;
import bingo.weex.LinkWXSDKInstance;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.FileBroswerActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.activity.VideoPlayActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.common.R;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.file.CMFileUtil;
import com.quaviro.sled.file.FileDownloadUtil;
import com.quaviro.sled.file.FileUnityUtil;
import com.quaviro.sled.fragment.StorageFileDetailFragment;
import com.quaviro.sled.fragment.UnitySearchFragment;
import com.quaviro.sled.http.CommonServiceApi;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DLoginCookieModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserModel_Table;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ISelectModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.BitmapUtils;
import com.quaviro.sled.util.ConvertUtil;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.MD5Util;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PermissionDetector;
import com.quaviro.sled.util.ServerConfigManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UriUtil;
import com.quaviro.sled.util.Util;
import com.quaviro.sled.view.BDLocationView;
import com.quaviro.sled.webview.LoginCookiesManager;
import com.google.gson.Gson;
import com.google.gson.extension.GsonFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.extension.BGImageLoader;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.shuyu.gsyvideoplayer.player.IPlayerManager;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager;

public class LinkModule extends WXModule {
    /**
     * Sets the tab badge of the hosting activity to the first argument, which must be a String.
     * Success is never called. A wrong argument type or a host that is not an Activity ends in the
     * error callback.
     */
    @JSMethod(uiThread = false)
    public void updateTabBadge(Object[] args, final JSCallback success, @Nullable final JSCallback error) {
        try {
            String message = (String) args[0];
            ModuleApiManager.getBingoTouchApi().updateTabBadge(getActivity(), message);
        }catch (Throwable e){
            error.invoke(wrapException(e));
        }
    }

    /**
     * Returns a one-entry map whose "background_color" is the compiled common background colour,
     * turned into a "#rrggbb"-style string by formatColor.
     */
    @JSMethod(uiThread = false)
    public void getThemeColor(Object[] args, final JSCallback success, @Nullable final JSCallback error) {
        try {
            Map<String, String> result = new HashMap<>();
            result.put("background_color", formatColor(ATCompileUtil.ATColor.COMMON_BG));
            success.invoke(result);
        }catch (Throwable e){
            error.invoke(wrapException(e));
        }
    }

    /**
     * Answers true only when the Weex instance's context is a TabActivity. Any other activity or
     * context answers false, not an error.
     */
    @JSMethod(uiThread = false)
    public void isTabApp(Object[] args, final JSCallback success, @Nullable final JSCallback error) {
        try {
            boolean isTabApp = mWXSDKInstance.getContext() instanceof TabActivity;
            success.invoke(isTabApp);
        }catch (Throwable e){
            error.invoke(wrapException(e));
        }
    }

    /**
     * Hands the action-params string in the first argument to the discovery API. An optional
     * second argument becomes a "title" default parameter. When the title is missing or empty the
     * default map stays null. Success is never called.
     */
    @JSMethod(uiThread = false)
    public void launchLinkService(Object[] args, final JSCallback success, @Nullable final JSCallback error) {
        try {
            String actionParamsString = (String) args[0];
            String title = (String) getArgument(args, 1);
            Map<String, String> defaultParams = null;
            if(!TextUtils.isEmpty(title)){
                defaultParams = new HashMap<>();
                defaultParams.put("title", title);
            }
            ModuleApiManager.getDiscoveryApi().invoke(mWXSDKInstance.getContext(), actionParamsString, defaultParams);
        }catch (Throwable e){
            error.invoke(wrapException(e));
        }
    }

    /**
     * Looks up one row in the local user table whose loginId equals the argument. When no row
     * matches, the error callback gets the localized not-exists text.
     */
    @JSMethod(uiThread = false)
    public void getUserIdWithLoginId(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String loginId = (String) args[0];
            DUserModel userModel =
                    new Select().from(DUserModel.class)
                            .where(DUserModel_Table.loginId.eq(loginId))
                            .querySingle();
            if(null == userModel)
                throw new Exception(UITools.getLocaleTextResource(R.string.user_does_not_exist));
            success.invoke(userModel.getUserId());
        }catch (Throwable e){
            error.invoke(wrapException(e));
        }
    }

    /**
     * Builds the logged-in user's map with getUserMap. With no login info the call fails with the
     * not-exists text.
     */
    @JSMethod(uiThread = false)
    public void getLoginInfo(Object[] args, final JSCallback success, @Nullable final JSCallback error) {
        try {
            LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
            if(null == loginInfo)
                throw new Exception(UITools.getLocaleTextResource(R.string.user_does_not_exist));
            Map<String, Object> info = getUserMap(loginInfo.getUserModel());
            // The login id held by the auth API replaces the value getUserMap copied from the user
            // model, but only when it is non-empty. Otherwise the model's loginId stays in the
            // map.
            if(!TextUtils.isEmpty(ModuleApiManager.getAuthApi().getLoginInfo().getLoginId()))
                info.put("loginId", ModuleApiManager.getAuthApi().getLoginInfo().getLoginId());
            success.invoke(info);
        }catch (Throwable e){
            error.invoke(wrapException(e));
        }
    }


    /**
     * Fetches one user asynchronously through the contact API's observable and returns its
     * getUserMap map. Lookup and mapping failures both reach the JS error callback.
     */
    @JSMethod(uiThread = false)
    public void getUserInfo(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String userId = (String)args[0];
            // An observable that completes without emitting a user is turned into an error
            // carrying the localized not-exists text. The error consumer therefore handles "not
            // found" and real failures the same way.
            ModuleApiManager.getContactApi().rxGetUserById(userId)
                    .switchIfEmpty(Observable.<DUserModel>error(new Exception(UITools.getLocaleTextResource(R.string.user_does_not_exist))))
                    .subscribe(new Consumer<DUserModel>() {
                        @Override
                        public void accept(DUserModel userModel) throws Exception {
                            try {
                                Map<String, Object> userMap = getUserMap(userModel);
                                success.invoke(userMap);
                            }catch (Exception e){
                                e.printStackTrace();
                                // Rethrowing inside the success consumer makes RxJava dispose the
                                // stream and pass the exception to the error consumer below, so
                                // the page still gets a failure.
                                throw new RuntimeException(e);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            error.invoke(wrapException(e));
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }


    /**
     * Returns a list of user maps for the id list in the first argument. Every element must be a
     * String, otherwise the cast throws and the outer catch reports it.
     */
    @JSMethod(uiThread = false)
    public void getUserListInfo(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            List<Object> userIdsListTmp = (List<Object>)args[0];
            List<String> userIdsList = new ArrayList<>();
            for (Object idObject: userIdsListTmp){
                userIdsList.add((String)idObject);
            }
            // When every id already exists locally, the maps are built from the local table in
            // input order. Otherwise the whole list is fetched through the contact API
            // asynchronously. A failure there reports only the localized network-problem text, not
            // the cause.
            boolean allUserExist = DUserModel.allUserExist(userIdsList);
            if(allUserExist) {
                List<Map<String, Object>> result = new ArrayList<>();
                for (String userId : userIdsList) {
                    DUserModel userModel = DUserModel.getUserById(userId);
                    result.add(getUserMap(userModel));
                }
                success.invoke(result);
            }else {
                ModuleApiManager.getContactApi().getUsersByIds(userIdsList, new Method.Action1<List<DUserModel>>() {
                    @Override
                    public void invoke(List<DUserModel> userList) {
                        try {
                            List<Map<String, Object>> result = new ArrayList<>();
                            for (DUserModel userModel:userList){
                                result.add(getUserMap(userModel));
                            }
                            success.invoke(result);
                        }catch (Exception e){
                            e.printStackTrace();
                            error.invoke(wrapException(e));
                        }
                    }
                }, new Method.Action1<String>() {
                    @Override
                    public void invoke(String p) {
                        error.invoke(UITools.getLocaleTextResource(R.string.problem_with_network_please_check_and_retry));
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * The keyword is tried as a mobile number first and only then as an email. A mobile match wins
     * even if another user has that email address.
     */
    @JSMethod(uiThread = false)
    public void getUserInfoByCellphoneOrEmail(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String keyword = (String)args[0];
            DUserModel userModel = DUserModel.getByMobile(keyword);
            if(null == userModel) {
                userModel = DUserModel.getByEMail(keyword);
                if (null == userModel) {
                    throw new Exception(UITools.getLocaleTextResource(R.string.user_does_not_exist));
                }
            }

            Map<String, Object> result = getUserMap(userModel);
            success.invoke(result);
        }catch (Throwable e){
            error.invoke(wrapException(e));
        }
    }

    /**
     * Starts the sync for the data kind named by the integer first argument. A number outside 0 to
     * 5 matches no case, and success(true) is still returned.
     */
    @JSMethod(uiThread = false)
    public void execSyncService(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            //0, 用户；1，群组，2，部门，3，账号，4，好友公司, 5,, 服务
            switch ((int)args[0]){
                case 0:
                    ModuleApiManager.getContactApi().syncUserData();
                    break;
                case 1:
                    ModuleApiManager.getContactApi().syncGroupData(true);
                    break;
                case 2:
                    ModuleApiManager.getContactApi().syncOrganizationData(true);
                    break;
                case 3:
                    // For accounts, a local broadcast asking to run the timer task goes out before
                    // the account sync starts.
                    CMBaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_INVOKE_TIMER_TASK));
                    ModuleApiManager.getContactApi().syncAccountData(true);
                    break;
                case 4:
                    ModuleApiManager.getContactApi().syncFriendCompanyData(true);
                    break;
                case 5:
                    ModuleApiManager.getDiscoveryApi().syncService();
                    break;
            }

            success.invoke(true);
        }catch (Throwable e){
            error.invoke(wrapException(e));
            // On failure both callbacks fire: error with the message, then success with false. A
            // page that listens only to success still learns that the sync did not start.
            success.invoke(false);
        }
    }

    /**
     * Returns getOrgMap for the department id. An unknown id raises a CustomException built from
     * the department-not-exists resource.
     */
    @JSMethod(uiThread = false)
    public void getDeptInfoById(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String orgId = (String)args[0];
            DOrganizationModel organizationModel = DOrganizationModel.getById(orgId);
            if(null == organizationModel){
                throw new CustomException(R.string.department_not_exist);
            }

            Map<String, Object> result = getOrgMap(organizationModel);
            success.invoke(result);
        }catch (Throwable e){
            error.invoke(wrapException(e));
        }
    }

    /**
     * Answers a map with "UserList", the users directly in the organization, and "OrgList", its
     * child organizations. Arguments are orgId, pageNum and pageSize, and both numbers must be
     * Integers.
     */
    @JSMethod(uiThread = false)
    public void getChildListByOrgId(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            final String orgId = (String)args[0];
            int pageNum = (int)args[1];
            int pageSize = (int)args[2];

            // The user list comes from the server when the sync mode is as-needed, and from the
            // local table otherwise. Child organizations always come from the local table.
            if(SystemConfigModel.getUserDataSyncMode() == SystemConfigModel.AS_NEEDED_USER_DATA_SYNC_MODE){
                // For the server call, pageSize -1 becomes Integer.MAX_VALUE and pageNum 0 becomes
                // 1. A caller passing 0 and -1 therefore asks the server for page 1 with no
                // practical row limit.
                if(pageSize == -1) pageSize = Integer.MAX_VALUE;
                if(pageNum == 0) pageNum = 1;
                CommonServiceApi.getUserByOrgId(orgId, pageNum, pageSize,
                        new Method.Action1<Throwable>() {
                            @Override
                            public void invoke(Throwable p) {
                                error.invoke(UITools.getLocaleTextResource(R.string.problem_with_network_please_check_and_retry));
                            }
                        },
                        new Method.Action1<List<DUserModel>>() {
                            @Override
                            public void invoke(List<DUserModel> p) {
                                // When the server hands back a null list, userArray stays null, so
                                // "UserList" is null rather than an empty list.
                                List<Object> userArray = null;
                                try {
                                    if (p != null) {
                                        userArray = new ArrayList<>();
                                        for (DUserModel user : p) {
                                            userArray.add(getUserMap(user));
                                        }
                                    }
                                    List<DOrganizationModel> organizationList = DOrganizationModel.getChildOrganQuery(null, orgId).queryList();

                                    List<Map<String, Object>> orgArray = new ArrayList<>();
                                    for (DOrganizationModel organizationModel : organizationList) {
                                        orgArray.add(getOrgMap(organizationModel));
                                    }
                                    Map<String, Object> result = new HashMap<>();
                                    result.put("UserList", userArray);
                                    result.put("OrgList", orgArray);
                                    success.invoke(result);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any exception while mapping users or reading child
                                    // organizations is reported with the network-problem text, not
                                    // the real cause.
                                    error.invoke(UITools.getLocaleTextResource(R.string.problem_with_network_please_check_and_retry));
                                }
                            }
                        });
            }else {
                Where<DUserModel> from = new Select().from(DUserModel.class)
                        .where(DUserModel_Table.orgId.eq(orgId))
                        .orderBy(DUserModel_Table.orderNo, true)
                        .orderBy(DUserModel_Table.name, true);
                // Local paging uses a zero-based offset: pageNum 2 with pageSize 20 skips 40 rows
                // and returns up to 20. A pageSize of -1 skips paging and returns every matching
                // user.
                if(pageSize > -1)
                    from = from.offset(pageNum * pageSize)
                            .limit(pageSize);

                List<DUserModel> userlist = from.queryList();
                List<Object> userArray = new ArrayList<>();
                for (DUserModel user : userlist) {
                    userArray.add(getUserMap(user));
                }
                List<DOrganizationModel> organizationList = DOrganizationModel.getChildOrganQuery(null, orgId).queryList();

                List<Map<String, Object>> orgArray = new ArrayList<>();
                for (DOrganizationModel organizationModel : organizationList) {
                    orgArray.add(getOrgMap(organizationModel));
                }
                Map<String, Object> result = new HashMap<>();
                result.put("UserList", userArray);
                result.put("OrgList", orgArray);
                success.invoke(result);
            }
        }catch (Throwable e){
            error.invoke(wrapException(e));
        }
    }

    /**
     * Wraps the users found by getUserModelList for the organization in the first argument under
     * "UserList". Descendant organizations are included when isChildInclude is true.
     */
    @JSMethod(uiThread = false)
    public void getUserListByOrgId(Object[] args, final boolean isChildInclude, int pageNum, int pageSize, final JSCallback success, @Nullable final JSCallback error){
        try {
            String orgId = (String)args[0];
            Map<String, Object> result = new HashMap<>();
            List<Object> array = new ArrayList<>();
            List<DUserModel> userModelList = getUserModelList(orgId, isChildInclude, pageNum, pageSize);
            for (DUserModel userModel:userModelList){
                Map<String, Object> user = getUserMap(userModel);
                array.add(user);
            }
            result.put("UserList", array);

            success.invoke(result);
        }catch (Throwable e){
            error.invoke(wrapException(e));
        }
    }

    /**
     * Collects users of an organization ordered by orderNo, pinyin and name, then optionally
     * recurses into child organizations. A limit of -1 means no paging. Otherwise the query skips
     * pageNum times limit rows and takes at most limit rows.
     */
    protected List<DUserModel> getUserModelList(String orgId, boolean isChildInclude, int pageNum, int limit){
        Where<DUserModel> from = new Select().from(DUserModel.class)
                .where(DUserModel_Table.orgId.eq(orgId))
                .orderBy(DUserModel_Table.orderNo, true)
                .orderBy(DUserModel_Table.namePinYin, true)
                .orderBy(DUserModel_Table.name, true);
        if(limit > -1)
            from = from.offset(pageNum * limit).limit(limit);
        List<DUserModel> datalist = from.queryList();
        List<DOrganizationModel> childList = DOrganizationModel.getChildOrganQuery(null, orgId).queryList();
        for(DOrganizationModel child:childList){
            // Children are visited only while isChildInclude holds and the page is not full, and
            // each child gets only the remaining room. Example: limit 10, the parent yields 4, so
            // the first child is queried with limit 6. If it adds 3, the next child gets 3. At 10
            // the rest are skipped. Each child query uses its own offset of pageNum times that
            // smaller limit. With limit -1 every descendant is included.
            if(isChildInclude && (limit < 0 || datalist.size() < limit)){
                datalist.addAll(getUserModelList(child.getOrgId(), isChildInclude, pageNum, limit < 0 ? limit : limit - datalist.size()));
            }
        }

        return datalist;
    }

    /**
     * Returns the instance's current access token under "accessToken". The instance must be a
     * LinkWXSDKInstance; any other type fails the cast and goes to the error callback.
     */
    @JSMethod(uiThread = false)
    public void getToken(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            LinkWXSDKInstance linkWXSDKInstance = (LinkWXSDKInstance)mWXSDKInstance;
            HashMap<String, Object> result = new HashMap<>();
            result.put("accessToken", linkWXSDKInstance.getAccessToken());
            success.invoke(result);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Refreshes the token on the calling thread, then reuses getToken so the answer has the same
     * shape as a plain token read.
     */
    @JSMethod(uiThread = false)
    public void refreshToken(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            LinkWXSDKInstance linkWXSDKInstance = (LinkWXSDKInstance)mWXSDKInstance;
            linkWXSDKInstance.refreshAccessToken();
            getToken(args, success, error);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Opens the project detail screen for the id in the first argument. Success is never called;
     * only a thrown exception reaches the page.
     */
    @JSMethod(uiThread = false)
    public void startProjectDetail(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String projectId = (String)args[0];
            ModuleApiManager.getMicroblogApi().goProjectDetailActivity(mWXSDKInstance.getContext(), projectId);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Opens the contact card for the user id in the first argument. No existence check is done
     * here, unlike startGroupCard.
     */
    @JSMethod(uiThread = false)
    public void startUserCard(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String userId = (String)args[0];
            ModuleApiManager.getContactApi().startContactUserCardActivity(mWXSDKInstance.getContext(), userId);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Checks that the group exists locally before opening its card. Otherwise the page gets the
     * group-not-exists error and no screen opens.
     */
    @JSMethod(uiThread = false)
    public void startGroupCard(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String groupId = (String)args[0];
            if(!DGroupModel.isExists(groupId)){
                throw new CustomException(R.string.group_not_exist);
            }
            ModuleApiManager.getContactApi().startContactGroupCardActivity(mWXSDKInstance.getContext(), groupId);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Opens a chat of type 1 with a user. The second argument, a name, and the third, an eCode,
     * are optional. When no name is given it is read from the local user, and it stays empty if
     * that user is unknown.
     */
    @JSMethod(uiThread = false)
    public void startUserChat(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String userId = (String)args[0];
            String userName = (String)getArgument(args, 1);
            String eCode = (String)getArgument(args, 2);
            if(TextUtils.isEmpty(userName)){
                DUserModel userModel = DUserModel.getUserById(userId);
                if(userModel != null)
                    userName = userModel.getName();
            }
            ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(), eCode, userId, userName, 1);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Opens a chat of type 2 with a group. The group must exist locally even when a name is passed
     * in. The optional third argument controls the unread count and defaults to true.
     */
    @JSMethod(uiThread = false)
    public void startGroupChat(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String groupId = (String)args[0];
            String groupName = (String)args[1];
            boolean showUnreadCount = true;
            if(args.length > 2){
                showUnreadCount = (boolean) args[2];
            }
            DGroupModel groupModel = DGroupModel.getById(groupId);
            if(null == groupModel)
                throw new Exception(UITools.getLocaleTextResource(R.string.group_not_exist));
            if(TextUtils.isEmpty(groupName)){
                groupName = groupModel.getName();
            }
            ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(), null, groupId, groupName, 2, showUnreadCount);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Opens a chat of type 5 with a service account. The second argument must be present but may
     * be empty. Only then is the account looked up, and a missing account gives the
     * this-account-not-exists error.
     */
    @JSMethod(uiThread = false)
    public void startServiceAccountChat(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String accountId = (String) args[0];
            String accountName = (String) args[1];
            if (TextUtils.isEmpty(accountName)) {
                DAccountModel accountModel = DAccountModel.getById(accountId);
                if (null == accountModel)
                    throw new Exception(UITools.getLocaleTextResource(R.string.this_account_not_exist));

                accountName = accountModel.getName();
            }
            ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(), null, accountId, accountName, 5);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * The action code comes from the map's "code" entry and defaults to OpenBuiltIn. Code "X"
     * becomes the action string "[X]". Every map entry, "code" included, is flattened to strings
     * as parameters, and WeexCallback relays the outcome to the two callbacks.
     */
    @JSMethod(uiThread = false)
    public void launchLinkServiceWithDictionary(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            Map<String, Object> map = (Map<String, Object>)args[0];
            String code = (String)map.get("code");
            if(TextUtils.isEmpty(code))
                code = "OpenBuiltIn";
            ModuleApiManager.getDiscoveryApi().invoke(mWXSDKInstance.getContext(), "[" + code + "]", formatStringMap(map), new WeexCallback(success, error));
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Shares the content described by the map through the built-in ShareContent action. The result
     * comes back through WeexCallback.
     */
    @JSMethod(uiThread = false)
    public void share(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            Map<String, Object> map = (Map<String, Object>)args[0];
            // The map is serialized before "json" is added, so the "json" value holds every other
            // entry. Then the whole map, "json" included, is flattened to strings. shareToMessage
            // and shareToBlog follow the same steps with a different key.
            map.put("json", new JSONObject(map).toString());
            ModuleApiManager.getDiscoveryApi().invoke(mWXSDKInstance.getContext(), "[OpenBuiltIn]" +
                    "\nkey=ShareContent", formatStringMap(map), new WeexCallback(success, error));
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Same flow as share, but the built-in action key is ShareToMessage.
     */
    @JSMethod(uiThread = false)
    public void shareToMessage(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            Map<String, Object> map = (Map<String, Object>)args[0];
            map.put("json", new JSONObject(map).toString());
            ModuleApiManager.getDiscoveryApi().invoke(mWXSDKInstance.getContext(), "[OpenBuiltIn]" +
                    "\nkey=ShareToMessage", formatStringMap(map), new WeexCallback(success, error));
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Same flow as share, but the built-in action key is ShareToBlog.
     */
    @JSMethod(uiThread = false)
    public void shareToBlog(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            Map<String, Object> map = (Map<String, Object>)args[0];
            map.put("json", new JSONObject(map).toString());
            ModuleApiManager.getDiscoveryApi().invoke(mWXSDKInstance.getContext(), "[OpenBuiltIn]" +
                    "\nkey=ShareToBlog", formatStringMap(map), new WeexCallback(success, error));
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Opens the message main screen. It takes no argument array, only the two callbacks, and
     * success is never called.
     */
    @JSMethod(uiThread = false)
    public void startMessageMain(final JSCallback success, @Nullable final JSCallback error){
        try {
            ModuleApiManager.getMsgCenterApi().gotoMessageMain(mWXSDKInstance.getContext());
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Opens a single-pick contact selector. Arguments are title, an integer dataType and an
     * optional extras map. An extras key overrides its default only when present, and its value
     * must already have the type it is cast to.
     */
    @JSMethod(uiThread = false)
    public void startContactSingleSelector(Object[] args, final JSCallback success, @Nullable final JSCallback error) {
        try {
            final String title = (String)args[0];
            int dataType = (int)args[1];
            Map<String, Object> extraParams = (Map<String, Object>)args[2];
            boolean isShowDisableUser = SystemConfigModel.isShowDisableUser();
            boolean isAllowEmpty = false;
            // A dataType of 0 is replaced by 65535 before the selector is configured. Other values
            // pass through unchanged.
            if(dataType == 0)
                dataType = 65535;
            boolean ignoreFileTransfer = false;
            boolean onlyAtProjectMembers = false;
            String idForAtProjectMembers = null;
            int selectType = 0;
            int searchScope = 0;
            boolean hasLatelyChatConversation = true;
            if(extraParams != null){
                if(extraParams.containsKey("isIncludeDisableUser")){
                    isShowDisableUser = (boolean)extraParams.get("isIncludeDisableUser");
                }
                if(extraParams.containsKey("isAllowEmpty")){
                    isAllowEmpty = (boolean)extraParams.get("isAllowEmpty");
                }
                if(extraParams.containsKey("selectType")){
                    selectType = (int)extraParams.get("selectType");
                }
                if(extraParams.containsKey("ignoreFileTransfer")){
                    ignoreFileTransfer = (boolean)extraParams.get("ignoreFileTransfer");
                }
                if(extraParams.containsKey("onlyAtProjectMembers")){
                    onlyAtProjectMembers = (boolean)extraParams.get("onlyAtProjectMembers");
                }
                if(extraParams.containsKey("idForAtProjectMembers")){
                    idForAtProjectMembers = (String)extraParams.get("idForAtProjectMembers");
                }
                if(extraParams.containsKey("searchScope")){
                    searchScope = (int)extraParams.get("searchScope");
                }
                if(extraParams.containsKey("hasLatelyChatConversation")){
                    hasLatelyChatConversation = (boolean)extraParams.get("hasLatelyChatConversation");
                }
            }

            IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
            paramContext.setTitle(title);
            paramContext.setDataType(dataType);
            paramContext.setSearchScope(searchScope);
            paramContext.setShowDisableUser(isShowDisableUser);
            paramContext.setAllowEmpty(isAllowEmpty);
            paramContext.setOnlyAtProjectMembers(onlyAtProjectMembers);
            paramContext.setIdForAtProjectMembers(idForAtProjectMembers);
            paramContext.setHasLatelyChatConversation(hasLatelyChatConversation);
            paramContext.setIgnoreFileTransfer(ignoreFileTransfer);
            Intent intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(mWXSDKInstance.getContext(), paramContext, null);
            // With selectType 1 the contact intent is discarded in favour of the email-receiver
            // selector in single mode. Any other value keeps the contact selector.
            if(selectType == 1){
                intent = ModuleApiManager.getContactApi().makeEmailReceiverSelectIntent(getActivity(), paramContext, false);
            }
            // The pick is reported later by onActivityResult under RC_CONTACT_SINGLE_SELECTOR as
            // an id, name and type map.
            startActivityForResult(intent, RC_CONTACT_SINGLE_SELECTOR, success, error);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Opens a multi-pick contact selector. It takes the same title, dataType and extras arguments
     * as the single selector, plus preselected, ignored and allowed lists for users, groups,
     * organizations and accounts.
     */
    @JSMethod(uiThread = false)
    public void startContactMulitSelector(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            final String title = (String) args[0];
            int dataType = (int) args[1];
            Map<String, Object> extraParams = (Map<String, Object>) args[2];
            boolean isShowDisableUser = SystemConfigModel.isShowDisableUser();
            boolean isAllowEmpty = false;
            if(dataType == 0)
                dataType = 65535;
            // All of these lists default to null. getIdFunc and getSelectorFunc turn a null list
            // into an empty one, so every setter below gets a list.
            List<Object> userSelected = null, groupSelected = null, organizationSelected = null, accountSelected = null;
            List<Object> userIgnore = null, groupIgnore = null, organizationIgnore = null, accountIgnore = null;
            List<Object> userIn = null, groupIn = null, organizationIn = null, accountIn = null;
            boolean ignoreFileTransfer = false;
            boolean onlyAtProjectMembers = false;
            String idForAtProjectMembers = null;
            List<Map<String, Object>>extraHeadItems = null;
            int selectType = 0;
            int searchScope = 0;
            boolean hasLatelyChatConversation = true;
            if(extraParams != null){
                if(extraParams.containsKey("isIncludeDisableUser")){
                    isShowDisableUser = (boolean)extraParams.get("isIncludeDisableUser");
                }

                if(extraParams.containsKey("isAllowEmpty")){
                    isAllowEmpty = (boolean)extraParams.get("isAllowEmpty");
                }

                if(extraParams.containsKey("userSelected")){
                    userSelected = (List<Object>)extraParams.get("userSelected");
                }

                if(extraParams.containsKey("groupSelected")){
                    groupSelected = (List<Object>)extraParams.get("groupSelected");
                }

                if(extraParams.containsKey("organizationSelected")){
                    organizationSelected = (List<Object>)extraParams.get("organizationSelected");
                }

                if(extraParams.containsKey("accountSelected")){
                    accountSelected = (List<Object>)extraParams.get("accountSelected");
                }

                if(extraParams.containsKey("userIgnore")){
                    userIgnore = (List<Object>)extraParams.get("userIgnore");
                }

                if(extraParams.containsKey("groupIgnore")){
                    groupIgnore = (List<Object>)extraParams.get("groupIgnore");
                }

                if(extraParams.containsKey("organizationIgnore")){
                    organizationIgnore = (List<Object>)extraParams.get("organizationIgnore");
                }

                if(extraParams.containsKey("accountIgnore")){
                    accountIgnore = (List<Object>)extraParams.get("accountIgnore");
                }



                if(extraParams.containsKey("userIn")){
                    userIn = (List<Object>)extraParams.get("userIn");
                }

                if(extraParams.containsKey("groupIn")){
                    groupIn = (List<Object>)extraParams.get("groupIn");
                }

                if(extraParams.containsKey("organizationIn")){
                    organizationIn = (List<Object>)extraParams.get("organizationIn");
                }

                if(extraParams.containsKey("accountIn")){
                    accountIn = (List<Object>)extraParams.get("accountIn");
                }

                if(extraParams.containsKey("selectType")){
                    selectType = (int)extraParams.get("selectType");
                }

                if(extraParams.containsKey("ignoreFileTransfer")){
                    ignoreFileTransfer = (boolean)extraParams.get("ignoreFileTransfer");
                }
                if(extraParams.containsKey("onlyAtProjectMembers")){
                    onlyAtProjectMembers = (boolean)extraParams.get("onlyAtProjectMembers");
                }
                if(extraParams.containsKey("idForAtProjectMembers")){
                    idForAtProjectMembers = (String)extraParams.get("idForAtProjectMembers");
                }

                if(extraParams.containsKey("extraHeadItems")){
                    extraHeadItems = (List<Map<String, Object>>) extraParams.get("extraHeadItems");
                }

                if(extraParams.containsKey("searchScope")){
                    searchScope = (int)extraParams.get("searchScope");
                }
                if(extraParams.containsKey("hasLatelyChatConversation")){
                    hasLatelyChatConversation = (boolean)extraParams.get("hasLatelyChatConversation");
                }
            }
            // Preselected users become SelectorModel objects with type 1 so their names are kept.
            // A map entry lacking "userId" or "name" is dropped. The other lists are reduced to
            // plain id strings using the matching id key.
            ArrayList<SelectorModel> userSelectedList = getSelectorFunc(userSelected, "userId", "name", 1);
            ArrayList<String> groupSelectedList = getIdFunc(groupSelected, "groupId");
            ArrayList<String> organizationSelectedList = getIdFunc(organizationSelected, "orgId");
            ArrayList<String> accountSelectedList = getIdFunc(accountSelected, "accountId");

            ArrayList<String> userIgnoreList = getIdFunc(userIgnore, "userId");
            ArrayList<String> groupIgnoreList = getIdFunc(groupIgnore, "groupId");
            ArrayList<String> organizationIgnoreList = getIdFunc(organizationIgnore, "orgId");
            ArrayList<String> accountIgnoreList = getIdFunc(accountIgnore, "accountId");

            ArrayList<String> userInList = getIdFunc(userIn, "userId");
            ArrayList<String> groupInList = getIdFunc(groupIn, "groupId");
            ArrayList<String> organizationInList = getIdFunc(organizationIn, "orgId");
            ArrayList<String> accountInList = getIdFunc(accountIn, "accountId");


            IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
            paramContext.setDataType(dataType);
            paramContext.setSearchScope(searchScope);
            paramContext.setTitle(title);
            paramContext.setShowDisableUser(isShowDisableUser);
            paramContext.setAllowEmpty(isAllowEmpty);
            paramContext.setGroupSelectedList(groupSelectedList);
            paramContext.setOrganizationSelectedList(organizationSelectedList);
            paramContext.setAccountSelectedList(accountSelectedList);
            paramContext.setUserIgnoreList(userIgnoreList);
            paramContext.setGroupIgnoreList(groupIgnoreList);
            paramContext.setOrganizationIgnoreList(organizationIgnoreList);
            paramContext.setAccountIgnoreList(accountIgnoreList);

            paramContext.setUserInList(userInList);
            paramContext.setGroupInList(groupInList);
            paramContext.setOrganizationInList(organizationInList);
            paramContext.setAccountInList(accountInList);
            paramContext.setUserSelectedList((List) userSelectedList);
            paramContext.setOnlyAtProjectMembers(onlyAtProjectMembers);
            paramContext.setIdForAtProjectMembers(idForAtProjectMembers);
            paramContext.setExtraHeadItems(extraHeadItems);
            paramContext.setHasLatelyChatConversation(hasLatelyChatConversation);
            paramContext.setIgnoreFileTransfer(ignoreFileTransfer);
            Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(mWXSDKInstance.getContext(), paramContext, null);
            if(selectType == 1){
                // With selectType 1 the email-receiver selector is used in multi mode, configured
                // with the same parameters.
                intent = ModuleApiManager.getContactApi().makeEmailReceiverSelectIntent(getActivity(), paramContext, true);
            }
            // The picks are reported later by onActivityResult under RC_CONTACT_MULIT_SELECTOR as
            // user, group, organization, account and other arrays.
            startActivityForResult(intent, RC_CONTACT_MULIT_SELECTOR, success, error);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Starts the file browser activity with the map's "name" and "uri" entries as extras. Success
     * is never called.
     */
    @JSMethod(uiThread = false)
    public void fileBrowse(Object[] args, final JSCallback success, @Nullable final JSCallback error) {
        try {
            Map<String, Object> map = (Map<String, Object>)args[0];
            String name = (String)map.get("name");
            String uri = (String)map.get("uri");
            Intent intent = FileBroswerActivity.makeIntent(mWXSDKInstance.getContext());
            intent.putExtra("name", name);
            intent.putExtra("uri", uri);
            mWXSDKInstance.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }


    /**
     * Returns the total unread count held by the chat conversation manager.
     */
    @JSMethod(uiThread = false)
    public void getUnreadMessageCount(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            int count = ChatConversationManager.getInstance().getUnreadCount();
            success.invoke(count);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Returns the unread count of the conversation with the given id. It answers 0 when no such
     * conversation exists.
     */
    @JSMethod(uiThread = false)
    public void getUnreadMessageCountById(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String talkWithId = (String)args[0];
            DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(talkWithId);
            int count = 0;
            if(null != chatConversationModel)
                count =  chatConversationModel.getUnreadCount();
            success.invoke(count);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Receives the message map directly and sends it through sendMessage. toType and msgType are
     * both forced to 1, overwriting whatever the caller put there.
     */
    @JSMethod(uiThread = false)
    public void sendImMsg(Map<String, Object> map, final JSCallback success, @Nullable final JSCallback error){
        try {
            map.put("toType", 1);
            map.put("msgType", 1);

            sendMessage(map, success, error);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Moves icon, title, desc and action_params out of the map into a JSON "content" string whose
     * "brief" repeats the title. Then it sets msgType 11. The caller must still supply toId and
     * toType.
     */
    @JSMethod(uiThread = false)
    public void sendInviteMessage(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            Map<String, Object> map = (Map<String, Object>)args[0];
            String icon = (String)map.get("icon");
            String title = (String)map.get("title");
            String desc = (String)map.get("desc");
            String actionParams = (String)map.get("action_params");

            map.remove("icon");
            map.remove("title");
            map.remove("desc");
            map.remove("action_params");
            JSONObject content = new JSONObject();
            content.put("icon", icon);
            content.put("title", title);
            content.put("desc", desc);
            content.put("action_params", actionParams);
            content.put("brief", title);
            map.put("content", content.toString());

            map.put("msgType", 11);

            sendMessage(map, success, error);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }


    /**
     * JS entry that passes the first argument, a map, to the internal sendMessage.
     */
    @JSMethod(uiThread = false)
    public void sendMessage(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            Map<String, Object> map = (Map<String, Object>) args[0];

            sendMessage(map, success, error);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Creates, saves and sends one message from the map's toCompany, toId, toName, toType, content
     * and msgType entries.
     */
    protected void sendMessage(Map<String, Object> map, final JSCallback success, @Nullable final JSCallback error) throws Exception {
        String toCompany = (String) map.get("toCompany");
        String toId = (String) map.get("toId");
        String toName = (String) map.get("toName");
        // toType and msgType must be present Integers. A missing one fails on unboxing, and the
        // exception reaches the calling method's catch.
        int toType = (int) map.get("toType");
        String content = (String) map.get("content");
        int msgType = (int) map.get("msgType");
        // A missing name is resolved by toType: 1 user, 2 group, 4 organization, 5 account. If the
        // record is missing, getName throws and is reported as the not-found-send-object text. Any
        // other toType leaves the name empty.
        if(TextUtils.isEmpty(toName)){
            try {
                if (toType == 1) {
                    toName = DUserModel.getUserById(toId).getName();
                } else if (toType == 2) {
                    toName = DGroupModel.getById(toId).getName();
                } else if (toType == 4) {
                    toName = DOrganizationModel.getById(toId).getName();
                } else if (toType == 5) {
                    toName = DAccountModel.getById(toId).getName();
                }
            }catch (Exception e){
                e.printStackTrace();
                throw new Exception(UITools.getLocaleTextResource(R.string.not_found_send_object));
            }
        }
        // The message is saved locally before sending, so it stays stored even if the send later
        // fails. The send callbacks run when the client reports the outcome.
        final MessageModel msgModel = LinkMessageClient.createMsgModelStatic(toCompany, toId, toName, toType, msgType, content);
        msgModel.save();

        MessageService.getClient().sendDMessage(msgModel.toDModel(), new Method.Action() {
            @Override
            public void invoke() {
                success.invoke(null);
            }
        }, new Method.Action() {
            @Override
            public void invoke() {
                error.invoke(UITools.getLocaleTextResource(R.string.msg_sned_fail));
            }
        });
        // The new message id is broadcast application-wide right after the send starts, not after
        // it completes. This uses sendBroadcast, unlike the local broadcasts elsewhere in this
        // class.
        String[] msgList = new String[]{msgModel.getMsgId()};
        Intent intent = new Intent(CommonStatic.ACTION_RECEIVE_ONE_MSG);
        intent.putExtra("msg_list", msgList);
        CMBaseApplication.Instance.sendBroadcast(intent);
    }


    /**
     * Returns a local file URI for a network image together with the original netUrl and the
     * caller's extendData. It downloads the image into the unlimited disc cache when it is not
     * there yet.
     */
    @JSMethod(uiThread = false)
    public void getNetImage(Object[] args, final JSCallback success, @Nullable final JSCallback error) {
        try {
            Map<String, Object> map = (Map<String, Object>)args[0];
            String netUrl = (String)map.get("netUrl");
            final String extendData = (String)map.get("extendData");

            LogPrint.debug("getNetImage", "netUrl:" + netUrl);
            // An empty netUrl succeeds at once with an empty localUrl, and nothing is downloaded.
            if(TextUtils.isEmpty(netUrl)){
                Map<String, Object> successReturn = new HashMap<>();
                successReturn.put("netUrl", netUrl);
                successReturn.put("localUrl", "");
                successReturn.put("extendData", extendData);
                success.invoke(successReturn);
                return;
            }

            if(netUrl != null && !netUrl.startsWith("store://"))
                netUrl = HttpRequestClient.getDiskUrl(netUrl);

            // The URL is copied into a final local so the listener can capture it. A throwaway
            // ImageView gives the loader a display target; only the cached file is used
            // afterwards.
            final String finalNetUrl = netUrl;
            File imageRawFile = DirectoryUtil.UNLIMITED_DISC_CACHE.get(finalNetUrl);
            if(imageRawFile.exists()){
                Map<String, Object> successReturn = new HashMap<>();
                String localUrl = Uri.fromFile(imageRawFile).toString();
                successReturn.put("netUrl", finalNetUrl);
                successReturn.put("localUrl",localUrl);
                successReturn.put("extendData", extendData);
                success.invoke(successReturn);
                return;
            }else {
                //cache image to UNLIMITED_DISC_CACHE first
                ImageLoader.getInstance().displayImage(finalNetUrl, new ImageViewAware(new ImageView(mWXSDKInstance.getContext())),
                        new EmptyImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                super.onLoadingStarted(imageUri, view);
                            }

                            // The error map carries netUrl, extendData and the failure type's
                            // name. Any partial cache file is removed first, so the next call does
                            // not find it and report success.
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                //if loading fail, remove the key file in UNLIMITED_DISC_CACHE
                                File imageRawFile = DirectoryUtil.UNLIMITED_DISC_CACHE.get(finalNetUrl);
                                if (imageRawFile.exists()) {
                                    imageRawFile.delete();
                                }

                                Map<String, Object> fail = new HashMap<>();
                                fail.put("netUrl", finalNetUrl);
                                fail.put("extendData", extendData);
                                fail.put("msg", failReason.getType().name());
                                error.invoke(fail);
                            }

                            // extendData is added only when the cached file exists. Otherwise the
                            // success map holds netUrl and an empty localUrl.
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                Map<String, Object> successCallback = new HashMap<>();
                                successCallback.put("netUrl", finalNetUrl);

                                File imageRawFile = DirectoryUtil.UNLIMITED_DISC_CACHE.get(finalNetUrl);
                                if (imageRawFile.exists()) {
                                    String localUrl = Uri.fromFile(imageRawFile).toString();
                                    successCallback.put("localUrl", localUrl);
                                    successCallback.put("extendData", extendData);
                                } else {
                                    successCallback.put("localUrl", "");
                                }

                                success.invoke(successCallback);
                            }

                            // A cancelled load calls neither callback.
                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                super.onLoadingCancelled(imageUri, view);
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Resolves the first argument to a file URL, makes sure the image is in the image directory,
     * and answers its file URI. The work runs on an io thread and the result arrives on the main
     * thread.
     */
    @JSMethod(uiThread = false)
    public void getImage(Object[] args, final JSCallback success, @Nullable final JSCallback error) {
        try {
            Observable.create(new ObservableOnSubscribe<File>() {
                @Override
                public void subscribe(ObservableEmitter<File> subscriber) throws Exception {
                    String url = (String)args[0];
                    url = HttpRequestClient.getFileUrl(url);
                    // The file name is "wt_" plus the MD5 of the resolved URL. Repeat calls for
                    // the same URL find the file and skip the download.
                    File imageRawFile = new File(DirectoryUtil.IMAGE_DIR_PATH, "wt_"+ MD5Util.strToMd5(url));
                    if(imageRawFile.exists()){
                        subscriber.onNext(imageRawFile);
                    }else {
                        FileDownloadUtil.downloadImageFile(url, imageRawFile);
                        // After a download the code waits a fixed 500 ms, then emits the file even
                        // if the download failed. onNext then checks whether the file exists.
                        try {Thread.sleep(500);}catch (Exception e){e.printStackTrace();}
                        subscriber.onNext(imageRawFile);
                    }
                    subscriber.onComplete();
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<File>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(File file) {
                            // A missing file goes to error with a fixed message. Otherwise the
                            // page gets the file URI as a string.
                            if(file == null || !file.exists()){
                                error.invoke("imageRawFile not exists!");
                            }else {
                                String localUrl = Uri.fromFile(file).toString();
                                success.invoke(localUrl);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            error.invoke(wrapException(e));
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Stores the callbacks in the shared fields and opens the local file chooser with
     * RC_CHOOSE_FILE. onActivityResult later returns the chosen path.
     */
    @JSMethod(uiThread = false)
    public void chooseFile(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            lastSuccessCallback = success;
            lastErrorCallback = error;
            ModuleApiManager.getDiskApi().goLocalChoice(mWXSDKInstance.getContext(), getActivity(), 0, RC_CHOOSE_FILE);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Returns the current language setting read through the settings API.
     */
    @JSMethod(uiThread = false)
    public void getLanguage(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String language = ModuleApiManager.getSettingApi().getCurrentLanguage(BaseApplication.Instance);
            success.invoke(language);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Opens the disk selector with its own result action rather than the shared callback fields,
     * so it does not disturb a pending contact or file pick.
     */
    @JSMethod(uiThread = false)
    public void chooseDiskFile(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            BaseActivity activity = (BaseActivity)getActivity();
            Intent intent = ModuleApiManager.getDisk2Api().makeSelectIntent(activity);
            activity.startActivityForResult(intent, activity.new ActivityResultAction() {
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    try {
                        // An OK result answers with the chosen item's id, name and size. Any other
                        // result answers error with "cancel".
                        if (resultCode == Activity.RESULT_OK) {
                            DiskModel diskModel = (DiskModel) data.getSerializableExtra("model");
                            Map<String, Object> result = new HashMap<>();
                            result.put("id", diskModel.getId());
                            result.put("name", diskModel.getName());
                            result.put("size", diskModel.getSize());
                            success.invoke(result);
                        }else {
                            error.invoke("cancel");
                        }
                    }catch (Throwable e){
                        e.printStackTrace();
                        error.invoke(wrapException(e));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Creates a share for the disk file whose id is the first argument. It answers shareId,
     * shareName, baseUrl, password and shareHref.
     */
    @JSMethod(uiThread = false)
    public void createDiskFileShare(Object[] args, final JSCallback success, @Nullable final JSCallback error) {
        try {
            final String diskId = (String)args[0];
            // defer delays the network call until subscription, so it runs on the io scheduler.
            // With no observeOn, the callbacks are also invoked from that io thread.
            Observable.defer(new Callable<ObservableSource<Map<String, Object>>>() {
                @Override
                public ObservableSource<Map<String, Object>> call() throws Exception {
                    DiskModel diskModel = new DiskModel();
                    diskModel.setId(diskId);
                    diskModel.setType("F");
                    // Only the first share model in the returned list is used. An empty list
                    // throws and reaches onError.
                    DiskShareModel diskShareModel = DiskSdkClient.getInstance().sendFile(diskModel, null).get(0);
                    JSONObject result = new JSONObject();
                    result.put("shareId", diskShareModel.getShareId());
                    result.put("shareName", diskShareModel.getShareName());
                    result.put("baseUrl", diskShareModel.getBaseUrl());
                    result.put("password", diskShareModel.getPassword());
                    result.put("shareHref", diskShareModel.getShareHref());
                    return Observable.just(ConvertUtil.jsonObjectToMap(result));
                }
            })
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<Map<String, Object>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            error.invoke(wrapException(e));
                        }

                        @Override
                        public void onNext(Map<String, Object> result) {
                            success.invoke(result);
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Opens the disk file detail screen for a share described by the second argument's map. The
     * map's "shareId" is reused as the model's link, id and shareId.
     */
    @JSMethod(uiThread = false)
    public void openDiskFileDetail(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String diskId = (String)args[0];
            Map<String, Object> shareMap = (Map<String, Object>)args[1];
            DiskShareModel shareModel = new DiskShareModel();
            String shareId = (String)shareMap.get("shareId");
            shareModel.setLink(shareId);
            shareModel.setBaseUrl((String)shareMap.get("baseUrl"));
            shareModel.setPassword((String)shareMap.get("password"));
            shareModel.setShareHref((String)shareMap.get("shareHref"));
            shareModel.setId(shareId);
            shareModel.setShareId(shareId);
            Intent intent = ModuleApiManager.getDisk2Api().makeDetailIntent(mWXSDKInstance.getContext(), null, shareModel);
            intent.putExtra("diskId", diskId);
            mWXSDKInstance.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Opens the storage file detail screen. There is no try block here, so a wrong argument type
     * propagates to the caller instead of the error callback.
     */
    @JSMethod(uiThread = false)
    public void openStorageFileDetail(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        Map<String, Object> map = (Map<String, Object>)args[0];
        Intent intent = NormalFragmentActivity.makeIntent(mWXSDKInstance.getContext(), StorageFileDetailFragment.class);
        intent.putExtra("fileId", (String)map.get("url"));
        intent.putExtra("name", (String)map.get("fileName"));
        Object sizeObj = map.get("size");
        Object sizeStringObj = map.get("sizeString");
        // "size" and "sizeString" are passed on only when they arrive as Long values. Any other
        // type is silently dropped.
        if (sizeObj != null && sizeObj instanceof Long){
            intent.putExtra("size", (Long)sizeObj);
        }
        if(sizeStringObj != null && sizeStringObj instanceof Long){
            intent.putExtra("sizeString", (Long)sizeStringObj);
        }

        mWXSDKInstance.getContext().startActivity(intent);
    }

    /**
     * Opens a file detail view through FileUnityUtil with the save button enabled. "size" may be
     * any Number; a missing or non-numeric size becomes 0.
     */
    @JSMethod(uiThread = false)
    public void openFileDetailWithScheme(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        Map<String, Object> map = (Map<String, Object>)args[0];
        String url = (String)map.get("url");
        String fileName = (String)map.get("fileName");
        Long size = map.get("size") instanceof Number ? ((Number) map.get("size")).longValue() : null;
        String sizeString = (String)map.get("sizeString");

        if(size == null) size = 0L;
        FileUnityUtil fileUnityUtil = FileUnityUtil.create(mWXSDKInstance.getContext(), url, fileName, size);

        fileUnityUtil.putExtra("sizeString", sizeString);
        fileUnityUtil.putExtra("showSaveButton", "1");
        fileUnityUtil.openDetail();
    }

    /**
     * Returns the device id built by DeviceUniqueIdFactory.generateDeviceUniqueId2.
     */
    @JSMethod(uiThread = false)
    public void getDeivceId(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String deviceId = DeviceUniqueIdFactory.generateDeviceUniqueId2(BaseApplication.Instance);
            success.invoke(deviceId);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Stores the callbacks in the shared fields before launching. A second launch before the first
     * result arrives overwrites them, so only the latest request hears back.
     */
    protected void startActivityForResult(Intent intent, int requestCode, final JSCallback success, @Nullable final JSCallback error){
        lastSuccessCallback = success;
        lastErrorCallback = error;
        getActivity().startActivityForResult(intent, requestCode);
    }
    /**
     * Request codes that onActivityResult uses to tell the two contact selectors and the file
     * chooser apart.
     */
    public static final int RC_CONTACT_SINGLE_SELECTOR = 0;
    public static final int RC_CONTACT_MULIT_SELECTOR = 1;
    public static final int RC_CHOOSE_FILE = 2;
    /**
     * Set by startActivityForResult and chooseFile, and read by onActivityResult. They hold the
     * callbacks of the single pending request.
     */
    protected JSCallback lastSuccessCallback;
    protected JSCallback lastErrorCallback;
    /**
     * Turns selector and chooser results into bridge maps and passes them to the stored callbacks.
     * Results with other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        try {
            if (requestCode == RC_CONTACT_SINGLE_SELECTOR) {
                if (resultCode == Activity.RESULT_OK) {
                    // An OK result with an "id" extra is read from the serialized "selectorData"
                    // model. Its talk-with type is converted to an account type for "type".
                    if(intent.hasExtra("id")){
                        SelectorModel selectorModel = (SelectorModel) intent.getSerializableExtra("selectorData");
                        int type = CommonStatic.talkWithTypeToAccountType(selectorModel.getTalkWithType());
                        Map<String, Object> result = new HashMap<>();
                        result.put("id", selectorModel.getId());
                        result.put("name", selectorModel.getName());
                        result.put("type", type);

                        lastSuccessCallback.invoke(result);
                    }else {
                        Map<String, Object> result = new HashMap<>();
                        result.put("id", "");
                        result.put("name", "");
                        result.put("type", "");
                        lastSuccessCallback.invoke(result);
                    }
                }else {
                    // Cancelling the selector answers success with an empty map, not error.
                    Map<String, Object> result = new HashMap<>();
                    lastSuccessCallback.invoke(result);
                }
            }else if (requestCode == RC_CONTACT_MULIT_SELECTOR) {
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<SelectorModel> userList = (ArrayList<SelectorModel>) intent.getSerializableExtra("user");
                    ArrayList<SelectorModel> groupList = (ArrayList<SelectorModel>) intent.getSerializableExtra("group");
                    ArrayList<SelectorModel> orgList = (ArrayList<SelectorModel>) intent.getSerializableExtra("organization");
                    ArrayList<SelectorModel> accountList = (ArrayList<SelectorModel>) intent.getSerializableExtra("account");
                    ArrayList<SelectorModel> otherList = (ArrayList<SelectorModel>) intent.getSerializableExtra("other");

                    // Missing category lists are replaced by empty ones, so the result always has
                    // all five keys.
                    if(userList == null) userList = new ArrayList<>();
                    if(groupList == null) groupList = new ArrayList<>();
                    if(orgList == null) orgList = new ArrayList<>();
                    if(accountList == null) accountList = new ArrayList<>();
                    if(otherList == null) otherList = new ArrayList<>();
                    Map<String, Object> result = new HashMap<>();
                    List<Object> userArray = new ArrayList<>();
                    List<Object> groupArray = new ArrayList<>();
                    List<Object> organizationArray = new ArrayList<>();
                    List<Object> accountArray = new ArrayList<>();
                    List<Object> otherArray = new ArrayList<>();
                    for (SelectorModel selectorModel : userList){
                        Map<String, Object> map = new HashMap<>();
                        map.put("userId", selectorModel.getId());
                        map.put("name", selectorModel.getName());
                        userArray.add(map);
                    }
                    for (SelectorModel selectorModel : groupList){
                        Map<String, Object> map = new HashMap<>();
                        map.put("groupId", selectorModel.getId());
                        map.put("name", selectorModel.getName());
                        groupArray.add(map);
                    }

                    for (SelectorModel selectorModel : orgList){
                        Map<String, Object> map = new HashMap<>();
                        map.put("orgId", selectorModel.getId());
                        map.put("name", selectorModel.getName());
                        organizationArray.add(map);
                    }

                    for (SelectorModel selectorModel: accountList){
                        Map<String, Object> map = new HashMap<>();
                        map.put("accountId", selectorModel.getId());
                        map.put("name", selectorModel.getName());
                        accountArray.add(map);
                    }

                    // "other" entries keep the raw talk-with type, unlike the single selector,
                    // which converts it.
                    for (SelectorModel selectorModel : otherList){
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", selectorModel.getId());
                        map.put("name", selectorModel.getName());
                        map.put("type", selectorModel.getTalkWithType());
                        otherArray.add(map);
                    }
                    result.put("user", userArray);
                    result.put("group", groupArray);
                    result.put("organization", organizationArray);
                    result.put("account", accountArray);
                    result.put("other", otherArray);

                    lastSuccessCallback.invoke(result);
                }else {
                    Map<String, Object> result = new HashMap<>();
                    lastSuccessCallback.invoke(result);
                }
            }else if(requestCode == RC_CHOOSE_FILE){
                // Only an OK result with a non-empty path succeeds, and an empty path gives the
                // nothing-found error. A cancelled chooser calls neither callback.
                if (resultCode == Activity.RESULT_OK) {
                    String path = intent.getStringExtra("path");
                    if(!TextUtils.isEmpty(path)) {
                        lastSuccessCallback.invoke(path);
                    }else {
                        lastErrorCallback.invoke(UITools.getLocaleTextResource(R.string.nothing_found));
                    }
                }
            }
        }catch (Exception e){
            // Any exception while building the result goes to the stored error callback.
            e.printStackTrace();
            lastErrorCallback.invoke(wrapException(e));
        }
    }


    /**
     * Casts the instance context to Activity. A non-activity context throws ClassCastException,
     * which most callers catch and report.
     */
    protected Activity getActivity(){
        return (Activity)mWXSDKInstance.getContext();
    }

    /**
     * Flattens a user into the map shape used by every user-returning method. A null model throws
     * NullPointerException.
     */
    protected Map<String, Object> getUserMap(DUserModel userModel) throws Exception{
        Map<String, Object> result = new HashMap<>();
        // The 150 by 150 avatar URL serves only as the disc-cache key for "picture_local".
        // "picture" is the full file URL built from the model's avatar field.
        String pictureUrl = ModuleApiManager.getContactApi().getAvatarUrl(1, userModel.getUserId(), 150, 150);
        result.put("loginId", userModel.getLoginId());
        result.put("userId", userModel.getUserId());
        result.put("userName", userModel.getName());
        result.put("telephone", userModel.getMobile());
        result.put("eCode", userModel.getECode());
        result.put("orgId", userModel.getOrgId());
        result.put("orgName", userModel.getOrgName());
        result.put("email", userModel.getEmail());
        result.put("picture", HttpRequestClient.getFileUrl(userModel.getAvatar()));
        // "picture_local" is a local file path only when an avatar URL exists and its file is
        // already cached. Otherwise it is null.
        if(TextUtils.isEmpty(pictureUrl)){
            result.put("picture_local", null);
        }else {
            File file = DirectoryUtil.UNLIMITED_DISC_CACHE.get(pictureUrl);
            if(file != null && file.exists()){
                result.put("picture_local", file.getPath());
            }else {
                result.put("picture_local", null);
            }
        }
        result.put("postDescription", userModel.getPostDescription());
        result.put("type", userModel.getType());
        result.put("identityNum", userModel.getIdentityNum());
        result.put("userNum", userModel.getUserNum());
        result.put("namePinYin", userModel.getNamePinYin());
        JSONObject extraData = userModel.getExtraData();
        // Extra data keys are merged without overwriting the fixed keys. Example: extra data
        // {"userName":"x","dept":"y"} adds only "dept", and the model's name stays under
        // "userName".
        if(extraData != null){
            Iterator<String> keys = extraData.keys();
            while (keys.hasNext()){
                String key = keys.next();
                Object obj = JsonUtil.get(extraData, key);
                if(!result.containsKey(key))
                    result.put(key, obj);
            }
        }

        return result;
    }

    /**
     * Flattens an organization for the bridge. "lastUpdatedDate" is epoch milliseconds, or 0 when
     * the date is null.
     */
    protected Map<String, Object> getOrgMap(DOrganizationModel organizationModel) throws Exception{
        Map<String, Object> result = new HashMap<>();
        result.put("orgId", organizationModel.getOrgId());
        result.put("name", organizationModel.getName());
        result.put("fullName", organizationModel.getFullName());
        result.put("keyword", organizationModel.getKeyword());
        result.put("parentId", organizationModel.getParentId());
        result.put("code", organizationModel.getCode());
        result.put("fullcode", organizationModel.getFullcode());
        result.put("telephone", organizationModel.getTelephone());
        result.put("email", organizationModel.getEmail());
        result.put("orderNo", organizationModel.getOrderNo());
        result.put("notes", organizationModel.getNotes());
        result.put("enableChat", organizationModel.isEnableChat());
        result.put("orgNum", organizationModel.getOrgNum());
        result.put("lastUpdatedDate", organizationModel.getLastUpdatedDate() == null ? 0 : organizationModel.getLastUpdatedDate().getTime());

        return result;
    }

    /**
     * Converts every value with toString and keeps nulls. Example: {"n":3,"b":true,"x":null}
     * becomes {"n":"3","b":"true","x":null}. Nested maps become their toString text.
     */
    protected Map<String, String> formatStringMap(Map<String, Object> map) {
        HashMap<String, String> result = new HashMap<>();
        for (Map.Entry<String, Object> entry:map.entrySet()){
            result.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }

        return result;
    }

    /**
     * Logs the stack trace and returns the message. When the message is null it returns the class
     * name instead, so a bare NullPointerException yields "java.lang.NullPointerException".
     */
    protected Object wrapException(Throwable e) {
        e.printStackTrace();
        String msg = e.getClass().getName();
        if (e.getMessage() != null)
            msg = e.getMessage();
        return msg;
    }

    /**
     * Returns null for an index past the end instead of throwing. This lets trailing arguments be
     * optional.
     */
    protected Object getArgument(Object[] args, int index) {
        if (index >= args.length)
            return null;
        return args[index];
    }

    /**
     * Drops the alpha byte only when toHexString gives eight digits: 0xFFF5F5F5 gives "fff5f5f5",
     * so the result is "#f5f5f5". Leading zeros are not padded, so 0x00000A0B comes out as "#a0b".
     */
    protected String formatColor(int color) {
        String colorString = Integer.toHexString(color);
        if (colorString.length() == 8)
            colorString = colorString.substring(2);
        return "#" + colorString;
    }

    /**
     * Accepts a mix of id strings and maps. Example: ["u1", {"userId":"u2"}, {"name":"x"}] with
     * key "userId" gives ["u1","u2"]. A null list gives an empty list, and an element of any other
     * type throws ClassCastException.
     */
    protected ArrayList<String> getIdFunc(List<Object> data, String key) throws Exception {
        ArrayList<String> result = new ArrayList<String>();
        if (data == null)
            return result;
        int len = data.size();
        for (int i = 0; i < len; i++) {
            Object value = data.get(i);
            if (value instanceof String)
                result.add((String) value);
            else {
                Map jo = (Map) value;
                if (jo.containsKey(key))
                    result.add((String) jo.get(key));
            }
        }
        return result;
    }

    /**
     * Strings become models with a null name. A map element is kept only when it has both the id
     * and name keys, and every model gets the given type. A null list gives an empty result.
     */
    protected ArrayList<SelectorModel> getSelectorFunc(List<Object> data, String idKey, String nameKey, Integer type) throws Exception {
        ArrayList<SelectorModel> result = new ArrayList<>();
        if (data == null)
            return result;
        int len = data.size();
        for (int i = 0; i < len; i++) {
            Object value = data.get(i);
            if (value instanceof String)
                result.add(new SelectorModel((String)value, null, type));
            else {
                Map jo = (Map) value;
                if (jo.containsKey(idKey) && jo.containsKey(nameKey)) {
                    String id = (String)jo.get(idKey);
                    String name = (String)jo.get(nameKey);
                    result.add(new SelectorModel(id, name, type));
                }
            }
        }
        return result;
    }

    /**
     * Starts the built-in QR scan action. Only an "isHandleResult" Boolean is forwarded, as "true"
     * or "false", and other option keys are ignored.
     */
    @JSMethod(uiThread = false)
    public void scanCode(final Object[] option, final JSCallback success, @Nullable final  JSCallback error) {
        try {
            Map<String, Object> optionMap= (Map<String, Object>) option[0];
            Map<String,String> strMap = new HashMap<>();
            if (optionMap.containsKey("isHandleResult") && optionMap.get("isHandleResult") instanceof Boolean){
                strMap.put("isHandleResult", Boolean.toString((Boolean) optionMap.get("isHandleResult")));
            }
            ModuleApiManager.getDiscoveryApi().invoke(mWXSDKInstance.getContext(), "[OpenBuiltIn]" +
                    "\nkey=scanQRCodeForBT", strMap, new WeexCallback(success, error));

        } catch (Exception e) {
            error.invoke(wrapException(e));
        }
    }

    /**
     * Created lazily by getLocationClient and reused by every getLocation call. onActivityDestroy
     * stops it if it is running.
     */
    protected LocationClient locationClient;
    /**
     * Requests one location fix and answers longitude, latitude and address. It asks for the fine
     * and coarse location permissions first when the host can show the request.
     */
    @JSMethod(uiThread = false)
    public void getLocation(Object[] args, final JSCallback success, @Nullable final  JSCallback error) {
        Method.Action action = new Method.Action() {
            @Override
            public void invoke() {
                try {
                    final LocationClient locationClient = getLocationClient();
                    locationClient.registerLocationListener(new BDLocationListener() {
                        @Override
                        public void onReceiveLocation(BDLocation location) {
                            // A null fix reports error and shows a toast but leaves the listener
                            // registered. A later fix on the same client can still reach success.
                            if (location == null) {
                                error.invoke(UITools.getLocaleTextResource(R.string.get_location_msg_fail));
                                Toast.makeText(mWXSDKInstance.getContext(), UITools.getLocaleTextResource(R.string.get_location_msg_fail), Toast.LENGTH_LONG).show();
                            } else {
                                // The listener removes itself after the first real fix, so later
                                // fixes do not call success again.
                                locationClient.unRegisterLocationListener(this);
                                Map<String, Object> result = new HashMap<>();
                                result.put("longitude", location.getLongitude());
                                result.put("latitude", location.getLatitude());
                                result.put("address", location.getAddrStr());
                                success.invoke(result);
                            }
                        }
                    });
                    // start is called on every request. Each call also registers a further
                    // listener on the shared client.
                    locationClient.start();
                }catch (Exception e){
                    e.printStackTrace();
                    error.invoke(wrapException(e));
                }
            }
        };
        Activity activity = getActivity();
        // For a FragmentActivity host the location action runs only from the permission success
        // callback. Other hosts run it directly without a permission request.
        if (activity instanceof FragmentActivity) {
            new PermissionDetector((FragmentActivity) activity)
                    .setSuccessCallback(new Method.Action() {
                        @Override
                        public void invoke() {
                            action.invoke();
                        }
                    })
                    .requestEach(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }else {
            action.invoke();
        }
    }

    /**
     * Opens the location picker and answers longitude, latitude and addr. It answers "get location
     * error" on cancel or bad input. The host must be a BaseActivity, and that cast happens before
     * the try block.
     */
    @JSMethod(uiThread = false)
    public void startLocationSelect(final Object[] maps, final JSCallback success, @Nullable final  JSCallback error) throws Exception{
        BaseActivity activity = (BaseActivity)getActivity();
        Map<String, Object> map = (Map<String, Object>)maps[0];

        try {
            // canDrag and canSearch must be present booleans. A missing one fails on unboxing and
            // is reported as the generic location error.
            boolean canDrag = (boolean)map.get("canDrag");
            boolean canSearch = (boolean)map.get("canSearch");
            String title = (String) map.get("title");
            Intent intent = ModuleApiManager.getSignInApi().makeSelectLocationIntent(activity);
            if(!TextUtils.isEmpty(title))
                intent.putExtra("title", title);
            intent.putExtra("canDrag", canDrag);
            intent.putExtra("canSearch", canSearch);
            activity.startActivityForResult(intent, activity.new ActivityResultAction() {
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK) {
                        double longitude = data.getDoubleExtra("longitude", 0.0);
                        double latitude = data.getDoubleExtra("latitude", 0.0);
                        String addr = data.getStringExtra("addr");
                        Map<String, Object> json = new HashMap<>();
                        json.put("longitude", longitude);
                        json.put("latitude", latitude);
                        json.put("addr", addr);
                        success.invoke(json);
                    } else {
                        error.invoke("get location error");
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            error.invoke("get location error");
        }
    }

    /**
     * Adds the user ids in the second argument to the group in the first argument, then answers
     * success with null. Every id must be a String.
     */
    @JSMethod(uiThread = false)
    public void joinGroup(Object[] args, final JSCallback success, @Nullable final JSCallback error) {
        try {
            String groupId = (String) args[0];
            List<Object> userIdsTmp = (List<Object>) args[1];
            List<String> userIds = new ArrayList<>();
            for (Object idObject : userIdsTmp) {
                userIds.add((String) idObject);
            }
            ModuleApiManager.getContactApi().joinGroup(groupId, userIds);
            success.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Holds the running upload. cancleUploadResourceFiles and onActivityDestroy dispose it, and a
     * new upload replaces it.
     */
    Disposable uploadResourceFileSubscription;
    /**
     * Starts one of six pickers by resType, 0 to 5, for the host CMBaseActivity. Each reports
     * through finishAction3.
     */
    @JSMethod(uiThread = false)
    public void selectResourceFiles(Object[] args, final JSCallback success, @Nullable final JSCallback error) {
        int resType = (int) args[0];
        CMBaseActivity activity = (CMBaseActivity) getActivity();
        // Turns a picker outcome into a map with "msg" and, when present, the resources as a JSON
        // string. The boolean flag picks success or error.
        Method.Action3<Boolean, JSONArray, String> finishAction3 =
                new Method.Action3<Boolean, JSONArray, String>() {
                    @Override
                    public void invoke(Boolean b, JSONArray jsonArray, String msg) {
                        Map<String, Object> result = new HashMap<>();
                        result.put("msg", msg);
                        if (jsonArray != null) {
                            result.put("resource", jsonArray.toString());
                        }
                        if (b) {
                            success.invoke(result);
                        } else {
                            error.invoke(result);
                        }

                    }
                };
        if(resType == 0){
            //capture photo
            LinkResourceSelect.capturePhoto(activity, new Method.Action3<Boolean, JSONArray, String>() {
                @Override
                public void invoke(Boolean b, JSONArray jsonArray, String msg) {
                    finishAction3.invoke(b, jsonArray, msg);
                }
            });
        }else if(resType == 1){
            //select photo
            LinkResourceSelect.selectImage(activity, null, new Method.Action3<Boolean, JSONArray, String>() {
                @Override
                public void invoke(Boolean aBoolean, JSONArray jsonArray, String s) {
                    finishAction3.invoke(aBoolean, jsonArray, s);
                }
            });
        }else if(resType == 2){
            //select local file
            LinkResourceSelect.selectLocalFile(activity, new Method.Action3<Boolean, JSONArray, String>() {
                @Override
                public void invoke(Boolean aBoolean, JSONArray jsonArray, String s) {
                    finishAction3.invoke(aBoolean, jsonArray, s);
                }
            });
        }else if(resType == 3){
            //select disk file
            LinkResourceSelect.selectDiskFile(activity, new Method.Action3<Boolean, JSONArray, String>() {
                @Override
                public void invoke(Boolean aBoolean, JSONArray jsonArray, String s) {
                    finishAction3.invoke(aBoolean, jsonArray, s);
                }
            });
        }else if(resType == 4){
            //select multiple file
            LinkResourceSelect.selectMultipleFile(activity, 0, new Method.Action3<Boolean, JSONArray, String>() {
                @Override
                public void invoke(Boolean aBoolean, JSONArray jsonArray, String s) {
                    finishAction3.invoke(aBoolean, jsonArray, s);
                }
            });
        }else if(resType == 5){
            //select multiple video
            LinkResourceSelect.selectMultipleFile(activity, 1, new Method.Action3<Boolean, JSONArray, String>() {
                @Override
                public void invoke(Boolean aBoolean, JSONArray jsonArray, String s) {
                    finishAction3.invoke(aBoolean, jsonArray, s);
                }
            });
        }else {
            // Any other resType answers error with "type error" at once.
            finishAction3.invoke(false, null, "type error");
        }
    }

    /**
     * Disposes the current upload when one is active. It always answers success with an empty
     * string, even when nothing was running.
     */
    @JSMethod(uiThread = false)
    public void cancleUploadResourceFiles(final JSCallback success, @Nullable final JSCallback error) {
        if(uploadResourceFileSubscription != null && !uploadResourceFileSubscription.isDisposed()){
            uploadResourceFileSubscription.dispose();
        }
        success.invoke("");
    }

    /**
     * Each element of the argument array is one resource. When the array has entries, the upload
     * runs and the subscription is stored for cancelling.
     */
    @JSMethod(uiThread = false)
    public void uploadResourceFiles(Object[] args, final JSCallback success, @Nullable final JSCallback error) {
        Object[] resources = args;
        if (resources != null && resources.length > 0) {
            List<BlogResourceModel> blogResourceModels = new ArrayList<BlogResourceModel>();
            // Each bridge object is serialized with Gson and read back as a BlogResourceModel,
            // which converts the plain maps into typed models.
            for (Object o: resources){
                String str = new Gson().toJson(o);
                blogResourceModels.add(new Gson().fromJson(str, BlogResourceModel.class));
            }
            // The progress callback is left empty, so the page hears only the final result, shaped
            // like the one from selectResourceFiles.
            uploadResourceFileSubscription = LinkResourceSelect.uploadResourceFiles(blogResourceModels, new Method.Action2<Integer, Integer>() {
                @Override
                public void invoke(Integer p1, Integer p2) {

                }
            }, new Method.Action3<Boolean, JSONArray, String>() {
                @Override
                public void invoke(Boolean p1, JSONArray p2, String msg) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("msg", msg);
                    if(p2 != null) {
                        map.put("resource", p2.toString());
                    }
                    if (p1)
                        success.invoke(map);
                    else
                        error.invoke(map);
                }
            });
        }else {
            // With no resources it answers success at once with status 1, succeed true and an
            // empty resource array string.
            Map<String, Object> map = new HashMap<>();
            map.put("status", 1);
            map.put("succeed", true);
            map.put("resource", "[]");
            success.invoke(map);
        }
    }

    /**
     * Opens a resource described by the first argument, whose toString must be JSON. Resource type
     * 0 opens the picture browser and type 3 opens the file detail view. Other types do nothing.
     */
    @JSMethod(uiThread = false)
    public void openResourceFile(Object[] args) {
        Object resource = args[0];
        String jsonStr = resource.toString();
        BlogResourceModel blogResourceModel =
                new Gson().fromJson(jsonStr, BlogResourceModel.class);
        if(blogResourceModel.getResourceType() == 0){
            String url = blogResourceModel.getResourceUrl();

            ArrayList<FileModel> fileData = new ArrayList<FileModel>();
            FileModel fileModel = new FileModel();
            fileModel.setDiskId(url); // 图片地址
            fileModel.setFilename(FileUtil.getFileName(url));
            fileModel.setExtension(FileUtil.getFileExtentions(url));
            fileModel.setFilePath(url);
            fileModel.setSourceType(0);
            // The picture browser entry records the logged-in user as its source, so this call
            // needs login info to be present.
            fileModel.setSourceId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
            fileModel.setSourceName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
            fileModel.setFileSize(FileUtil.resolveFileSize(blogResourceModel.getResourceSize()));
            fileData.add(fileModel);
            Intent intent = ModuleApiManager.getDiskApi().getPicBrowserIntent(getActivity(), fileData);
            intent.putExtra("isView", true);
            intent.putExtra("currIndex", 0);
            intent.putExtra("fileData", fileData);
            intent.putExtra("isCollectEnable", false);
            getActivity().startActivity(intent);
        }else if(blogResourceModel.getResourceType() == 3){
            FileUnityUtil fileUnityUtil = FileUnityUtil.create(getActivity(), blogResourceModel.getResourceUrl(), blogResourceModel.getResourceDescription(), 0L);
            fileUnityUtil.putExtra("sizeString", blogResourceModel.getResourceSize());
            fileUnityUtil.putExtra("showSaveButton", "1");
            fileUnityUtil.openDetail();
        }
    }

    /**
     * Every message receiver created by registerReceiver, kept so onActivityDestroy can unregister
     * them all.
     */
    List<BroadcastReceiver> receiverOneMsgReceivers = new ArrayList<>();

    /**
     * Registers a local receiver that forwards new messages from one conversation to the page as a
     * global event. It takes a talk-with type and id and has no success callback.
     */
    @JSMethod(uiThread = false)
    public void registerReceiver(final Object[] args, @Nullable final JSCallback error) {
        if (args == null || args.length < 2) {
            if (error != null) {
                error.invoke("parameter error,talkWithType or talkWithId can not be empty");
            }
            return;
        }
        int talkWithType = 1;
        String finalTalkWithId = null;
        try {
            // Cast failures are swallowed, leaving type 1 and a null id. A bad id then fails the
            // emptiness check below.
            talkWithType = (int) args[0];
            finalTalkWithId = (String) args[1];
        }catch (Exception e){
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(finalTalkWithId)) {
            if (error != null) {
                error.invoke("parameter error,talkWithId can not be empty");
            }
            return;
        }
        final int finalTalkWithType = talkWithType;
        final String finalTalkWithId1 = finalTalkWithId;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast is dropped unless its msgId resolves to a stored message of the
                // registered type with a non-empty talk-with id.
                String msgId = intent.getStringExtra("msgId");
                if(TextUtils.isEmpty(msgId))
                    return;
                MessageModel messageModel = MessageOperateApi.getMessageByMsgId(msgId);
                if (messageModel == null) {
                    return;
                }
                if (messageModel.getTalkWithType() != finalTalkWithType) {
                    return;
                }
                String id = messageModel.getTalkWithId();
                if (TextUtils.isEmpty(id)) {
                    return;
                }
                // For type 5 the registered id is compared with the account's code, not its id.
                // For every other type the message's talk-with id must equal the registered id.
                if (finalTalkWithType == 5) {
                    DAccountModel accountModel = DAccountModel.getById(id);
                    if (accountModel == null) {
                        return;
                    }
                    if (!finalTalkWithId1.equals(accountModel.getCode())) {
                        return;
                    }
                } else if (!finalTalkWithId1.equals(messageModel.getTalkWithId()) || finalTalkWithType != messageModel.getTalkWithType()) {
                    return;
                }
                Map<String, Object> params = new HashMap<>();
                params.put("message", messageModel.toJsonObject().toString());
                params.put("subscriptionCode", finalTalkWithId1);
                // The global event is named after the registered id. It carries the message as
                // JSON plus that id as "subscriptionCode".
                mWXSDKInstance.fireGlobalEventCallback(finalTalkWithId1, params);
            }
        };
        // The receiver goes through the host BaseActivity's local broadcast registration. Repeated
        // calls with the same id stack more receivers, and each one fires the event.
        IntentFilter filter = new IntentFilter("com.quaviro.action.BT_BROADCAST");
        ((BaseActivity) getActivity()).registerLocalBroadcastReceiver(receiver, filter);
        receiverOneMsgReceivers.add(receiver);
    }

    /**
     * Sends a local broadcast with the unread count for the message-center tab named by "appCode".
     * "unReadCount" must be an Integer.
     */
    @JSMethod(uiThread = false)
    public void updateMessageTabBadge(Object[] args) {
        Map<String, Object> map = (Map<String, Object>)args[0];
        String appCode = (String)map.get("appCode");
        int count = (int) map.get("unReadCount");
        Intent intent = new Intent(CommonStatic.ACTION_MESSAGE_CENTER_TAB_UNREAD_COUNT_CHANGE);
        intent.putExtra("key", appCode);
        intent.putExtra("count", count);
        BaseApplication.Instance.sendLocalBroadcast(intent);
    }

    /**
     * Parses the first argument's toString as a bulletin JSON and opens its detail screen by
     * bulletin id alone.
     */
    @JSMethod(uiThread = false)
    public void openGroupBulletinDetail(Object[] args) {
        Object map = args[0];
        BulletinModel bulletinModel = new Gson().fromJson(map.toString(),
                BulletinModel.class);

        ModuleApiManager.getContactApi().startBulletinDetailActivity(getActivity(), bulletinModel.getBulletinId());
    }

    /**
     * Parses the bulletin JSON and opens the bulletin editor for its group, passing the whole
     * model along.
     */
    @JSMethod(uiThread = false)
    public void startGroupBulletinEdit(Object[] args) {
        Object map = args[0];
        BulletinModel bulletinModel = new Gson().fromJson(map.toString(),
                BulletinModel.class);
        ModuleApiManager.getContactApi().startBulletinSendActivity(getActivity(), bulletinModel.getGroupId(), bulletinModel);
    }

    /**
     * Only the "businesscenter" app code triggers a refresh of its at-or-approval state. Other
     * codes are ignored.
     */
    @JSMethod(uiThread = false)
    public void sendExitEvent(Object[] args) {
        String appCode = (String)args[0];
        if("businesscenter".equals(appCode)){
            ModuleApiManager.getBusinessCenterApi().getHasAtOrApproval(null);
        }
    }

    /**
     * Cancels the message notification for the given chat id.
     */
    @JSMethod(uiThread = false)
    public void cancelMsgNtf(Object[] args) {
        String chatId = (String)args[0];
        ModuleApiManager.getMsgCenterApi().cancelMsgNtf(chatId);
    }

    /**
     * Cancels message notifications for the given category id.
     */
    @JSMethod(uiThread = false)
    public void cancelMsgNtfByCategoryId(Object[] args) {
        String categoryId = (String)args[0];
        ModuleApiManager.getMsgCenterApi().cancelMsgNtfByCategoryId(categoryId);
    }

    /**
     * Sets the action tip text shown for the given chat.
     */
    @JSMethod(uiThread = false)
    public void setChatActionTip(Object[] args) {
        String chatId = (String)args[0];
        String tip = (String)args[1];
        ModuleApiManager.getMsgCenterApi().setChatActionTip(chatId, tip);
    }

    /**
     * Works only inside a host that implements IContactSelectorPlugin. It returns the current
     * picks as id, name and talk-with type maps, and any other host gets the error text.
     */
    @JSMethod(uiThread = false)
    public void getSelectedList_ContactSelector(final Object[] args, final JSCallback success, @Nullable final  JSCallback error) {
        if(getActivity() instanceof IContactSelectorPlugin){
            IContactSelectorPlugin contactSelectorPlugin = (IContactSelectorPlugin)getActivity();
            List<Map> result = new ArrayList<>();
            List<SelectorModel> selectorModels = contactSelectorPlugin.getSelectedList();
            for (SelectorModel selectorModel:selectorModels){
                HashMap<String, Object> map = new HashMap<>();
                map.put("id", selectorModel.getId());
                map.put("name", selectorModel.getName());
                map.put("type", selectorModel.getTalkWithType());
                result.add(map);
            }
            success.invoke(result);
        }else {
            error.invoke("Only for contact selector!");
        }
    }

    /**
     * Runs on the UI thread because it changes the selector's state. ExtraSelectorModel keeps the
     * raw map so the avatar can be drawn from its "icon". No success callback is made.
     */
    @JSMethod(uiThread = true)
    public void addSelected_ContactSelector(final Object[] args, final JSCallback success, @Nullable final  JSCallback error) {
        if(getActivity() instanceof IContactSelectorPlugin) {
            Map<String, Object> map = (Map<String, Object>) args[0];
            ExtraSelectorModel selectorModel = new ExtraSelectorModel(map);
            IContactSelectorPlugin contactSelectorPlugin = (IContactSelectorPlugin) getActivity();
            List<SelectorModel> selectorModels = new ArrayList<>();
            contactSelectorPlugin.addSelected(selectorModel);
        }else {
            error.invoke("Only for contact selector!");
        }
    }

    /**
     * Builds a plain SelectorModel from the map and asks the selector host to remove it. No
     * success callback is made.
     */
    @JSMethod(uiThread = true)
    public void removeSelected_ContactSelector(final Object[] args, final JSCallback success, @Nullable final JSCallback error){
        if(getActivity() instanceof IContactSelectorPlugin) {
            Map<String, Object> map = (Map<String, Object>) args[0];
            SelectorModel selectorModel = new SelectorModel(map);
            IContactSelectorPlugin contactSelectorPlugin = (IContactSelectorPlugin) getActivity();
            List<SelectorModel> selectorModels = new ArrayList<>();
            contactSelectorPlugin.removeSelected(selectorModel);
        }else {
            error.invoke("Only for contact selector!");
        }
    }

    /**
     * Reads the whole file in one read sized by available() and decodes it with the charset named
     * in the second argument.
     */
    @JSMethod(uiThread = false)
    public void readTextFromFile(Object[] args, final JSCallback success, @Nullable final  JSCallback error){
        try {
            String filePath = (String)args[0];
            String charset = (String)args[1];
            FileInputStream in = new FileInputStream(filePath);
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            in.close();
            String result = EncodingUtils.getString(buffer, charset);
            success.invoke(result);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Lists the group's members from the local relation table as userId and userName pairs.
     */
    @JSMethod(uiThread = false)
    public void getGroupUsers(Object[] args, final JSCallback success, @Nullable final  JSCallback error){
        try {
            String groupId = (String)args[0];
            List<Map> result = new ArrayList<>();
            List<DGroupUserRelationModel> groupUserList = DGroupUserRelationModel.getDefaultQuery(groupId, null).queryList();
            for (DGroupUserRelationModel groupUser : groupUserList){
                Map userMap = new HashMap<>();
                userMap.put("userId", groupUser.getUserId());
                userMap.put("userName", groupUser.getName());
                result.add(userMap);
            }

            success.invoke(result);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Converts the server config model to JSON with Gson, then into nested maps so it can cross
     * the bridge.
     */
    @JSMethod(uiThread = false)
    public void getServerConfigs(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String jsonString = GsonFactory.getGson().toJson(ServerConfigManager.getServerConfigModel());
            JSONObject json = new JSONObject(jsonString);
            Map<String, Object> result = ConvertUtil.jsonObjectToMap(json);
            success.invoke(result);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Opens the media browser on a list of items from "data". Each item needs "url" and may give
     * "thumbUrl", "fileSize", which defaults to 0, and "fileType", which defaults to 1.
     */
    @JSMethod(uiThread = false)
    public void browseMultiMedia(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            Map<String, Object> params = (Map<String, Object>)args[0];
            List<Map> data = (List<Map>) params.get("data");
            List<FileModel> fileModels = new ArrayList<>();
            for (Map map : data){
                String url = (String) map.get("url");
                String thumbUrl = (String) map.get("thumbUrl");
                Long fileSize = Util.getLong(Util.getMapValue(map, "fileSize", 0l));
                Integer fileType = Util.getMapValue(map, "fileType", 1);
                FileModel fileModel = new FileModel();
                fileModel.setDiskId(url);
                if(!TextUtils.isEmpty(thumbUrl)){
                    fileModel.setThumbPath(thumbUrl);
                }
                fileModel.setFileSize(fileSize);
                fileModel.setFileType(fileType);
                fileModels.add(fileModel);
            }

            // position defaults to 0, first-play mute to false and isOptionEnable to true.
            // readOnly is the inverse of isOptionEnable, so options are on unless the page turns
            // them off.
            Integer position = Util.getMapValue(params, "position", 0);
            Boolean isVideoMuteOnFirstPlay = Util.getMapValue(params, "isVideoMuteOnFirstPlay", false);
            Boolean isOptionEnable = Util.getMapValue(params, "isOptionEnable", true);
            final Intent intent = ModuleApiManager.getDiskApi().getPicBrowserIntent(getActivity(), fileModels);
            intent.putExtra("currIndex", position);
            intent.putExtra("readOnly", !isOptionEnable);
            intent.putExtra("videoMuteOnFirstPlay",isVideoMuteOnFirstPlay);
            intent.putExtra("isCollectEnable", false);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * The single active blog comment receiver. Registering again replaces it, and
     * onActivityDestroy unregisters it.
     */
    BroadcastReceiver receiverSendBlogCommentMsgReceiver;
    /**
     * Fires the global event named by the first argument when a comment or reply is sent
     * successfully on the blog id given as the second argument.
     */
    @JSMethod(uiThread = false)
    public void registerSendBlogCommentReceiver(Object[] args, @Nullable final JSCallback error) {
        if (args == null || args.length < 2) {
            if (error != null) {
                error.invoke("callbackFunctionName or blogId can not be empty");
            }
            return;
        }
        String callbackFunctionName = (String) args[0];
        String finalBlogId = (String) args[1];
        if (TextUtils.isEmpty(callbackFunctionName) || TextUtils.isEmpty(finalBlogId)) {
            if (error != null) {
                error.invoke("callbackFunctionName or blogId can not be empty");
            }
            return;
        }
        // Any previous receiver is unregistered first, so only the latest blog id and event name
        // stay active. Unregister failures are ignored.
        if(receiverSendBlogCommentMsgReceiver != null) {
            try {
                //remove first
                if (receiverSendBlogCommentMsgReceiver != null) {
                    ((BaseActivity) getActivity()).unregisterLocalBroadcastReceiver(receiverSendBlogCommentMsgReceiver);
                    receiverSendBlogCommentMsgReceiver = null;
                }
            }catch (Exception ae){}
        }
        final String finalCallbackFunctionName = callbackFunctionName;
        final String finalBlogId1 = finalBlogId;
        receiverSendBlogCommentMsgReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (!CommonStatic.WEEX_SEND_BLOG_COMMENT_OR_REPLY_SUCCESS_ACTION.equals(action)) {
                    return;
                }
                try {
                    String jsonStr = intent.getStringExtra(CommonStatic.WEEX_SEND_BLOG_COMMENT_OR_REPLY_SUCCESS_FLAG);
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String blogId = jsonObject.optString("blogId");
                    String commentId = jsonObject.optString("commentId");
                    String replyId = jsonObject.optString("replyId");
                    // Only results whose "blogId" matches fire the event, with the raw JSON string
                    // under "result". Malformed JSON is logged and dropped.
                    if(finalBlogId1.equals(blogId)){
                        Map<String, Object> params = new HashMap<>();
                        params.put("blogId", blogId);
                        params.put("result", jsonStr);
                        mWXSDKInstance.fireGlobalEventCallback(finalCallbackFunctionName, params);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        IntentFilter filter = new IntentFilter(CommonStatic.WEEX_SEND_BLOG_COMMENT_OR_REPLY_SUCCESS_ACTION);
        ((BaseActivity) getActivity()).registerLocalBroadcastReceiver(receiverSendBlogCommentMsgReceiver, filter);
    }

    /**
     * Opens the unified search screen. A non-empty first argument is pre-filled as the search
     * value.
     */
    @JSMethod(uiThread = false)
    public void startSearch(Object[] args, final JSCallback success, @Nullable final  JSCallback error) {
        String searchValue = null;
        try {
            if(args.length > 0)
                searchValue = (String)args[0];
            Intent intent = NormalFragmentActivity.makeIntent(getActivity(), UnitySearchFragment.class);
            if (!TextUtils.isEmpty(searchValue))
                intent.putExtra("search_value", searchValue);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Creates the location client on first use. Later calls return the same instance.
     */
    protected LocationClient getLocationClient(){
        if(locationClient == null)
            locationClient = BDLocationView.newLocationClient();
        return locationClient;
    }

    /**
     * Fetches the email unread count on an io thread and delivers it on the main thread. Both
     * callbacks may be null and are checked before use.
     */
    @JSMethod(uiThread = false)
    public void getEmailUnreadCount(final JSCallback success, final JSCallback fail) {
        // A still-running earlier request is disposed first, so only the latest call delivers a
        // count.
        if (getEmailUnreadCountSubscription != null && !getEmailUnreadCountSubscription.isDisposed()) {
            getEmailUnreadCountSubscription.dispose();
        }
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                emitter.onNext(ModuleApiManager.getEmailApi().getUnreadMessageCount());
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        getEmailUnreadCountSubscription = d;
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogPrint.debug("");
                        if (fail != null) {
                            fail.invoke(wrapException(e));
                        }
                    }

                    @Override
                    public void onNext(Integer integer) {
                        LogPrint.debug("");
                        // A negative count is treated as failure and passed to fail as the number
                        // itself.
                        if (integer >= 0) {
                            if (success != null) {
                                success.invoke(integer);
                            }
                        }else {
                            if (fail != null) {
                                fail.invoke(integer);
                            }
                        }
                    }
                } );
    }

    /**
     * Set in onSubscribe so a newer getEmailUnreadCount call or onActivityDestroy can dispose the
     * running request.
     */
    Disposable getEmailUnreadCountSubscription;
    /**
     * Returns the stored login cookies as maps. "expiresAt" is present only when the cookie has an
     * expiry.
     */
    @JSMethod(uiThread = false)
    public void getLoginCookies(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            List<DLoginCookieModel> cookieModels = LoginCookiesManager.loadCookieModels();
            for (DLoginCookieModel cookieModel:cookieModels){
                Map<String, Object> map = new HashMap<>();
                map.put("name", cookieModel.getName());
                map.put("value", cookieModel.getValue());
                map.put("domain", cookieModel.getDomain());
                map.put("path", cookieModel.getPath());
                if (cookieModel.getExpires() != null)
                    map.put("expiresAt", cookieModel.getExpires());

                result.add(map);
            }
            success.invoke(result);
        } catch (Throwable e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Returns the configured array of domains that require authentication.
     */
    @JSMethod(uiThread = false)
    public void getDomainRequireAuthUrls(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String[] domainRequireAuthUrls = SystemConfigModel.getDomainRequireAuthUrls();

            success.invoke(domainRequireAuthUrls);
        } catch (Throwable e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Creates a thumbnail for the video path in the first argument and answers the thumbnail's
     * path.
     */
    @JSMethod(uiThread = false)
    public void generateVideoThumb(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String thumbPath = VideoPlayActivity.generateThumb((String)args[0], true);

            success.invoke(thumbPath);
        } catch (Throwable e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Returns the external storage root path joined with the compiled file root directory name.
     */
    @JSMethod(uiThread = false)
    public void getSdcardAppDir(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ATCompileUtil.ATGlobal.FILE_ROOT_DIRECTORY;
            success.invoke(path);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Copies the file at "path" into the gallery and answers the destination path. "type" defaults
     * to 1.
     */
    @JSMethod(uiThread = false)
    public void saveFileToGallery(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            Map<String, Object> map = (Map<String, Object>)args[0];
            String path = (String)map.get("path");
            Integer type = Util.getMapValue(map, "type", 1);
            String dest = CMFileUtil.saveFileToGallery(path, type);
            success.invoke(dest);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    @JSMethod(uiThread = false)
    public void getVersionInfo(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            Map<String, Object> result = new HashMap<>();
            result.put("versionCode", AppGlobal.versionCode);
            result.put("versionName", AppGlobal.versionName);
            success.invoke(result);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Starts the service with the given id and answers true right after starting. An unknown id
     * passes a null model on.
     */
    @JSMethod(uiThread = false)
    public void startApp(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String id = (String)args[0];
            ServiceModel model = ServiceModel.getById(id);
            ModuleApiManager.getDiscoveryApi().startService(mWXSDKInstance.getContext(), model);
            success.invoke(true);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Opens the system share sheet with the text and an optional file.
     */
    @JSMethod(uiThread = false)
    public void shareToSystem(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            Map<String, Object> map = (Map<String, Object>)args[0];
            String text = (String)map.get("text");
            String filePath = (String)map.get("filePath");
            if (ImageDownloader.Scheme.ofUri(filePath) != ImageDownloader.Scheme.UNKNOWN)
                filePath = ImageDownloader.Scheme.ofUri(filePath).crop(filePath);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            if (TextUtils.isEmpty(filePath)) {
                intent.setType("text/plain");
            } else {
                File file = new File(filePath);
                if (!file.exists()) {
                    throw new CustomException("file not found!");
                }
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_STREAM, UriUtil.fromFile(file));
            }

            mWXSDKInstance.getContext().startActivity(intent);

            success.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Compresses an image under pixel and size limits and answers the new file's path. The
     * defaults are 4,000,000 pixels and 20971520 bytes, which is 20 MiB.
     */
    @JSMethod(uiThread = false)
    public void compressBitmap(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            Map<String, Object> map = (Map<String, Object>)args[0];
            String filePath = (String)map.get("filePath");
            int maxPixels = Util.getMapValue(map, "maxPixels", 4000000);
            long maxSize = Util.getLong(Util.getMapValue(map, "maxSize", 20971520L));
            File file = new File(filePath);
            if(file.exists()) {
                File result = BitmapUtils.compressDefinition(file, maxPixels, maxSize);

                success.invoke(result.getAbsolutePath());
            }else {
                error.invoke(String.format("file(%s) not found", file.getAbsolutePath()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Chooses the video engine for the player factory: "exo2", "system", or the Ijk manager for
     * any other value. The setting is static, so it affects all later players.
     */
    @JSMethod(uiThread = false)
    public void setMediaPlayerCore(Object[] args, final JSCallback success, @Nullable final JSCallback error){
        try {
            String core = (String)args[0];
            Class<? extends IPlayerManager> playManager;
            if("exo2".equals(core)){
                playManager = Exo2PlayerManager.class;
            }else if("system".equals(core)){
                playManager = SystemPlayerManager.class;
            }else {
                playManager = IjkPlayerManager.class;
            }

            PlayerFactory.setPlayManager(playManager);
            success.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            error.invoke(wrapException(e));
        }
    }

    /**
     * Releases everything this module holds: it stops the location client, disposes both
     * subscriptions and unregisters all local receivers.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if(locationClient != null && locationClient.isStarted())
            locationClient.stop();

        if(uploadResourceFileSubscription != null && !uploadResourceFileSubscription.isDisposed())
            uploadResourceFileSubscription.dispose();

        // Each receiver is unregistered on its own and failures are ignored, so one bad receiver
        // does not block the rest. The list is cleared after.
        if(receiverOneMsgReceivers != null && !receiverOneMsgReceivers.isEmpty()){
            for (BroadcastReceiver receiver : receiverOneMsgReceivers){
                try {
                    ((BaseActivity) getActivity()).unregisterLocalBroadcastReceiver(receiver);
                }catch (Exception e){}
            }
            receiverOneMsgReceivers.clear();
        }

        try {
            if (receiverSendBlogCommentMsgReceiver != null) {
                ((BaseActivity) getActivity()).unregisterLocalBroadcastReceiver(receiverSendBlogCommentMsgReceiver);
                receiverSendBlogCommentMsgReceiver = null;
            }
        }catch (Exception ae){}
        if (getEmailUnreadCountSubscription != null && !getEmailUnreadCountSubscription.isDisposed())
            getEmailUnreadCountSubscription.dispose();
    }

    private GeoCoder mSearch = null;

    /**
     * A SelectorModel that keeps the raw bridge map so its avatar can be drawn from the
     * page-supplied "icon" URL.
     */
    protected static class ExtraSelectorModel extends SelectorModel implements ISelectModel, Serializable {
        Map<String, Object> raw;
        public ExtraSelectorModel(Map<String, Object> raw) {
            super(raw);
            this.raw = raw;
        }

        @Override
        public void setAvatar(ImageView imageView) {
            String icon = (String) raw.get("icon");
            if(!TextUtils.isEmpty(icon)) {
                BGImageLoader.getInstance().displayImage(icon, imageView);
            }
        }
    }
}
