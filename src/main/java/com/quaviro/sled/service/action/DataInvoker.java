/*
 * Answers data requests by key: invoke calls a no-argument method named by the "key" parameter and
 * passes any non-null result to an ICallback held in extra. The static helpers read users and
 * units from local DBFlow tables and turn them into JSON, and read favorite services from
 * ActiveAndroid. Users are ordered and paged the same way by every helper. Account lookups post to
 * odata/getServiceNo, either asynchronously with a callback or blocking with exceptions.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.text.TextUtils;

import bingo.lightapp.ICallback;

import com.activeandroid.Model;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserModel_Table;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.google.gson.extension.GsonFactory;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataInvoker extends BaseActionInvoker {
    private static final String TAG = "DataInvoker";
    public DataInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        // Reflector.tryGet gets this object and the key with "()" appended, a name that matches
        // the no-argument methods below, such as getUserListByOrgId(). A null result ends the call
        // and no callback runs.
        Object result = Reflector.tryGet(this, params.getProperty("key") + "()");
        if (result == null)
            return;
        // Only an ICallback in extra receives the result; with any other extra the result is
        // computed and dropped.
        if (extra != null && extra instanceof ICallback) {
            ICallback callback = (ICallback) extra;
            callback.success(result);
        }
    }

    /**
     * Looks up one unit by id and returns it in the field layout of getOrgJson.
     */
    public static JSONObject getDeptInfoByOrgId(String orgId) throws Exception {
        DOrganizationModel organizationModel = DOrganizationModel.getById(orgId);
        return getOrgJson(organizationModel);
    }

    /**
     * One page of the unit's direct users plus all its direct child units, as {"UserList": [...],
     * "OrgList": [...]}.
     */
    public static JSONObject getChildListByOrgId(String orgId, int pageNum, int pageSize) throws Exception {

        // Any pageNum below 1 becomes 0, and any negative pageSize becomes -1, which means no
        // paging. For example, pageNum 2 with pageSize 20 gives offset 40 and limit 20.
        pageNum = pageNum > 0 ? pageNum : 0;
        pageSize = pageSize > -1 ? pageSize : -1;

        // Users are sorted by orderNo, then namePinYin, then name, all ascending, the same order
        // getUserModelList uses.
        Where<DUserModel> from = new Select().from(DUserModel.class).where(DUserModel_Table.orgId.eq(orgId)).orderBy(DUserModel_Table.orderNo, true).orderBy(DUserModel_Table.namePinYin, true).orderBy(DUserModel_Table.name, true);
        if (pageSize > -1) {
            from = from.offset(pageNum * pageSize).limit(pageSize);
        }
        List<DUserModel> userlist = from.queryList();
        JSONArray userArray = new JSONArray();
        for (DUserModel user : userlist) {
            userArray.put(getUserJson(user));
        }

        // Paging applies to users only; child units come back in full on every page.
        List<DOrganizationModel> organizationList = DOrganizationModel.getChildOrganQuery(null, orgId).queryList();
        JSONArray orgArray = new JSONArray();
        for (DOrganizationModel organizationModel : organizationList) {
            orgArray.put(getOrgJson(organizationModel));
        }
        JSONObject result = new JSONObject();
        result.put("UserList", userArray);
        result.put("OrgList", orgArray);
        return result;
    }

    /**
     * Uses the same paging rules as getChildListByOrgId but returns only {"UserList": [...]}. When
     * isChildInclude is true, it also includes users of every descendant unit.
     */
    public static JSONObject getUserListByOrgId(String orgId, boolean isChildInclude, int pageNum, int pageSize) throws Exception {

        pageNum = pageNum >= 0 ? pageNum : 0;
        pageSize = pageSize > -1 ? pageSize : -1;
        JSONObject result = new JSONObject();

        JSONArray array = new JSONArray();
        for (DUserModel userModel : getUserModelList(orgId, isChildInclude, pageNum, pageSize)) {
            array.put(DataInvoker.getUserJson(userModel));
        }
        result.put("UserList", array);
        return result;
    }

    /** The users of the unit, and of all its descendant units when isChildInclude, paged as getChildListByOrgId. */
    protected static List<DUserModel> getUserModelList(String orgId, boolean isChildInclude, int pageNum, int pageSize) {
        List<String> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        // Breadth-first walk: the list grows while it is scanned, so each added id is visited in
        // turn. For example, if A has children B and C and B has child D, the list becomes [A, B,
        // C, D]. When isChildInclude is false the loop never runs and only orgId is queried.
        for (int i = 0; isChildInclude && i < orgIds.size(); i++) {
            for (DOrganizationModel child : DOrganizationModel.getChildOrganQuery(null, orgIds.get(i)).queryList()) {
                // The contains check keeps each id once, so a unit reached twice, or parent links
                // that loop, cannot make the walk run forever.
                if (!orgIds.contains(child.getOrgId()))
                    orgIds.add(child.getOrgId());
            }
        }
        // One in(orgIds) query covers every collected unit, so paging spans the whole set rather
        // than each unit separately.
        Where<DUserModel> from = new Select().from(DUserModel.class).where(DUserModel_Table.orgId.in(orgIds)).orderBy(DUserModel_Table.orderNo, true).orderBy(DUserModel_Table.namePinYin, true).orderBy(DUserModel_Table.name, true);
        if (pageSize > -1) {
            from = from.offset(pageNum * pageSize).limit(pageSize);
        }
        return from.queryList();
    }

    /**
     * Builds one user's JSON. "picture" is the server file URL of the avatar. "picture_local" is
     * the path of that URL's file in the unlimited disc cache, or JSON null when there is no URL
     * or no cached file.
     */
    protected static JSONObject getUserJson(DUserModel userModel) throws Exception {
        JSONObject info = new JSONObject();
        String pictureUrl = HttpRequestClient.getFileUrl(userModel.getAvatar());
        info.put("loginId", userModel.getLoginId());
        info.put("userId", userModel.getUserId());
        info.put("userName", userModel.getName());
        info.put("telephone", userModel.getMobile());
        info.put("orgId", userModel.getOrgId());
        info.put("orgName", userModel.getOrgName());
        info.put("email", userModel.getEmail());
        info.put("picture", HttpRequestClient.getFileUrl(userModel.getAvatar()));
        // JSONObject.NULL keeps the key present with a null value; putting a Java null would
        // remove the key from an org.json object.
        if (TextUtils.isEmpty(pictureUrl))
            info.put("picture_local", JSONObject.NULL);
        else {
            File file = DirectoryUtil.UNLIMITED_DISC_CACHE.get(pictureUrl);
            if (file != null) {
                info.put("picture_local", file.getPath());
            } else {
                info.put("picture_local", JSONObject.NULL);
            }
        }
        return info;
    }

    /**
     * Builds one unit's JSON, with its member, child user and child unit counts read from the
     * model.
     */
    protected static JSONObject getOrgJson(DOrganizationModel organizationModel) throws Exception {
        JSONObject info = new JSONObject();
        info.put("orgId", organizationModel.getOrgId());
        info.put("orgName", organizationModel.getName());
        info.put("fullName", organizationModel.getFullName());
        info.put("parentId", organizationModel.getParentId());
        info.put("description", organizationModel.getNotes());
        info.put("memberCount", organizationModel.getChildOrgAndUserCount());
        info.put("childUserCount", organizationModel.getChildUserCount());
        info.put("childOrgCount", organizationModel.getChildOrgCount());
        info.put("telephone", organizationModel.getTelephone());
        info.put("email", organizationModel.getEmail());
        return info;
    }

    /**
     * Favorite services as JSON, with the local usage, ordering and id fields removed from each
     * entry.
     */
    protected static JSONArray getFavoriteService() {
        JSONArray jsonArray = new JSONArray();
        for (Model serviceModel : ServiceModel.getFavoriteQuery().execute()) {
            JSONObject jsonObject = serviceModel.toJsonObject();
            jsonObject.remove("usedCount");
            jsonObject.remove("favoriteCount");
            jsonObject.remove("localOrder");
            jsonObject.remove("isAvailable");
            jsonObject.remove("mId");
            jsonObject.remove("lastUsedTime");
            jsonArray.put(jsonObject);
        }

        // Debug logging only; the size line runs an extra count query over all ServiceModel rows
        // on every call.
        LogPrint.debug(TAG, "isWriteDB:" + ServiceModel.isWriteDB);
        LogPrint.debug(TAG, "size:" + new com.activeandroid.query.Select().from(ServiceModel.class).count());
        LogPrint.debug(TAG, "len:" + jsonArray.length());
        return jsonArray;
    }
    /**
     * The JSON text of getFavoriteService(). Like the key-named methods below, it takes no
     * parameters.
     */
    private String GetFavoriteService(){
        return getFavoriteService().toString();
    }

    // The data calls by key, with their arguments from the action's parameters.
    private JSONObject getDeptInfoByOrgId() throws Exception {
        return getDeptInfoByOrgId(params.getProperty("orgId"));
    }

    private JSONObject getChildListByOrgId() throws Exception {
        // pageNum defaults to 0 and pageSize to -1 (unpaged). A non-numeric value makes parseInt
        // throw out of invoke.
        return getChildListByOrgId(params.getProperty("orgId"), Integer.parseInt(params.getProperty("pageNum", "0")), Integer.parseInt(params.getProperty("pageSize", "-1")));
    }

    private JSONObject getUserListByOrgId() throws Exception {
        // isChildInclude is true only for the exact value "1"; a missing parameter counts as "0".
        return getUserListByOrgId(params.getProperty("orgId"), "1".equals(params.getProperty("isChildInclude", "0")),
                Integer.parseInt(params.getProperty("pageNum", "0")), Integer.parseInt(params.getProperty("pageSize", "-1")));
    }

    /**
     * Fetches an account asynchronously and hands it to action, or hands null when anything fails
     * after the request starts.
     */
    public static void loadAccountById(String accountId, Method.Action1<DAccountModel> action) {
        try {
            JSONObject params = new JSONObject();
            params.put("terminalType", 1);
            params.put("accountId", accountId);
            // action receives null on an HTTP failure, when isS() is false, or on any parse error,
            // so callers must handle a null account.
            HttpRequestClient.HttpRequestClientAsyncTask asyncTask = new HttpRequestClient.HttpRequestClientAsyncTask("odata/getServiceNo?$format=json", HttpRequest.HttpType.POST, params) {
                @Override
                public void handleSuccess(JSONObject json) {
                    super.handleSuccess(json);
                    try {
                        // The result sits under getServiceNo as a string that DataResult parses. A
                        // false isS() throws getM(), and the catch below then passes null.
                        DataResult<JSONObject> dataResult = new DataResult<>(json.getString("getServiceNo"));
                        if (!dataResult.isS())
                            throw new Exception(dataResult.getM());
                        JSONObject results = dataResult.getR();
                        DAccountModel accountModel = GsonFactory.getGson().fromJson(results.toString(), DAccountModel.class);
                        action.invoke(accountModel);
                    } catch (Exception e) {
                        e.printStackTrace();
                        action.invoke(null);
                    }
                }

                @Override
                public void handleFail(Exception e) {
                    super.handleFail(e);
                    action.invoke(null);

                }
            };
            asyncTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking form of loadAccountById with the same request. Failures throw; a missing result
     * throws with the localized update_fail text; the account is saved locally before it is
     * returned.
     */
    public static DAccountModel getAccountById(String accountId) throws Exception {
        JSONObject params = new JSONObject();
        params.put("terminalType", 1);
        params.put("accountId", accountId);
        JSONObject json = HttpRequestClient.doRequest("odata/getServiceNo?$format=json", HttpRequest.HttpType.POST, params, null);
        DataResult<JSONObject> dataResult = new DataResult<>(json.getString("getServiceNo"));
        if (!dataResult.isS())
            throw new Exception(dataResult.getM());
        JSONObject results = dataResult.getR();
        if (results == null) {
            throw new Exception(UITools.getLocaleTextResource(R.string.update_fail));
        }
        DAccountModel accountModel = GsonFactory.getGson().fromJson(results.toString(), DAccountModel.class);
        accountModel.save();
        return accountModel;
    }
}
