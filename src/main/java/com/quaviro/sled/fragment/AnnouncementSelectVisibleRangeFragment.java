/*
 * Lets the user choose who can see an announcement: all users, fans, a custom set of users, groups
 * and organizations, or some of their own groups. The choice lives in one
 * SelectVisibleRangeManagers, which arrives in an intent extra and, on confirm, is returned as the
 * activity result under the same key. setSelectViewHolder redraws the four option rows and records
 * the shown option in mLastType. The own-groups option opens a chooser screen for a result, and
 * the custom option opens the contact multi-selector, whose listener writes the picks back into
 * the manager. getSelectParam turns the final choice into request JSON.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.UITools;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnouncementSelectVisibleRangeFragment extends CMBaseFragment implements View.OnClickListener {
    /**
     * Extra key used both for input and result; its value is an ArrayList whose first element is
     * the SelectVisibleRangeManagers.
     */
    public static final String SELECT_PARAM_FLAG = "custom_list_flag";

    /**
     * Type codes kept in SelectVisibleRangeManagers.type and sent as receiveScope by
     * getSelectParam.
     */
    public static final int ALL_THE_USERS_TYPE = 0;
    public static final int FANS_TYPE = 1;
    public static final int CUSTOM_TYPE = 2;
    public static final int YOUR_GROUPS_TYPE = 3;

    /**
     * One holder per option row; only the your-groups and custom holders have split line and name
     * list views.
     */
    ViewHolder mAllTheUsersViewHolder;
    ViewHolder mFansViewHolder;
    ViewHolder mCustomViewHolder;
    ViewHolder mYourGroupsViewHolder;

    /**
     * The option currently shown as checked. It gates confirm validation and decides whether an
     * empty picker result may overwrite the choice. initViews replaces this starting value.
     */
    private int mLastType = FANS_TYPE;
    private SelectVisibleRangeManagers mSelectVisibleRangeManagers;
    /**
     * Passed through unchanged to the own-groups chooser.
     */
    private String mAccountId;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_announcement_select_visible_range_layout, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mFansViewHolder = new ViewHolder(R.id.rl_fans_visible_range, R.id.iv_fans_visible_range);
        mYourGroupsViewHolder = new ViewHolder(R.id.rl_your_groups_visible_range, R.id.iv_your_groups_visible_range,
                R.id.your_groups_list_split_line, R.id.rl_line_your_groups_name_list, R.id.your_groups_visible_range_name_list);
        mAllTheUsersViewHolder = new ViewHolder(R.id.rl_all_the_users_visible_range, R.id.iv_all_the_users_visible_range);
        mCustomViewHolder = new ViewHolder(R.id.rl_custom_visible_range, R.id.iv_custom_visible_range, R.id.split_line_custom,
                R.id.rl_line_custom_name_list, R.id.visible_range_name_list);

        Intent intent = getIntent();
        // Only element 0 is used, and it is cast without a type check; a missing extra leaves the
        // manager null so the default below applies.
        ArrayList list = intent.getParcelableArrayListExtra(SELECT_PARAM_FLAG);
        mAccountId = intent.getStringExtra("account_id_flag");
        if (list != null) {
            mSelectVisibleRangeManagers = (SelectVisibleRangeManagers) list.get(0);
        }
        // With no incoming choice, fans is the default.
        if (mSelectVisibleRangeManagers == null) {
            mSelectVisibleRangeManagers = new SelectVisibleRangeManagers();
            mSelectVisibleRangeManagers.setType(FANS_TYPE);
        }
        // Redraws rows from the incoming type; a type matching no branch (such as the manager's
        // initial -1) only sets mLastType and leaves the rows as laid out.
        setSelectViewHolder(mSelectVisibleRangeManagers.getType());
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        mFansViewHolder.rootView.setOnClickListener(this);
        mYourGroupsViewHolder.rootView.setOnClickListener(this);
        mAllTheUsersViewHolder.rootView.setOnClickListener(this);
        mCustomViewHolder.rootView.setOnClickListener(this);
        // Tapping the shown name list reopens the matching picker so the selection can be edited.
        mCustomViewHolder.nameListView.setOnClickListener(this);
        mYourGroupsViewHolder.nameListView.setOnClickListener(this);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.tv_send_blog_label).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            // Cancel returns no data, so the caller keeps its previous choice.
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.tv_send_blog_label) {

            // Own groups can't be confirmed with no group picked; fans and all users need no
            // picks.
            if (mLastType == YOUR_GROUPS_TYPE && mSelectVisibleRangeManagers != null && (mSelectVisibleRangeManagers.getYourGroups() == null || mSelectVisibleRangeManagers.getYourGroups().isEmpty())) {
                BaseApplication.Instance.postToast(getString2(R.string.select_receivers), Toast.LENGTH_SHORT);
                return;
            }

            // Custom needs a non-empty display name, meaning at least one picked item among orgs,
            // groups and users.
            if (mLastType == CUSTOM_TYPE && mSelectVisibleRangeManagers != null && TextUtils.isEmpty(mSelectVisibleRangeManagers.getDisplayName())) {
                BaseApplication.Instance.postToast(getString2(R.string.select_receivers), Toast.LENGTH_SHORT);
                return;
            }

            Intent intent = new Intent();
            // Wrapped in a one-element list, the same shape initViews reads, so the result can be
            // fed back in next time.
            if (mSelectVisibleRangeManagers != null) {
                ArrayList<SelectVisibleRangeManagers> arrayList = new ArrayList<>();
                arrayList.add(mSelectVisibleRangeManagers);
                intent.putParcelableArrayListExtra(SELECT_PARAM_FLAG, arrayList);
            }
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (v.getId() == mFansViewHolder.rootView.getId()) {
            setSelectViewHolder(FANS_TYPE);
        } else if (v.getId() == mYourGroupsViewHolder.rootView.getId() || v.getId() == mYourGroupsViewHolder.nameListView.getId()) {
            // The current own-groups picks go along as the chooser's initial selection.
            Intent intent = NormalFragmentActivity.makeIntent(getBaseActivity(), AccountYourGroupSelectVisibleRangeChooseFragment.class);
            intent.putExtra(CMBaseFragment.INTENT_TITLE_FLAG, UITools.getLocaleTextResource(R.string.choose_s_your_group));
            intent.putExtra("selected_models", mSelectVisibleRangeManagers.getYourGroups());
            intent.putExtra("account_id_flag", mAccountId);
            // Objects.requireNonNull throws if the fragment has no attached activity.
            startActivityForResult(intent, Objects.requireNonNull(getBaseActivity()).new ActivityResultAction() {
                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            if (resultCode == Activity.RESULT_OK) {
                                ArrayList<SelectorModel> selectorModels = (ArrayList<SelectorModel>) data.getSerializableExtra("selected_models");
                                // An empty pick is ignored unless own groups is already the active
                                // option; in that case it is stored and empties the selection. The
                                // name row is then hidden and confirm is blocked by the check
                                // above.
                                if (selectorModels == null || selectorModels.isEmpty()) {
                                    if (mLastType != YOUR_GROUPS_TYPE) {
                                        return;
                                    }
                                }
                                // Switching to own groups clears the custom lists, so only one
                                // kind of pick is ever held. setSelectViewHolder is called after
                                // the type is set because its own-groups branch reads the display
                                // name.
                                mSelectVisibleRangeManagers.setType(YOUR_GROUPS_TYPE);
                                mSelectVisibleRangeManagers.setOrgs(null);
                                mSelectVisibleRangeManagers.setGroups(null);
                                mSelectVisibleRangeManagers.setUsers(null);
                                mSelectVisibleRangeManagers.setYourGroups(selectorModels);
                                setSelectViewHolder(YOUR_GROUPS_TYPE);
                            }
                        }
                    });
        } else if (v.getId() == mAllTheUsersViewHolder.rootView.getId()) {
            setSelectViewHolder(ALL_THE_USERS_TYPE);
        } else if (v.getId() == mCustomViewHolder.rootView.getId() || v.getId() == mCustomViewHolder.nameListView.getId()) {
            // The data type value is passed as is to the contact API; the title is localized.
            IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
            paramContext.setTitle(UITools.getLocaleTextResource(R.string.select_contact));
            paramContext.setDataType(7);
            paramContext.setHasLatelyChatConversation(true);
            // The current custom picks pre-select the selector; a raw cast bridges the list types.
            if (mSelectVisibleRangeManagers != null) {
                paramContext.setUserSelectedList(mSelectVisibleRangeManagers.getUsers());
                paramContext.setGroupSelectedList((List) mSelectVisibleRangeManagers.getGroups());
                paramContext.setOrganizationSelectedList((List) mSelectVisibleRangeManagers.getOrgs());
            }
            Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(baseActivity,
                    paramContext, new IContactApi.OnMulitSelectedListener() {

                        @Override
                        public boolean onSelected(Activity selectorActivity, IContactApi.MulitSelectedResultContext context) {
                            // An empty pick with custom not active closes the selector and keeps
                            // the previous choice. Otherwise the picks, possibly empty, replace
                            // the selection. Returning true in both cases reports the event as
                            // handled.
                            if ((context.getUserList() != null && !context.getUserList().isEmpty())
                                    || (context.getGroupList() != null && !context.getGroupList().isEmpty()) || (context.getOrganizationList() != null && !context.getOrganizationList().isEmpty())) {
                                //选没选之前都确认
                            } else {
                                if (mLastType != CUSTOM_TYPE) {
                                    selectorActivity.finish();
                                    //选择时没选在确定
                                    return true;
                                }
                            }

                            // Stores the lists from the result context and clears own groups,
                            // mirroring the own-groups path.
                            selectorActivity.finish();
                            mSelectVisibleRangeManagers.setType(CUSTOM_TYPE);
                            mSelectVisibleRangeManagers.setOrgs(context.getOrganizationList());
                            mSelectVisibleRangeManagers.setGroups(context.getGroupList());
                            mSelectVisibleRangeManagers.setUsers(context.getUserList());
                            mSelectVisibleRangeManagers.setYourGroups(null);
                            setSelectViewHolder(CUSTOM_TYPE);
                            return true;
                        }
                    });
            // Started without a request code; the outcome arrives only through the listener above.
            startActivity(intent);
        }
    }

    /**
     * Shows the check mark on exactly one known option and hides the other rows' name lists.
     */
    private void setSelectViewHolder(int type) {
        mLastType = type;
        if (type == FANS_TYPE) {
            mFansViewHolder.imageView.setVisibility(View.VISIBLE);
            mYourGroupsViewHolder.imageView.setVisibility(View.INVISIBLE);
            mAllTheUsersViewHolder.imageView.setVisibility(View.INVISIBLE);
            mCustomViewHolder.imageView.setVisibility(View.INVISIBLE);

            // Fans and all users set the type here and drop every picked list, so switching back
            // to custom or own groups starts from nothing.
            mSelectVisibleRangeManagers.setType(FANS_TYPE);
            mYourGroupsViewHolder.splitLineView.setVisibility(View.GONE);
            mYourGroupsViewHolder.nameListView.setVisibility(View.GONE);
            mCustomViewHolder.splitLineView.setVisibility(View.GONE);
            mCustomViewHolder.nameListView.setVisibility(View.GONE);
            mSelectVisibleRangeManagers.clearSelectData();
        } else if (type == YOUR_GROUPS_TYPE) {
            mFansViewHolder.imageView.setVisibility(View.INVISIBLE);
            mYourGroupsViewHolder.imageView.setVisibility(View.VISIBLE);
            mAllTheUsersViewHolder.imageView.setVisibility(View.INVISIBLE);
            mCustomViewHolder.imageView.setVisibility(View.INVISIBLE);
            mCustomViewHolder.nameListView.setVisibility(View.GONE);
            mCustomViewHolder.splitLineView.setVisibility(View.GONE);
            // The own-groups and custom branches neither set the type nor clear lists; callers set
            // the type first. The name list shows only when getDisplayName is non-empty.
            if (mSelectVisibleRangeManagers == null || TextUtils.isEmpty(mSelectVisibleRangeManagers.getDisplayName())) {
                mYourGroupsViewHolder.splitLineView.setVisibility(View.GONE);
                mYourGroupsViewHolder.nameListView.setVisibility(View.GONE);
            } else {
                mYourGroupsViewHolder.splitLineView.setVisibility(View.VISIBLE);
                mYourGroupsViewHolder.nameListView.setVisibility(View.VISIBLE);
                mYourGroupsViewHolder.nameListTextView.setText(mSelectVisibleRangeManagers.getDisplayName());
            }


        } else if (type == ALL_THE_USERS_TYPE) {
            mFansViewHolder.imageView.setVisibility(View.INVISIBLE);
            mYourGroupsViewHolder.imageView.setVisibility(View.INVISIBLE);
            mAllTheUsersViewHolder.imageView.setVisibility(View.VISIBLE);
            mCustomViewHolder.imageView.setVisibility(View.INVISIBLE);

            // Same reset as fans, under the all-users type.
            mSelectVisibleRangeManagers.setType(ALL_THE_USERS_TYPE);
            mYourGroupsViewHolder.splitLineView.setVisibility(View.GONE);
            mYourGroupsViewHolder.nameListView.setVisibility(View.GONE);
            mCustomViewHolder.splitLineView.setVisibility(View.GONE);
            mCustomViewHolder.nameListView.setVisibility(View.GONE);
            mSelectVisibleRangeManagers.clearSelectData();
        } else if (type == CUSTOM_TYPE) {
            mFansViewHolder.imageView.setVisibility(View.INVISIBLE);
            mYourGroupsViewHolder.imageView.setVisibility(View.INVISIBLE);
            mYourGroupsViewHolder.nameListView.setVisibility(View.GONE);
            mYourGroupsViewHolder.splitLineView.setVisibility(View.GONE);
            mAllTheUsersViewHolder.imageView.setVisibility(View.INVISIBLE);
            mCustomViewHolder.imageView.setVisibility(View.VISIBLE);
            // For example, with users B and C picked, the custom row shows "B、C" under a visible
            // split line.
            if (mSelectVisibleRangeManagers == null || TextUtils.isEmpty(mSelectVisibleRangeManagers.getDisplayName())) {
                mCustomViewHolder.splitLineView.setVisibility(View.GONE);
                mCustomViewHolder.nameListView.setVisibility(View.GONE);
            } else {
                mCustomViewHolder.splitLineView.setVisibility(View.VISIBLE);
                mCustomViewHolder.nameListView.setVisibility(View.VISIBLE);
                mCustomViewHolder.nameListTextView.setText(mSelectVisibleRangeManagers.getDisplayName());
            }
        }
    }

    /**
     * Inner class, so findViewById resolves against this fragment's views.
     */
    private class ViewHolder {
        public View rootView;
        public ImageView imageView;
        public View splitLineView;
        public View nameListView;
        public TextView nameListTextView;

        /**
         * Leaves splitLineView, nameListView and nameListTextView null; setSelectViewHolder
         * touches those only on the your-groups and custom holders.
         */
        public ViewHolder(int rootViewResId, int imageViewResId) {
            rootView = findViewById(rootViewResId);
            imageView = (ImageView) findViewById(imageViewResId);
        }

        public ViewHolder(int rootViewResId, int imageViewResId, int splitLineViewResId,
                          int nameListViewResId, int nameListTextViewResId) {
            rootView = findViewById(rootViewResId);
            imageView = (ImageView) findViewById(imageViewResId);
            splitLineView = findViewById(splitLineViewResId);
            nameListView = findViewById(nameListViewResId);
            nameListTextView = (TextView) findViewById(nameListTextViewResId);
        }
    }

    /**
     * Holds one visibility choice: the type code plus up to four picked lists. getDisplayName
     * gives its on-screen label and getSelectParam gives its request form. It is parcelable so it
     * can travel in intent extras.
     */
    public static class SelectVisibleRangeManagers implements Parcelable {

        private ArrayList<SelectorModel> users;
        private ArrayList<SelectorModel> groups;
        private ArrayList<SelectorModel> orgs;
        private ArrayList<SelectorModel> yourGroups;

        //0 全员可见   1 粉丝可见  2 自定义     3 选中自已组织
        private int type = -1;

        /**
         * Leaves all lists null and type at -1 until setType is called.
         */
        public SelectVisibleRangeManagers() {
        }

        public List<SelectorModel> getUsers() {
            return users;
        }

        /**
         * Stores the given list itself or null; the null branch has the same effect as the plain
         * assignment. The other setters below behave the same way.
         */
        public void setUsers(ArrayList<SelectorModel> users) {
            if (users == null) {
                this.users = null;
                return;
            }
            this.users = users;
        }

        /**
         * 添加显示的名称
         *
         * @return String
         */
        public String getDisplayName() {
            // Fans and all users return a fixed localized label, whatever lists are held.
            if (type == AnnouncementSelectVisibleRangeFragment.FANS_TYPE) {
                return UITools.getLocaleTextResource(R.string.microblog_card_activity_fans_tv);
            } else if (type == AnnouncementSelectVisibleRangeFragment.ALL_THE_USERS_TYPE) {
                return UITools.getLocaleTextResource(R.string.all_the_users);
            }
            // Any other type joins the names in the order orgs, groups, users, own groups, each
            // followed by "、". For example, org A and users B and C give "A、B、C、" before trimming.
            StringBuilder sb = new StringBuilder();
            if (orgs != null) {
                for (int i = 0; i < orgs.size(); i++) {
                    SelectorModel selectorModel = orgs.get(i);
                    sb.append(selectorModel.getName());
                    sb.append("、");
                }
            }
            if (groups != null) {
                for (int i = 0; i < groups.size(); i++) {
                    SelectorModel selectorModel = groups.get(i);
                    sb.append(selectorModel.getName());
                    sb.append("、");
                }
            }
            if (users != null) {
                for (int i = 0; i < users.size(); i++) {
                    SelectorModel selectorModel = users.get(i);
                    sb.append(selectorModel.getName());
                    sb.append("、");
                }
            }
            if (yourGroups != null) {
                for (int i = 0; i < yourGroups.size(); i++) {
                    SelectorModel selectorModel = yourGroups.get(i);
                    sb.append(selectorModel.getName());
                    sb.append("、");
                }
            }
            // Removes the final separator, so "A、B、C、" becomes "A、B、C"; with nothing picked the
            // result is "".
            if (!TextUtils.isEmpty(sb.toString()) && sb.lastIndexOf("、") == sb.length() - 1) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        }

        public void setGroups(ArrayList<SelectorModel> groups) {
            if (groups == null) {
                this.groups = null;
                return;
            }
            this.groups = groups;
        }

        public void setOrgs(ArrayList<SelectorModel> orgs) {
            if (orgs == null) {
                this.orgs = null;
                return;
            }
            this.orgs = orgs;
        }


        public void setYourGroups(ArrayList<SelectorModel> yourGroups) {
            if (yourGroups == null) {
                this.yourGroups = null;
                return;
            }
            this.yourGroups = yourGroups;
        }

        public ArrayList<SelectorModel> getOrgs() {
            return orgs;
        }

        public ArrayList<SelectorModel> getGroups() {
            return groups;
        }

        public ArrayList<SelectorModel> getYourGroups() {
            return yourGroups;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public JSONObject getSelectParam() {
            // Always includes receiveScope equal to type. Fans, all users and any other type get
            // no receivers key.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("receiveScope", type);
                // Own groups adds receivers only when at least one group is picked; each entry
                // uses the fixed account type 9 with the group's id.
                if (type == YOUR_GROUPS_TYPE) {
                    if (yourGroups != null && yourGroups.size() > 0) {
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < yourGroups.size(); i++) {
                            JSONObject ygs = new JSONObject();
                            ygs.put("accountType", 9);
                            ygs.put("accountInstanceId", yourGroups.get(i).getId());
                            jsonArray.put(ygs);
                        }
                        jsonObject.put("receivers", jsonArray);
                    }
                } else if (type == CUSTOM_TYPE) {
                    // Custom always adds receivers, possibly an empty array, ordered users, then
                    // orgs, then groups. For example, type 2 with user u1 and group g1 gives
                    // {"receiveScope":2,"receivers":[{user type,u1},{group type,g1}]}.
                    JSONArray jsonArray = new JSONArray();
                    if (users != null && users.size() > 0) {
                        for (int i = 0; i < users.size(); i++) {
                            JSONObject us = new JSONObject();
                            us.put("accountType", CommonStatic.ACCOUNT_TYPE_USER);
                            us.put("accountInstanceId", users.get(i).getId());
                            jsonArray.put(us);
                        }
                    }
                    if (orgs != null && orgs.size() > 0) {

                        for (int i = 0; i < orgs.size(); i++) {
                            JSONObject os = new JSONObject();
                            os.put("accountType", CommonStatic.ACCOUNT_TYPE_ORG);
                            os.put("accountInstanceId", orgs.get(i).getId());
                            jsonArray.put(os);
                        }
                    }
                    if (groups != null && groups.size() > 0) {
                        for (int i = 0; i < groups.size(); i++) {
                            JSONObject gs = new JSONObject();
                            gs.put("accountType", CommonStatic.ACCOUNT_TYPE_GROUP);
                            gs.put("accountInstanceId", groups.get(i).getId());
                            jsonArray.put(gs);
                        }
                    }
                    jsonObject.put("receivers", jsonArray);
                }
                return jsonObject;
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            // Reached only when building the JSON throws, so callers get null.
            return null;
        }

        /**
         * Required by Parcelable; it rebuilds instances through the protected Parcel constructor.
         */
        public static final Creator<SelectVisibleRangeManagers> CREATOR = new Creator<SelectVisibleRangeManagers>() {
            @Override
            public SelectVisibleRangeManagers createFromParcel(Parcel source) {
                return new SelectVisibleRangeManagers(source);
            }

            @Override
            public SelectVisibleRangeManagers[] newArray(int size) {
                return new SelectVisibleRangeManagers[size];
            }
        };

        /**
         * Reads in the same order writeToParcel writes: users, groups, orgs, own groups, then
         * type. Each field is a freshly allocated list that readList fills, so after a round trip
         * no list field is null.
         */
        protected SelectVisibleRangeManagers(Parcel parcel) {
            users = new ArrayList<>();
            parcel.readList(users, SelectorModel.class.getClassLoader());

            groups = new ArrayList<>();
            parcel.readList(groups, SelectorModel.class.getClassLoader());

            orgs = new ArrayList<>();
            parcel.readList(orgs, SelectorModel.class.getClassLoader());

            yourGroups = new ArrayList<>();
            parcel.readList(yourGroups, SelectorModel.class.getClassLoader());
            type = parcel.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }


        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // The write order must stay in step with the Parcel constructor, or lists and type
            // would be read into the wrong fields.
            parcel.writeList(users);
            parcel.writeList(groups);
            parcel.writeList(orgs);
            parcel.writeList(yourGroups);
            parcel.writeInt(type);
        }

        /**
         * Leaves type untouched; callers set it themselves.
         */
        public void clearSelectData() {
            users = null;
            groups = null;
            orgs = null;
            yourGroups = null;
        }
    }
}
