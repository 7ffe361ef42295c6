/*
 * Declares the contact module's contract: methods that open contact, group, account and bulletin
 * screens or build Intents for them, avatar setters for ImageViews, data sync calls and user
 * lookups, plus the nested types the contact selector exchanges with callers. A caller fills a
 * SelectorParamContext with data-type bit flags, include, ignore and fixed id lists, and a
 * preselected SelectorModel list. It passes that context, with an OnSingleSelectedListener or
 * OnMulitSelectedListener, to a make...SelectorIntent or start...SelectorActivity method, and gets
 * the picks back through the listener. Multi-select results arrive grouped by kind in a
 * MulitSelectedResultContext. The nested classes are concrete with permissive or no-op defaults,
 * so callers subclass them and override only the hooks they need.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.util.Method;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public interface IContactApi {
    public static final int THUMB_AVATAR_SIZE = 150;

    /**
     * Values for SelectorParamContext's protected selectType field, which starts at
     * SELECT_TYPE_DEFAULT. The shown context class has no accessor for that field, so only
     * subclasses or same-package code can change it.
     */
    public static final int SELECT_TYPE_DEFAULT = 0;
    public static final int SELECT_TYPE_EMAIL = 1;
    public static final String SELECT_TYPE_INTENT_FLAG = "select_type_intent_flag";
    //data type 如果有冲突的情况，请在此处做个记录，便于维护
    public static final int DATATYPE_USER = 1;                        //用户
    /**
     * Each data type is a distinct power of two, so several can be packed into one int with |. For
     * example, USER|GROUP is 1|2 = 3, and 3 & DATATYPE_ORGANIZATION (4) is 0, so organizations are
     * excluded. DATATYPE_ALL is 65535, which sets the low 16 bits, so every flag here tests as
     * included. A new type must take the next free bit (16, 32, ...) or its tests will overlap an
     * existing flag.
     */
    public static final int DATATYPE_GROUP = 2;                       //组
    public static final int DATATYPE_ORGANIZATION = 4;                //组织
    public static final int DATATYPE_ACCOUNT = 8;                     //公众号
    //如果需要做按位或运算（假如需要同时选择用户和组及组织）则得到的结果是：DATATYPE_USER|DATATYPE_GROUP|DATATYPE_ORGANIZATION
    //例如：  (dataType & DATATYPE_USER) != 0  表示数据源中包含 DATATYPE_USER 类型 ；  (dataType & DATATYPE_USER) == 0 表示不包含DATATYPE_USER
    public static final int DATATYPE_ALL = 65535;          //全部类型

    /**
     * These modes are plain values, not bit flags: 0 & anything is 0, so compare them with ==.
     * SelectorParamContext starts with GROUP_DATA_MODE_ONLY_IN, not ALL.
     */
    public static final int GROUP_DATA_MODE_ALL = 0;        //返回全部的组数据
    public static final int GROUP_DATA_MODE_ONLY_IN = 1;    //只返回用户所在的组数据
    public static final int GROUP_DATA_MODE_ONLY_PUBLIC = 2;//只返回开放的组数据




    public static final String SELECTOR_DATA = "selectorData";

    /**
     * JSONObject字段  id
     */
    public static final String ID = "id";
    /**
     * JSONObject字段  name
     */
    public static final String NAME = "name";

    /**
     * Only signatures are declared here. The start... methods return void, while the make...
     * methods return an Intent, so with the latter the caller decides when and how the Intent is
     * started.
     */
    public void startAddFriend(Context context);
    public void startFriendApplyList(Context context);
    public void initSettings(DUserModel user, String token);
    /**
     * 启动联系人页面
     * @param context
     */
    public void startContactMainActivity(Context context);
    /**
     * 启动组织名片界面
     * @param context
     * @param organizationId
     */
    public void startContactOrganizationCardActivity(Context context, String organizationId);
    /**
     * Several overload pairs here differ only by a trailing boolean. The value the shorter form
     * implies is up to the implementation, so check it before swapping one call for the other.
     */
    public void startContactOrganizationCardActivity(Context context, String organizationId, boolean remarkEnable);
    public void startContactGroupCardActivity(Context context, String groupId);
    public void startContactGroupCardActivity(Context context, String groupId, boolean remarkEnable);

    /**
     * The ByCode variants take a code string, while startContactAccountCardActivity below takes an
     * id. Both are plain Strings, so passing one where the other is expected still compiles.
     */
    public void startContactAccountCardActivityByCode(Context context, String code);
    public void startContactAccountCardActivityByCode(Context context, String code, boolean isShowToolBar);

    public void startContactAccountCardActivity(Context context, String id);
    public void startContactAccountCardActivity(Context context, String id, boolean isShowUnsubscribe);

    public void startContactAccountListActivity(Context context);//门户——我关注的公众账号列表
    public void startContactAccountAddActivity(Context context);

    /**
     * 启动加入群界面
     * @param context
     */
    public void startContactGroupJoinActivity(Context context);

    public void startContactInviteActivity(Context context);

    public void startFriendUsersActivity(Context context, String title);
    /**
     * 通过用户Id启动用户名片界面
     * @param context
     */
    public void startContactUserCardActivity(Context context, String userId);
    public void startContactUserCardActivity(Context context, String userId, boolean addUserVisible);

    /**
     * Each avatar setter has a String-id form and a model form, so a caller already holding the
     * model need not pass its id. Only setUserPhoto also has an overload with an int cornerSize.
     */
    public void setOrganizationPhoto(ImageView imageView, String organizationId);
    public void setOrganizationPhoto(ImageView imageView, DOrganizationModel organizationModel);
    public void setUserPhoto(ImageView imageView, String userId);
    public void setUserPhoto(ImageView imageView, String userId, int cornerSize);
    public void setUserPhoto(ImageView imageView, DUserModel userModel);
    public void setAccountPhoto(ImageView imageView, String accountId);
    public void setAccountPhoto(ImageView imageView, DAccountModel accountModel);
    public void setGroupPhoto(ImageView imageView, String groupId);
    public void setGroupPhoto(ImageView imageView, DGroupModel groupModel);

    /**
     * Generic avatar entry point keyed by an int dataType plus an id, instead of one method per
     * kind. The four-argument form drops the w and h that the six-argument form and getAvatarUrl
     * take.
     */
    public void setAvatar(ImageView imageView, int dataType, String id, String name, int w, int h);
    public void setAvatar(ImageView imageView, int dataType, String id, String name);
    /**
     * Takes the same (dataType, id) pair as setAvatar and getAvatarUrl, so one key scheme covers
     * loading, URL building and cache removal.
     */
    public void removeImageCache(int dataType, String id);
    public String getAvatarUrl(int dataType, String id, int w, int h);
    public void setSelfAvatar(ImageView imageView);

    /**
     * Declares throws Throwable, so callers must catch Throwable, not just Exception.
     * getEnterpriseByCode below narrows this to Exception.
     */
    public DEnterpriseModel getSelfEnterpriseSync(String enterpriseId)  throws Throwable;

    /**
     * 通过企业代码,邀请码直接加入企业
     * @param context
     * @param enterpriseCode
     * @param groupId
     */
    public void joinGroup(Context context, String enterpriseCode, String groupId);

    /**
     * 根据企业代码获得企业
     * @param enterpriseCode
     * @return
     * @throws Exception
     */
    public DEnterpriseModel getEnterpriseByCode(String enterpriseCode) throws Exception;

    /**
     * 选择器参数
     */
    public static class SelectorParamContext{
        protected String title;
        /**
         * dataType starts as DATATYPE_ALL, so a caller who never sets it gets every kind. Narrow
         * it by OR-ing flags, for example setDataType(DATATYPE_USER | DATATYPE_GROUP) gives 3.
         */
        protected int dataType = DATATYPE_ALL;
        protected int selectType = SELECT_TYPE_DEFAULT;
        protected int groupDataMode = GROUP_DATA_MODE_ONLY_IN;
        protected boolean hasSelfEnterprise = false;
        protected boolean onlySelfEnterpriseUser = false;
        /**
         * The false written here is overwritten by the constructor with the system config value,
         * so the effective default is not false.
         */
        protected boolean isShowDisableUser = false;
        /**
         * hasLatelyChatConversation and checkVisible default to true; the other boolean options
         * default to false, and ignoreFileTransfer gets false as an uninitialised primitive field.
         */
        protected boolean hasLatelyChatConversation = true;
        protected boolean hasLabelSelect = false;
        protected boolean onlyChatEnable = false;
        protected boolean checkVisible = true;
        protected int searchScope = -1;
        protected boolean isAllowEmpty = false;
        protected boolean onlyAtProjectMembers = false;
        protected String idForAtProjectMembers = null;
        protected String jumpToOrgId = null;

        /**
         * selectedList is a single mixed list holding preselected items of every kind. The typed
         * set...SelectedList methods append to it, and the typed getters filter it by
         * SelectorModel.getTalkWithType(), so there is no separate per-kind storage. It stays null
         * until setSelectedList or the first append that adds items.
         */
        protected ArrayList<SelectorModel> selectedList;
        /**
         * The setters store these per-kind id lists as given, with no copy and no null check. The
         * getters return null when a list was never set, so readers must check for null.
         */
        protected ArrayList<String> userInList;
        protected ArrayList<String> groupInList;
        protected ArrayList<String> organizationInList;
        protected ArrayList<String> accountInList;

        protected ArrayList<String> userIgnoreList;
        protected ArrayList<String> groupIgnoreList;
        protected ArrayList<String> organizationIgnoreList;
        protected ArrayList<String> accountIgnoreList;

        protected ArrayList<String> userFixSelectedList;    //固定选择的项目
        protected ArrayList<String> groupFixSelectedList;    //固定选择的项目
        protected ArrayList<String> organizationFixSelectedList;    //固定选择的项目
        protected ArrayList<String> accountFixSelectedList;    //固定选择的项目
        protected List<Map<String, Object>> extraHeadItems;        //额外顶层数据
        protected boolean ignoreFileTransfer;

        /**
         * The show-disabled-user flag is read from SystemConfigModel when the context is built.
         * Each new context reflects the config at that moment, while an older context keeps its
         * value; setShowDisableUser can override it afterwards.
         */
        public SelectorParamContext() {
            isShowDisableUser = SystemConfigModel.isShowDisableUser();
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getDataType() {
            return dataType;
        }

        public void setDataType(int dataType) {
            this.dataType = dataType;
        }

        public int getGroupDataMode() {
            return groupDataMode;
        }

        public void setGroupDataMode(int groupDataMode) {
            this.groupDataMode = groupDataMode;
        }

        public boolean isHasSelfEnterprise() {
            return hasSelfEnterprise;
        }

        public void setHasSelfEnterprise(boolean hasSelfEnterprise) {
            this.hasSelfEnterprise = hasSelfEnterprise;
        }

        public boolean isOnlySelfEnterpriseUser() {
            return onlySelfEnterpriseUser;
        }

        public void setOnlySelfEnterpriseUser(boolean onlySelfEnterpriseUser) {
            this.onlySelfEnterpriseUser = onlySelfEnterpriseUser;
        }

        public boolean isShowDisableUser() {
            return isShowDisableUser;
        }

        public void setShowDisableUser(boolean showDisableUser) {
            isShowDisableUser = showDisableUser;
        }

        public boolean isHasLatelyChatConversation() {
            return hasLatelyChatConversation;
        }

        public void setHasLatelyChatConversation(boolean hasLatelyChatConversation) {
            this.hasLatelyChatConversation = hasLatelyChatConversation;
        }

        public boolean isHasLabelSelect() {
            return hasLabelSelect;
        }

        public void setHasLabelSelect(boolean hasLabelSelect) {
            this.hasLabelSelect = hasLabelSelect;
        }

        public boolean isCheckVisible() {
            return checkVisible;
        }

        public void setCheckVisible(boolean checkVisible) {
            this.checkVisible = checkVisible;
        }

        public int getSearchScope() {
            return searchScope;
        }

        public void setSearchScope(int searchScope) {
            this.searchScope = searchScope;
        }

        public boolean isOnlyChatEnable() {
            return onlyChatEnable;
        }

        public void setOnlyChatEnable(boolean onlyChatEnable) {
            this.onlyChatEnable = onlyChatEnable;
        }

        public boolean isAllowEmpty() {
            return isAllowEmpty;
        }

        public void setAllowEmpty(boolean allowEmpty) {
            isAllowEmpty = allowEmpty;
        }

        public String getJumpToOrgId() {
            return jumpToOrgId;
        }

        public void setJumpToOrgId(String jumpToOrgId) {
            this.jumpToOrgId = jumpToOrgId;
        }

        public ArrayList<SelectorModel> getSelectedList() {
            return selectedList;
        }

        /**
         * Replaces the whole mixed list and keeps the caller's reference. Later typed append calls
         * then write into the caller's own list, and passing null clears every preselection at
         * once.
         */
        public void setSelectedList(ArrayList<SelectorModel> selectedList) {
            this.selectedList = selectedList;
        }

        /**
         * 添加初始已经选择列表(用户)
         * @param userSelectedList
         */
        public void setUserModelSelectedList(List<DUserModel> userSelectedList){
            // Null or empty input is a no-op, so this never creates an empty selectedList. Items
            // are appended, not replaced: calling it twice with the same users adds each user
            // twice.
            if (userSelectedList == null || userSelectedList.isEmpty()) {
                return;
            }

            if (this.selectedList == null) {
                this.selectedList = new ArrayList<>();
            }

            for (DUserModel s : userSelectedList) {
                this.selectedList.add(new SelectorModel(s));
            }
        }

        /**
         * Appends the given SelectorModels as they are, without checking their talk type. A group
         * model passed here is later returned by getGroupSelectedList, not getUserSelectedList. A
         * bare null argument does not compile, because neither this overload nor the
         * ArrayList<String> one is more specific, so cast it.
         */
        public void setUserSelectedList(List<SelectorModel> userSelectedList){
            if (userSelectedList == null || userSelectedList.isEmpty()) {
                return;
            }

            if (this.selectedList == null) {
                this.selectedList = new ArrayList<>();
            }

            for (SelectorModel s : userSelectedList) {
                this.selectedList.add(s);
            }
        }

        /**
         * 已过时
         * @param userSelectedList
         */
        @Deprecated
        public void setUserSelectedList(ArrayList<String> userSelectedList) {
            // Unlike the SelectorModel overloads, this checks only for null, so an empty list
            // still creates an empty selectedList.
            if (userSelectedList == null) {
                return;
            }

            if (this.selectedList == null) {
                this.selectedList = new ArrayList<>();
            }

            for (String id : userSelectedList) {
                // An id with no known user is still preselected: it is wrapped through a
                // placeholder DUserModel that carries only that id.
                DUserModel userModel = DUserModel.getUserById(id);
                if(userModel == null){
                    userModel = new DUserModel();
                    userModel.setUserId(id);
                }

                this.selectedList.add(new SelectorModel(userModel));
            }
        }

        /**
         * 获得初始已经选择列表(用户)
         *
         * @return
         */
        public List<String> getUserSelectedList() {
            // Returns null when nothing at all was preselected, but an empty list when items exist
            // and none has the private talk type. For example, a selectedList holding one group
            // model gives [], so callers must handle both cases. Only ids are returned, and null
            // entries are skipped.
            if (selectedList == null || selectedList.isEmpty()) {
                return null;
            }

            List<String> userSelectedIds = new ArrayList<>();
            for (SelectorModel model : selectedList) {
                if (model != null && model.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_PRIVATE) {
                    userSelectedIds.add(model.getId());
                }
            }

            return userSelectedIds;
        }

        public ArrayList<SelectorModel> getGroupSelectedList() {
            // Unlike the id getters, this returns the SelectorModel entries themselves and never
            // returns null; a new empty list stands for no selection.
            ArrayList<SelectorModel> selects = new ArrayList<>();
            if (selectedList == null || selectedList.isEmpty()) {
                return selects;
            }
            for (SelectorModel s : selectedList) {
                if (s == null)
                    continue;

                if (s.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
                    selects.add(s);
                }
            }
            return selects;
        }

        /**
         * Same append-only, no-type-check behaviour as setUserSelectedList(List), so the lists
         * from all typed setters end up mixed in selectedList.
         */
        public void setGroupSelectedList(List<SelectorModel> groupSelectedList) {
            if (groupSelectedList == null || groupSelectedList.isEmpty()) {
                return;
            }

            if (this.selectedList == null) {
                this.selectedList = new ArrayList<>();
            }

            for (SelectorModel s : groupSelectedList) {
                this.selectedList.add(s);
            }
        }

        /**
         * 已过时
         * @param groupSelectedList
         */
        @Deprecated
        public void setGroupSelectedList(ArrayList<String> groupSelectedList) {
            if (groupSelectedList == null) {
                return;
            }
            if (this.selectedList == null) {
                this.selectedList = new ArrayList<>();
            }
            // Same fallback as the deprecated user form: DGroupModel.getById is tried, and an
            // unknown id becomes a placeholder with only its group id set.
            for (String id : groupSelectedList) {
                DGroupModel groupModel = DGroupModel.getById(id);
                if(groupModel == null){
                    groupModel = new DGroupModel();
                    groupModel.setGroupId(id);
                }
                this.selectedList.add(new SelectorModel(groupModel));
            }
        }

        public void setOrganizationSelectedList(
                List<SelectorModel> organizationSelectedList) {
            if (organizationSelectedList == null || organizationSelectedList.isEmpty()) {
                return;
            }

            if (this.selectedList == null) {
                this.selectedList = new ArrayList<>();
            }

            for (SelectorModel s : organizationSelectedList) {
                this.selectedList.add(s);
            }

        }
        /**
         * 已过时
         * @param organizationSelectedList
         */
        @Deprecated
        public void setOrganizationSelectedList(ArrayList<String> organizationSelectedList) {
            // Only null is rejected here. An empty list still allocates selectedList, and each
            // unresolved id becomes a DOrganizationModel holding just that org id.
            if (organizationSelectedList == null) {
                return;
            }
            if (this.selectedList == null) {
                this.selectedList = new ArrayList<>();
            }
            for (String id : organizationSelectedList) {
                DOrganizationModel organizationModel = DOrganizationModel.getById(id);
                if(organizationModel == null){
                    organizationModel = new DOrganizationModel();
                    organizationModel.setOrgId(id);
                }
                this.selectedList.add(new SelectorModel(organizationModel));
            }
        }

        /**
         * 获得初始已经选择列表(组织)
         * @return
         */
        public List<String> getOrganizationSelectedList() {
            // Same null-versus-empty contract as getUserSelectedList, filtering on
            // TALK_WITH_TYPE_ORG and returning ids only.
            if (selectedList == null || selectedList.isEmpty()) {
                return null;
            }
            List<String> orgSelectedIds = new ArrayList<>();
            for (SelectorModel model : selectedList) {
                if (model != null && model.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ORG) {
                    orgSelectedIds.add(model.getId());
                }
            }
            return orgSelectedIds;
        }

        /**
         * Returns models, never null, like getGroupSelectedList, keeping entries whose talk type
         * is TALK_WITH_TYPE_ACCOUNT.
         */
        public ArrayList<SelectorModel> getAccountSelectedList() {
            ArrayList<SelectorModel> selects = new ArrayList<>();
            if (selectedList == null || selectedList.isEmpty()) {
                return selects;
            }
            for (SelectorModel s : selectedList) {
                if (s.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
                    selects.add(s);
                }
            }
            return selects;
        }

        public void setAccountSelectedList(List<SelectorModel> accountSelectedList) {
            if (accountSelectedList == null || accountSelectedList.isEmpty()) {
                return;
            }

            if (this.selectedList == null) {
                this.selectedList = new ArrayList<>();
            }

            for (SelectorModel s : accountSelectedList) {
                this.selectedList.add(s);
            }
        }
        /**
         * 已过时
         * @param accountSelectedList
         */
        @Deprecated
        public void setAccountSelectedList(ArrayList<String> accountSelectedList) {
            // The deprecated account form follows the same pattern: ids are resolved through
            // DAccountModel.getById, with a placeholder holding only the account id as fallback.
            if (accountSelectedList == null) {
                return;
            }
            if (this.selectedList == null) {
                this.selectedList = new ArrayList<>();
            }
            for (String id : accountSelectedList) {
                DAccountModel accountModel = DAccountModel.getById(id);
                if(accountModel == null){
                    accountModel = new DAccountModel();
                    accountModel.setAccountId(id);
                }
                this.selectedList.add(new SelectorModel(accountModel));
            }
        }

        public ArrayList<String> getUserInList() {
            return userInList;
        }

        public void setUserInList(ArrayList<String> userInList) {
            this.userInList = userInList;
        }

        public ArrayList<String> getGroupInList() {
            return groupInList;
        }

        public void setGroupInList(ArrayList<String> groupInList) {
            this.groupInList = groupInList;
        }

        public ArrayList<String> getOrganizationInList() {
            return organizationInList;
        }

        public void setOrganizationInList(ArrayList<String> organizationInList) {
            this.organizationInList = organizationInList;
        }

        public ArrayList<String> getAccountInList() {
            return accountInList;
        }

        public void setAccountInList(ArrayList<String> accountInList) {
            this.accountInList = accountInList;
        }

        public ArrayList<String> getUserIgnoreList() {
            return userIgnoreList;
        }

        public void setUserIgnoreList(ArrayList<String> userIgnoreList) {
            this.userIgnoreList = userIgnoreList;
        }

        public ArrayList<String> getGroupIgnoreList() {
            return groupIgnoreList;
        }

        public void setGroupIgnoreList(ArrayList<String> groupIgnoreList) {
            this.groupIgnoreList = groupIgnoreList;
        }

        public ArrayList<String> getOrganizationIgnoreList() {
            return organizationIgnoreList;
        }

        public void setOrganizationIgnoreList(
                ArrayList<String> organizationIgnoreList) {
            this.organizationIgnoreList = organizationIgnoreList;
        }

        public ArrayList<String> getAccountIgnoreList() {
            return accountIgnoreList;
        }

        public void setAccountIgnoreList(ArrayList<String> accountIgnoreList) {
            this.accountIgnoreList = accountIgnoreList;
        }


        public ArrayList<String> getUserFixSelectedList() {
            return userFixSelectedList;
        }

        public void setUserFixSelectedList(ArrayList<String> userFixSelectedList) {
            this.userFixSelectedList = userFixSelectedList;
        }

        public ArrayList<String> getGroupFixSelectedList() {
            return groupFixSelectedList;
        }

        public void setGroupFixSelectedList(ArrayList<String> groupFixSelectedList) {
            this.groupFixSelectedList = groupFixSelectedList;
        }

        public ArrayList<String> getOrganizationFixSelectedList() {
            return organizationFixSelectedList;
        }

        public void setOrganizationFixSelectedList(ArrayList<String> organizationFixSelectedList) {
            this.organizationFixSelectedList = organizationFixSelectedList;
        }

        public ArrayList<String> getAccountFixSelectedList() {
            return accountFixSelectedList;
        }

        public void setAccountFixSelectedList(ArrayList<String> accountFixSelectedList) {
            this.accountFixSelectedList = accountFixSelectedList;
        }

        public List<Map<String, Object>> getExtraHeadItems() {
            return extraHeadItems;
        }

        public void setExtraHeadItems(List<Map<String, Object>> extraHeadItems) {
            this.extraHeadItems = extraHeadItems;
        }

        public boolean isOnlyAtProjectMembers() {
            return onlyAtProjectMembers;
        }

        public void setOnlyAtProjectMembers(boolean onlyAtProjectMembers) {
            this.onlyAtProjectMembers = onlyAtProjectMembers;
        }

        public String getIdForAtProjectMembers() {
            return idForAtProjectMembers;
        }

        public void setIdForAtProjectMembers(String idForAtProjectMembers) {
            this.idForAtProjectMembers = idForAtProjectMembers;
        }

        public boolean isIgnoreFileTransfer() {
            return ignoreFileTransfer;
        }

        public void setIgnoreFileTransfer(boolean ignoreFileTransfer) {
            this.ignoreFileTransfer = ignoreFileTransfer;
        }
    }

    /**
     * Base hooks shared by both listener kinds. The defaults let every item be selected, supply no
     * extra view and report item binding as unhandled, so an unmodified listener alters nothing.
     */
    public static class OnSelectedListener {
        /**
         * 根据selectorModel判断是否可以选择
         * @param selectorModel
         * @return
         */
        public boolean canSelect(SelectorModel selectorModel){
            return true;
        }

        public View getExtraView(BaseActivity selectorActivity){
            return null;
        }

        /**
         * 绑定事件 return true 表示数据已经处理
         * @param holder
         * @param itemView
         * @return
         */
        public boolean onBindViewHolder(SelectorModel holder, View itemView){
            return false;
        }
    }

    /**
     * Selection result split into one list per kind plus otherList. Any of these lists may be null
     * when it was never set, so getAllList gives a null-tolerant combined view.
     */
    public static class MulitSelectedResultContext
    {
    	protected ArrayList<SelectorModel> userList;
        protected ArrayList<SelectorModel> groupList;
        protected ArrayList<SelectorModel> organizationList;
        protected ArrayList<SelectorModel> accountList;
        protected ArrayList<SelectorModel> otherList;

		public ArrayList<SelectorModel> getUserList() {
			return userList;
		}

		public void setUserList(ArrayList<SelectorModel> userList) {
			this.userList = userList;
		}

		public ArrayList<SelectorModel> getGroupList() {
			return groupList;
		}

		public void setGroupList(ArrayList<SelectorModel> groupList) {
			this.groupList = groupList;
		}

		public ArrayList<SelectorModel> getOrganizationList() {
			return organizationList;
		}

		public void setOrganizationList(ArrayList<SelectorModel> organizationList) {
			this.organizationList = organizationList;
		}

		public ArrayList<SelectorModel> getAccountList() {
			return accountList;
		}

		public void setAccountList(ArrayList<SelectorModel> accountList) {
			this.accountList = accountList;
		}

		public ArrayList<SelectorModel> getOtherList() {
			return otherList;
		}

		public void setOtherList(ArrayList<SelectorModel> otherList) {
			this.otherList = otherList;
		}

		public ArrayList<SelectorModel> getAllList(){
    		// Builds a fresh list on every call, in the fixed order user, group, organization,
    		// account, other, skipping null lists. For example, two users and one group give [u1,
    		// u2, g1]. Entries are not de-duplicated, and editing the result leaves the per-kind
    		// lists unchanged, though the SelectorModel objects are shared.
    		ArrayList<SelectorModel> resultContexts = new ArrayList<SelectorModel>();
    		if(userList != null)
    			resultContexts.addAll(userList);
    		if(groupList != null)
    			resultContexts.addAll(groupList);
    		if(organizationList != null)
    			resultContexts.addAll(organizationList);
    		if(accountList != null)
    			resultContexts.addAll(accountList);
    		if(otherList != null)
    			resultContexts.addAll(otherList);
    		return resultContexts;
    	}
    }

    /**
     * Adds multi-select hooks to the base listener, and both return false unless overridden.
     * onSelectBefore receives the count already selected, which a subclass can compare against its
     * own limit before accepting the next object.
     */
    public static class OnMulitSelectedListener extends OnSelectedListener
    {
    	/**
         * 多选完成后监听
         * @param selectorActivity
         * @param resultContext 选择结果
         * @return true表示不用内部处理了, false表示内部自动执行默认操作
         */
        public boolean onSelected(Activity selectorActivity, MulitSelectedResultContext resultContext){ return false; }

        /**
         * 选择前的判断
         * @param currentSelectedCount 当前已选择数量
         * @param object
         * @return
         */
        public boolean onSelectBefore(int currentSelectedCount, Object object){ return false; }
    }

    /**
     * 选择监听器
     */
    public static class OnSingleSelectedListener extends OnSelectedListener
    {
        /**
         * Holds the model last passed to onSelected(Activity, SelectorModel) or stored by
         * setSelectorModel; it is null before either runs.
         */
        protected SelectorModel selectorModel;

        /**
         * 单选完成后监听
         * @param selectorActivity
         * @param selectorModel 选择结果
         * @return true表示不用内部处理了, false表示内部自动执行默认操作
         */
        public boolean onSelected(Activity selectorActivity, SelectorModel selectorModel){
            // The model is stored before delegating, so getSelectorModel already returns it inside
            // an override of the four-argument form. The argument must be non-null, because
            // getId() is called on it.
            this.selectorModel = selectorModel;
            // Delegates to the (id, name, raw) overload, so a subclass may override either form.
            // Overriding this form without calling super skips both the store and the delegation.
            return onSelected(selectorActivity, selectorModel.getId(), selectorModel.getName(), selectorModel.getRaw());
        }

        /**
         * 单选完成后监听
         */
        public boolean onSelected(Activity selectorActivity, String id, String name, Object model){ return false; }

        public SelectorModel getSelectorModel() {
            return selectorModel;
        }

        public void setSelectorModel(SelectorModel selectorModel) {
            this.selectorModel = selectorModel;
        }
    }

    /**
     *
     * @param context
     * @param dataType 如果同时包含  DATATYPE_USER 和  DATATYPE_GROUP则表示只能同时选择用户或者组
     * @return
     */
    public Intent makeContact2SingleSelectorIntent(Context context, String title, int dataType, OnSingleSelectedListener selectedListener, ArrayList<String> userInList, ArrayList<String> groupInList, ArrayList<String> organizationInList, ArrayList<String> accountInList);


    public Intent makeProjectMembersSelectorIntent(Context context, String projectId);
    /**
     * 选择+ 高级选项
     * @param context
     * @param paramContext 参数上下文
     * @param selectedListener 选择完成后监听
     * @return
     */
    public Intent makeContact2SingleSelectorIntent(Context context, SelectorParamContext paramContext, OnSingleSelectedListener selectedListener);

    /**
     * 多选 模式     可能跳转到组织选择界面，不建议采用此方式跳转！！！
     * @param context
     * @param title
     * @param dataType
     * @return
     */
    public Intent makeContact2MulitSelectorIntent(Context context, String title, int dataType);
    /**
     * 选择器跳转  可能跳转到组织选择界面，不建议采用此方式跳转！！！
     * @param context
     * @param title
     * @param dataType
     * @param selectedListener
     * @return
     */
    public Intent makeContact2MulitSelectorIntent(Context context, String title, int dataType, OnMulitSelectedListener selectedListener, ArrayList<String> userInList, ArrayList<String> groupInList, ArrayList<String> organizationInList, ArrayList<String> accountInList, ArrayList<String> userIgnoreList, ArrayList<String> groupIgnoreList, ArrayList<String> organizationIgnoreList, ArrayList<String> accountIgnoreList);
    /**
     * 多选 + 高级选项
     * @param context
     * @param paramContext 参数上下文
     * @param selectedListener 选择完成后监听
     * @return
     */
    public Intent makeContact2MulitSelectorIntent(Context context, SelectorParamContext paramContext, OnMulitSelectedListener selectedListener);

    /**
     * 邮件联系人选择Intent
     * @param context
     * @param paramContext
     * @param mulit 多选（结果为"user"列表）
     * @return
     */
    public Intent makeEmailReceiverSelectIntent(Context context, SelectorParamContext paramContext, boolean mulit);

    /**
     * 过渡专用     可能跳转到组织选择界面，不建议采用此方式跳转！！！
     * @param activity
     * @param requestCode
     */
    public void startContact2MulitSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnMulitSelectedListener selectedListener);
    /**
     * The long overloads take the SelectorParamContext lists as positional arguments: four
     * in-lists, then four ignore-lists, each in user, group, organization, account order. All are
     * ArrayList<String>, so swapping two of them compiles silently.
     */
    public void startContact2MulitSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnMulitSelectedListener selectedListener, ArrayList<String> userInList, ArrayList<String> groupInList, ArrayList<String> organizationInList, ArrayList<String> accountInList, ArrayList<String> userIgnoreList, ArrayList<String> groupIgnoreList, ArrayList<String> organizationIgnoreList, ArrayList<String> accountIgnoreList);

    /**
     * The single-select overload takes only the four in-lists, with no ignore-lists, in the same
     * user, group, organization, account order.
     */
    public void startContact2SingleSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnSingleSelectedListener selectedListener, ArrayList<String> userInList, ArrayList<String> groupInList, ArrayList<String> organizationInList, ArrayList<String> accountInList);
    public void startContact2SingleSelectorActivity(Activity activity, int requestCode, String title, int dataType, OnSingleSelectedListener selectedListener);

    /**
     * 邀请进群界面
     * @param context
     * @return
     */
    public Intent makeGroupInviteFragmentIntent(Context context);


    public Intent makeCreateOrJoinCompanyFragmentIntent(Context context);

    public Intent makeEnterpriseInviteFragmentIntent(Context context);

    /**
     * 联系人群列表界面，主界面调用
     * @param context
     * @return
     */
    public Intent makeContactGroupListIntent(Context context);
    public Intent makeContactOrganizationListIntent(Context context);

    /**
     * 同步数据
     * @param completed 完成
     */
    public void syncData(final Method.Action1<String> completed) throws Throwable;
    public void syncData() throws Throwable;

    /**
     * 同步字段数据
     */
    public void syncFieldsData(boolean async) throws Throwable;
    /**
     * 同步组织数据
     */
    public void syncOrganizationData(boolean async) throws Throwable;

    /**
     * 同步用户数据
     */
    public void syncUserData() throws Throwable;

    /**
     * 同步公司好友数据列表(人和组)
     *
     * @param async
     */
    public void syncFriendCompanyData(boolean async) throws Throwable;
    /**
     * 同步组数据
     */
    public void syncGroupData(boolean async) throws Throwable;
    /**
     * This overloads the boolean form, so a call passes either a group id or the async flag.
     * syncAccountData(String) does the same, but it returns the DAccountModel and throws Exception
     * rather than Throwable.
     */
    public void syncGroupData(String groupId) throws Throwable;

    public void syncAccountData(boolean async) throws Throwable;
    public DAccountModel syncAccountData(String accountId) throws  Exception;

    /**
     * 显示用户名片
     *
     * @param context
     * @param user
     */
    public void showUserCardView(Context context, DUserModel user);

    /**
     * 显示用户列表item
     *
     * @param context
     * @param convertView
     * @param userId
     */
    public View getUserListItemView(Context context, View convertView, String userId);

    /**
     * 创建组
     * @param context
     * @param skipAfterCreated
     * @param userProperties
     */
    public void createGroup(Context context, boolean skipAfterCreated, Properties userProperties, final Method.Action1<JSONObject> callback);

    /**
     * Unlike the other make...Intent methods, this returns void and hands the Intent to callback,
     * so the Intent exists only once the callback runs.
     */
    public void makeCreateGroupIntent(Context context, Properties userProperties, final Method.Action1<Intent> callback);

    public void userLoginMark();

    public void intoMain(BaseActivity activity);

    public boolean hasBaseData(String userToken);

    public void resetHasBaseDataFlag(String userToken);

    public void goOnlineServicerChat(Context context);


    public void startBulletinListActivity(Context context, String orgId);
    public void startBulletinDetailActivity(Context context, String msgId);

    public void startChatActivity(BaseActivity context);

    public void startBulletinSendActivity(Context context, String general, final BulletinModel editBulletinModel);

    public Intent makeBulletinEditActivityIntent(Context context, String orgId);
    public Intent makeBulletinSelectorActivityIntent(Context context, String orgId);
    public Intent makeBulletinVoiceActivityIntent(Context context, String orgId, int type);

    public Intent makeOrgBulletinDetailActivityIntent(Context context, String msgId);
    public Intent makeBulletinDetailActivityIntent(Context context, String msgId);
    public Intent makeBulletinPicActivityIntent(Context context, String orgId);

    public Intent makeUserSearchIntent(Context context, String orgId, String keyword);

    public Intent makeContactCompanyGroupListIntent(Context context);

    public Intent makeContactGroupCardActivity(Context context, String groupId, boolean isAllowRemark);

    /**
     * 选择 群/组织下的成员
     * @param context
     * @param typeInfoId
     * @param paramContext
     * @param selectedListener
     */
    public Intent makeContactGroupUserSingleSelectorIntent(Context context, String typeInfoId, SelectorParamContext paramContext, OnSingleSelectedListener selectedListener);
    /**
     * The Group and Organ variants have identical signatures, and typeInfoId is a plain String in
     * both, so passing a group id to the Organ form still compiles.
     */
    public Intent makeContactOrganUserSingleSelectorIntent(Context context, String typeInfoId, SelectorParamContext paramContext, OnSingleSelectedListener selectedListener);

    public Intent makeContactGroupUserMulitSelectorIntent(Context context, String typeInfoId, SelectorParamContext paramContext, OnMulitSelectedListener selectedListener);
    public Intent makeContactOrganUserMulitSelectorIntent(Context context, String typeInfoId, SelectorParamContext paramContext, OnMulitSelectedListener selectedListener);

    public void setChatBackground(
            ImageView bgImageView, Context context, int type, String url,
            boolean isDefaultResource);

    /**
     * 加入人进群
     */
    JSONObject joinGroup(String groupId, List<String> users) throws Throwable;

    /**
     * 更新群成员,参数(groupId为群ID,addUsers为添加的用户ID集合,remvoeUsers为移除的用户ID集合)
     */
    JSONObject updateGroup(String groupId, List<String> addUsers,List<String> remvoeUsers) throws Throwable;

    boolean postUser(DUserModel user, JSONObject linker);

    Observable<DUserModel> getUserByIdRemote(String userId);

    Observable<DUserModel> rxGetUserById(String userId);

    /**
     * This form returns the users directly and throws Throwable on failure. The overload below
     * reports through resultListener or errorListener instead of throwing.
     */
    List<DUserModel> getUsersByIds(List<String> userIds) throws Throwable;

    void getUsersByIds(List<String> userIds, Method.Action1<List<DUserModel>> resultListener, Method.Action1<String> errorListener);

    /**
     * Intent counterpart of startContactUserCardActivity(Context, String, boolean), taking the
     * same three arguments.
     */
    Intent getContactUserCardIntent(Context context, String userId, boolean addUserVisible);
}
