/*
 * Lets the user choose who can see a microblog post: everyone, colleagues, friends, or a custom
 * set of users, groups, organizations and labels. The choice is then either handed back to the
 * caller or saved to the server for an existing post. initViews builds the option rows from XML
 * config and reads the incoming BlogSecuritiesManagers from the intent. In remote mode with a
 * custom scope, it fetches the current members before showing the list. Row clicks update
 * mCurPrivateType and the check marks, and the custom row opens the contact multi-selector, whose
 * result replaces mBlogSecuritiesManagers. The confirm button copies mCurPrivateType into the
 * manager, then either returns it as a one-element list under CUSTOM_LIST_FLAG or calls
 * changeBlogScope.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.BlogServiceV1;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogSecurityModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.LabelModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.BlogEventBus;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.XmlConfig;
import com.quaviro.sled.view.BlogItemView;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.ProgressDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.extension.GsonFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BlogSelectVisibleRangeFragment extends CMBaseFragment implements View.OnClickListener {
    public static final String BLOG_SECURITIES_MANAGERS = "blog_securities_managers";
    /**
     * These type values are sent as blogScopeType by changeBlogScope and drive the check-mark,
     * label and display-name branches below; a type with no branch of its own, such as
     * BLOG_SCOPE_TYPE_PRIVATE, gets the public check mark.
     */
    public static final int BLOG_SCOPE_TYPE_PUBLIC = 1;
    public static final int BLOG_SCOPE_TYPE_WORKMATE = 2;
    public static final int BLOG_SCOPE_TYPE_FRIEND = 3;
    public static final int BLOG_SCOPE_TYPE_CUSTOM = 4;
    public static final int BLOG_SCOPE_TYPE_PRIVATE = 5;
    /**
     * Key for both the incoming list and the returned result; initViews reads the same key, so
     * passing a returned list back in reopens the screen on that choice.
     */
    public static final String CUSTOM_LIST_FLAG = "CUSTOM_LIST_FLAG";
    /**
     * Replaced wholesale when the contact selector returns a selection; stays null when neither
     * intent extra is present.
     */
    private BlogSecuritiesManagers mBlogSecuritiesManagers;//由入参赋值
    private ViewHolder mPublicHolder;
    private ViewHolder mWorkmateHolder;
    private ViewHolder mFriendHolder;
    private ViewHolder mCustomHolder;
    private TextView mVisibleRangeNameListView;
    private View mSplitLineCustomView;
    private View mLineCustomNameListRootView;
    /**
     * The pending choice; it is copied into mBlogSecuritiesManagers only when the confirm button
     * passes its check.
     */
    private int mCurPrivateType = BLOG_SCOPE_TYPE_PUBLIC;
    /**
     * Observer of the custom-member load, kept so a retry or onDestroy can dispose it.
     */
    private DisposableObserver<DataResult2> mSubscription;
    private LoaderView loaderView;
    private View errorLayout;
    private ScrollView scrollView;
    /**true表示需要请求远程数据*/
    private boolean changeVisibleRange;
    /**
     * Observer of the scope-change request, disposed before a new request starts and in onDestroy.
     */
    private DisposableObserver<DataResult2> changeBlogScopeSubscription;
    /**
     * Set from the incoming manager only in remote mode. They stay set after the contact selector
     * swaps in a manager that carries neither, which is why changeBlogScope reads these fields and
     * not the manager.
     */
    private String blogId;
    private String accountId;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.blog_select_visible_range_layout,null);
    }

    @Override
    public void onDestroy() {
        // Both requests are disposed here so their callbacks no longer touch views or finish the
        // screen once the fragment is gone.
        if (mSubscription != null && !mSubscription.isDisposed()) {
            mSubscription.dispose();
        }
        if (changeBlogScopeSubscription != null && !changeBlogScopeSubscription.isDisposed()) {
            changeBlogScopeSubscription.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Must run first: it creates the row holders and the custom-row views that initSelectView,
        // initNoSelectView and setViewHolder use below.
        loadFromExtend(rootView);
        errorLayout = findViewById(R.id.fl_error_layout_blog_select_visible);
        loaderView = (LoaderView) findViewById(R.id.loader_view_blog_select_visible);
        scrollView = (ScrollView) findViewById(R.id.sv_blog_select_visible);
        // Two entry forms: a list under CUSTOM_LIST_FLAG, the shape this screen returns, of which
        // only the first element is used, or a single manager under BLOG_SECURITIES_MANAGERS. Only
        // the list form shows custom members straight from its stored lists; the single form has
        // its lists cleared by initNoSelectView.
        ArrayList<BlogSecuritiesManagers> blogSecurities = getIntent().getParcelableArrayListExtra(CUSTOM_LIST_FLAG);
        if (blogSecurities != null){
            mBlogSecuritiesManagers = blogSecurities.get(0);
            mCurPrivateType = mBlogSecuritiesManagers.getPrivateType();
            if (mBlogSecuritiesManagers.privateType == BLOG_SCOPE_TYPE_CUSTOM){
                initSelectView(mBlogSecuritiesManagers.getDisplayName());
            }else{
                initNoSelectView();
            }
        }else {
            mBlogSecuritiesManagers = getIntent().getParcelableExtra(BLOG_SECURITIES_MANAGERS);
            if (mBlogSecuritiesManagers != null) {
                mCurPrivateType = mBlogSecuritiesManagers.getPrivateType();
            }
            initNoSelectView();
        }

        // Remote mode needs loadRemote plus a non-empty blogId. For a custom scope the loader
        // hides the list until loadCustomList fills the members. It is put in RELOAD status with
        // the loading text, so tapping it while waiting just restarts the load. Other scopes need
        // no members and show the list at once.
        if (mBlogSecuritiesManagers != null && mBlogSecuritiesManagers.isLoadRemote() && !TextUtils.isEmpty(mBlogSecuritiesManagers.getBlogId())){
            changeVisibleRange = true;
            blogId = mBlogSecuritiesManagers.getBlogId();
            accountId = mBlogSecuritiesManagers.getAccountId();
            if (mBlogSecuritiesManagers.getPrivateType() == BLOG_SCOPE_TYPE_CUSTOM){
                showErrorView(LoaderView.Status.RELOAD, UITools.getLocaleTextResource(R.string.loading));
                loadCustomList(blogId);
            }else {
                showContentView();
            }
        }else {
            showContentView();
        }
        // With no incoming manager the type is 0, which falls through to the public check mark.
        setViewHolder(mBlogSecuritiesManagers != null ? mBlogSecuritiesManagers.getPrivateType() : 0);
    }

    /**
     * Hides the option list and shows the loader; an empty or null label falls back to the generic
     * load-failed-tap-to-retry text.
     */
    private void showErrorView(LoaderView.Status status, String label){
        errorLayout.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        loaderView.setStatus(status, TextUtils.isEmpty(label) ? UITools.getLocaleTextResource(R.string.load_failed_please_click_retry) : label);
    }

    private void showContentView(){
        errorLayout.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves exactly one check mark visible among the four rows. Any type without its own branch,
     * for example 0, 1 or 5, checks the public row. Needs all four holders, which loadFromExtend
     * creates even for rows it hides.
     */
    private void setViewHolder( int type){
        if (BLOG_SCOPE_TYPE_WORKMATE == type){
            mPublicHolder.imageView.setVisibility(View.INVISIBLE);
            mWorkmateHolder.imageView.setVisibility(View.VISIBLE);
            mFriendHolder.imageView.setVisibility(View.INVISIBLE);
            mCustomHolder.imageView.setVisibility(View.INVISIBLE);
        }else if (BLOG_SCOPE_TYPE_FRIEND == type){
            mPublicHolder.imageView.setVisibility(View.INVISIBLE);
            mWorkmateHolder.imageView.setVisibility(View.INVISIBLE);
            mFriendHolder.imageView.setVisibility(View.VISIBLE);
            mCustomHolder.imageView.setVisibility(View.INVISIBLE);
        }else if (BLOG_SCOPE_TYPE_CUSTOM == type) {
            mPublicHolder.imageView.setVisibility(View.INVISIBLE);
            mWorkmateHolder.imageView.setVisibility(View.INVISIBLE);
            mFriendHolder.imageView.setVisibility(View.INVISIBLE);
            mCustomHolder.imageView.setVisibility(View.VISIBLE);
        }else {
            mPublicHolder.imageView.setVisibility(View.VISIBLE);
            mWorkmateHolder.imageView.setVisibility(View.INVISIBLE);
            mFriendHolder.imageView.setVisibility(View.INVISIBLE);
            mCustomHolder.imageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.tv_send_blog_label).setOnClickListener(this);
        // The member-name row under the custom option behaves like the custom row itself (see
        // onClick).
        mLineCustomNameListRootView.setOnClickListener(this);
        mPublicHolder.rootView.setOnClickListener(this);
        mWorkmateHolder.rootView.setOnClickListener(this);
        mFriendHolder.rootView.setOnClickListener(this);
        mCustomHolder.rootView.setOnClickListener(this);
        // Retries only in RELOAD status, the status used both while loading and after a failure.
        loaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loaderView.getStatus() != LoaderView.Status.RELOAD) {
                    return;
                }
                loadCustomList(blogId);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Confirm: a custom scope whose member display name is empty, meaning nothing is selected,
        // is refused with a toast and nothing is saved.
        if (R.id.tv_send_blog_label == v.getId()) {
            if (mCurPrivateType == BLOG_SCOPE_TYPE_CUSTOM && TextUtils.isEmpty(mBlogSecuritiesManagers.getDisplayName())){
                Toast.makeText(getBaseActivity(), UITools.getLocaleTextResource(R.string.please_select_at_least_one_contact), Toast.LENGTH_SHORT).show();
                return;
            }
            // The pending type reaches the manager only here, after the check above.
            mBlogSecuritiesManagers.setPrivateType(mCurPrivateType);
            // In remote mode the change is saved to the server, and changeBlogScope closes the
            // screen on success instead of returning a result.
            if (changeVisibleRange){
                changeBlogScope();
                return;
            }
            // The result uses the same one-element list and key that initViews accepts.
            Intent intent = new Intent();
            ArrayList<BlogSecuritiesManagers> list = new ArrayList<>();
            list.add(mBlogSecuritiesManagers);
            intent.putParcelableArrayListExtra(CUSTOM_LIST_FLAG, list);
            setResult(Activity.RESULT_OK, intent);
            getBaseActivity().finish();
        }else if (R.id.btn_back == v.getId()) {
            finish();
        }else if (v.equals(mPublicHolder.rootView)){
            mCurPrivateType = BLOG_SCOPE_TYPE_PUBLIC;
            setViewHolder(BLOG_SCOPE_TYPE_PUBLIC);
            // Choosing a fixed scope clears any custom members, so opening the custom selector
            // afterwards starts with nothing preselected.
            initNoSelectView();
        }else if (v.equals(mWorkmateHolder.rootView)){
            mCurPrivateType = BLOG_SCOPE_TYPE_WORKMATE;
            setViewHolder(BLOG_SCOPE_TYPE_WORKMATE);
            initNoSelectView();
        }else if (v.equals(mFriendHolder.rootView)){
            mCurPrivateType = BLOG_SCOPE_TYPE_FRIEND;
            setViewHolder(BLOG_SCOPE_TYPE_FRIEND);
            initNoSelectView();
        }else if (v.equals(mLineCustomNameListRootView)){
            // performClick routes into the custom branch below, so both rows open the selector.
            mCustomHolder.rootView.performClick();
        }else if (v.equals(mCustomHolder.rootView)){
            // Current members of all four kinds are passed as the preselected list, so the user
            // edits the existing choice rather than starting over.
            IContactApi.SelectorParamContext selectorParamContext = new IContactApi.SelectorParamContext();
            selectorParamContext.setTitle(UITools.getLocaleTextResource(R.string.select_contact));
            selectorParamContext.setDataType(7);
            selectorParamContext.setHasLatelyChatConversation(true);
            selectorParamContext.setHasLabelSelect(true);
            if (mBlogSecuritiesManagers != null) {
                ArrayList<SelectorModel> selectorModelList = new ArrayList<>();
                selectorModelList.addAll(mBlogSecuritiesManagers.getUserSelectorModel());
                selectorModelList.addAll(mBlogSecuritiesManagers.getGroupSelectModel());
                selectorModelList.addAll(mBlogSecuritiesManagers.getOrgSelectModel());
                selectorModelList.addAll(mBlogSecuritiesManagers.getLabelSelectorModel());
                selectorParamContext.setSelectedList(selectorModelList);
            }

            Intent intent =
            ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(baseActivity, selectorParamContext, new IContactApi.OnMulitSelectedListener() {
                // Runs when the selector confirms. An empty selection clears the custom members,
                // hides the member row and closes the selector without switching the pending type
                // to custom. Otherwise a fresh manager is built from the selection.
                @Override
                public boolean onSelected(Activity activity, IContactApi.MulitSelectedResultContext resultContext) {
                    ArrayList<String> list = new ArrayList<>();
                    for (SelectorModel selectorModel : resultContext.getAllList()) {
                        list.add(selectorModel.getName());
                    }
                    if (list.isEmpty()) {
                        initNoSelectView();
                        activity.finish();
                        return true;
                    }
                    try {
                        // Each selector list maps its entries' id and name into BlogSecurityModel:
                        // users, groups and organizations into their own lists, the selector's
                        // other list into labels. Null or empty lists leave that field null, and
                        // the new object carries no blogId, accountId or loadRemote.
                        BlogSecuritiesManagers blogSecuritiesManagers = new BlogSecuritiesManagers();
                        if (resultContext.getUserList()!=null&&resultContext.getUserList().size()>0) {
                            ArrayList<BlogSecurityModel> blogSecurityModels = new ArrayList<>();
                            for(int i=0;i<resultContext.getUserList().size();i++){
                                BlogSecurityModel blogSecurityModel = new BlogSecurityModel();
                                blogSecurityModel.setAccountId(resultContext.getUserList().get(i).getId());
                                blogSecurityModel.setUserName(resultContext.getUserList().get(i).getName());
                                blogSecurityModels.add(blogSecurityModel);
                            }
                            blogSecuritiesManagers.setUsers(blogSecurityModels);
                        }
                        if (resultContext.getGroupList()!=null&&resultContext.getGroupList().size()>0) {
                            ArrayList<BlogSecurityModel> blogSecurityModels = new ArrayList<>();
                            for(int i=0;i<resultContext.getGroupList().size();i++){
                                BlogSecurityModel blogSecurityModel = new BlogSecurityModel();
                                blogSecurityModel.setAccountId(resultContext.getGroupList().get(i).getId());
                                blogSecurityModel.setUserName(resultContext.getGroupList().get(i).getName());
                                blogSecurityModels.add(blogSecurityModel);
                            }
                            blogSecuritiesManagers.setGroups(blogSecurityModels);
                        }
                        if (resultContext.getOrganizationList()!=null&&resultContext.getOrganizationList().size()>0) {
                            ArrayList<BlogSecurityModel> blogSecurityModels = new ArrayList<>();
                            for(int i=0;i<resultContext.getOrganizationList().size();i++){
                                BlogSecurityModel blogSecurityModel = new BlogSecurityModel();
                                blogSecurityModel.setAccountId(resultContext.getOrganizationList().get(i).getId());
                                blogSecurityModel.setUserName(resultContext.getOrganizationList().get(i).getName());
                                blogSecurityModels.add(blogSecurityModel);
                            }
                            blogSecuritiesManagers.setOrgs(blogSecurityModels);
                        }
                        if (resultContext.getOtherList()!=null&&resultContext.getOtherList().size()>0) {
                            ArrayList<BlogSecurityModel> blogSecurityModels = new ArrayList<>();
                            for(int i=0;i<resultContext.getOtherList().size();i++){
                                BlogSecurityModel blogSecurityModel = new BlogSecurityModel();
                                blogSecurityModel.setAccountId(resultContext.getOtherList().get(i).getId());
                                blogSecurityModel.setUserName(resultContext.getOtherList().get(i).getName());
                                blogSecurityModels.add(blogSecurityModel);
                            }
                            blogSecuritiesManagers.setLabel(blogSecurityModels);
                        }
                        ArrayList<BlogSecuritiesManagers> list1 = new ArrayList<>();
                        list1.add(blogSecuritiesManagers);
                        // Custom is set both as the pending choice and on the new manager before
                        // it replaces the old one, so getDisplayName below returns the joined
                        // member names instead of a fixed label.
                        mCurPrivateType = BLOG_SCOPE_TYPE_CUSTOM;
                        blogSecuritiesManagers.setPrivateType(mCurPrivateType);
                        mBlogSecuritiesManagers = blogSecuritiesManagers;
                        String name = blogSecuritiesManagers.getDisplayName();
                        if (TextUtils.isEmpty(name)){
                            initNoSelectView();
                        }else {
                            initSelectView(name);
                        }
                        activity.finish();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            // The selection comes back only through the listener above.
            startActivity(intent);
        }
    }

    /**
     * Drops all four member lists on the current manager and hides the divider and member row.
     * Used when a fixed scope is picked, when the selector returns nothing, and on entry for a
     * non-custom or single-extra manager.
     */
    private void initNoSelectView(){
        if (mBlogSecuritiesManagers != null) {
            mBlogSecuritiesManagers.setGroups(null);
            mBlogSecuritiesManagers.setUsers(null);
            mBlogSecuritiesManagers.setOrgs(null);
            mBlogSecuritiesManagers.setLabel(null);
        }
        mSplitLineCustomView.setVisibility(View.GONE);
        mLineCustomNameListRootView.setVisibility(View.GONE);
    }

    /**
     * Checks the custom row and shows the given names in the member row beneath it.
     */
    private void initSelectView(String name){
        setViewHolder(BLOG_SCOPE_TYPE_CUSTOM);
        mSplitLineCustomView.setVisibility(View.VISIBLE);
        mLineCustomNameListRootView.setVisibility(View.VISIBLE);
        mVisibleRangeNameListView.setText(name);
    }

    /**
     * Fetches the blog's current custom members, fills the manager's four lists with them and
     * shows them. On any failure it leaves the loader in RELOAD for a retry.
     */
    private void loadCustomList(String blogId){
        // Disposes a previous load so at most one is in flight.
        if (mSubscription != null && !mSubscription.isDisposed()) {
            mSubscription.dispose();
        }
        // Work runs on the io scheduler and results arrive on the main thread, since every
        // callback changes views.
        BlogServiceV1.Instance.getBlogSecurities(blogId, "0", "2147483647")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mSubscription = new DisposableObserver<DataResult2>() {
                    @Override
                    public void onNext(DataResult2 dataResult) {
                        LogPrint.debug("");
                        // Each returned map is converted through JSONObject and Gson into
                        // BlogAccountModel and sorted by accountType: 1 users, 2 groups, 3
                        // organizations, 4 labels, the same codes getParams sends. Other types are
                        // dropped, and an entry that fails to convert is printed and skipped so
                        // the rest still load.
                        if (dataResult.isSuccess()) {
                            ArrayList<BlogSecurityModel> userList = new ArrayList<>();
                            ArrayList<BlogSecurityModel> orgList = new ArrayList<>();
                            ArrayList<BlogSecurityModel> groupList = new ArrayList<>();
                            ArrayList<BlogSecurityModel> labelList = new ArrayList<>();
                            List<Map> blogAccountModelList = (List<Map>) dataResult.getData();
                            for (Map blogAccount:blogAccountModelList) {
                                try {
                                    BlogAccountModel blogAccountModel = GsonFactory.getGson().fromJson(new JSONObject(blogAccount).toString(),BlogAccountModel.class);
                                    if (blogAccountModel.getAccountType() == 1) {
                                        userList.add(new BlogSecurityModel(blogId,blogAccountModel.getAccountId(),blogAccountModel.getAccountName()));
                                    } else if (blogAccountModel.getAccountType() == 2) {
                                        groupList.add(new BlogSecurityModel(blogId,blogAccountModel.getAccountId(),blogAccountModel.getAccountName()));
                                    } else if (blogAccountModel.getAccountType() == 3) {
                                        orgList.add(new BlogSecurityModel(blogId,blogAccountModel.getAccountId(),blogAccountModel.getAccountName()));
                                    } else if (blogAccountModel.getAccountType() == 4) {
                                        labelList.add(new BlogSecurityModel(blogId,blogAccountModel.getAccountId(),blogAccountModel.getAccountName()));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The new lists replace the manager's lists even when empty; then the
                            // list and member names are shown.
                            mBlogSecuritiesManagers.setUsers(userList);
                            mBlogSecuritiesManagers.setGroups(groupList);
                            mBlogSecuritiesManagers.setOrgs(orgList);
                            mBlogSecuritiesManagers.setLabel(labelList);
                            showContentView();
                            initSelectView(mBlogSecuritiesManagers.getDisplayName());
                        } else {
                            // A failed result keeps the loader in RELOAD with the server message,
                            // or the default text if that message is empty.
                            String message = dataResult.getMessage();
                            showErrorView(LoaderView.Status.RELOAD, message);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport errors are formatted with the retry text as the fallback
                        // message.
                        showErrorView(LoaderView.Status.RELOAD, CustomException.formatMessage(e, getString2(R.string.load_failed_please_click_retry)));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Saves the chosen scope for an existing blog with a body of blogId, blogScopeType and scopes.
     * A progress dialog stays up until the callbacks report success or error.
     */
    private void changeBlogScope(){
        if (changeBlogScopeSubscription != null && !changeBlogScopeSubscription.isDisposed()) {
            changeBlogScopeSubscription.dispose();
        }
        // Captured once, so the success event reports the type that was sent even if the pending
        // choice changes while waiting.
        int privateType = mBlogSecuritiesManagers.getPrivateType();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("blogId",blogId);
        jsonObject.addProperty("blogScopeType",privateType);
        // When all member lists are null or empty, getParams returns null, and Gson's
        // JsonObject.add stores that as a JSON null. Fixed scopes reach here with lists already
        // cleared by initNoSelectView.
        jsonObject.add("scopes",mBlogSecuritiesManagers.getParams());
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(UITools.getLocaleTextResource(R.string.please_wait));
        progressDialog.show();
        BlogServiceV1.Instance.changeBlogScope(jsonObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(changeBlogScopeSubscription = new DisposableObserver<DataResult2>() {
                    @Override
                    public void onNext(DataResult2 dataResult2) {
                        if (dataResult2.isSuccess()) {
                            progressDialog.success(getString2(R.string.modify_successfully),null);
                            // On success, BlogEventBus tells other views which blog changed, its
                            // new type, the label from getDisplayName2 and accountId, then the
                            // screen closes. For a custom scope that label is the generic
                            // partial-visibility text, not member names.
                            BlogEventBus.getInstance().getEventBus().post(new BlogItemView.UpdateVisible(blogId, privateType, BlogSecuritiesManagers.getDisplayName2(privateType),accountId));
                            finish();
                        } else {
                            String message = dataResult2.getMessage();
                            // A null server message falls back to the generic failure text.
                            progressDialog.error(message == null ? getString2(R.string.modify_personal_information_failure) : message,null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.error(CustomException.formatMessage(e,getString2(R.string.modify_personal_information_failure)),null);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Builds the scope rows inside ll_blog_visible_scope from the config items at
     * //Config/MicroBlog/scope/item. Configured items are added visible in config order, then the
     * standard items the config omits are added hidden, so all four holders exist for
     * setViewHolder and onClick. Example: config [public, custom] gives visible public and custom
     * rows followed by hidden workmate and friend rows. An empty config shows all four. Any
     * exception is printed and swallowed, keeping whatever rows were already added.
     */
    public void loadFromExtend(View rootView1) {
        final LinearLayout ll_blog_visible_scope = rootView1.findViewById(R.id.ll_blog_visible_scope);
        try {
            List<String> items = ATCompileUtil.getItemArrays("//Config/MicroBlog/scope/item", XmlConfig.loadDocument());
            if(items.isEmpty()) {
                items.add("public");
                items.add("workmate");
                items.add("friend");
                items.add("custom");
            }
            List<String> extendItems = new ArrayList<>();
            extendItems.add("public");
            extendItems.add("workmate");
            extendItems.add("friend");
            extendItems.add("custom");
            // After removeAll only the standard items missing from the config remain.
            extendItems.removeAll(items);
            Method.Action2<String, Boolean> addToLayout = new Method.Action2<String, Boolean>() {
                @Override
                public void invoke(String item, Boolean isInflate) {
                    View contentView = LayoutInflater.from(getContext()).inflate(R.layout.blog_select_visible_range_item_layout, null);
                    View rl_root_visible_range = contentView.findViewById(R.id.rl_root_visible_range);
                    ImageView imageView = (ImageView) contentView.findViewById(R.id.iv_visible_range);
                    TextView title = (TextView) contentView.findViewById(R.id.tv_visible_range);
                    TextView content = (TextView) contentView.findViewById(R.id.tv_visible_range_info);
                    // Hidden rows still get a holder, so check-mark and click-listener code always
                    // has a target.
                    if(isInflate == false) {
                        contentView.setVisibility(View.GONE);
                    }
                    // An item matching none of the four names adds no view and creates no holder.
                    if("public".equals(item)) {
                        ll_blog_visible_scope.addView(contentView);
                        mPublicHolder = new ViewHolder(rl_root_visible_range,imageView);
                        title.setText(UITools.getLocaleTextResource(R.string.full_disclosure));
                        content.setText(UITools.getLocaleTextResource(R.string.all_colleagues_and_friends_can_see));
                    } else if("workmate".equals(item)){
                        ll_blog_visible_scope.addView(contentView);
                        mWorkmateHolder =new ViewHolder(rl_root_visible_range,imageView);
                        title.setText(UITools.getLocaleTextResource(R.string.colleagues_visible));
                        content.setText(UITools.getLocaleTextResource(R.string.all_colleagues_can_see));
                    } else if("friend".equals(item)){
                        ll_blog_visible_scope.addView(contentView);
                        mFriendHolder =new ViewHolder(rl_root_visible_range,imageView);
                        title.setText(UITools.getLocaleTextResource(R.string.friends_visible));
                        content.setText(UITools.getLocaleTextResource(R.string.only_those_who_add_as_a_friend_can_see));
                    } else if("custom".equals(item)){
                        // The custom item uses its own layout, which also holds the divider and
                        // member-name row; that whole view is the holder's click root.
                        View customSelectView = LayoutInflater.from(getContext()).inflate(R.layout.blog_select_visible_range_custom_layout, null);
                        ll_blog_visible_scope.addView(customSelectView);
                        mSplitLineCustomView = customSelectView.findViewById(R.id.split_line_custom);
                        mLineCustomNameListRootView = customSelectView.findViewById(R.id.rl_line_custom_name_list);
                        mVisibleRangeNameListView = (TextView)customSelectView.findViewById(R.id.visible_range_name_list);
                        mCustomHolder = new ViewHolder(customSelectView, (ImageView) customSelectView.findViewById(R.id.iv_custom_visible_range));
                        if (!isInflate) {
                            customSelectView.setVisibility(View.GONE);
                        }
                    }
                }
            };

            for(String item : items) {
                addToLayout.invoke(item, true);
            }
            for(String item : extendItems) {
                addToLayout.invoke(item, false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Parcelable carrier of one visibility choice. It holds the type and, for a custom scope, its
     * members in four lists, plus for remote mode the loadRemote flag, blogId and accountId. It
     * travels between screens in intents and turns its members into selector models, display text
     * and request JSON.
     */
    public static class BlogSecuritiesManagers implements Parcelable {

        private int privateType;
        private boolean loadRemote;
        private String blogId;
        private String accountId;

        public boolean isLoadRemote() {
            return loadRemote;
        }

        public void setLoadRemote(boolean loadRemote) {
            this.loadRemote = loadRemote;
        }

        public String getBlogId() {
            return blogId;
        }

        public String getAccountId() {
            return accountId;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public void setBlogId(String blogId) {
            this.blogId = blogId;
        }

        public int getPrivateType() {
            return privateType;
        }

        public void setPrivateType(int privateType) {
            this.privateType = privateType;
        }

        public ArrayList<BlogSecurityModel> getUsers() {
            return users;
        }

        public void setUsers(ArrayList<BlogSecurityModel> users) {
            this.users = users;
        }

        public ArrayList<BlogSecurityModel> getGroups() {
            return groups;
        }

        public void setGroups(ArrayList<BlogSecurityModel> groups) {
           this.groups = groups;
        }

        public ArrayList<BlogSecurityModel> getOrgs() {
           return orgs;
        }

        public void setOrgs(ArrayList<BlogSecurityModel> orgs) {
            this.orgs = orgs;
        }

        public ArrayList<BlogSecurityModel> getLabels() {
            return labels;
        }

        public void setLabel(ArrayList<BlogSecurityModel> labels) {
            this.labels = labels;
        }

        /**
         * Members of a custom scope; each BlogSecurityModel holds an id in accountId and a name in
         * userName. Any list may be null, and the readers below check for that before iterating.
         */
        private ArrayList<BlogSecurityModel> users;
        private ArrayList<BlogSecurityModel> groups;
        private ArrayList<BlogSecurityModel> orgs;
        private ArrayList<BlogSecurityModel> labels;

        /**
         * Labels become LabelModel selector entries (id, name) so they appear preselected in the
         * contact selector; null or empty gives a new empty list.
         */
        public ArrayList<SelectorModel> getLabelSelectorModel(){
            if(labels==null || labels.isEmpty()){
                return new ArrayList<>();
            }
            ArrayList<SelectorModel> selectorModelArrayList = new ArrayList<>();
            for(BlogSecurityModel blogSecurityModel:labels){
                LabelModel labelModel = new LabelModel(blogSecurityModel.getAccountId(),blogSecurityModel.getUserName());
                SelectorModel selectorModel = new SelectorModel(labelModel);
                selectorModelArrayList.add(selectorModel);
            }
            return selectorModelArrayList;
        }

        /**
         * Label for a type alone, used where no member lists are at hand, such as the event posted
         * after a scope change. Custom maps to the generic partial-visibility text, and any other
         * unlisted type, including private, to an empty string.
         */
        public static String getDisplayName2(int privateType){
            if (privateType == BLOG_SCOPE_TYPE_PUBLIC){
                return UITools.getLocaleTextResource(R.string.full_disclosure);
            }else if (privateType == BLOG_SCOPE_TYPE_WORKMATE){
                return UITools.getLocaleTextResource(R.string.colleagues_visible);
            }else if (privateType == BLOG_SCOPE_TYPE_FRIEND){
                return UITools.getLocaleTextResource(R.string.friends_visible);
            }else if (privateType == BLOG_SCOPE_TYPE_CUSTOM){
                return UITools.getLocaleTextResource(R.string.part_visible);
            }
            return "";
        }

        /**
         * Fixed types return their label. Every other type, custom and private included, returns
         * the member names gathered in order users, groups, organizations, labels and passed to
         * ArrayUtil.join with '、'. The confirm button checks this for emptiness to reject a custom
         * scope with no members.
         */
        public String getDisplayName() {
            if (privateType == BLOG_SCOPE_TYPE_PUBLIC){//1全公开；2同事可见；3好友可见；其余为部分可见
                return UITools.getLocaleTextResource(R.string.full_disclosure);
            }else if (privateType == BLOG_SCOPE_TYPE_WORKMATE){
                return UITools.getLocaleTextResource(R.string.colleagues_visible);
            }else if (privateType == BLOG_SCOPE_TYPE_FRIEND){
                return UITools.getLocaleTextResource(R.string.friends_visible);
            }else {
                ArrayList<String> nameList = new ArrayList<>();
                if (users != null && !users.isEmpty()){
                    for (int i=0;i<users.size();i++){
                        nameList.add(users.get(i).getUserName());
                    }
                }
                if (groups != null && !groups.isEmpty()){
                    for (int i=0;i<groups.size();i++){
                        nameList.add(groups.get(i).getUserName());
                    }
                }
                if (orgs != null && !orgs.isEmpty()){
                    for (int i=0;i<orgs.size();i++){
                        nameList.add(orgs.get(i).getUserName());
                    }
                }
                if (labels != null && !labels.isEmpty()){
                    for (int i=0;i<labels.size();i++){
                        nameList.add(labels.get(i).getUserName());
                    }
                }
                return ArrayUtil.join(nameList,"、");
            }

        }

        /**
         * Users become DUserModel entries carrying name and userId, for preselection; the group
         * and organization methods below follow the same pattern with their own model types and id
         * setters.
         */
        public ArrayList<SelectorModel> getUserSelectorModel() {
            ArrayList<SelectorModel> selectorModels = new ArrayList<>();
            if (users != null && !users.isEmpty()){
                for (int i=0;i<users.size();i++){
                    DUserModel userModel = new DUserModel();
                    userModel.setName(users.get(i).getUserName());
                    userModel.setUserId(users.get(i).getAccountId());
                    selectorModels.add(new SelectorModel(userModel));
                }
            }
            return  selectorModels;
        }
        public ArrayList<SelectorModel> getGroupSelectModel() {
            ArrayList<SelectorModel> selectorModels = new ArrayList<>();
            if (groups != null && !groups.isEmpty()){
                for (int i=0;i<groups.size();i++){
                    DGroupModel groupModel = new DGroupModel();
                    groupModel.setGroupId(groups.get(i).getAccountId());
                    groupModel.setName(groups.get(i).getUserName());
                    selectorModels.add(new SelectorModel(groupModel));
                }
            }
            return selectorModels;
        }

        public ArrayList<SelectorModel> getOrgSelectModel() {
            ArrayList<SelectorModel> selectorModels = new ArrayList<>();
            if (orgs != null && !orgs.isEmpty()){
                for (int i=0;i<orgs.size();i++){
                    DOrganizationModel dOrganizationModel = new DOrganizationModel();
                    dOrganizationModel.setName(orgs.get(i).getUserName());
                    dOrganizationModel.setOrgId(orgs.get(i).getAccountId());
                    selectorModels.add(new SelectorModel(dOrganizationModel));
                }
            }
            return selectorModels;
        }

        /**
         * Collects label ids in list order; gives an empty list when there are none.
         */
        public ArrayList<String> getLabelIds() {
            ArrayList<String> labelIds = new ArrayList<>();
            if (labels != null && !labels.isEmpty()){
                for (int i=0;i<labels.size();i++){
                    labelIds.add(labels.get(i).getAccountId());
                }
            }
            return labelIds;
        }

        /**
         * Builds the scopes array for changeBlogScope: one {type, value} object per member, where
         * type is 1 user, 2 group, 3 organization, 4 label and value is the member id. Example:
         * one user plus one label give two entries, types 1 and 4, in that order. Returns null
         * rather than an empty array when nothing was added.
         */
        public JsonArray getParams() {
            JsonArray jsonArray = new JsonArray();
            try {
                if (users != null && !users.isEmpty()) {
                    for (int i = 0; i < users.size(); i++) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("type", 1);
                        jsonObject.addProperty("value", users.get(i).getAccountId());
                        jsonArray.add(jsonObject);
                    }
                }
                if (groups != null && !groups.isEmpty()) {
                    for (int i = 0; i < groups.size(); i++) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("type", 2);
                        jsonObject.addProperty("value", groups.get(i).getAccountId());
                        jsonArray.add(jsonObject);
                    }
                }
                if (orgs!=null && !orgs.isEmpty()) {
                    for (int i = 0; i < orgs.size(); i++) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("type", 3);
                        jsonObject.addProperty("value", orgs.get(i).getAccountId());
                        jsonArray.add(jsonObject);
                    }
                }
                if (labels!=null && !labels.isEmpty()) {
                    for (int i = 0; i < labels.size(); i++) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("type", 4);
                        jsonObject.addProperty("value", labels.get(i).getAccountId());
                        jsonArray.add(jsonObject);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            if (jsonArray.size() > 0) {
                return jsonArray;
            }
            return null;
        }

        public BlogSecuritiesManagers() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parcel reads are positional, so the write order here must match the Parcel constructor
         * field for field; a new field has to go in the same spot in both. loadRemote travels as a
         * byte, 1 or 0.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.privateType);
            dest.writeTypedList(this.users);
            dest.writeTypedList(this.groups);
            dest.writeTypedList(this.orgs);
            dest.writeTypedList(this.labels);
            dest.writeByte(this.loadRemote ? (byte) 1 : (byte) 0);
            dest.writeString(this.blogId);
            dest.writeString(this.accountId);
        }

        /**
         * Reads in exactly the order writeToParcel writes; a list written as null comes back as
         * null.
         */
        protected BlogSecuritiesManagers(Parcel in) {
            this.privateType = in.readInt();
            this.users = in.createTypedArrayList(BlogSecurityModel.CREATOR);
            this.groups = in.createTypedArrayList(BlogSecurityModel.CREATOR);
            this.orgs = in.createTypedArrayList(BlogSecurityModel.CREATOR);
            this.labels = in.createTypedArrayList(BlogSecurityModel.CREATOR);
            this.loadRemote = in.readByte() != 0;
            this.blogId = in.readString();
            this.accountId = in.readString();
        }

        public static final Parcelable.Creator<BlogSecuritiesManagers> CREATOR = new Parcelable.Creator<BlogSecuritiesManagers>() {
            @Override
            public BlogSecuritiesManagers createFromParcel(Parcel source) {
                return new BlogSecuritiesManagers(source);
            }

            @Override
            public BlogSecuritiesManagers[] newArray(int size) {
                return new BlogSecuritiesManagers[size];
            }
        };
    }

    /**
     * Pairs a row's click target with its check-mark image; for the custom row the root is the
     * whole custom block from its own layout.
     */
    private class ViewHolder {
        public View rootView;
        public ImageView imageView;


        public ViewHolder(View rootView1,ImageView  imageView) {
            super();
            this.rootView = rootView1;
            this.imageView = imageView;
        }
    }
}
