/*
 * Represents a user row stored through DBFlow and builds the queries used to list, search and look
 * up users by company, friendship, mark or organisation. The static query builders return an
 * unfinished Where<DUserModel>, and callers add conditions or run it; getDefaultQuery sets the
 * shared sort order and search rules that most of the others build on. The current company code
 * comes from SharedPrefManager, and the login user comes from a supplier set once through
 * setLoginUserFunc. Instances also read organisation, enterprise and interaction-node records, and
 * cache the organisation names they look up. Extension attributes live in the extraData JSON and
 * are matched against EntityFieldModel definitions for the "user" entity.
 */
package com.quaviro.sled.model;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.dao.R;
import com.quaviro.sled.db.SqlUtils;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.raizlabs.android.dbflow.annotation.Index;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Join;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.StringSelect;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.container.JSONModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DUserModel extends BaseModel implements Serializable {

    /**
     * Names that getExtendFields removes from the extension field list. They are matched against
     * EntityFieldModel names with ArrayUtil.indexOf, so the case must match exactly.
     */
    public static final String[] BASE_FIELD = { "name", "picture", "secretLevel" };

    public static final int SECRET_LEVEL_PUBLIC = 0;  // 公开
    public static final int SECRET_LEVEL_AUTHORITY = 1;  // 等级权限
    public static final int SECRET_LEVEL_PRIVATE = 2;  // 私密

    /**
     * isOnlineAccount compares this with the type of the stored row, not the type held by the
     * instance it is given.
     */
    public static final int ONLINE_ACCOUNT_TYPE = 4;//在线账号标记

    /**
     * Replaces any earlier supplier. Until this is called, getLoginUser returns null.
     */
    public static void setLoginUserFunc(Method.Func<DUserModel> getLoginUserFunc) {
        DUserModel.getLoginUserFunc = getLoginUserFunc;
    }

    /**
     * Static and shared by every instance. getLoginUser calls it on each request and does not
     * cache its result.
     */
    protected static Method.Func<DUserModel> getLoginUserFunc;

    /**
     * Returns null when no supplier is set. Otherwise it returns whatever the supplier gives back
     * on this call, which may also be null.
     */
    public static DUserModel getLoginUser() {
        if (getLoginUserFunc == null) return null;
        return getLoginUserFunc.invoke();
    }


    /**
     * The lookup is on the primary key, so at most one row can match. querySingle gives null when
     * the user is not stored locally.
     */
    public static DUserModel getUserById(String userId) {
        return new Select().from(DUserModel.class).where(DUserModel_Table.userId.eq(userId)).querySingle();
    }

    /**
     * Starts from the column values given by toJSON and copies each extraData key on top of them.
     * An extra key with the same name as a column replaces that column's value. If an exception is
     * thrown, it is printed and the keys copied so far are returned.
     */
    public JSONObject flatProperties()
    {
        JSONObject result = toJSON();
        try {
            JSONObject extra = getExtraData();
            if (extra != null) {
                Iterator<String> keys = extra.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key , extra.get(key));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Binds this model into ContentValues through the generated adapter. Each column value is then
     * read by its cursor key and stored under its container key, so the JSON keys follow the
     * column properties and not the raw table column names.
     */
    public JSONObject toJSON() {
        JSONModel jsonModel = new JSONModel(getClass());

        ContentValues cv = new ContentValues();
        jsonModel.getModelAdapter().bindToContentValues(cv, this);

        List<IProperty> list = Arrays.asList(DUserModel_Table.getAllColumnProperties());
        for (IProperty property : list) {
            String key = property.getContainerKey();
            Object value = cv.get(property.getCursorKey());
            jsonModel.put(key, value);
        }

        return (JSONObject) jsonModel.getData();
    }

    /**
     * Hidden users are excluded on this path.
     */
    public static Where<DUserModel> getDefaultQuery(String where)
    {
        return getDefaultQuery(where , true);
    }

    /**
     * Sorts ascending by orderNo, then namePinYin, then name. When the search text is not blank,
     * the query keeps rows whose loginId, name or keyword is LIKE the formatted text. These three
     * tests are ORed inside one group, and the group is ANDed with the hidden filter.
     */
    public static Where<DUserModel> getDefaultQuery(String where , boolean excludeHidden)
    {
        Where<DUserModel> query = new Select().from(DUserModel.class)
                .orderBy(DUserModel_Table.orderNo, true)
                .orderBy(DUserModel_Table.namePinYin, true)
                .orderBy(DUserModel_Table.name, true);
        if(excludeHidden)
            query.and(DUserModel_Table.isHidden.eq(false));
        if (!StringUtil.isNullOrWhiteSpace(where)) {
            String likeValue = SqlUtils.formatFuzzySearch(where);
            ConditionGroup searchConditionGroup = ConditionGroup.clause();
            searchConditionGroup.or(DUserModel_Table.loginId.like(likeValue));
            searchConditionGroup.or(DUserModel_Table.name.like(likeValue));
            searchConditionGroup.or(DUserModel_Table.keyword.like(likeValue));

            searchConditionGroup.separator(null);
            query.and(searchConditionGroup);
        }
        return query;
    }
    /**
     * Same as getDefaultQuery with hidden users excluded, and narrowed to rows whose eCode equals
     * the company code stored for this app. An eCode held on a user object is not used.
     */
    public static Where<DUserModel> getSelfCompanyQuery(String where)
    {
        Where<DUserModel> query = getDefaultQuery(where);

        query.and(DUserModel_Table.eCode.eq(
                SharedPrefManager.getInstance(BaseApplication.Instance).getECode()));
        return query;
    }

    /**
     * Hidden rows are not filtered here at first. Instead the query keeps (own company AND not
     * hidden) OR isFriend. So a hidden friend from another company is listed, while a hidden
     * colleague who is not a friend is left out.
     */
    public static Where<DUserModel> getFriendOrSelfCompanyQuery(String where)
    {
        Where<DUserModel> query = getDefaultQuery(where , false);

        ConditionGroup conditionGroup = ConditionGroup.clause();
        ConditionGroup selfCompanyConditionGroup = ConditionGroup.clause();
        selfCompanyConditionGroup.and(DUserModel_Table.eCode.eq(
                SharedPrefManager.getInstance(BaseApplication.Instance).getECode()));
        selfCompanyConditionGroup.and(DUserModel_Table.isHidden.eq(false));
        conditionGroup.or(selfCompanyConditionGroup);
        conditionGroup.or(DUserModel_Table.isFriend.eq(true));

        query.and(conditionGroup);
        return query;
    }

    /**
     * Passes false so that hidden users who are marked are still returned.
     */
    public static Where<DUserModel> getMarkedQuery(String where)
    {
        Where<DUserModel> query = getDefaultQuery(where , false);

        query.and(DUserModel_Table.isMarked.eq(true));
        return query;
    }

    /**
     * Passes false so that hidden friends are still returned.
     */
    public static Where<DUserModel> getFriendQuery(String where)
    {
        Where<DUserModel> query = getDefaultQuery(where , false);

        query.and(DUserModel_Table.isFriend.eq(true));
        return query;
    }

    /**
     * Selects only the user alias columns and LEFT OUTER JOINs the relation table on userId. A
     * user with three relation rows therefore appears three times, and a user with none appears
     * once. Unlike getDefaultQuery, there is no hidden filter, and the search text is matched only
     * against name and keyword, not loginId.
     */
    public static Where<DUserModel> getUserOrganQuery(String where, NameAlias userAlias, NameAlias userOrgRelaAlias)
    {
        Where<DUserModel> query = new StringSelect(userAlias.getAliasName() + ".*")
                .from(DUserModel.class)
                .as(userAlias.getAliasName())
                .join(DUserOrgRelationModel.class, Join.JoinType.LEFT_OUTER)
                .as(userOrgRelaAlias.getAliasName())
                .on(DUserModel_Table.userId.withTable(userAlias)
                        .eq(DUserOrgRelationModel_Table.userId.withTable(userOrgRelaAlias)))
                .orderBy(DUserModel_Table.orderNo.withTable(userAlias), true)
                .orderBy(DUserModel_Table.namePinYin.withTable(userAlias), true)
                .orderBy(DUserModel_Table.name.withTable(userAlias), true);

        andSearch(query, where, userAlias);
        return query;
    }

    /** Narrows a query on the user alias to names or keywords like the search text, if there is one. */
    private static void andSearch(Where<DUserModel> query, String where, NameAlias userAlias) {
        if (!StringUtil.isNullOrWhiteSpace(where)) {
            String likeValue = SqlUtils.formatFuzzySearch(where);
            ConditionGroup searchConditionGroup = ConditionGroup.clause();
            searchConditionGroup.or(DUserModel_Table.name.withTable(userAlias).like(likeValue));
            searchConditionGroup.or(DUserModel_Table.keyword.withTable(userAlias).like(likeValue));
            // ANDing the group means the search can only narrow what the query already selects.
            query.and(searchConditionGroup);
        }
    }
    /**
     * With an empty orgId, this returns users whose own orgId column is null, and the relation
     * table and the search text are not used. Otherwise the users related to orgId are chosen
     * either by an id list or by the join query, depending on how many there are.
     */
    public static Where<DUserModel> getUserQueryByOrgId(String where, NameAlias userAlias,
                                                        NameAlias userOrgRelaAlias, String orgId)
    {
        Where<DUserModel> query;
        if (TextUtils.isEmpty(orgId))
        {
            query = new Select().from(DUserModel.class).as(userAlias.getAliasName())
                    .orderBy(DUserModel_Table.orderNo, true)
                    .orderBy(DUserModel_Table.namePinYin, true)
                    .orderBy(DUserModel_Table.name, true)
                    .and(DUserModel_Table.orgId.isNull());
        }
        else
        {
            List<String> ids = null;
            // Counted on the relation table for this organisation only, before any search text is
            // applied.
            long userCount = DUserOrgRelationModel.getUserCount(orgId);

            // Fewer than 500 related users are matched through an IN list of their ids. At 500 or
            // more, or when the list comes back empty, the join query with an orgId filter is used
            // instead. Both paths apply the search text.
            if (userCount < 500) {
                ids = DUserOrgRelationModel.getUserIds(orgId);
            }
            if (ids != null && ids.isEmpty() == false)
            {
                query = new Select().from(DUserModel.class).as(userAlias.getAliasName())
                        .where(DUserModel_Table.userId.withTable(userAlias).in(ids))
                        .orderBy(DUserModel_Table.orderNo, true)
                        .orderBy(DUserModel_Table.namePinYin, true)
                        .orderBy(DUserModel_Table.name, true);
                andSearch(query, where, userAlias);
            }
            else
            {
                query = getUserOrganQuery(where, userAlias, userOrgRelaAlias);
                // The equality test on the joined relation column removes the rows that the outer
                // join added for users with no relation, so only related users remain.
                query.and(DUserOrgRelationModel_Table.orgId.withTable(userOrgRelaAlias).eq(orgId));
            }
        }
        return query;
    }

    /**
     * 从DUserModel的extraData扩展字段里查找该keyword对应人员，该方法仅支持单独的value搜索key
     * @param keyword  查找的人员的扩展属性值
     */
    public static List<DUserModel> getByExtraData(String keyword) {
        // A null field list lets a value under any key count as a match.
        return getByExtraData(keyword, null);
    }

    /**
     * @param keyword 查找的人员的扩展属性值
     * @param searchFields 需要检索的扩展字段key, 例如 vipAccountNo|ssoAccountNo
     */
    public static List<DUserModel> getByExtraData(String keyword, List<String> searchFields) {
        List<DUserModel> userModels = new ArrayList<>();
        try {
            // A null or blank keyword gives null rather than an empty list, so callers must check
            // for null.
            if (keyword == null || TextUtils.isEmpty(keyword.trim())) {
                return null;
            }
            // The LIKE on the stored extraData text is only a coarse filter. It also matches keys
            // and partial values, which the loop below removes.
            List<DUserModel> tempUserModels = new Select().from(DUserModel.class)
                    .where(DUserModel_Table.extraData.like("%" + keyword + "%"))
                    .queryList();
            if (tempUserModels == null || tempUserModels.isEmpty()) {
                // An empty query result is returned as it is, before the exact-match pass.
                return tempUserModels;
            }

            // 初步筛选之后再二次筛选，只保留值与keyword全等的情况
            for(DUserModel userModel : tempUserModels) {
                JSONObject object = userModel.getExtraData();
                if (object == null) {
                    continue;
                }
                Iterator<String> keys = object.keys();
                while(keys != null && keys.hasNext()) {
                    String key = keys.next();
                    Object value = object.get(key);
                    // Only a String value equal to the keyword matches, so a numeric 123 does not
                    // match "123". For example, with extraData
                    // {"vipAccountNo":"A1","ssoAccountNo":"A12"} and keyword "A1", the LIKE
                    // matches, the loop finds vipAccountNo, and the user is kept unless
                    // searchFields lacks that key.
                    if (keyword.equals(value)) {
                        if (searchFields == null || searchFields.isEmpty()) {
                            userModels.add(userModel);
                            // Breaking after the first matching key adds each user at most once.
                            break;
                        } else if (searchFields.contains(key)) { // 扩展字段被检索时，加入返回列表中
                            userModels.add(userModel);
                            break;
                        }
                    }
                }
            }
        } catch( Exception e) {
            // After a failure, the users already collected are returned.
            e.printStackTrace();
        }
        return userModels;
    }

    /**
     * Matches on the user's own orgId column, not the relation table, and inherits both the
     * company filter and the hidden filter from getSelfCompanyQuery.
     */
    public static Where<DUserModel> getUserQueryByOrgId(String where, String orgId)
    {
        Where<DUserModel> query = getSelfCompanyQuery(where);
        if (TextUtils.isEmpty(orgId))
        {
            query.and(DUserModel_Table.orgId.isNull());
        }
        else
        {
            query.and(DUserModel_Table.orgId.eq(orgId));
        }
        return query;
    }

    /**
     * Maps userId to name for users who are not hidden. Rows with a null id or name are skipped.
     * Because userId is the primary key, no entry can be overwritten by a duplicate.
     */
    public static Map<String , String> getAllNames()
    {
        Map<String , String> result = new HashMap<>();

        // Only the userId and name columns are selected, so the other fields of the models read
        // here keep their default values.
        Where<DUserModel> query = new Select(DUserModel_Table.userId, DUserModel_Table.name)
                .from(DUserModel.class).where();
        query.and(DUserModel_Table.isHidden.eq(false));
        for(DUserModel m : query.queryList())
        {
            if (m.getUserId() == null || m.getName() == null) continue;
            result.put(m.getUserId() , m.getName());
        }
        return result;
    }

    public static boolean isFriend(String targetUserId)
    {
        // Returns false both when the user is not stored locally and when the stored row is not a
        // friend.
        DUserModel userModel = getUserById(targetUserId);
        if (userModel == null) return false;
        return userModel.isFriend();
    }

    /**
     * Every single-user lookup in this class filters on this key.
     */
    @PrimaryKey
    @Index
    private String userId;
    private String loginId;
    private String orgId;
    private String avatar;
    private String name;
    private String telephone;
    private String mobile;
    private String email;
    /**
     * Compared with the company code in SharedPrefManager by the company queries and by
     * isSameCompany.
     */
    private String eCode;
    /**
     * New instances start enabled and visible, until a setter or a stored row changes them.
     */
    private boolean isEnable = true;
    private boolean isVisible = true;
    private boolean isDeleted;
    /**
     * Second sort key in every query built here, after orderNo.
     */
    private String namePinYin;
    private String eName;
    private int type;//用户类型，4:在线账号
    private String postDescription;
    private String identityNum;

    private int orderNo;
    /**
     * Matched by the fuzzy search of the query builders.
     */
    private String keyword;
    /**
     * Transient, so Java serialization skips it and a deserialized copy has null extraData. The
     * extra-data getters then return null.
     */
    private transient JSONObject extraData;
    private Date lastUpdatedDate;
    private Date lastUpdatedDateOnServer;
    private int secretLevel;
    private String comment;
    private boolean isHidden;  // 该用户是否被隐藏
    private boolean isMarked;  // 该用户是否被标记

    /**
     * Read by getFriendQuery, getFriendOrSelfCompanyQuery and isFriend(String).
     */
    private boolean isFriend;

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    protected boolean isChecked;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The URI is built from the class and the current userId, so userId should be set before this
     * is called.
     */
    public Uri createContentProviderUri() {
        return ContentProvider.createDUri(DUserModel.class, getUserId());
    }

    protected String orgName;
    /**
     * The name is looked up once and cached on the instance. A missing organisation returns null
     * without caching, so the lookup repeats next time. setOrgId does not clear a name already
     * cached.
     */
    public String getOrgName()
    {
        if (orgName == null)
        {
            if (TextUtils.isEmpty(orgId)) return null;
            DOrganizationModel orgModel = DOrganizationModel.getById(orgId);
            if (orgModel == null) return null;
            orgName = orgModel.getName();
        }
        return orgName;
    }

    protected String organFullName;
    /**
     * Computed once by EntityFieldModel.getFullOrganPath and kept; a null result is recomputed on
     * the next call.
     */
    public String getOrganFullName()
    {
        if (organFullName == null) {
            organFullName = EntityFieldModel.getFullOrganPath(this);
        }
        return organFullName;
    }

    /**
     * 获取所属部门及其上级中的分支机构，上级在前
     */
    public List<DOrganizationModel> getBranchOrgans()
    {
        ArrayList<DOrganizationModel> branchOrgans = new ArrayList<>();

        // Walks parentId links until one is empty or not found. The user's own organisation, when
        // found, is always the first entry added. Ancestors are added only when isBranch and not
        // already listed. Inserting at index 0 leaves the topmost ancestor first.
        DOrganizationModel orgModel = DOrganizationModel.getById(orgId);

        if (orgModel != null) branchOrgans.add(0, orgModel);

        while (orgModel != null) {

            if (TextUtils.isEmpty(orgModel.getParentId())) {
                orgModel = null;
            } else {
                orgModel = DOrganizationModel.getById(orgModel.getParentId());
            }
            // For example, a user in D whose parents are B (branch), C (not a branch) and A
            // (branch) gets [D], then [B, D], C is skipped, and the result is [A, B, D].
            if (orgModel != null && orgModel.isBranch() && !branchOrgans.contains(orgModel)) {
                branchOrgans.add(0, orgModel);
            }
        }
        return branchOrgans;
    }

    /**
     * 判断该人员所在的任一部门是否属于某个组织机构（含下级）
     * @param orgId 组织机构ID
     * @return 是否关联
     */
    public static boolean isIncludeOrganRecursive(DUserModel userModel, String orgId) {
        boolean isInclude = false;
        // Checks the user's relation rows, not the orgId field, and returns true on the first
        // relation inside orgId or below it. A user with no relations gives false.
        List<DUserOrgRelationModel> relas = DUserOrgRelationModel.getByUserId(userModel.getUserId());
        for(DUserOrgRelationModel rela : relas) {
            if (DOrganizationModel.isIncludeOrganRecursive(rela.getOrgId(), orgId)) {
                isInclude = true;
                break;
            }
        }
        return isInclude;
    }

    /**
     * Matches the value against either mobile or telephone. If several rows match, querySingle
     * returns one of them, and no order is set to choose which.
     */
    public static DUserModel getByMobile(String mobile)
    {
        return new Select().from(DUserModel.class)
                .where(DUserModel_Table.mobile.eq(mobile))
                .or(DUserModel_Table.telephone.eq(mobile))
                .querySingle();
    }


    /**
     * Exact match on email; the first matching row is returned.
     */
    public static DUserModel getByEMail(String email)
    {
        return new Select().from(DUserModel.class)
                .where(DUserModel_Table.email.eq(email))
                .querySingle();
    }

    /**
     * Both conditions must hold, so a stored user with another eCode gives null.
     */
    public static DUserModel getByCompany(String eCode, String sID){
        return new Select().from(DUserModel.class)
                .where(DUserModel_Table.eCode.eq(eCode))
                .and(DUserModel_Table.userId.eq(sID))
                .querySingle();
    }

    /**
     * Runs a COUNT query on the primary key, so the result is true only when the row is stored
     * locally.
     */
    public static boolean isExists(String userId) {
        long count = new Select(com.raizlabs.android.dbflow.sql.language.Method.count())
                .from(DUserModel.class)
                .where(DUserModel_Table.userId.eq(userId))
                .count();
        return count > 0;
    }

    /**
     * Exact match on name; with several users of the same name, only one is returned.
     */
    public static DUserModel findUserByName(String name) {
        return new Select().from(DUserModel.class)
                .where(DUserModel_Table.name.eq(name))
                .querySingle();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLoginId()
    {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Scans the keys for one equal to key and returns its value only when that value is a String.
     * A number stored under the key gives null, as does an empty key or missing extra data.
     */
    private String getSomeExtraData(String key)
    {
        if (TextUtils.isEmpty(key)) return null;

        JSONObject object = getExtraData();

        if (object == null) return null;

        try {
            Iterator<String> keys = object.keys();
            while (keys != null && keys.hasNext()) {
                String jsonKey = keys.next();
                Object value = object.get(jsonKey);
                if (key.equals(jsonKey) && value instanceof String) {
                    return (String) value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Read from extraData under the key homeTelephone, not from a column.
     */
    public String getHomeTelephone()
    {
        return getSomeExtraData("homeTelephone");
    }

    public String getMobile2()
    {
        return getSomeExtraData("mobile2");
    }

    public String getMobile3()
    {
        return getSomeExtraData("mobile3");
    }
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public Integer getOrderNo() {
        return orderNo;
    }

    /**
     * The parameter is unboxed into an int, so passing null throws a NullPointerException.
     */
    public void setOrderNo(Integer orderNo) {
        this.orderNo = orderNo;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Returns the held object itself, so changes made to it by a caller change this model's extra
     * data.
     */
    public JSONObject getExtraData() {
        return extraData;
    }

    public void setExtraData(JSONObject extraData) {
        this.extraData = extraData;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public int getSecretLevel() {
        return secretLevel;
    }

    public void setSecretLevel(int secretLevel) {
        this.secretLevel = secretLevel;
    }

    public String getECode()
    {
        return eCode;
    }

    public void setECode(String eCode)
    {
        this.eCode = eCode;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setFriend(boolean friend) {
        isFriend = friend;
    }

    public boolean isDeleted() {
        return isDeleted;
    }
    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getNamePinYin() {
        return namePinYin;
    }

    public void setNamePinYin(String namePinYin) {
        this.namePinYin = namePinYin;
    }

    public String getEName() {
        return eName;
    }

    public void setEName(String eName) {
        this.eName = eName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Falls back to eName when eCode is empty, when no enterprise with that code is stored, or
     * when its name is empty. The enterprise is looked up twice on the found path.
     */
    public String getEFullName(){
        if(TextUtils.isEmpty(eCode) || DEnterpriseModel.getEnterpriseByECode(eCode) == null){
            return eName;
        }else{
            DEnterpriseModel model = DEnterpriseModel.getEnterpriseByECode(eCode);
            if (!TextUtils.isEmpty(model.getName())){
                return model.getName();
            }else{
                return eName;
            }
        }


    }

    /**
     * Follows the same rules as getEFullName, but returns the enterprise short name.
     */
    public String getEShortName(){
        if(TextUtils.isEmpty(eCode) || DEnterpriseModel.getEnterpriseByECode(eCode) == null){
            return eName;
        }else{
            DEnterpriseModel model = DEnterpriseModel.getEnterpriseByECode(eCode);
            if (!TextUtils.isEmpty(model.getShortName())){
                return model.getShortName();
            }else{
                return eName;
            }
        }
    }

    /**
     * Reads the userNum key through JsonUtil; null when there is no extra data.
     */
    public String getUserNum()
    {
        JSONObject extraData = getExtraData();
        if (extraData == null) return null;
        return JsonUtil.getString(extraData, "userNum");
    }

    /**
     * With no stored company code, only an empty otherECode counts as the same. With a stored
     * code, an empty otherECode also counts as the same, and otherwise the codes must be equal.
     * For example, stored "E1" gives true for "", true for "E1" and false for "E2".
     */
    public static boolean isSameCompany(String otherECode)
    {
        String eCode = SharedPrefManager.getInstance(BaseApplication.Instance).getECode();
        if (TextUtils.isEmpty(eCode)) return  TextUtils.isEmpty(otherECode);

        boolean result = true;
        if(!TextUtils.isEmpty(eCode) && !TextUtils.isEmpty(otherECode))
            result &= eCode.equals(otherECode);

        return result;
    }

    public static boolean allUserExist(List<String> userIds)
    {
        // A null or empty list counts as all present.
        if (userIds == null || userIds.isEmpty()) return true;
        return allUserExist(userIds.toArray(new String[0]));
    }

    /**
     * Runs one count query per id and returns false at the first id not stored locally.
     */
    public static boolean allUserExist(String userIds[])
    {
        if (userIds == null || userIds.length == 0) return true;

        for(String userId : userIds)
        {
            if (isExists(userId) == false) return false;
        }
        return true;
    }

    /**
     * Returns the text after the first '@', so "u1@n2" gives "n2" and "u1@" gives an empty string.
     * An id with no '@' gives null, and a null id throws.
     */
    public static String getNodeId(String userId)
    {
        int index = userId.indexOf('@');  //workmateId@nodeId
        if (index == -1) return null;
        return userId.substring(index + 1);
    }

    /**
     * Null when the id has no node part or that node is not stored locally.
     */
    public static String getForeignNodeShortName(String userId) {
        String nodeId = getNodeId(userId);

        String ret = null;
        if (!TextUtils.isEmpty(nodeId)) {
            DInteractionNodeModel nodeModel = DInteractionNodeModel.getById(nodeId);
            if (nodeModel != null) {
                ret = nodeModel.getShortName();
            }
        }
        return ret;
    }

    public static String getForeignCompanyMark(String userId) {
        String ret = getForeignNodeShortName(userId);
        if (TextUtils.isEmpty(ret)) {
            // Used when no node short name is found, including for ids without '@'.
            ret = BaseApplication.getInstanceResources().getString(R.string.short_foreign_company);
        }
        return ret;
    }

    /**
     * Appends the node short name in full-width parentheses; for example, name "Li" with id
     * "u1@n2" and node short name "X" gives "Li（X）". Without a short name, the name is returned
     * unchanged.
     */
    public static String getDisplayName(String name, String userId) {
        String ret = name;
        String foreignNodeShortName = getForeignNodeShortName(userId);
        if (!TextUtils.isEmpty(foreignNodeShortName)) {
            ret = name + "（" + foreignNodeShortName + "）";
        }
        return ret;
    }

    public String getPostDescription() {
        return postDescription;
    }

    public void setPostDescription(String postDescription) {
        this.postDescription = postDescription;
    }

    public Date getLastUpdatedDateOnServer() {
        return lastUpdatedDateOnServer;
    }

    public void setLastUpdatedDateOnServer(Date lastUpdatedDateOnServer) {
        this.lastUpdatedDateOnServer = lastUpdatedDateOnServer;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    public boolean isMarked() {
        return isMarked;
    }

    public void setMarked(boolean marked) {
        isMarked = marked;
    }

    /**
     * 获取需要显示的人员电话列表
     * @param includeInVisible 是否包含被屏蔽（含“***”）的电话字段
     * @return Pair 列表，第一项为扩展字段信息，第二项为字段值
     */
    public List<Pair<EntityFieldModel, String>> getTelList(boolean includeInVisible) {
        List<Pair<EntityFieldModel, String>> result = new ArrayList<>();
        try {
            // Extension values that are kept in extraData are reached through the flattened JSON,
            // along with the column values.
            JSONObject values = flatProperties();
            // The base fields name, picture and secretLevel are never considered, and the result
            // follows the order of this list.
            List<EntityFieldModel> extraFieldList = getExtendFields();
            for(EntityFieldModel entityFieldModel : extraFieldList) {
                String fieldName = entityFieldModel.getName();
                if (!values.has(fieldName)) continue;
                if ("Telephone".equals(entityFieldModel.getFieldType())) {
                    // A non-String value makes this cast throw. The catch below then ends the loop
                    // and returns the entries collected so far.
                    String value = (String) values.get(fieldName);
                    if (!StringUtil.isNullOrWhiteSpace(value)) {
                        // Masked values containing "***" are dropped unless includeInVisible is
                        // true.
                        if (!includeInVisible && value.contains("***")) continue;
                        result.add(new Pair<>(entityFieldModel, value));
                    }
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return result;
    }

    public String getIdentityNum() {
        return identityNum;
    }

    public void setIdentityNum(String identityNum) {
        this.identityNum = identityNum;
    }

    /**
     * Reads the stored row by userId and ignores the type held by the argument. An unsaved
     * instance with type 4 therefore gives false.
     */
    public static boolean isOnlineAccount(DUserModel userModel){
        if(userModel == null || userModel.getUserId() == null){
            return false;
        }
        // True when a row with this userId exists locally and its type is ONLINE_ACCOUNT_TYPE.
        List<DUserModel> dUserModels = new Select().from(DUserModel.class).where(DUserModel_Table.userId.eq(userModel.getUserId())).queryList();
        // userId is the primary key, so the list holds at most one row.
        return dUserModels != null && dUserModels.size() > 0 && dUserModels.get(0).getType() == ONLINE_ACCOUNT_TYPE;
    }

    // #region 扩展字段
    public static List<EntityFieldModel> getAllExtendFields() {
        return new com.activeandroid.query.Select()
                .from(EntityFieldModel.class)
                .where("entityName=?", "user")
                .orderBy("displayOrder asc")
                .execute();
    }
    /**
     * Uses the list chosen by EntityFieldModel.getByEntityName for the "user" entity.
     */
    public static List<EntityFieldModel> getVisibleExtendFields() {
        return EntityFieldModel.getByEntityName("user");
    }
    /**
     * Removes the BASE_FIELD names from the list returned by getVisibleExtendFields, in place and
     * through the iterator, which avoids a ConcurrentModificationException. That list must
     * therefore support removal.
     */
    public static List<EntityFieldModel> getExtendFields() {
        List<EntityFieldModel> fieldList = getVisibleExtendFields();
        Iterator<EntityFieldModel> iterator = fieldList.iterator();
        while(iterator.hasNext()) {
            EntityFieldModel m = iterator.next();
            if (ArrayUtil.indexOf(BASE_FIELD, m.getName()) != -1) {
                iterator.remove();
            }
        }
        return fieldList;
    }
    // #endregion
}
