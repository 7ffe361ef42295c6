/*
 * Lists the members of one project, fetched page by page from UamApiService, and lets the user
 * pick one member (returned at once) or toggle several into the shared selection result. Text
 * typed in the search bar waits one second, then reloads from offset 0 with that text as the
 * filter. The adapter holds a mixed list of the "at all" header marker, member models, marker
 * strings around the login user's row, and the moreLoaderView footer, and picks each row's view
 * type from the object's class or marker. moreLoaderView's status acts as the paging gate:
 * loadData runs only while it is NORMAL, and binding the footer in NORMAL requests the next page.
 * The field subscription holds the running request, which is disposed before each new one and in
 * onDestroy.
 */
package com.quaviro.contact.selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.module.ContactSelectorSimpleExtraView;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CSGroupUserRelaListItemView;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Calls such as getResult, addChoose, removeChoose, isMulitSelectMode, pushContentFragment,
 * setResult and finish are not declared in this class and come from its superclass chain.
 */
public class CSProjectUserSelectFragment extends ContactSelectorBaseContentFragment {
    /**
     * Intent extra key under which single-select mode returns an ArrayList holding the one chosen
     * SelectorModel.
     */
    public static final String MULIT_SELECT_FLAG = "user";
    protected ProjectUsersAdapter mProjectUsersAdapter;

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected LoaderView mBaseLoaderView;
    protected SearchBarView mSearchBarView;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Marker string kept first in the adapter list; its row shows the "at all" entry and the link
     * to the full contact selector.
     */
    private static final String AT_ALL_USER = "at_all_user";
    protected LoaderView moreLoaderView;
    /**
     * Marker strings placed directly before and after the login user's row on the first page;
     * their rows show the "self" and "member" headings.
     */
    private static final String THIS_IS_ME = "this_is_me";
    private static final String THIS_IS_OTHER = "this_is_other";
    /**
     * Read once when the instance is created and compared against each member's user id on the
     * first page, so it must not be null when a first page arrives.
     */
    protected String loginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
    /**
     * Set by setProjectId or, if that was not called, from the intent extra "projectId" in
     * onCreateView2.
     */
    protected String projectId;
    /**
     * Current search text, null until the first debounced search, so the initial load sends a null
     * filter; page loads and reloads reuse it.
     */
    private String whereValue;
    private int mPage = 1;
    /**
     * Page size sent with each request; the offset is the count of members already listed, so
     * after two full pages the next request asks for 10 from offset 20.
     */
    private int mPageSize = 10;


    @Override
    public void onAttach(Context context) {
        // Makes sure the inherited contactSelectorFragment field holds an instance, creating a
        // fresh one before super.onAttach runs.
        if (contactSelectorFragment == null) {
            contactSelectorFragment = new ContactSelectorFragment();
        }
        super.onAttach(context);
    }

    @Nullable
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A project id already given through setProjectId wins over the intent extra.
        if (projectId == null) {
            projectId = intent.getStringExtra("projectId");
        }
        return inflater.inflate(R.layout.cs_project_user_select_fragment_layout, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loadData reads moreLoaderView's status, so this first load relies on initViews having
        // already created that view.
        loadData(0, whereValue);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }


    @Override
    protected void initViews() {
        super.initViews();

        // The swipe layout and base loader view come from a shared common layout and are
        // null-checked, since the layout may lack them.
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(com.quaviro.sled.common.R.id.swipeRefreshLayout_base_refresh);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(
                    com.quaviro.sled.common.R.color.swiperefresh_color1, com.quaviro.sled.common.R.color.swiperefresh_color2,
                    com.quaviro.sled.common.R.color.swiperefresh_color3, com.quaviro.sled.common.R.color.swiperefresh_color4);
        }
        mBaseLoaderView = (LoaderView) findViewById( com.quaviro.sled.common.R.id.status_view_base_refresh);
        if(mBaseLoaderView != null) {
            mBaseLoaderView.findViewById(com.quaviro.sled.common.R.id.container_layout).setBackgroundColor(Color.TRANSPARENT);
            // Stays in LOADING until the first response switches to the list with showContentView
            // or to the RELOAD status view.
            mBaseLoaderView.setStatus(LoaderView.Status.LOADING);
        }

        mSearchBarView = (SearchBarView) findViewById(R.id.search_bar_project_select);
        mSearchBarView.setHint(getString2(R.string.search));
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getBaseActivity()));
        // The adapter is created inline so the divider decoration and setAdapter share one
        // instance.
        mRecyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(mProjectUsersAdapter = new ProjectUsersAdapter(), 53));
        mRecyclerView.setAdapter(mProjectUsersAdapter);

        // Footer row built in code rather than inflated; its status is the gate that decides
        // whether loadData may start a request.
        moreLoaderView = new LoaderView(getContext());
        // NORMAL so that the first loadData call from onViewCreated passes the gate.
        moreLoaderView.setStatus(LoaderView.Status.NORMAL);
        // Pull-to-refresh is off by the user's hand; the spinner is only turned on by code while a
        // search is pending.
        setSwipeRefreshEnable(false);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        mSearchBarView.addTextChangedListener(new TextWatcher() {

            // Per-watcher state: the last text searched and the pending one-second timer.
            String lastWhereValue = "";
            Disposable subscription;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cancelling the earlier timer means only the last edit within a second triggers a
                // search; typing "a" then "ab" quickly searches only "ab".
                if (subscription != null && !subscription.isDisposed()) {
                    subscription.dispose();
                }
                // Shows the spinner only when the status view is not covering the list and a
                // refresh is not already showing.
                if (mBaseLoaderView.getVisibility() != View.VISIBLE
                        && !CSProjectUserSelectFragment.this.isRefreshing()) {
                    setSwipeRefreshEnable(true);
                    showRefreshAuto();
                }
                // Debounce: search only after input has been idle for one second
                subscription = searchSubscription = Observable.just(0).delay(1000, TimeUnit.MILLISECONDS)
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) throws Exception {
                                // The text is read when the timer fires, not when it was edited,
                                // so it is the latest content.
                                String newWhereValue = s.toString();
                                lastWhereValue = newWhereValue;
                                // Stored in the field so later page loads and retries filter with
                                // the same query.
                                whereValue = lastWhereValue;
                                // Forced back to NORMAL so loadData's gate passes even while a
                                // page load is in flight or the footer shows COMPLETE or RELOAD;
                                // loadData then disposes the older request.
                                moreLoaderView.setStatus(LoaderView.Status.NORMAL);
                                loadData(0, newWhereValue);
                            }
                        });
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change of scroll state hides the soft keyboard.
                InputMethodManager.hideSoftInputFromWindow();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        mBaseLoaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full-screen status view retries only when the footer is in RELOAD, which the
                // first-page failure path and onError set.
                if (moreLoaderView.getStatus() != LoaderView.Status.RELOAD) {
                    return;
                }
                moreLoaderView.setStatus(LoaderView.Status.NORMAL);
                loadData(0, whereValue);
            }
        });

        moreLoaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreLoaderView.setStatus(LoaderView.Status.NORMAL);
                // Retries the next page from the current member count; resetting to NORMAL first
                // lets loadData pass its gate.
                loadData(mProjectUsersAdapter.getOffset(), whereValue);
            }
        });

    }


    private void loadData(int offset, String whereValue) {
        // Gate: a request already LOADING, or a footer in COMPLETE, RELOAD or END, blocks new
        // loads unless the caller resets the status first.
        if (moreLoaderView.getStatus() != LoaderView.Status.NORMAL) {
            return;
        }
        moreLoaderView.setStatus(LoaderView.Status.LOADING);
        // Only reached after a caller forced the status to NORMAL; disposing the old request keeps
        // its late result from overwriting the new one.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        // Captured copies let the callbacks handle the result with this request's offset and
        // query, even if the field whereValue changes meanwhile.
        int finalOffset = offset;
        String finalWhereValue = whereValue;
        UamApiService.Instance.getMembersByProjectId(projectId, whereValue, offset, mPageSize)
                .map(new Function<DataResult2<List<JsonObject>>, DataResult2<List<DGroupUserRelationModel>>>() {
                    @Override
                    public DataResult2<List<DGroupUserRelationModel>> apply(DataResult2<List<JsonObject>> listDataResult) throws Exception {
                        DataResult2<List<DGroupUserRelationModel>> dataResult = new DataResult2<>();
                        // A null raw result maps to an empty DataResult2 with no code, message or
                        // data set.
                        if (listDataResult == null) {
                            return dataResult;
                        }
                        List<JsonObject> groupUserModels = listDataResult.getData();
                        dataResult.setCode(listDataResult.getCode());
                        dataResult.setMessage(listDataResult.getMessage());
                        // Null or empty member data leaves data unset, which onNext treats the
                        // same as an empty page.
                        if (groupUserModels != null && !groupUserModels.isEmpty()) {
                            List<DGroupUserRelationModel> groupUserRelationModels = new LinkedList<>();
                            for (JsonObject jsonObject : groupUserModels) {
                                // Each JSON object is converted with its own Gson instance; this
                                // runs on the io scheduler together with the request.
                                DGroupUserRelationModel groupUserRelationModel = new Gson().fromJson(jsonObject, DGroupUserRelationModel.class);
                                groupUserRelationModels.add(groupUserRelationModel);
                            }
                            dataResult.setData(groupUserRelationModels);
                            return dataResult;
                        }
                        return dataResult;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult2<List<DGroupUserRelationModel>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so the next loadData or onDestroy can cancel this request.
                        subscription = d;
                    }

                    @Override
                    public void onNext(DataResult2<List<DGroupUserRelationModel>> listDataResult) {
                        LogPrint.debug("");
                        setSwipeRefreshEnable(false);
                        // Hides the spinner and disables pull-to-refresh after a one-second delay.
                        setSwipeRefreshLoadedState();
                        // Reopens the gate before branching; the branches below may change it to
                        // COMPLETE or RELOAD.
                        moreLoaderView.setStatus(LoaderView.Status.NORMAL);
                        if (listDataResult != null && listDataResult.isSuccess()) {
                            List<DGroupUserRelationModel> groupUserRelationModels = listDataResult.getData();
                            // A first page replaces the whole list, resetting it to the header and
                            // the footer.
                            if (finalOffset == 0) {
                                mProjectUsersAdapter.initData();
                                // An empty first page, such as a search with no match, shows the
                                // list with only the header and the footer.
                                if (groupUserRelationModels == null || groupUserRelationModels.isEmpty()) {
                                    showContentView();
                                    mProjectUsersAdapter.initData();
                                    mProjectUsersAdapter.notifyDataSetChanged();
                                    return;
                                }
                                List<Object> insertObjects = new ArrayList<>();
                                showContentView();
                                for (DGroupUserRelationModel groupUserRelationModel : groupUserRelationModels) {
                                    // The login user's row is wrapped in markers: members A, me, B
                                    // become A, THIS_IS_ME, me, THIS_IS_OTHER, B.
                                    if (loginUserId.equals(groupUserRelationModel.getUserId())) {
                                        insertObjects.add(THIS_IS_ME);
                                        insertObjects.add(groupUserRelationModel);
                                        insertObjects.add(THIS_IS_OTHER);
                                    } else {
                                        insertObjects.add(groupUserRelationModel);
                                    }
                                }
                                // insertData keeps the footer last and rebinds every row, so
                                // binding the NORMAL footer requests the next page straight away.
                                mProjectUsersAdapter.insertData(insertObjects);
                            } else {
                                if (groupUserRelationModels == null || groupUserRelationModels.isEmpty()) {
                                    // An empty later page marks the footer COMPLETE so binding it
                                    // no longer requests pages.
                                    moreLoaderView.setStatus(LoaderView.Status.COMPLETE);
                                    mProjectUsersAdapter.notifyDataSetChanged();
                                } else {
                                    // Later pages are appended without markers, even if the login
                                    // user appears in them.
                                    mProjectUsersAdapter.insertData(groupUserRelationModels);
                                }
                            }
                        } else {
                            // A failed first page with a query shows an empty list; without a
                            // query it shows the RELOAD status view and sets the footer to RELOAD
                            // so tapping that view retries.
                            if (finalOffset == 0) {
                                if (!TextUtils.isEmpty(finalWhereValue)) {
                                    showContentView();
                                    mProjectUsersAdapter.initData();
                                    mProjectUsersAdapter.notifyDataSetChanged();
                                } else {
                                    moreLoaderView.setStatus(LoaderView.Status.RELOAD);
                                    showStatusView(LoaderView.Status.RELOAD, null);
                                }
                            } else {
                                // A failed later page leaves the footer in RELOAD; tapping it
                                // retries from the same offset.
                                moreLoaderView.setStatus(LoaderView.Status.RELOAD);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogPrint.debug("");
                        setSwipeRefreshEnable(false);
                        // Both views go to RELOAD so either click handler may retry, though this
                        // does not change which of them is visible.
                        moreLoaderView.setStatus(LoaderView.Status.RELOAD);
                        mBaseLoaderView.setStatus(LoaderView.Status.RELOAD);
                    }

                    @Override
                    public void onComplete() {
                        LogPrint.debug("");
                        setSwipeRefreshEnable(false);
                    }
                });
    }

    /**
     * When the first row is at the top and not scrolled off, the footer is hidden and set to END;
     * otherwise it is made visible again. Lists with fewer than two rows are left as they are.
     */
    public void notifyDataSetChangedFirst() {
        if (mProjectUsersAdapter.getItemCount() < 2) {
            return;
        }
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        if ((firstVisibleItemPosition == 0
                && layoutManager.getChildAt(0).getTop() >= 0
                && lastVisibleItemPosition <= mProjectUsersAdapter.getItemCount())) {
            if (moreLoaderView.getVisibility() != View.INVISIBLE) {
                moreLoaderView.setVisibility(View.INVISIBLE);
                moreLoaderView.setStatus(LoaderView.Status.END);
            }
        } else {
            if (moreLoaderView.getVisibility() != View.VISIBLE) {
                moreLoaderView.setVisibility(View.VISIBLE);
            }
        }
    }

    private Disposable subscription;

    /**
     * The pending search debounce timer, cancelled in onDestroy.
     */
    private Disposable searchSubscription;

    @Override
    public void onDestroy() {
        InputMethodManager.hideSoftInputFromWindow();
        // The pending search timer and the running request are both disposed so that no callback
        // touches views after the fragment is destroyed.
        if (searchSubscription != null && !searchSubscription.isDisposed()) {
            searchSubscription.dispose();
        }
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        super.onDestroy();
    }

    /**
     * Hides the list and shows the full-screen loader view in the given status.
     */
    protected void showStatusView(final LoaderView.Status status) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }
        if (mBaseLoaderView != null) {
            mBaseLoaderView.setVisibility(View.VISIBLE);
            mBaseLoaderView.setStatus(status);
        }
    }

    /**
     * Same swap as above, passing content text to the loader view as well.
     */
    protected void showStatusView(final LoaderView.Status status, final String content) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }
        if (mBaseLoaderView != null) {
            mBaseLoaderView.setVisibility(View.VISIBLE);
            mBaseLoaderView.setStatus(status, content);
        }
    }

    /**
     * Shows the list and hides the full-screen loader view.
     */
    protected void showContentView() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        }
        if (mBaseLoaderView != null) {
            mBaseLoaderView.setVisibility(View.GONE);
        }
    }

    protected void setSwipeRefreshLoadingState() {
        setSwipeRefreshLoadingState(null);
    }

    protected void setSwipeRefreshLoadingState(final Method.Action action) {
        if (mSwipeRefreshLayout != null) {
            // Posted so setRefreshing runs after the current layout pass; the optional action runs
            // once the spinner is on.
            mSwipeRefreshLayout.post(new Runnable() {

                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    if (action != null) {
                        action.invoke();
                    }
                }
            });
        }
    }

    protected void setSwipeRefreshLoadedState() {
        // After 1000 ms, disables pull-to-refresh and stops the spinner.
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                setSwipeRefreshEnable(false);
                setSwipeRefreshRefreshing(false);
            }
        }, 1000);
    }

    protected void setSwipeRefreshEnable(boolean isEnable) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(isEnable);
        }
    }

    protected void setSwipeRefreshRefreshing(boolean isRefreshing) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(isRefreshing);
        }
    }

    /**
     * Re-enables pull-to-refresh and stops the spinner at once.
     */
    protected void setSwipeRefreshLoadedState(long delayed) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(true);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private Runnable refreshAutoRunnable;

    protected void showRefreshAuto() {
        if (mSwipeRefreshLayout == null) {
            return;
        }
        // One runnable is reused, so a repeated call removes the earlier pending post before
        // posting again.
        if (refreshAutoRunnable != null) {
            mSwipeRefreshLayout.removeCallbacks(refreshAutoRunnable);
        } else {
            refreshAutoRunnable = new Runnable() {
                @Override
                public void run() {
                    setSwipeRefreshLoadingState();
                }
            };
        }
        mSwipeRefreshLayout.removeCallbacks(refreshAutoRunnable);
        // A zero delay still defers the spinner to a later turn of the main loop, after the
        // current text event.
        mSwipeRefreshLayout.postDelayed(refreshAutoRunnable, 0);
    }

    protected boolean isRefreshing() {
        // Counts as refreshing only while the layout is visible, so a spinner behind the status
        // view is ignored.
        return mSwipeRefreshLayout != null && mSwipeRefreshLayout.getVisibility() == View.VISIBLE && mSwipeRefreshLayout.isRefreshing();
    }

    @Override
    void notifyDataSetChanged() {
        // Rebinds every row from the current adapter list; skipped before initViews has created
        // the adapter.
        if (mProjectUsersAdapter != null) {
            mProjectUsersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows come from one list of mixed objects, and getItemViewType maps each one to a view type
     * by its class or marker string.
     */
    private class ProjectUsersAdapter extends RecyclerView.Adapter {

        List<Object> objects = new LinkedList<>();

        public ProjectUsersAdapter() {
            initData();
        }

        /**
         * Replaces the list rather than clearing it, leaving only the header marker followed by
         * the footer view.
         */
        public void initData() {
            objects = new LinkedList<>();
            objects.add(AT_ALL_USER);
            objects.add(moreLoaderView);
        }

        /**
         * Removes the footer, appends the new items and adds the footer back so it stays the last
         * row.
         */
        public void insertData(List objects) {
            if (objects == null) {
                initData();
            }
            this.objects.remove(moreLoaderView);
            this.objects.addAll(objects);
            this.objects.add(moreLoaderView);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            // Type 0 shows the search bar view itself as a row.
            if (viewType == 0) {
                viewHolder = new RecyclerView.ViewHolder(mSearchBarView) {
                };
            } else if (viewType == 1) {
                // Member row; its content is centred and the check box is shown only in
                // multi-select mode.
                CSGroupUserRelaListItemView itemView = new CSGroupUserRelaListItemView(getActivity());
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) itemView.contentRootView.getLayoutParams();
                lp.gravity = Gravity.CENTER;
                itemView.contentRootView.setLayoutParams(lp);
                if (isMulitSelectMode()) {
                    itemView.checkedViewRootView.setVisibility(View.VISIBLE);
                    // slideView opens on page 0 in multi-select mode and page 1 otherwise;
                    // handleSingleSelect sets page 1 again on every bind.
                    itemView.slideView.setCurrentItem(0, 0);
                } else {
                    itemView.checkedViewRootView.setVisibility(View.GONE);
                    itemView.slideView.setCurrentItem(1, 0);
                }
                viewHolder = new RecyclerView.ViewHolder(itemView) {
                };
            } else if (viewType == 2) {
                // The footer row always reuses the single moreLoaderView instance.
                viewHolder = new RecyclerView.ViewHolder(moreLoaderView) {
                };
            } else if (viewType == 3) {
                View view = LayoutInflater.from(getBaseActivity()).inflate(R.layout.cs_project_user_select_head_layout, null);
                ContactSelectorSimpleExtraView cseView = (ContactSelectorSimpleExtraView) view.findViewById(R.id.cse_project_user_select_head_layout);
                // The header shows one "at all" entry with its icon.
                cseView.setDatas(baseActivity, new int[]{R.drawable.contact_ic_all_users}, new String[]{CommonStatic.getChatAtAll()}, new String[]{CommonStatic.getChatAtAll()});
                View selectFromContactView = view.findViewById(R.id.select_from_contact_view);
                // Tapping "select from contact" pushes the main contact selector, keeping this
                // fragment's title or falling back to the localized select_contact text.
                selectFromContactView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactSelectorBaseContentFragment fragment = new ContactSelectorMainContentFragment();
                        fragment.setTitle(TextUtils.isEmpty(getTitle()) ? UITools.getLocaleTextResource(R.string.select_contact) : getTitle());
                        pushContentFragment(fragment);
                    }
                });
                viewHolder = new RecyclerView.ViewHolder(view) {
                };
            } else if (viewType == 4 || viewType == 5) {
                View view;
                // Both heading markers share one layout; onBindViewHolder sets their text.
                view = inflater.inflate(R.layout.list_group_head, null);
                viewHolder = new RecyclerView.ViewHolder(view) {
                };
            } else {
                viewHolder = new RecyclerView.ViewHolder(new View(getContext())) {
                };
            }
            // Rows without layout params get MATCH_PARENT width and WRAP_CONTENT height.
            if (viewHolder.itemView.getLayoutParams() == null) {
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 1) {
                DGroupUserRelationModel userModel = (DGroupUserRelationModel) objects.get(position);
                CSGroupUserRelaListItemView itemView = (CSGroupUserRelaListItemView) holder.itemView;
                if (isMulitSelectMode()) {
                    // The check state is read from the shared result on each bind, so recycled
                    // rows show the current selection.
                    SelectorModel selectorModel = new SelectorModel(userModel);
                    itemView.setMode(2, userModel);
                    itemView.selectView.setChecked(getResult().contains(selectorModel));
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleMulitSelect(itemView.selectView, selectorModel);
                        }
                    });
                } else {
                    handleSingleSelect(userModel, itemView);
                }
            } else if (type == 2) {
                // Binding the footer drives paging: LOADING does nothing, NORMAL loads the next
                // page, RELOAD waits for a tap, and any other status becomes COMPLETE and updates
                // footer visibility.
                if (moreLoaderView.getStatus() == LoaderView.Status.LOADING) {
                    return;
                }
                if (moreLoaderView.getStatus() == LoaderView.Status.NORMAL) {
                    // After a first page of 10 members, binding the footer requests offset 10; a
                    // short page still triggers one more request, whose empty answer sets
                    // COMPLETE.
                    loadData(mProjectUsersAdapter.getOffset(), whereValue);
                } else if (moreLoaderView.getStatus() != LoaderView.Status.RELOAD) {
                    moreLoaderView.setStatus(LoaderView.Status.COMPLETE);
                    notifyDataSetChangedFirst();
                }
            } else if (type == 3) {
                // A click on the header row itself only writes a debug log.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogPrint.debug("");
                    }
                });
            } else if (type == 4) {
                TextView textView = (TextView) holder.itemView;
                textView.setText(UITools.getLocaleTextResource(R.string.self_text));
            } else if (type == 5) {
                TextView textView = (TextView) holder.itemView;
                textView.setText(UITools.getLocaleTextResource(R.string.member));
            }
        }

        @Override
        public int getItemCount() {
            return objects == null ? 0 : objects.size();
        }

        /**
         * Returns the number of members in the list, not counting the header, marker strings or
         * footer. For example, AT_ALL_USER, 10 users and the footer give 10.
         */
        public int getOffset() {
            int offset;
            if (objects == null || objects.isEmpty()) {
                offset = 0;
            } else {
                offset = 0;
                // Counted by scanning because markers, the header and the footer sit between
                // members; a first page with THIS_IS_ME, THIS_IS_OTHER and 10 members still gives
                // 10.
                for (int i = 0; i < objects.size(); i++) {
                    if (objects.get(i) instanceof DGroupUserRelationModel) {
                        offset++;
                    }
                }
            }
            return offset;
        }

        @Override
        public int getItemViewType(int position) {
            if (objects == null) {
                // A null list, or an object matching none of the checks below, gets a fallback
                // type whose holder is an empty View.
                return 10086;
            }
            Object object = objects.get(position);
            if (object instanceof SearchBarView) {
                return 0;
            } else if (object instanceof DGroupUserRelationModel) {
                return 1;
            } else if (object instanceof LoaderView) {
                return 2;
            } else if (AT_ALL_USER.equals(object)) {
                return 3;
            } else if (THIS_IS_ME.equals(object)) {
                return 4;
            } else if (THIS_IS_OTHER.equals(object)) {
                return 5;
            }
            return 10086;
        }

        private void handleMulitSelect(CheckedTextView checkedTextView, SelectorModel selectorModel) {
            // Toggles membership: a member already in the result is removed, otherwise it is
            // added.
            if (getResult().contains(selectorModel)) {
                List<SelectorModel> selectorModels = new ArrayList<>();
                selectorModels.add(selectorModel);
                removeChoose(selectorModels);
            } else {
                List<SelectorModel> list = new ArrayList<>();
                list.add(selectorModel);
                addChoose(list);
            }
            // The check box is set from the result after the change, not flipped on its own.
            checkedTextView.setChecked(getResult().contains(selectorModel));
        }

        private void handleSingleSelect(DGroupUserRelationModel userModel, CSGroupUserRelaListItemView itemView) {
            // Binds the member, and a tap returns it as the only selection.
            itemView.setModel(userModel);
            itemView.slideView.setCurrentItem(1, 0);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = userModel.getUserId();
                    String name = userModel.getName();
                    ArrayList<SelectorModel> selectorModels = new ArrayList<>();
                    // The result model is built from the member's user id and name.
                    SelectorModel selectorModel = new SelectorModel(id, name, 1);
                    selectorModels.add(selectorModel);
                    Intent intent = new Intent();
                    // The single choice goes back under MULIT_SELECT_FLAG with RESULT_OK, and the
                    // screen then finishes.
                    intent.putExtra(MULIT_SELECT_FLAG, selectorModels);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }
    }
}
