/*
 * Shows the members of one group as a paged, sectioned list and lets the user pick either one
 * member or several. onCreate takes the caller's listener from the static stack, and initData
 * resolves the group from the intent, closing the screen if the group is missing. loadData resets
 * paging and installs a fresh adapter whose trailing loader row calls loadMore whenever it is
 * drawn. loadMore fetches the next page, filtered by the search text, and inserts section headers
 * for self, owner, admins and other members. A pick is delivered to the listener, or returned
 * through setResult before the activity finishes.
 */
package com.quaviro.sled.selectorold;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.contact.selector.ContactSelectedAreaFragment;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.GroupUserModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.rx.DataResultFlatMapJust;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.GroupUserSelectorListItemView;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.ViewUtil;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class CSGroupUserActivity extends CMBaseActivity {

    protected ListView listView;
    protected View backView;
    protected TextView titleView;
    protected String title;
    /**
     * Ids whose rows are shown unchecked and disabled in multi-select mode; replaced by an empty
     * list in initViews when the extra is absent.
     */
    protected ArrayList<String> userIgnoreList;

    /**
     * Sentinel row kept at the end of dataList while more pages may exist; drawing it triggers
     * loadMore, and getItemViewType recognises it with equals.
     */
    protected LoaderView moreLoaderView;
    protected BGAdapter adapter;
    /**
     * Holds three kinds of entries: the loader view, String section titles and GroupUserModel
     * rows; getItemViewType dispatches on which kind an entry is.
     */
    protected List<Object> dataList;
    /**
     * Read once when the instance is created and used both for the self section and for the owner
     * check.
     */
    protected String loginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
    /**
     * The page request in flight; loadMore disposes it before starting another, and onDestroy
     * disposes it too.
     */
    protected Disposable subscription;

    /**
     * One-based page number sent to the server; loadData resets it to 1 and each successful onNext
     * advances it.
     */
    protected int page = 1;
    protected int pageSize = 30;
    protected DGroupModel groupModel;
    /**
     * Last section header inserted: -1 none yet, 0 owner, 1 admin, 2 other members; once it
     * reaches 2, onNext stops looking for headers.
     */
    protected int groupHeadType = -1;
    protected boolean isOwner;
    protected boolean isAdmin;
    protected View searchBarLayout;
    protected SearchBarView searchBarView;
    protected ArrayList<String> userFixSelectedList;
    /**
     * Shared by every instance: a caller pushes a listener before starting this screen and
     * onCreate pops the top one, so each push is used by a single creation.
     */
    public static Stack<IContactApi.OnSelectedListener> onSelectedListenerStack = new Stack<>();
    protected IContactApi.OnSelectedListener onSelectedListener;
    protected boolean onlySelfEnterpriseUser = false;
    protected boolean isMulitSelectMode = false;
    public final static String MULIT_SELECT_FLAG = "user";
    protected ContactSelectedAreaFragment mSelectedAreaFragment;
    /**
     * Current multi-select picks, mirrored in mSelectedAreaFragment; contains and remove depend on
     * SelectorModel equality, because rows build a new model each time they are bound.
     */
    protected ArrayList<SelectorModel> selectDataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With an empty stack the listener stays null, and results go back only through setResult.
        if(onSelectedListenerStack.size() > 0)
            onSelectedListener = onSelectedListenerStack.pop();
        // initData has already shown a toast and called finish when the group is unknown, so the
        // layout is not set.
        if(!initData()) return;
        setContentView(R.layout.cs_group_users_activity);
    }

    protected boolean initData(){
        Intent intent = getIntent();
        String groupId = intent.getStringExtra("groupId");
        onlySelfEnterpriseUser = intent.getBooleanExtra("onlySelfEnterpriseUser", false);
        isMulitSelectMode = intent.getBooleanExtra("isMulitSelectMode", false);
        // A null result means the group id from the intent did not resolve, which covers a missing
        // "groupId" extra too.
        groupModel = DGroupModel.getById(groupId);
        if(groupModel == null) {
            Toast.makeText(CMBaseApplication.Instance, R.string.not_found_group, Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        isOwner = loginUserId.equals(groupModel.getOwnerId());
        isAdmin = groupModel.isAdmin(loginUserId);
        return true;
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        titleView = findViewById(R.id.head_bar_title_view);
        listView = rootView.findViewById(R.id.list_view);
        searchBarLayout = rootView.findViewById(R.id.search_bar_layout);
        searchBarView = rootView.findViewById(R.id.search_bar_view);

        // An invisible SearchBarView is added as the first header to reserve the height of the
        // real search bar, which sits above the list and is moved by the scroll listener.
        SearchBarView tmpView = new SearchBarView(getActivity());
        tmpView.setVisibility(View.INVISIBLE);
        listView.addHeaderView(tmpView);

        // initListView installs the adapter before the extras below are read; the adapter reads
        // userIgnoreList and userFixSelectedList only when rows are drawn, by which time both are
        // non-null.
        setSearchBarView();
        initListView();

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        userIgnoreList = intent.getStringArrayListExtra("userIgnoreList");
        if(userIgnoreList == null)
            userIgnoreList = new ArrayList<>();
        userFixSelectedList = intent.getStringArrayListExtra("userFixSelectedList");
        if(userFixSelectedList ==null)
            userFixSelectedList = new ArrayList<>();
        titleView.setText(title);
        // 判断是否需要显示多选面板
        if (isMulitSelectMode) {
            findViewById(R.id.area_view).setVisibility(View.VISIBLE);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            mSelectedAreaFragment = new ContactSelectedAreaFragment();
            ft.add(R.id.area_view, mSelectedAreaFragment);
            ft.commitAllowingStateLoss();
            mSelectedAreaFragment.setOnListener(new ContactSelectedAreaFragment.OnSelectedAreaListener() {
                @Override
                public void onItemClick(SelectorModel selectorModel) {
                    // Tapping a chip in the selected area unselects it; notifyDataSetChanged
                    // redraws the rows so the matching checkbox clears.
                    selectDataList.remove(selectorModel);
                    mSelectedAreaFragment.removeChoose(selectorModel);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onOkClick() {
                    // OK does nothing while no member is picked.
                    if (selectDataList.isEmpty()) {
                        return;
                    }

                    // A multi-select listener that returns true keeps the screen open and handles
                    // the result itself; otherwise the list is returned under MULIT_SELECT_FLAG
                    // and the activity finishes.
                    if(onSelectedListener instanceof IContactApi.OnMulitSelectedListener){
                        IContactApi.OnMulitSelectedListener onMulitSelectedListener = (IContactApi.OnMulitSelectedListener)onSelectedListener;
                        IContactApi.MulitSelectedResultContext resultContext = new IContactApi.MulitSelectedResultContext();
                        resultContext.setUserList(selectDataList);
                        if (onMulitSelectedListener.onSelected(getActivity(), resultContext)) {
                            return;
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra(MULIT_SELECT_FLAG, selectDataList);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        searchBarView.addTextChangedListener(new TextWatcher() {
            // Belongs to this watcher only and starts empty; afterTextChanged can fire with
            // unchanged text, so only a real change restarts the list from page 1.
            String lastWhereValue = "";
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newWhereValue = s.toString();
                if(newWhereValue.equals(lastWhereValue))
                {
                    return;
                }
                lastWhereValue = newWhereValue;
                loadData();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // While the placeholder header is the first visible item, the bar scrolls up by as
                // far as that row has left the top; for example, a child top of -20 gives
                // scrollTo(0, 20).
                if(firstVisibleItem == 0){
                    if (view.getChildCount() > 0) {
                        searchBarLayout.scrollTo(0, -view.getChildAt(0).getTop());
                    }
                }
                else{
                    // Past the first item, the bar is scrolled by its full height so it moves
                    // entirely out of view.
                    searchBarLayout.scrollTo(0, searchBarLayout.getHeight());
                }
            }
        });
    }

    protected void setSearchBarView() {
        searchBarView.setHint(UITools.getLocaleTextResource(R.string.search_by_word_or_pinyin));
    }

    protected void initListView() {
        ViewUtil.initListViewStyle(listView);
        listView.setHeaderDividersEnabled(false);
        // The listener's extra header is added after the invisible placeholder, so it appears
        // below the search bar area.
        if(onSelectedListener != null) {
            View extraView = onSelectedListener.getExtraView(this);
            if (extraView != null)
                listView.addHeaderView(extraView);
        }
        // The first page is requested lazily, when the adapter draws the loader row.
        loadData();
    }

    protected void loadData() {
        // A new search discards all rows: paging and header tracking reset, and the list restarts
        // with only a fresh loader view behind a new adapter.
        page = 1;
        groupHeadType = -1;
        listView.setSelection(0);
        dataList = new ArrayList<>();
        dataList.add(moreLoaderView = new LoaderView(this));
        listView.setAdapter(adapter = new BGAdapter(){

            @Override
            public int getCount() {
                return dataList.size();
            }

            @Override
            public Object getItem(int position) {
                return dataList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                // Type 0 is the loader, 1 a section title and 2 a member row, matching the switch
                // in getView2.
                return 3;
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = dataList.get(position);
                if(moreLoaderView.equals(obj))
                    return 0;
                else if(obj instanceof String)
                    return 1;
                else
                    return 2;
            }

            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                int type = getItemViewType(position);
                switch (type) {
                    case 0:
                        // Drawing the loader requests the next page; loadMore ignores calls unless
                        // the loader is NORMAL, so repeated redraws send no duplicate requests.
                        loadMore();
                        return moreLoaderView;
                    case 1:
                        String text = (String) dataList.get(position);
                        // Recycled views are passed only for the same view type, so a reused
                        // convertView here is always a header TextView.
                        TextView headView = (TextView) (convertView == null ?
                                CSGroupUserActivity.this.inflater.inflate(R.layout.list_group_head, null)
                                : convertView);
                        headView.setText(text);
                        return headView;
                    case 2:
                        final GroupUserModel userModel = (GroupUserModel) dataList.get(position);
                        if(convertView == null)
                            convertView = new GroupUserSelectorListItemView(getActivity());
                        final GroupUserSelectorListItemView itemView =
                                (GroupUserSelectorListItemView) convertView;
                        // 区分多选和单选的处理
                        if (isMulitSelectMode) {
                            // A fresh model is built on each bind, so selectDataList.contains
                            // compares by equality and not by identity.
                            final SelectorModel model = new SelectorModel(userModel.getUserId(),
                                    userModel.getName(), 1);
                            itemView.setModel(userModel);
                            // The checks run in order: fixed selection wins over the ignore list,
                            // which wins over the company rule, so an id in both fixed and ignore
                            // lists shows checked and disabled.
                            if (userFixSelectedList.contains(userModel.getUserId())) {
                                itemView.selectView.setChecked(true);
                                itemView.selectView.setEnabled(false);
                            } else if(userIgnoreList.contains(userModel.getUserId())){
                                itemView.selectView.setChecked(false);
                                itemView.selectView.setEnabled(false);
                            }
                            else if(onlySelfEnterpriseUser && !LoginInfo.isSameCompany(userModel.geteCode())){
                                itemView.selectView.setChecked(false);
                                itemView.selectView.setEnabled(false);
                            }
                            else{
                                // Recycled rows may carry a disabled or checked state from another
                                // member, so both flags are set again on every bind.
                                itemView.selectView.setEnabled(true);
                                itemView.selectView.setChecked(selectDataList.contains(model));
                            }

                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handleMulitSelect(itemView.selectView, model);
                                }
                            });
                        } else {
                            handleSingleSelect(userModel, itemView);
                        }
                        return itemView;
                    default:
                        return null;
                }
            }
        });
    }

    /**
     * 多选的处理
     */
    private void handleMulitSelect(CheckedTextView checkedTextView,
            SelectorModel selectorModel) {
        // Disabled rows (fixed, ignored or from another company) ignore taps; otherwise the tap
        // toggles the member in both the list and the selected area.
        if (!checkedTextView.isEnabled()) {
            return;
        }
        if (selectDataList.contains(selectorModel)) {
            mSelectedAreaFragment.removeChoose(selectorModel);
            selectDataList.remove(selectorModel);
        } else {
            mSelectedAreaFragment.addChoose(selectorModel);
            selectDataList.add(selectorModel);
        }
        // The checkbox is set from the list after the toggle, so it always matches selectDataList.
        checkedTextView.setChecked(selectDataList.contains(selectorModel));
    }

    /**
     * 单选的处理，设置点击后的回调
     */
    private void handleSingleSelect(final GroupUserModel userModel, GroupUserSelectorListItemView itemView) {
        // Every bind resets the row's slide position and replaces its click handler, so a recycled
        // view never keeps another member's callback.
        itemView.setModel(userModel);
        itemView.slideView.setCurrentItem(1, 0);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = userModel.getUserId();
                String name = userModel.getName();
                // Picking oneself is refused with a toast and the screen stays open.
                if (id != null && id.equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
                    BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.can_not_at_self), Toast.LENGTH_SHORT);
                    return;
                }
                SelectorModel selectorModel = new SelectorModel(userModel);
                Intent intent = new Intent();
                intent.putExtra("id", id);
                intent.putExtra("name", name);
                intent.putExtra("selectorData", selectorModel);
                // The result is set before the listener runs, so it is already in place if the
                // listener returns false and the activity finishes; a true return leaves the
                // activity open.
                setResult(RESULT_OK, intent);
                if(onSelectedListener instanceof IContactApi.OnSingleSelectedListener) {
                    IContactApi.OnSingleSelectedListener onSingleSelectedListener = (IContactApi.OnSingleSelectedListener) onSelectedListener;
                    if (onSingleSelectedListener.onSelected(getActivity(), selectorModel))
                        return;
                }
                finish();
            }
        });
    }

    protected void loadMore(){
        // Only a NORMAL loader starts a request; LOADING, COMPLETE and RELOAD all return at once.
        if(moreLoaderView.getStatus() != LoaderView.Status.NORMAL)
            return;

        moreLoaderView.setStatus(LoaderView.Status.LOADING);
        if(subscription != null && !subscription.isDisposed())
            subscription.dispose();

        // Requests the current page for the current search text; the network call runs on an io
        // thread and results arrive on the main thread, where dataList and the adapter are
        // changed.
        ContactService.Instance.getGroupUsers(groupModel.getGroupId(),
                searchBarView.getText().toString(), page, pageSize, false)
                .flatMap(new DataResultFlatMapJust<List<GroupUserModel>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<GroupUserModel>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subscription = d;
                    }

                    @Override
                    public void onNext(List<GroupUserModel> groupUserModels) {
                        page++;
                        // The loader is removed first so new rows and headers are appended ahead
                        // of where it will be re-added.
                        dataList.remove(moreLoaderView);
                        for(GroupUserModel groupUserModel : groupUserModels){
                            // 未找到全部头节点
                            if(groupHeadType < 2) {
                                String headName = null;
                                // 首先找到自己 创建自己
                                if (groupUserModel.getUserId().equals(loginUserId)) {
                                    headName = getString2(R.string.self_text);
                                    dataList.add(0, groupUserModel);
                                    dataList.add(0, getString2(R.string.self_text));
                                    continue;
                                }
                                // 再查找群主 管理员 成员
                                else if (groupHeadType != 0 && groupUserModel.isOwner()) {
                                    headName = getString2(R.string.group_owner);
                                    groupHeadType = 0;
                                } else if (groupHeadType != 1 && groupUserModel.isAdmin()) {
                                    headName = getString2(R.string.admin);
                                    groupHeadType = 1;
                                } else if (groupHeadType != 2 && groupUserModel.getMemberRole() == 0) {
                                    headName = getString2(R.string.other_members);
                                    groupHeadType = 2;
                                }
                                if (!TextUtils.isEmpty(headName))
                                    dataList.add(headName);
                            }

                            dataList.add(groupUserModel);
                        }
                        LoaderView.Status newStatus = LoaderView.Status.NORMAL;
                        // A page shorter than pageSize ends the list; with pageSize 30, 30 rows
                        // leave the loader NORMAL at the end for page 2, while 12 rows mark it
                        // COMPLETE and leave it out. A full last page costs one extra request that
                        // returns empty.
                        if(groupUserModels.size() < pageSize)
                            newStatus = LoaderView.Status.COMPLETE;
                        if(newStatus != LoaderView.Status.COMPLETE)
                            dataList.add(moreLoaderView);
                        moreLoaderView.setStatus(newStatus);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the loader stays in the list, because it is removed only in
                        // onNext, and shows the RELOAD state.
                        moreLoaderView.setStatus(LoaderView.Status.RELOAD);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Disposing here stops a pending response from changing the list after the activity is
        // destroyed.
        if(subscription != null && !subscription.isDisposed())
            subscription.dispose();
        super.onDestroy();
    }

    /**
     * Returns an empty string when the resource is missing; onNext skips empty role headers, but
     * the self title is added without that check.
     */
    public String getString2(int resId){
        String result = "";
        try {
            result = UITools.getLocaleTextResource(resId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

}
