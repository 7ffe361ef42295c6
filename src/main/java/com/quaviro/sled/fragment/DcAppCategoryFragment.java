/*
 * Shows a service market page with four parts: a horizontal strip of recommended services, a grid
 * of up to eight home-page icons, a horizontal row of category tabs, and a vertical list with one
 * row per category, each holding a grid of that category's services. On view creation, the
 * category list cached for the logged-in user is rendered at once from local data, and then
 * onRefresh starts a background job. That job fetches categories, syncs services, rebuilds the
 * rows from the local service table and hands them to a main-thread callback that refills the
 * adapters. The category tabs and the vertical list drive each other. Tapping a tab scrolls the
 * list. Scrolling the list moves the selected tab, using the set of attached row positions in
 * mAllAppAttachIndexList. During programmatic updates the list's attach and scroll listeners are
 * removed and then re-added 200 ms later, so those updates do not feed back into the tab
 * selection.
 */
package com.quaviro.sled.fragment;

import android.accounts.NetworkErrorException;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.http.DcServiceApi;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.ServiceCategoryModel;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.SharedPreferencesManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.LinkSwipeRefreshLayout;
import com.quaviro.sled.view.MostUsedServiceLayout;
import com.quaviro.sled.view.NoScrollGridView;
import com.quaviro.sled.view.SpaceItemDecoration;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import rx.extension.RxHelper;

public class DcAppCategoryFragment extends CMBaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "DcAppCategoryFragment";

    /**
     * Shared-preferences key for the category cache; both saveCategoryCache and loadCategoryCache
     * pair it with the logged-in user's id, so each user reads back only the list saved under
     * their own id.
     */
    private static final String SAVE_CATEGORY_CACHE_KEY = "app_market_save_category_cache_key";

    private View filterView;
    private CoordinatorLayout mCoordinatorLayout;
    private LinkSwipeRefreshLayout swipeRefreshLayout;
    private TextView mRecommendTextView;
    private RecyclerView mRecommendListView;
    private RadioGroup homePageAppView;
    private AppBarLayout mAppBarLayut;

    private RecyclerView mCategoryListView;
    private LinearLayoutManager mCategoryAdapterLayoutManager;

    private RecyclerView mAllAppListView;

    private RecommendAppAdapter mRecommendAppAdapter;
    private CategoryAdapter mCategoryAdapter;
    private AllAppAdapter mAllAppAdapter;

    private LinearLayoutManager mAllAppLayoutManager;

    /**
     * Adapter positions of vertical-list rows that are currently attached to the window, in attach
     * order. changeIndexList keeps each position at most once. changeCategoryIndex checks it to
     * choose which tab to select.
     */
    private LinkedList<Integer> mAllAppAttachIndexList = new LinkedList<>();

    /**
     * Screen width in pixels. It is used to size recommended cards and to centre a tapped category
     * tab; it is re-read lazily if it is still zero or negative.
     */
    private int displayWidth;
    /**
     * Ten dp converted to pixels; it serves as the gap between recommended cards and as the side
     * margin in their width calculation.
     */
    private int space;

    /**
     * Called with this fragment's simple class name when the edit row is tapped and the network is
     * available; nothing happens if it was never set.
     */
    private Method.Action1<String> toSwitchListener;

    /**
     * Kept so that a new refresh disposes the one in flight. onFragmentResume reads isDisposed()
     * on it as an "is a refresh running" flag.
     */
    private DisposableObserver<List<AppCategory>> refreshDataSubscription;
    /**
     * In-flight category-only fetch; disposed before a new one starts and in onDestroy.
     */
    private DisposableObserver<List<ServiceCategoryModel>> refreshCategorySubscription;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.app_category_fragment_layout, null);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // While a refresh is running, the local rebuild is skipped, because that refresh's
        // callback calls initHomePageAndRecommendApp itself when it gets data. Otherwise each
        // resume rebuilds the recommend and home sections from the local database, so favourites
        // changed on another screen appear.
        if(refreshDataSubscription != null && !refreshDataSubscription.isDisposed()) return;
        initHomePageAndRecommendApp();
    }

    @Override
    public void onDestroy() {
        // Both pipelines are disposed before the view goes away, so their main-thread callbacks do
        // not run against destroyed views.
        if(refreshDataSubscription != null && !refreshDataSubscription.isDisposed())
            refreshDataSubscription.dispose();
        if(refreshCategorySubscription != null && !refreshCategorySubscription.isDisposed())
            refreshCategorySubscription.dispose();
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        super.initViews();
        filterView = findViewById(R.id.filter_view_app_market);
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.cl_app_market);
        swipeRefreshLayout = (LinkSwipeRefreshLayout) findViewById(R.id.sw_app_market);
        mAppBarLayut = (AppBarLayout) findViewById(R.id.app_bar_app_category);

        displayWidth = UnitConverter.getDisplayWidth(getContext());
        space = UnitConverter.dip2px(10);

        mRecommendTextView = (TextView) findViewById(R.id.tv_recommend_to_use_app_market);
        mRecommendListView = (RecyclerView) findViewById(R.id.rv_recommend_app_market);
        mRecommendListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mRecommendAppAdapter = new RecommendAppAdapter();
        mRecommendListView.setAdapter(mRecommendAppAdapter);
        // The callback gives only the final card a right inset of `space`, so the strip ends with
        // the same gap it starts with.
        mRecommendListView.addItemDecoration(new SpaceItemDecoration(space, space, 0, UnitConverter.dip2px(12), new SpaceItemDecoration.GetItemOffsetsListener() {
            @Override
            public void getItemOffsets(Rect outRect, View view, int allCount, int position) {
                if(position == allCount - 1)
                    outRect.right = space;
            }
        }));

        mCategoryListView = (RecyclerView) findViewById(R.id.rv_category_app_market);
        mCategoryAdapterLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mCategoryListView.setLayoutManager(mCategoryAdapterLayoutManager);
        mCategoryAdapter = new CategoryAdapter();
        mCategoryListView.setAdapter(mCategoryAdapter);

        mAllAppListView = (RecyclerView) findViewById(R.id.rv_all_app_market);
        mAllAppLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mAllAppAdapter = new AllAppAdapter();
        mAllAppListView.setLayoutManager(mAllAppLayoutManager);
        mAllAppListView.setAdapter(mAllAppAdapter);
        homePageAppView = (RadioGroup) findViewById(R.id.rg_app_market);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A non-null cache renders categories and rows at once from cache plus the local service
        // table. Without a cache, the spinner shows instead. In both cases onRefresh then fetches
        // fresh data.
        List<ServiceCategoryModel> categoryModels = loadCategoryCache();
        if(categoryModels != null) {
            initHomePageAndRecommendApp();
            mCategoryAdapter.refreshData(categoryModels);
            List<AppCategory> appCategories = new ArrayList<>();
            for (ServiceCategoryModel categoryModel : categoryModels) {
                // Each category's services are looked up by its account category id; categories
                // with no services still get a row, with an empty grid.
                AppCategory appCategory = new AppCategory(categoryModel, ServiceModel.getListByCategory(categoryModel.getAccountCategoryId())) ;
                appCategories.add(appCategory);
            }
            mAllAppAdapter.refreshData(appCategories);
        }
        else
            swipeRefreshLayout.setRefreshing(true);

        onRefresh();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        findViewById(R.id.back_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((View)findViewById(R.id.tv_to_edit_app_market).getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toSwitchListener != null) {
                    // Switching is refused with a toast when offline, so the next screen is not
                    // opened without a connection.
                    if(!NetworkUtil.checkNetwork(getContext())) {
                        BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.problem_with_network_please_check_and_retry), Toast.LENGTH_SHORT);
                        return;
                    }

                    toSwitchListener.invoke(DcAppCategoryFragment.this.getClass().getSimpleName());
                }
            }
        });
        // These two listeners keep the category tab in step with the vertical list. They are
        // removed and re-added around every programmatic scroll or data reset.
        mAllAppListView.addOnChildAttachStateChangeListener(mOnChildAttachStateChangeListener);
        mAllAppListView.addOnScrollListener(mAllListViewOnScrollListener);
        // Pull-to-refresh may start only when this returns false. That needs the app bar fully
        // expanded, neither horizontal list being dragged, and the vertical list showing row 0
        // with its top not scrolled off.
        swipeRefreshLayout.setCanChildScrollUpListener(new LinkSwipeRefreshLayout.CanChildScrollUpListener() {
            @Override
            public boolean canChildScrollUp() {
                if(mAppBarLayut.getTop() < 0) //AppBarLayout
                    return true;
                if(mRecommendListView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) //推荐列表
                    return true;
                if(mCategoryListView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) //分类列表
                    return true;
                if(mAllAppLayoutManager.findFirstVisibleItemPosition() > 0) //全部列表
                    return true;
                // Row 0 can be the first visible row yet partly scrolled past, so its top edge is
                // checked as well.
                View firstView = mAllAppLayoutManager.findViewByPosition(0);
                if(firstView != null && firstView.getTop() < 0)
                    return true;
                return false;
            }
        });
        swipeRefreshLayout.setOnRefreshListener(this);
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NormalFragmentActivity.startActivityWithSceneTransition(getBaseActivity(), DcServiceMarketDesktopSearchFragment.class, Pair.create(filterView, getString(R.string.transition_search_bar)));
            }
        });
    }

    public void setToSwitchListener(Method.Action1<String> action) {
        toSwitchListener = action;
    }

    @Override
    public void onRefresh() {
        // A manual pull or the initial load always asks for both a server category fetch and a
        // service sync.
        refreshAppData(true, true);
    }

    /**
     * Wraps the background refresh with the main-thread callback that applies its result to the
     * views; a null result means the pipeline ended in onError.
     */
    private void refreshAppData(boolean refreshCategory, boolean refreshServic) {
        refreshAppData(refreshCategory, refreshServic, new Method.Action1<List<AppCategory>>() {
            @Override
            public void invoke(List<AppCategory> appCategories) {
                // Listeners are detached before the adapters reset. Rebinding attaches new rows,
                // and those events must not move the selected tab.
                mAllAppListView.removeOnChildAttachStateChangeListener(mOnChildAttachStateChangeListener);
                mAllAppListView.removeOnScrollListener(mAllListViewOnScrollListener);
                swipeRefreshLayout.setRefreshing(false);
                if(appCategories != null) {
                    initHomePageAndRecommendApp();
                    List<ServiceCategoryModel> categoryModels = new ArrayList<>();
                    // An empty result leaves the category tabs as they were but still clears the
                    // vertical list through refreshData below.
                    if(!appCategories.isEmpty()) {
                        for(AppCategory appCategory : appCategories) {
                            categoryModels.add(appCategory.categoryModel);
                        }
                        mCategoryAdapter.refreshData(categoryModels);
                    }
                    mAllAppAdapter.refreshData(appCategories);
                    // When neither fetch was requested, the rows came from cache. The server list
                    // is then fetched separately, and a full refresh with spinner follows only if
                    // it differs from what was shown, compared element by element through
                    // List.equals.
                    if(!refreshCategory && !refreshServic) {
                        refreshCategory(new Method.Action1<List<ServiceCategoryModel>>() {
                            @Override
                            public void invoke(List<ServiceCategoryModel> categories) {
                                if(categories != null && !categories.equals(categoryModels)) {
                                    swipeRefreshLayout.setRefreshing(true);
                                    onRefresh();
                                }
                            }
                        });
                    }
                }
                else if(refreshCategory && refreshServic) {
                    BaseApplication.Instance.postToast(getResources2().getString(R.string.network_unavailable), Toast.LENGTH_SHORT);
                }
                // After 200 ms the listeners are removed and then added, so several pending
                // runnables never register them twice.
                mAllAppListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAllAppListView.removeOnChildAttachStateChangeListener(mOnChildAttachStateChangeListener);
                        mAllAppListView.removeOnScrollListener(mAllListViewOnScrollListener);
                        mAllAppListView.addOnChildAttachStateChangeListener(mOnChildAttachStateChangeListener);
                        mAllAppListView.addOnScrollListener(mAllListViewOnScrollListener);
                    }
                }, 200);
            }
        });
    }

    /**
     * Fetches only the category list on the io scheduler, saves it to the cache and passes it to
     * action on the main thread. A failed fetch leaves the list null, and RxJava 2 turns a null
     * onNext into an error, so the action then receives null through onError.
     */
    private void refreshCategory(final Method.Action1<List<ServiceCategoryModel>> action) {

        // Only one category fetch is kept alive; the previous observer is disposed so its stale
        // result is dropped.
        if(refreshCategorySubscription != null && !refreshCategorySubscription.isDisposed())
            refreshCategorySubscription.dispose();

        Observable.create(new ObservableOnSubscribe<List<ServiceCategoryModel>>() {
            @Override
            public void subscribe(final ObservableEmitter<List<ServiceCategoryModel>> e) throws Exception {
                List<ServiceCategoryModel> categoryModels = null;
                try {
                    categoryModels = RxHelper.getNextFirstResult(DcServiceApi.Instance.getServiceCategoryList()).getData();
                    saveCategoryCache(categoryModels);
                }
                catch (Throwable throwable) {
                    // The failure is swallowed here; categoryModels stays null and is still
                    // emitted below.
                    throwable.getMessage();
                }
                e.onNext(categoryModels);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(refreshCategorySubscription = new DisposableObserver<List<ServiceCategoryModel>>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(action != null) action.invoke(null);
                    }

                    @Override
                    public void onNext(List<ServiceCategoryModel> categoryModels) {
                        if(action != null) action.invoke(categoryModels);
                    }
                });
    }

    /**
     * Builds the category rows on the io scheduler and delivers them to action on the main thread;
     * any previous run is disposed first so only the newest result reaches the views.
     */
    private void refreshAppData(final boolean refreshCategory, final boolean refreshServic, final Method.Action1<List<AppCategory>> action) {
        if(refreshDataSubscription != null && !refreshDataSubscription.isDisposed()) refreshDataSubscription.dispose();

        Observable.create(new ObservableOnSubscribe<List<AppCategory>>() {
            @Override
            public void subscribe(final ObservableEmitter<List<AppCategory>> e) throws Exception {
                MostUsedServiceLayout.initDBSync(getContext());
                // Runs on the io thread before categories are read, so the remote favourite calls
                // finish before the rows are built.
                favoriteConstraintService();
                boolean refreshCategorySuccess = true;
                boolean refreshServicSuccess = true;
                List<ServiceCategoryModel> categoryModels = null;
                // The cache is read only when no server fetch was asked for. A missing or empty
                // cache still forces a fetch, so a cache-only call can reach the network.
                if(!refreshCategory) categoryModels = loadCategoryCache();
                if(refreshCategory || categoryModels == null || categoryModels.isEmpty()) {
                    try {
                        categoryModels = RxHelper.getNextFirstResult(DcServiceApi.Instance.getServiceCategoryList()).getData();
                        saveCategoryCache(categoryModels);
                    }
                    catch (Throwable throwable) {
                        throwable.getMessage();
                        refreshCategorySuccess = false;
                    }
                }
                // A failed sync is logged and flagged; rows are then built from whatever services
                // are already stored locally.
                if(refreshServic) {
                    try {
                        ModuleApiManager.getDiscoveryApi().syncService();
                    }
                    catch (Throwable throwable) {
                        ThrowableExtension.printStackTrace(throwable);
                        refreshServicSuccess = false;
                    }
                }
                List<AppCategory> appCategorys = new ArrayList<>();
                // Rows follow the server or cache category order. Each row's services come from
                // the local table, so they reflect the sync that just ran.
                if(categoryModels != null) {
                    for(int i = 0; i < categoryModels.size(); i ++) {
                        ServiceCategoryModel model = categoryModels.get(i);
                        AppCategory appCategory = new AppCategory(model, ServiceModel.getListByCategory(model.getAccountCategoryId()));
                        appCategorys.add(appCategory);
                    }
                }
                // An error is raised only when both steps failed; a step that was not attempted
                // counts as a success. Example: a category fetch that throws with refreshServic
                // false still emits an empty list, because categoryModels stays null, and the
                // callback then clears the vertical list.
                if(!refreshCategorySuccess && !refreshServicSuccess)
                    e.onError(new NetworkErrorException());
                else
                    e.onNext(appCategorys);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(refreshDataSubscription = new DisposableObserver<List<AppCategory>>() {
                    @Override
                    public void onComplete() {
                        // Disposing on completion makes isDisposed() true, which tells
                        // onFragmentResume that no refresh is running.
                        dispose();
                    }
                    @Override
                    public void onError(Throwable e) {
                        if(action != null) action.invoke(null);
                        dispose();
                    }
                    @Override
                    public void onNext(List<AppCategory> appCategoryList) {
                        if(action != null) action.invoke(appCategoryList);
                    }
                });
    }

    /**
     * Forwards the adapter position of each row attached to or detached from the vertical list
     * into the attached-positions list and tab logic.
     */
    RecyclerView.OnChildAttachStateChangeListener mOnChildAttachStateChangeListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            allAppAdapterScrollTo(mAllAppListView.getChildAdapterPosition(view), true);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
            allAppAdapterScrollTo(mAllAppListView.getChildAdapterPosition(view), false);
        }
    };

    /**
     * Removes every stored copy of position, then appends it again when isAdd. Attached rows stay
     * unique, and a re-attached row moves to the end of the list.
     */
    private void changeIndexList(int position, boolean isAdd) {
        //去掉重复的
        Iterator<Integer> iterator = mAllAppAttachIndexList.iterator();
        // The contains check ends the scan once no copy remains.
        while (iterator.hasNext() && mAllAppAttachIndexList.contains(position)) {
            Integer i = iterator.next();
            if(i == position)
                iterator.remove();
        }
        if(isAdd)
            mAllAppAttachIndexList.add(position);
    }

    /**
     * Attachment bookkeeping always runs, but the tab is recomputed only while the list is
     * scrolling. That happens when a row other than the selected one attaches, or when the
     * selected row detaches. Example: with tab 2 selected, row 5 attaching or row 2 detaching
     * triggers changeCategoryIndex, while row 2 attaching or row 5 detaching does not.
     */
    private void allAppAdapterScrollTo(int position, boolean isAdd) {
        changeIndexList(position, isAdd);

        if(mAllAppListView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE)
            return;
        int selectIndex = mCategoryAdapter.getSelectedPosition();

        if(!(isAdd || selectIndex == position))
            return;
        else if(!(!isAdd && selectIndex == position || isAdd && selectIndex != position))
            return;

        changeCategoryIndex();
    }

    /**
     * When a scroll settles, the tab is recomputed once more, covering moves that produced no
     * qualifying attach or detach.
     */
    RecyclerView.OnScrollListener mAllListViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                changeCategoryIndex();
            }
        }
    };

    /**
     * Picks the lowest visible position that is also in the attached list, or 0 if none is.
     * Example: visible rows 3 to 6 and an attached list of [5, 4, 3] give 3, because the scan goes
     * by position, not by list order.
     */
    private void changeCategoryIndex() {
        int finalIndex = 0;
        int firstPosition = mAllAppLayoutManager.findFirstVisibleItemPosition();
        int lastPosition = mAllAppLayoutManager.findLastVisibleItemPosition();
        for(int i = firstPosition; i <= lastPosition; i ++) {
            if(mAllAppAttachIndexList.contains(i)) {
                finalIndex = i;
                break;
            }
        }

        // scrollTo both moves the tab row and changes the selected model; it is skipped when the
        // selection would not change.
        if(finalIndex != mCategoryAdapter.getSelectedPosition()) {
            mCategoryAdapter.scrollTo(finalIndex);
        }
    }

    /**
     * 列表使用单项recycleView布局
     * 数据结构使用List<List>
     */
    private class AllAppAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        /**
         * One entry per category, in tab order, so a row's adapter position equals its tab
         * position; the tab-sync code depends on this.
         */
        private List<AppCategory> mAppCategories = new ArrayList<>();

        /**
         * Copies the given list, so later changes by the caller do not reach the adapter; null
         * yields an empty list.
         */
        public void refreshData(List<AppCategory> serviceModels) {
            mAppCategories.clear();
            if(serviceModels != null)
                mAppCategories.addAll(serviceModels);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
            // Inflating with a null parent leaves the root without layout params, so full width
            // and wrapped height are set just below.
            RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.app_category_and_all_app_item_layout, null)) {
            };
            if(viewHolder.itemView.getLayoutParams() == null)
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            TextView nameView = (TextView) holder.itemView.findViewById(R.id.tv_name_app_category_and_all_app_item);
            final AppCategory appCategory = mAppCategories.get(position);
            // The first row's title is hidden only when that row has at least one service; an
            // empty first row keeps its title.
            if(position == 0 && appCategory != null && appCategory.getServiceCount() > 0)
                nameView.setVisibility(View.GONE);
            else
                nameView.setVisibility(View.VISIBLE);

            nameView.setText(appCategory.getCategoryName());
            NoScrollGridView gridView = (NoScrollGridView) holder.itemView.findViewById(R.id.gv_list_app_category_and_all_app_item);
            // A new grid adapter is made on each bind and captures this row's AppCategory, so a
            // recycled row never shows another category's services.
            gridView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return appCategory.getServiceCount();
                }

                @Override
                public Object getItem(int position) {
                    return appCategory.getServiceModel(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if(convertView == null)
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.most_used_service_view_item_layout, null);

                    TextView nameView = (TextView) convertView.findViewById(R.id.tv_name_most_used_service_item);
                    ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_icon_most_used_service_item);
                    final View securityTypeRootView = convertView.findViewById(R.id.super_script_view_root_view);
                    final View securityTypeView = convertView.findViewById(R.id.super_script_text_view);

                    ServiceModel serviceModel = appCategory.getServiceModel(position);
                    // Name and icon are reset first, because convertView may be recycled from
                    // another service; a null model then shows the default icon with no text.
                    nameView.setText("");
                    iconView.setImageResource(R.drawable.ic_service_default);
                    if(serviceModel != null) {
                        // The name is shortened with a limit of 6 by StringUtil.getMaxLength
                        // before display.
                        nameView.setText(StringUtil.getMaxLength(serviceModel.getName(), 6));
                        ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(serviceModel.getIcon()), iconView);
                        convertView.setOnClickListener(AllAppAdapter.this);
                        // The service id is stored as the tag; AllAppAdapter.onClick reads it back
                        // to reload the service and start it.
                        convertView.setTag(serviceModel.getId());
                        // Security type 0 or 1 hides the corner badge; 2 and 3 show it with their
                        // own colours.
                        if(serviceModel.getSecurityType() <= 1) {
                            securityTypeRootView.setVisibility(View.INVISIBLE);
                        } else {
                            securityTypeRootView.setVisibility(View.VISIBLE);
                            if(serviceModel.getSecurityType() == 2)
                                securityTypeView.setBackgroundColor(Color.parseColor("#008000"));
                            else if(serviceModel.getSecurityType() == 3)
                                securityTypeView.setBackgroundColor(Color.parseColor("#FF2D55"));
                        }
                    }
                    return convertView;
                }
            });
            // Runs after the grid adapter is set, so the measured height includes the service
            // grid.
            changeLastViewBottomSpace((ViewGroup) holder.itemView, position);
        }

        /**
         * 最后一个布局改变底部的空白高度
         */
        public void changeLastViewBottomSpace(ViewGroup itemView, int position) {
            // A recycled row may still carry a spacer from an earlier bind, so it is removed
            // before any new one is measured or added.
            View removeView = itemView.findViewWithTag("BOTTOM_SPACE_HEIGHT_VIEW");
            int removeViewHeight = 0;
            if(removeView != null) {
                removeView.measure(0, 0);
                removeViewHeight = removeView.getMeasuredHeight();
                itemView.removeView(removeView);
            }

            // The spacer is only for the last row, and only when there are at least two rows.
            if(!(getItemCount() > 1 && position == getItemCount() - 1)) return;
            itemView.measure(0, 0);
            int itemHeight = itemView.getMeasuredHeight();

            itemHeight -= removeViewHeight;

            // No spacer is needed when the row alone already fills the space below the tabs.
            if(itemHeight >= mCoordinatorLayout.getHeight() - mCategoryListView.getHeight()) return;

            int bottomSpaceHeight = mCoordinatorLayout.getHeight() - mCategoryListView.getHeight() - itemHeight;
            View view = new View(getContext());
            view.setTag("BOTTOM_SPACE_HEIGHT_VIEW");
            itemView.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomSpaceHeight));
        }

        @Override
        public int getItemCount() {
            return mAppCategories == null ? 0 : mAppCategories.size();
        }

        @Override
        public void onClick(View v) {
            // The tag holds the id string set in getView; the model is reloaded by id before the
            // service is started.
            final String serviceId = (String) v.getTag();
            final ServiceModel serviceModel = ServiceModel.getById(serviceId);
            ModuleApiManager.getDiscoveryApi().startService(getContext(), serviceModel);
        }
    }

    private class RecommendAppAdapter extends RecyclerView.Adapter {
        private List<ServiceModel> dataList = new ArrayList<>();

        public void refreshData(List<ServiceModel> serviceModels) {
            dataList.clear();
            if(serviceModels != null)
                dataList.addAll(serviceModels);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.app_category_recommend_app_item_layout, null);
            RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(view) {
            };
            // Covers the case where cards are created before displayWidth was set.
            if(displayWidth <= 0)
                displayWidth = UnitConverter.getDisplayWidth(getContext());
            // Width is two fifths of the screen minus three gaps, capped at 148 dp, and height is
            // 66 dp. Example: at 3x density, a 1080 px screen with space 30 gives (1080−90)/5 =
            // 198, so 396 px, which is below 444 px (148 dp) and is used.
            int itemWith = (displayWidth - (space * 3)) / 5;
            if(itemWith * 2 < UnitConverter.dip2px(148))
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(itemWith * 2, UnitConverter.dip2px(66)));
            else
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(UnitConverter.dip2px(148), UnitConverter.dip2px(66)));
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView nameView = (TextView) holder.itemView.findViewById(R.id.tv_name_app_category_recommend_item);
            TextView descriptionView = (TextView) holder.itemView.findViewById(R.id.tv_description_app_category_recommend_item);
            ImageView iconView = (ImageView) holder.itemView.findViewById(R.id.iv_app_icon_app_category_recommend_item);

            final ServiceModel serviceModel = dataList.get(position);
            nameView.setText(serviceModel.getName());
            descriptionView.setText(serviceModel.getCategoryName());
            ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(serviceModel.getIcon()), iconView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ModuleApiManager.getDiscoveryApi().startService(getContext(), serviceModel);
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Elevation exists only from API 21, so older devices show flat cards.
                holder.itemView.setElevation(18);
            }
        }

        @Override
        public int getItemCount() {
            return dataList == null ? 0 : dataList.size();
        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter {
        /**
         * Selection is stored as a model rather than an index, so getSelectedPosition finds it
         * with indexOf, which uses equals.
         */
        private List<ServiceCategoryModel> categoryDatas = new ArrayList<>();
        private ServiceCategoryModel selectedModel;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.app_category_item_layout, null)) {
            };
        }

        public void refreshData(List<ServiceCategoryModel> categoryModels) {
            categoryDatas.clear();
            if(categoryModels != null)
                categoryDatas.addAll(categoryModels);
            // Each data reset moves the selection back to the first category, or to none when the
            // list is empty.
            selectedModel = null;
            if(selectedModel == null && !categoryDatas.isEmpty())
                selectedModel = categoryDatas.get(0);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            TextView textView = (TextView) holder.itemView.findViewById(R.id.tv_name_app_category_item);
            View view = holder.itemView.findViewById(R.id.view_line_app_category_item);
            final ServiceCategoryModel model = categoryDatas.get(position);
            textView.setText(model.getCategoryName());
            if(model.equals(selectedModel)) {
                textView.setTextColor(getResources2().getColor(R.color.common_bg));
                view.setVisibility(View.VISIBLE);
            }
            else {
                textView.setTextColor(Color.parseColor("#333333"));
                view.setVisibility(View.INVISIBLE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On a tab tap, listeners are removed so the programmatic list scroll cannot
                    // move the selection back. The tapped position is recorded as attached, so
                    // changeCategoryIndex can find it. The list scrolls that row to the top and
                    // the app bar collapses, and the listeners return after 200 ms.
                    mAllAppListView.removeOnChildAttachStateChangeListener(mOnChildAttachStateChangeListener);
                    mAllAppListView.removeOnScrollListener(mAllListViewOnScrollListener);

                    selectedModel = model;
                    notifyDataSetChanged();
                    scrollTo(position, holder.itemView);

                    changeIndexList(position, true);
                    mAllAppListView.scrollToPosition(position);
                    mAllAppLayoutManager.scrollToPositionWithOffset(position, 0);
                    mAppBarLayut.setExpanded(false, true);
                    mAllAppListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAllAppListView.removeOnChildAttachStateChangeListener(mOnChildAttachStateChangeListener);
                            mAllAppListView.removeOnScrollListener(mAllListViewOnScrollListener);
                            mAllAppListView.addOnChildAttachStateChangeListener(mOnChildAttachStateChangeListener);
                            mAllAppListView.addOnScrollListener(mAllListViewOnScrollListener);
                        }
                    }, 200);
                }
            });
        }

        /**
         * Moves the tab row to position and selects it; out-of-range positions are ignored. When
         * the tab is off screen its view is null, and it is scrolled to with offset 0.
         */
        public void scrollTo(int position) {
            if(position >= 0 && position < categoryDatas.size()) {
                View view = mCategoryAdapterLayoutManager.findViewByPosition(position);
                scrollTo(position, view);
                selectedModel = categoryDatas.get(position);
                notifyDataSetChanged();
            }
        }

        /**
         * Centres the tab: the offset is half the screen width minus the tab width. Example: 1080
         * px wide and a 200 px tab give an offset of 440. With no width or view, the tab is placed
         * at the start.
         */
        public void scrollTo(int position, View itemView) {
            int offset = 0;
            if(displayWidth != 0 && itemView != null) {
                offset = (displayWidth - itemView.getWidth()) / 2;
            }
            mCategoryListView.scrollToPosition(position);
            mCategoryAdapterLayoutManager.scrollToPositionWithOffset(position, offset);
        }

        /**
         * Returns 0 when nothing is selected, and −1 when the selected model is no longer in the
         * list.
         */
        public int getSelectedPosition() {
            if(selectedModel == null) return 0;
            return categoryDatas.indexOf(selectedModel);
        }

        @Override
        public int getItemCount() {
            return categoryDatas == null ? 0 : categoryDatas.size();
        }
    }

    /**
     * Stores the category list under the current user's id; the refresh pipelines call it on the
     * io thread after each successful server fetch.
     */
    public static void saveCategoryCache(List<ServiceCategoryModel> data) {
        SharedPreferencesManager.writeCompositeObject(BaseApplication.Instance, SAVE_CATEGORY_CACHE_KEY, ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), data);
    }

    /**
     * Callers treat a null result as "no cache yet" and fall back to the spinner or a server
     * fetch.
     */
    public static List<ServiceCategoryModel> loadCategoryCache() {
        return (List<ServiceCategoryModel>) SharedPreferencesManager.readCompositeObject(BaseApplication.Instance, SAVE_CATEGORY_CACHE_KEY, ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
    }

    /**
     * Pairs a category with its locally stored services. Its accessors return null, 0 or null
     * instead of failing on missing data or an out-of-range index.
     */
    protected static class AppCategory {

        ServiceCategoryModel categoryModel;
        List<ServiceModel> serviceModels;

        public AppCategory(ServiceCategoryModel categoryModel, List<ServiceModel> serviceModels) {
            this.categoryModel = categoryModel;
            this.serviceModels = serviceModels;
        }

        String getCategoryName() {
            return categoryModel == null ? null : categoryModel.getCategoryName();
        }

        int getServiceCount() {
            return serviceModels == null ? 0 : serviceModels.size();
        }

        /**
         * The grid adapter relies on this returning null for bad positions and renders those cells
         * empty.
         */
        public ServiceModel getServiceModel(int position) {
            if(serviceModels != null && !serviceModels.isEmpty() && position >= 0 && position < serviceModels.size())
                return serviceModels.get(position);
            return null;
        }
    }

    /**
     * 单独处理常量约束服务
     */
    public void favoriteConstraintService() {
        // Loads services flagged recommend=1 and returns early if there are none or the user has
        // no favourites. Each recommended service that is a favourite is favourited remotely. A
        // failing call is logged and the loop moves on to the next service.
        List<ServiceModel> constraintServices = new Select().from(ServiceModel.class).where("recommend=1").execute();
        if(constraintServices == null || constraintServices.isEmpty())
            return;

        List<ServiceModel> favoriteServices = ServiceModel.getFavoriteQuery().execute();
        if(favoriteServices == null || favoriteServices.isEmpty()) {
            return;
        }
        for(ServiceModel model : constraintServices) {
            if(model.isFavorite()) {
                try {
                    ModuleApiManager.getDiscoveryApi().favoriteServiceRemote(model.getId(), true);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    /**
     * 根据本地数据刷新首页服务与推荐列表
     */
    protected void initHomePageAndRecommendApp() {
        // Rebuilds the recommend strip and home grid from the local database alone, with no
        // network call. That is why resume and every successful refresh can call it.
        List<ServiceModel> recommendServiceModels = ServiceModel.getRecommendQuery().execute();
        if(recommendServiceModels == null)
            recommendServiceModels = new ArrayList<>();
        List<ServiceModel> favoriteServices = ServiceModel.getFavoriteQuery().execute();
        List<ServiceModel> homePageServices = new ArrayList<>();
        if(favoriteServices != null) {
            // While the quick grid is shown, the home set is the first 11 favourites; in the two
            // hiding modes it is all favourites. Example: 15 favourites send 11 to home, and the
            // other 4 are removed from the recommend list and appended to its end.
            if(ATCompileUtil.ATMessageCenter.QUICK_SERVICE_GRID_SHOW_MODE != ATCompileUtil.QuickServiceGridShowMode.HIDE
                    && ATCompileUtil.ATMessageCenter.QUICK_SERVICE_GRID_SHOW_MODE != ATCompileUtil.QuickServiceGridShowMode.HIDE_BUT_EDIT_PAGE_SHOW_HOME) {
                //快速页最多显示11个服务
                if(favoriteServices.size() <= 11)
                    homePageServices.addAll(favoriteServices);
                else
                    homePageServices.addAll(favoriteServices.subList(0, 11));
            } else
                homePageServices.addAll(favoriteServices);
            //删除推荐列表中发送给首页的服务
            recommendServiceModels.removeAll(homePageServices);
            //删除常用列表中发送给首页的服务
            favoriteServices.removeAll(homePageServices);
            // Leftover favourites follow the recommended services, and home-set duplicates were
            // already removed, so no service appears in both sections.
            recommendServiceModels.addAll(favoriteServices);
        }

        // An empty recommend list hides its title, strip and the three separator lines.
        if(recommendServiceModels.isEmpty()) {
            mRecommendTextView.setVisibility(View.GONE);
            mRecommendListView.setVisibility(View.GONE);
            findViewById(R.id.recommend_line_top_app_market).setVisibility(View.GONE);
            findViewById(R.id.recommend_line_top_app_market10dp).setVisibility(View.GONE);
            findViewById(R.id.recommend_line_bottom_app_market10dp).setVisibility(View.GONE);
        }
        else {
            mRecommendTextView.setVisibility(View.VISIBLE);
            mRecommendListView.setVisibility(View.VISIBLE);
            findViewById(R.id.recommend_line_top_app_market).setVisibility(View.VISIBLE);
            findViewById(R.id.recommend_line_top_app_market10dp).setVisibility(View.VISIBLE);
            findViewById(R.id.recommend_line_bottom_app_market10dp).setVisibility(View.VISIBLE);
            mRecommendAppAdapter.refreshData(recommendServiceModels);
        }

        // In HIDE mode the home grid's container and the separators are hidden, whatever the
        // recommend section set before.
        if(ATCompileUtil.ATMessageCenter.QUICK_SERVICE_GRID_SHOW_MODE == ATCompileUtil.QuickServiceGridShowMode.HIDE) {
            ((View)homePageAppView.getParent()).setVisibility(View.GONE);
            findViewById(R.id.recommend_line_top_app_market).setVisibility(View.GONE);
            findViewById(R.id.recommend_line_top_app_market10dp).setVisibility(View.GONE);
            findViewById(R.id.recommend_line_bottom_app_market10dp).setVisibility(View.GONE);
        }
        else {
            // With no home services the container keeps its space, but the grid is invisible.
            if(homePageServices == null || homePageServices.isEmpty()) {
                ((View)homePageAppView.getParent()).setVisibility(View.VISIBLE);
                homePageAppView.setVisibility(View.INVISIBLE);
                findViewById(R.id.recommend_line_top_app_market).setVisibility(View.VISIBLE);
                findViewById(R.id.recommend_line_top_app_market10dp).setVisibility(View.VISIBLE);
                findViewById(R.id.recommend_line_bottom_app_market10dp).setVisibility(View.VISIBLE);
            } else {
                ((View)homePageAppView.getParent()).setVisibility(View.VISIBLE);
                homePageAppView.setVisibility(View.VISIBLE);
                findViewById(R.id.recommend_line_top_app_market).setVisibility(View.VISIBLE);
                findViewById(R.id.recommend_line_top_app_market10dp).setVisibility(View.VISIBLE);
                findViewById(R.id.recommend_line_bottom_app_market10dp).setVisibility(View.VISIBLE);
                // Eight fixed icon slots. With more than eight services, the last slot becomes a
                // grey "more" icon. Example: 5 services fill slots 0–4 and hide slots 5–7. With 10
                // services, slots 0–6 show icons and slot 7 shows "more".
                for(int i = 0; i < 8 && i < 8; i ++) {
                    ImageView imageView = (ImageView) homePageAppView.getChildAt(i).findViewWithTag("app_icon");
                    // Bitmap and tint are cleared first, because a slot may still hold the "more"
                    // icon or an image from an earlier rebuild.
                    imageView.setImageBitmap(null);
                    imageView.clearColorFilter();
                    ((View) imageView.getParent()).setVisibility(View.VISIBLE);
                    if(homePageServices != null && i == 7 && homePageServices.size() > 8) {
                        imageView.setImageResource(R.drawable.disk2_more_option_n);
                        imageView.setColorFilter(Color.parseColor("#D8D8D8"));
                        imageView.setVisibility(View.VISIBLE);
                    } else if(homePageServices != null && homePageServices.size() > i) {
                        ServiceModel model = homePageServices.get(i);
                        imageView.setVisibility(View.VISIBLE);
                        // The default icon shows until ImageLoader finishes loading the remote
                        // one.
                        imageView.setImageResource(R.drawable.ic_service_default);
                        ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(model.getIcon()), imageView);
                    }
                    else ((View) imageView.getParent()).setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
