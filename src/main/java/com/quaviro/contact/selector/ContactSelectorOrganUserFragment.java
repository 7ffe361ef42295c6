/*
 * Shows one organization's users as a searchable, paged list and returns the picked user or users
 * through the activity result. onCreate reads the org id, title, mode and fixed or ignored user
 * ids from the intent. onViewCreated builds the search bar and the list, and loadData resets
 * dataList to a search row, an optional extra row and a loader row. Binding the loader row in
 * NORMAL status calls loadMore, which runs the provider from initLoader off the main thread and
 * appends its rows on the main thread. Each search change rebuilds the provider and the list, and
 * results that arrive for a replaced list are dropped.
 */
package com.quaviro.contact.selector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.business.BaseSearchProvider;
import com.quaviro.sled.business.EmptySearchProvider;
import com.quaviro.sled.business.LoadLocalUserByOrgIdProvider;
import com.quaviro.sled.business.LoadRemoteUserByOrgIdProvider;
import com.quaviro.sled.business.LoadUserAndOrgProvider;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserModel_Table;
import com.quaviro.sled.model.DUserOrgRelationModel;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.UserSelectorListItemView;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.OrderBy;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;

/**
 * 单位选员工
 *
 */

public class ContactSelectorOrganUserFragment extends CMBaseFragment {
    /**
     * Organization whose users are listed, read from the "orgId" extra and passed to the loaders;
     * an empty value selects users whose orgId column is null in the simple local query.
     */
    protected String orgId;

    protected View backView;
    protected TextView titleView;
    protected String title;
    protected SearchBarView searchBarView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView.Adapter adapter;
    protected View extraView;
    /**
     * Shared by all instances: a caller pushes a listener before opening the screen and onCreate
     * pops the top one, so each listener is taken by one fragment; an empty stack leaves
     * onSelectedListener null.
     */
    public static Stack<IContactApi.OnSelectedListener> onSelectedListenerStack = new Stack<>();
    protected IContactApi.OnSelectedListener onSelectedListener;
    protected LoaderView moreLoaderView;

    /**
     * Read once when the fragment is constructed; used to order the login user first in the local
     * query and to detect that user at the head of each loaded batch.
     */
    protected String loginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
    // 是否是多选模式
    protected boolean isMulitSelectMode = false;

    /**
     * Users picked in multi-select mode, kept in step with the selected-area fragment; contains
     * and remove compare entries through SelectorModel.equals.
     */
    protected ArrayList<SelectorModel> selectDataList  = new ArrayList<>();   //  已选人员列表
    /**
     * User ids whose rows are shown checked and disabled; this check wins over userIgnoreList when
     * an id is in both lists.
     */
    protected ArrayList<String> userFixSelectedList; /// 固定必须要选择的列表
    /**
     * User ids whose rows are shown unchecked and disabled, so clicks on them change nothing in
     * multi-select mode.
     */
    protected ArrayList<String> userIgnoreList; /// 固定忽略选择的列表

    protected ContactSelectedAreaFragment mSelectedAreaFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        orgId = intent.getStringExtra("orgId");
        title = intent.getStringExtra("title");
        isMulitSelectMode = intent.getBooleanExtra("isMulitSelectMode", false);
        // Missing list extras become empty lists, so the contains checks in onBindViewHolder never
        // run on null.
        userIgnoreList = intent.getStringArrayListExtra("userIgnoreList");
        if (userIgnoreList == null)
            userIgnoreList = new ArrayList<>();
        userFixSelectedList = intent.getStringArrayListExtra("userFixSelectedList");
        if (userFixSelectedList == null)
            userFixSelectedList = new ArrayList<>();
        // The size check avoids popping an empty stack; a non-null listener may supply an extra
        // view, which loadData places as a row after the search bar.
        if (onSelectedListenerStack.size() > 0)
        {
            onSelectedListener = onSelectedListenerStack.pop();
            if (onSelectedListener != null)
                extraView = onSelectedListener.getExtraView(getBaseActivity());
        }
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent container, so no root layout parameters come from a parent
        // here.
        return inflater.inflate(R.layout.contact_selector_organ_user_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setViews uses recyclerView and titleView and ends by starting the first load through
        // initListView.
        setViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        titleView = (TextView) findViewById(R.id.head_bar_title_view);
        searchBarView = (SearchBarView) rootView.findViewById(R.id.search_bar_view);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        // Only multi-select mode shows the selected-area strip and adds its fragment; in single
        // mode mSelectedAreaFragment stays null, and handleMulitSelect is reached only when
        // isMulitSelectMode is true.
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
                    // Removing an entry from the strip deselects the user in both places, and the
                    // rebind clears that row's checkbox.
                    selectDataList.remove(selectorModel);
                    mSelectedAreaFragment.removeChoose(selectorModel);
                    adapter.notifyDataSetChanged();
                }
                @Override
                public void onOkClick() {
                    // OK with nothing picked is ignored; otherwise the whole list is returned
                    // under the "user" extra and the screen closes.
                    if(selectDataList.isEmpty()) {
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("user", selectDataList);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    protected LoadUserAndOrgProvider mLoadUserAndOrgProvider;
    private void initLoader() {
        // Built anew on every loadData, so the keyword captured here is the current search text;
        // empty text is passed as null.
        mLoadUserAndOrgProvider = new LoadUserAndOrgProvider(orgId, TextUtils.isEmpty(searchBarView.getText().toString()) ? null : searchBarView.getText().toString()) {
            @Override
            protected BaseSearchProvider createOrgLoader() {
                // No dedicated organization loader is used here; an EmptySearchProvider is
                // supplied in its place.
                return new EmptySearchProvider();
            }

            /**
             * 生成查询本地用户数据的生成器
             * @return 生成器
             */
            @Override
            protected BaseSearchProvider createLocalUserLoader() {
                LoadLocalUserByOrgIdProvider loadLocalUserByOrgIdProvider = new LoadLocalUserByOrgIdProvider(orgId, searchBarView.getText().toString());
                String where = searchBarView.getText().toString();

                // 是否是多部门
                boolean isMultiDepartment = new Select(Method.count()).from(DUserModel.class).where(DUserModel_Table.eCode.eq(SharedPrefManager.getInstance(BaseApplication.Instance).getECode())).count() > 0
                        && new Select(Method.count()).from(DUserOrgRelationModel.class).count() > 0;

                // 是否排除隐藏用户
                boolean excludeHidden = !isManage;

                // These aliases are used only by the join query in the else branch below.
                final NameAlias relationAlias = new NameAlias("A");
                final NameAlias baseUserAlias = new NameAlias("B");

                Where<DUserModel> query = null;
                final String orgId = ContactSelectorOrganUserFragment.this.orgId;
                String selfColumn = "userId";

                // Multi-department means users with the current eCode exist and the relation table
                // has at least one row; the plain user-table query is used only when that is false
                // and user data is fully synced.
                if(!isMultiDepartment && SystemConfigModel.getUserDataSyncMode() == SystemConfigModel.AS_FULL_USER_DATA_SYNC_MODE){
                    // 当前为无多部门，并且全量用户数据同步模式，那么不需要走查询多部门的复杂sql语句。这样可以避免兼容性的问题
                    query = DUserModel.getDefaultQuery(mKeyWork, excludeHidden);
                    // An empty or null orgId selects users with no orgId rather than all users.
                    if(TextUtils.isEmpty(orgId)){
                        query.and(DUserModel_Table.orgId.isNull());
                    }
                    else{
                        query.and(DUserModel_Table.orgId.eq(orgId));
                    }
                }
                else {
                    // Otherwise users are found through the organization relation join, so the
                    // column used for the login-user ordering has to carry the alias.
                    query = DUserModel.getUserQueryByOrgId(mKeyWork, relationAlias, baseUserAlias, orgId);
                    // Both of its queries name the user table relationAlias.
                    selfColumn = relationAlias.getAliasName() + ".userId";
                }
                // These filters apply in both branches: the current eCode, hidden users when
                // excludeHidden is true, and disabled users unless the system config shows them.
                query.and(DUserModel_Table.eCode.eq(SharedPrefManager.getInstance(BaseApplication.Instance).getECode()));
                if (excludeHidden) {
                    query.and(DUserModel_Table.isHidden.eq(false));
                }
                if (!SystemConfigModel.isShowDisableUser()) {
                    query.and(DUserModel_Table.isEnable.eq(true));
                }
                // The expression compares the id column with the login user id and is true (1)
                // only on that user's row, so sorting descending puts that row first; with
                // loginUserId "u1", u1's row precedes every other row.
                query.orderBy(0, OrderBy.fromString(String.format(selfColumn + "='" + loginUserId + "' desc")));
                // The pager wraps the finished query, so every filter and the ordering must be
                // added before this line.
                loadLocalUserByOrgIdProvider.setUserModelPager(new DModelPager<>(query));

                return loadLocalUserByOrgIdProvider;
            }

            /**
             * 生成获取远程用户的生成器
             * @return 生成器
             */
            @Override
            protected BaseSearchProvider createRemoteUserLoader() {
                // mOrgId and mKeyWork come from the provider itself; isManage is forwarded, as it
                // is for the local hidden-user filter.
                LoadRemoteUserByOrgIdProvider remoteLoader = new LoadRemoteUserByOrgIdProvider(mOrgId, mKeyWork);
                remoteLoader.setManage(isManage);
                remoteLoader.setScope(2);
                return remoteLoader;
            }
        };
    }
    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow behaves like the system back key.
                onBackPressed();
            }
        });
    }


    protected void setViews() {
        // Order matters: initListView binds searchBarView as the first row and ends with loadData,
        // whose initLoader reads the search text, so the search bar has to exist first.
        initSearchBarView();
        initListView();
        titleView.setText(title);
    }

    protected void initSearchBarView(){
        // A new SearchBarView replaces the one found in initViews; this new instance is the one
        // added to dataList and shown as the list's first row.
        searchBarView = new SearchBarView(getActivity());
        searchBarView.setHint(UITools.getLocaleTextResource(R.string.search_by_word_or_pinyin));
        // 增加监听
        searchBarView.addTextChangedListener(new TextWatcher() {
            // Starts empty, so an edit that leaves the text unchanged triggers no reload.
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
                    return ;

                lastWhereValue = newWhereValue;
                // loadData swaps in a new list, which rebinds the search row; focus is requested
                // again so typing continues in the bar.
                loadData();
                // 搜索框：获取焦点
                searchBarView.requestFocus();
            }
        });



    }
    protected void initListView() {
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
        adapter = new RecyclerView.Adapter() {

            // View types follow getItemViewType: 0 the extra view, 1 a user row, 2 a text header,
            // 3 the search bar, 4 the loader; types 0, 3 and 4 wrap the one existing view instance
            // instead of creating a new view.
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;
                switch (viewType) {
                    case 0:
                        viewHolder = new RecyclerView.ViewHolder(extraView) {
                        };
                        break;
                    case 1:
                        final UserSelectorListItemView userSelectorListItemView = new UserSelectorListItemView(getContext());
                        userSelectorListItemView.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The SelectorModel is built from the row's model at click
                                        // time, so a recycled view reports the user it is bound to
                                        // now.
                                        SelectorModel selectorModel = new SelectorModel(userSelectorListItemView.getModel());
                                        if(isMulitSelectMode) {
                                            handleMulitSelect(userSelectorListItemView, selectorModel);
                                        }else {
                                            handleSingleSelect(userSelectorListItemView, selectorModel);
                                        }
                                    }
                                });
                        viewHolder = new RecyclerView.ViewHolder(userSelectorListItemView) {
                        };
                        break;
                    case 2: {
                        TextView textView = (TextView) inflater.inflate(R.layout.list_group_head, null);
                        viewHolder = new RecyclerView.ViewHolder(textView) {
                        };
                        break;
                    }
                    case 3: {
                        viewHolder = new RecyclerView.ViewHolder(searchBarView) {
                        };
                        break;
                    }
                    case 4:
                        viewHolder = new RecyclerView.ViewHolder(moreLoaderView) {
                        };
                        break;
                }
                // Views created in code or inflated without a parent have no layout params; they
                // get full width and content height so RecyclerView can measure them.
                if (viewHolder.itemView.getLayoutParams() == null) {
                    viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                switch (holder.getItemViewType()) {
                    case 1: {
                        UserSelectorListItemView userSelectorListItemView = (UserSelectorListItemView) holder.itemView;

                        // Position indexes dataList directly; the cast holds because type 1 is
                        // returned only for DUserModel items.
                        DUserModel userModel = (DUserModel) dataList.get(position);
                        userSelectorListItemView.setModel(userModel);

                        userSelectorListItemView.checkedView.setVisibility(isMulitSelectMode ? View.VISIBLE : View.GONE);
                        // Fixed ids are checked first, then ignored ids; only other users reflect
                        // selectDataList. For example, an id in both lists shows checked and
                        // disabled.
                        if(userFixSelectedList.contains(userModel.getUserId())) {
                            userSelectorListItemView.checkedView.setChecked(true);
                            userSelectorListItemView.checkedView.setEnabled(false);
                        }
                        else if(userIgnoreList.contains(userModel.getUserId())){
                            userSelectorListItemView.checkedView.setChecked(false);
                            userSelectorListItemView.checkedView.setEnabled(false);
                        }
                        else {
                            userSelectorListItemView.checkedView.setEnabled(true);
                            boolean isSelect = selectDataList.contains(new SelectorModel(userModel));
                            userSelectorListItemView.checkedView.setChecked(isSelect);
                        }

                        break;
                    }
                    case 2: {
                        TextView textView = (TextView) holder.itemView;
                        String text = (String) dataList.get(position);
                        textView.setText(text);
                        break;
                    }
                    case 3: {
                        // 搜索框获得焦点
                        searchBarView.requestFocus();
                        break;
                    }
                    case 4:
                        // Binding the loader row drives paging: in NORMAL status it starts the
                        // next load, LOADING blocks a second request, and RELOAD waits for a
                        // click.
                        if (moreLoaderView.getStatus() == LoaderView.Status.NORMAL) {
                            loadMore();
                        }
                        break;
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                Object object = dataList.get(position);
                // The three view rows are matched by identity, while users and header strings are
                // matched by class.
                if (object == extraView) {
                    return 0;
                } else if (object instanceof DUserModel) {
                    return 1;
                } else if (object instanceof String) {
                    return 2;
                }
                else if (object == searchBarView) {
                    return 3;
                }
                else if (object == moreLoaderView) {
                    return 4;
                }
                return -1;
            }
        };
        // The base decoration draws a divider for each row through drawLine; this override indents
        // it for user rows.
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 0) {

            // 10dp converted to pixels once, when the decoration is created.
            int leftPaddingPx = (int) UnitConverter.applyDimension(BaseApplication.Instance, TypedValue.COMPLEX_UNIT_DIP, 10f);

            Paint writePaint = new Paint();
            {
                writePaint.setColor(Color.WHITE);
            }

            // For a user row directly after another user row, the base line is painted over in
            // white across the width and redrawn from leftPaddingPx. For example, between two
            // members the divider starts 10dp in, while the divider drawn for a header row stays
            // full width.
            @Override
            protected void drawLine(Canvas c, int left, int top, int right, int bottom, Paint paint, int position) {
                super.drawLine(c, left, top, right, bottom, paint, position);

                Object object = dataList.get(position);
                if (object instanceof DUserModel) {
                    Object obj = dataList.get(position - 1);
                    if (obj instanceof DUserModel) {
                        c.drawRect(0, top, right, bottom, writePaint);
                        c.drawRect(leftPaddingPx, top, right, bottom, paint);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // First load: it fills dataList with the fixed rows and leaves it to the loader row to
        // start loadMore when it is bound.
        loadData();
    }


    private void handleMulitSelect(UserSelectorListItemView userSelectorListItemView, SelectorModel selectorModel) {
        // Rows for fixed or ignored ids have a disabled checkbox, so their clicks change nothing.
        if(!userSelectorListItemView.checkedView.isEnabled())
            return;
        // Toggles membership in both selectDataList and the selected-area fragment, then sets the
        // checkbox from the list so the view matches the stored state.
        if (selectDataList.contains(selectorModel)) {
            mSelectedAreaFragment.removeChoose(selectorModel);
            selectDataList.remove(selectorModel);
        } else {
            mSelectedAreaFragment.addChoose(selectorModel);
            selectDataList.add(selectorModel);
        }
        userSelectorListItemView.checkedView.setChecked(selectDataList.contains(selectorModel));
    }

    private void handleSingleSelect(UserSelectorListItemView userSelectorListItemView, SelectorModel selectorModel) {
        // The result carries id, name and the full SelectorModel before any listener runs, so it
        // is set even when the listener keeps the screen open.
        Intent intent = new Intent();
        intent.putExtra("id", selectorModel.getId());
        intent.putExtra("name", selectorModel.getName());
        intent.putExtra("selectorData", selectorModel);
        setResult(Activity.RESULT_OK, intent);

        if (onSelectedListener != null) {
            // In single mode the popped listener is cast to OnSingleSelectedListener; a true
            // return from onSelected keeps the fragment open, otherwise it finishes.
            IContactApi.OnSingleSelectedListener onSingleSelectedListener = (IContactApi.OnSingleSelectedListener) onSelectedListener;
            if (onSingleSelectedListener.onSelected(getActivity(), new SelectorModel(selectorModel)))
                return;
        }
        finish();
    }

    /**
     * Rows of mixed kinds: the search bar view, the optional extra view, header strings,
     * DUserModel users and the loader view; each loadData assigns a new list.
     */
    protected List<Object> dataList;
    protected void loadData() {
        // A fresh provider restarts paging from the first batch with the current keyword.
        initLoader();
        dataList = new ArrayList<>();
        dataList.add(searchBarView);
        if(extraView != null)
            dataList.add(extraView);
        // A new loader view is created each time, and a click on it retries only after an error
        // has set it to RELOAD.
        moreLoaderView = new LoaderView(getActivity());
        moreLoaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreLoaderView.getStatus() == LoaderView.Status.RELOAD)
                    loadMore();
            }
        });
        moreLoaderView.setStatus(LoaderView.Status.NORMAL);
        dataList.add(moreLoaderView);
        // At this point the list holds only the fixed rows; binding the loader row starts the
        // first batch.
        adapter.notifyDataSetChanged();
    }


    /**
     * Returns true whenever the search text is non-empty and appears in the login user's name,
     * without scanning the list; otherwise it looks for a DUserModel whose userId equals the login
     * user's and skips entries with null ids.
     */
    private boolean hasSelf() {
        if(dataList == null || dataList.isEmpty())
            return false;
        DUserModel selfModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        String keyWork = searchBarView.getText().toString();
        if (!TextUtils.isEmpty(keyWork)) {
            if (selfModel.getName() != null && selfModel.getName().contains(keyWork))
                return true;
        }
        for (Object item : dataList) {
            if (item instanceof DUserModel) {
                DUserModel userModel = (DUserModel) item;
                if(userModel == null || selfModel == null || userModel.getUserId() == null || selfModel.getUserId() == null)
                    continue;
                if (userModel.getUserId().equals(selfModel.getUserId()))
                    return true;
            }
        }
        return false;
    }
    /**
     * Threshold for the last batch: fewer users than this ends paging. For example, 7 users set
     * COMPLETE and drop the loader row, while 10 users keep it for another load.
     */
    int pageSize = 10;
    protected void loadMore() {
        moreLoaderView.setStatus(LoaderView.Status.LOADING);
        // Captures the list this request belongs to; if a search replaces dataList before the
        // result arrives, onNext and onError see a different list and do nothing.
        final List<Object> targetList = dataList;
        // defer makes the provider call at subscription, on the computation scheduler, and the
        // result is delivered on the main thread, where dataList and the adapter are changed.
        Observable.defer(new Callable<ObservableSource<List<DUserModel>>>() {
            @Override
            public ObservableSource<List<DUserModel>> call() throws Exception {
                // Each call returns the provider's next batch; a null batch is treated as empty,
                // which yields an empty list and ends paging.
                List<Object> objects = mLoadUserAndOrgProvider.loadData();
                List<DUserModel> friendUserList = new ArrayList<>();
                if (objects == null)
                    objects = new ArrayList<>();
                // The login user is filtered out of the loaded rows below and re-added at index 0
                // only when it was present in the loaded rows.
                boolean foundSelf = false;
                if (objects != null) {
                    for (Object item : objects) {
                        // Only DUserModel items pass and any other objects in the batch are
                        // dropped; the login user is skipped here so it can be placed first.
                        if (item instanceof DUserModel) {
                            DUserModel dUserModel = (DUserModel) item;
                            DUserModel userModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
                            if(userModel != null && userModel.getUserId() != null){
                                // 如果用户存在，且是本人，则过滤掉
                                if(dUserModel.getUserId().equals(userModel.getUserId())){
                                    foundSelf = true;
                                    continue;
                                }
                            }
                            friendUserList.add(dUserModel);
                        }
                    }
                }
                // The login user's model from the auth API is inserted in place of the loaded row,
                // so a batch [b, self, c] becomes [self, b, c].
                if (foundSelf)
                    friendUserList.add(0, ModuleApiManager.getAuthApi().getLoginInfo().getUserModel());
                return Observable.just(friendUserList);
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<DUserModel>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<DUserModel> userModels) {
                        if (targetList != dataList)
                            return;
                        LoaderView.Status newStatus = LoaderView.Status.NORMAL;
                        if (userModels.size() < pageSize)
                            newStatus = LoaderView.Status.COMPLETE;
                        moreLoaderView.setStatus(newStatus);
                        // The loader row is removed first so that new rows go before it, and it is
                        // appended again only while more batches may exist.
                        dataList.remove(moreLoaderView);
                        if (userModels.size() > 0) {
                            DUserModel firstUser = userModels.get(0);
                            // A login user at the head is framed by a self header and an
                            // organization-member header, so [self, b, c] becomes header, self,
                            // header, b, c.
                            if (loginUserId.equals(firstUser.getUserId())) {
                                dataList.add(getString2(R.string.self_text));
                                dataList.add(firstUser);
                                dataList.add(getString2(R.string.organization_member));
                                dataList.addAll(userModels.subList(1, userModels.size()));
                            } else
                                dataList.addAll(userModels);
                        }
                        if (newStatus == LoaderView.Status.NORMAL)
                            dataList.add(moreLoaderView);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (targetList != dataList)
                            return;
                        // A failed load leaves the rows in place and sets the loader to RELOAD, so
                        // binding no longer retries and a click on it calls loadMore again.
                        moreLoaderView.setStatus(LoaderView.Status.RELOAD);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
