package com.quaviro.sled.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.http.DcServiceApi;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.ServiceCategoryModel;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.LinkSwipeRefreshLayout;
import com.quaviro.sled.view.SpaceItemDecoration;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.extension.RxHelper;

/**
 * Acts as the click listener for the back and ok buttons and as the pull-to-refresh listener. The
 * pull gesture stays usable only until data has been shown, because refreshData and the refresh
 * callback both disable it after a successful load.
 */
public class DcAppCategoryEditFragment extends CMBaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "DcAppCategoryEditFragment";

    private LinkSwipeRefreshLayout swipeRefreshLayout;

    /**
     * Screen width in pixels, read in initViews; CategoryAdapter.scrollTo uses it to centre a tab
     * and falls back to an offset of 0 while it is 0.
     */
    private int displayWidth;

    private AppBarLayout mAppBarLayut;
    private RecyclerView mHomePageListView;
    private HomePageAdapter mHomePageAdapter;

    private RecyclerView mCategoryListView;
    private CategoryAdapter mCategoryAdapter;
    private LinearLayoutManager mCategoryAdapterLayoutManager;

    private LinearLayoutManager mAllAppLayoutManager;
    /**
     * Adapter positions of category rows in mAllListView that are currently attached, kept up to
     * date by the child attach listener and by tab clicks. changeIndexList keeps each position at
     * most once, and changeCategoryIndex reads it to pick the selected tab.
     */
    private List<Integer> mAllAppAttachIndexList = new ArrayList<>();
    private RecyclerView mAllListView;
    private AllAppAdapter mAllAppAdapter;

    private CoordinatorLayout mCoordinatorLayout;

    /**
     * Tags that addEditView puts on the badge container and its icon, so bind code can find both
     * with findViewWithTag in layouts that have no ids for them.
     */
    private static final String IMAGE_ROOT_TAG = "item_image_root_view";
    private static final String IMAGE_TAG = "item_image_view";
    /**
     * Tag of the spacer view that changeLastViewBottomSpace adds, so it can be found and removed
     * again when a recycled row is rebound.
     */
    private static final String BOTTOM_SPACE_HEIGHT_VIEW_TAG = "BOTTOM_SPACE_HEIGHT_VIEW";

    /**
     * Called with this class's simple name when back is pressed and after ok has saved, so the
     * owner can switch screens.
     */
    private Method.Action1<String> toSwitchListener;
    /**
     * Each request kind keeps its observer here so that starting a new request of that kind
     * disposes the one still pending; onDestroy disposes refreshSubscription and
     * refreshCategorySubscription.
     */
    private DisposableObserver<List<ServiceCategoryModel>> refreshCategorySubscription;
    private DisposableObserver<List<DcAppCategoryFragment.AppCategory>> refreshSubscription;
    private DisposableObserver<Boolean> clearDatasSubscription;
    private DisposableObserver<Boolean> favoriteDatasSubscription;

    public DcAppCategoryEditFragment() {
    }

    @Nullable
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.app_category_edit_fragment_layout, null);
    }

    /**
     * Must be set before the user presses back or ok for either button to navigate; with no
     * listener, back does nothing and ok still saves.
     */
    public void setToSwitchListener(Method.Action1<String> toSwitchListener) {
        this.toSwitchListener = toSwitchListener;
    }

    @Override
    public void onDestroy() {
        // Disposing stops pending background results from reaching views of a destroyed fragment.
        if (refreshSubscription != null && !refreshSubscription.isDisposed()) {
            refreshSubscription.dispose();
        }
        if (refreshCategorySubscription != null && !refreshCategorySubscription.isDisposed()) {
            refreshCategorySubscription.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        super.initViews();

        displayWidth = UnitConverter.getDisplayWidth(getContext());

        mHomePageListView = (RecyclerView) findViewById(R.id.rv_home_page_app_market_edit);
        // Four columns of favorites, matching the four-column grids inside each category row.
        mHomePageListView.setLayoutManager(new GridLayoutManager(getContext(), 4, GridLayoutManager.VERTICAL, false));
        mHomePageListView.addItemDecoration(new SpaceItemDecoration(13, 13, 13, 13));
        // Starts with no data; getItemCount then reports a single invisible placeholder until
        // refreshData fills it.
        mHomePageAdapter = new HomePageAdapter(null);
        mHomePageListView.setAdapter(mHomePageAdapter);

        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        // Short add and remove animations for when a favorite is toggled through changeData.
        defaultItemAnimator.setAddDuration(200);
        defaultItemAnimator.setRemoveDuration(200);
        mHomePageListView.setItemAnimator(defaultItemAnimator);
        // The callback receives HomePageAdapter, which implements ItemTouchHelperAdapter through
        // onItemMove, so dragging in the favorites grid can reorder the list that ok later saves.
        DefaultItemTouchCallback callback = new DefaultItemTouchCallback(mHomePageAdapter);
        DefaultItemTouchHelper helper = new DefaultItemTouchHelper(callback);
        helper.attachToRecyclerView(mHomePageListView);

        mCategoryListView = (RecyclerView) findViewById(R.id.rv_category_app_market_edit);
        // Kept in a field because CategoryAdapter.scrollTo needs it for findViewByPosition and
        // scrollToPositionWithOffset.
        mCategoryListView.setLayoutManager(mCategoryAdapterLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mCategoryAdapter = new CategoryAdapter(null);
        mCategoryListView.setAdapter(mCategoryAdapter);

        mAllListView = (RecyclerView) findViewById(R.id.rv_all_app_market_edit);
        // Kept in a field for the visible-position queries in canChildScrollUp and
        // changeCategoryIndex and for the jump done on a tab click.
        mAllListView.setLayoutManager(mAllAppLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mAllAppAdapter = new AllAppAdapter();
        mAllListView.setAdapter(mAllAppAdapter);

        swipeRefreshLayout = (LinkSwipeRefreshLayout) findViewById(R.id.swf_app_market_edit);
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout_app_edit_fragment);
        mAppBarLayut = (AppBarLayout) findViewById(R.id.app_bar_layout_app_edit_fragment);

        // Trims surplus favorites as soon as the views exist, before any data is loaded into them.
        clearDatas();
    }

    protected void refreshData() {
        // The cache is used first so the screen can fill without a network call; only an empty or
        // missing cache triggers a full load.
        List<ServiceCategoryModel> serviceCategoryModels = DcAppCategoryFragment.loadCategoryCache();
        if (serviceCategoryModels != null && !serviceCategoryModels.isEmpty()) {
            List<ServiceModel> homeSerices = null;
            // In the two hide modes every favorite is shown; otherwise only the first 11, the same
            // cap that clearDatas and AllAppAdapter.onClick enforce.
            if (ATCompileUtil.ATMessageCenter.QUICK_SERVICE_GRID_SHOW_MODE == ATCompileUtil.QuickServiceGridShowMode.HIDE
                    || ATCompileUtil.ATMessageCenter.QUICK_SERVICE_GRID_SHOW_MODE == ATCompileUtil.QuickServiceGridShowMode.HIDE_BUT_EDIT_PAGE_SHOW_HOME) {
                homeSerices = ServiceModel.getFavoriteQuery().execute();
            } else {
                homeSerices = ServiceModel.getFavoriteQuery().limit(11).execute();
            }
            mHomePageAdapter.refreshData(homeSerices);
            // Both the tab strip and the row list get the same category list, which keeps tab
            // position i and row position i pointing at the same category.
            mCategoryAdapter.refreshData(serviceCategoryModels);
            mAllAppAdapter.refresh(serviceCategoryModels);
            // With pull-to-refresh disabled, canChildScrollUp returns true at once, so the gesture
            // never starts again.
            swipeRefreshLayout.setEnabled(false);
        } else {
            // Requests both the category list and a service sync, so a failure shows the network
            // toast.
            refreshAppData(true, true);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        swipeRefreshLayout.setOnRefreshListener(this);
        // Returning true tells the refresh layout the content can still scroll up, which blocks
        // the pull. The pull is only allowed when refresh is enabled, the app bar is fully
        // expanded, the tab strip is not being dragged, and the first category row sits fully at
        // the top.
        swipeRefreshLayout.setCanChildScrollUpListener(new LinkSwipeRefreshLayout.CanChildScrollUpListener() {
            @Override
            public boolean canChildScrollUp() {
                if (!swipeRefreshLayout.isEnabled()) {
                    return true;
                }
                // A negative top means the app bar has been partly scrolled off, so an upward drag
                // should expand it instead of refreshing.
                if (mAppBarLayut.getTop() < 0) {
                    return true;
                }
                // A horizontal drag on the tab strip must not be taken as a pull.
                if (mCategoryListView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    return true;
                }
                if (mAllAppLayoutManager.findFirstVisibleItemPosition() > 0) {
                    return true;
                }
                // The first row can be the first visible item yet still be scrolled partly off the
                // top; a negative top catches that case.
                View view = mAllAppLayoutManager.findViewByPosition(0);
                boolean rect = view != null && view.getTop() < 0;
                if (rect) {
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.back_view).setOnClickListener(this);
        findViewById(R.id.ok_view).setOnClickListener(this);
        // Every row attach and detach updates mAllAppAttachIndexList, and while the list is moving
        // it may also move the selected tab.
        mAllListView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                allAppAdapterScrollTo(mAllListView.getChildAdapterPosition(view), true);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                allAppAdapterScrollTo(mAllListView.getChildAdapterPosition(view), false);
            }
        });
        mAllListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LogPrint.debug(TAG, "newState:" + newState);
                // Once scrolling stops, the selected tab is recomputed from the rows left on
                // screen, covering attach events that allAppAdapterScrollTo ignored.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    changeCategoryIndex();
                }
            }
        });

    }

    @Override
    public void onRefresh() {
        // A manual pull always reloads categories and syncs services.
        refreshAppData(true, true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.back_view == id) {
            // Back leaves without writing anything; edits in HomePageAdapter are dropped.
            if (toSwitchListener != null) {
                toSwitchListener.invoke(getClass().getSimpleName());
            }
        } else if (R.id.ok_view == id) {
            try {
                // Unfavoriting, resetting and re-marking run in one transaction, so an exception
                // part way leaves the earlier favorite state in place.
                ActiveAndroid.beginTransaction();
                List<ServiceModel> serviceModels = ServiceModel.getFavoriteQuery().execute();
                if (serviceModels != null && !serviceModels.isEmpty()) {
                    // Leaves only the stored favorites the user removed in the editor; removeAll
                    // matches them through ServiceModel.equals. Those are unfavorited locally now
                    // and remotely in the background.
                    serviceModels.removeAll(mHomePageAdapter.getDatas());
                    clearDatas(serviceModels);
                }
                // Favorite flags and local order are cleared for every service first, so only the
                // edited list ends up marked below.
                ServiceModel.resetFavorite();
                ServiceModel.resetLocalOrder();
                for (int i = 0; i < mHomePageAdapter.getDatas().size(); i++) {
                    ServiceModel serviceModel = mHomePageAdapter.getDatas().get(i);
                    // The list index becomes the saved order; for an edited list [C, A], C is
                    // saved with order 0 and A with order 1.
                    serviceModel.setLocalOrder(i);
                    serviceModel.setFavorite(true);
                    serviceModel.save();
                }
                // Passes a copy so the background loop is not affected by later changes to the
                // adapter's list. These remote calls run on an io thread, so their outcome has no
                // part in marking the transaction successful.
                favoriteDatas(new ArrayList<>(mHomePageAdapter.getDatas()));
                ActiveAndroid.setTransactionSuccessful();
            } catch (Exception e) {
                // Without setTransactionSuccessful, endTransaction rolls the database changes
                // back.
                e.printStackTrace();
            } finally {
                ActiveAndroid.endTransaction();
                // Runs in finally, so the screen switches back whether or not saving succeeded.
                if (toSwitchListener != null) {
                    toSwitchListener.invoke(getClass().getSimpleName());
                }
            }
        }
    }


    /**
     * Removes every copy of index and then appends it again when isAdd is true, so each position
     * appears at most once and a re-added one moves to the end; for [2, 3], changeIndexList(2,
     * true) gives [3, 2] and changeIndexList(2, false) gives [3].
     */
    private void changeIndexList(int index, boolean isAdd) {
        for (Iterator<Integer> iterator = mAllAppAttachIndexList.iterator(); iterator.hasNext() && mAllAppAttachIndexList.contains(index); ) {
            Integer i = iterator.next();
            if (i.intValue() == index) {
                iterator.remove();
            }
        }
        if (isAdd)
            mAllAppAttachIndexList.add(index);
    }

    private void allAppAdapterScrollTo(int index, boolean isAdd) {
        // The attach list is always updated, even when the tab is left alone below.
        changeIndexList(index, isAdd);

        // While the list is idle, for example during a layout pass or the jump after a tab click,
        // attach changes do not move the tab; the scroll listener handles the moment scrolling
        // stops.
        if (mAllListView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) return;

        // While scrolling, the tab is recomputed when the selected row detaches or when a
        // different row attaches. A detach of another row, or the selected row attaching again,
        // leaves the tab unchanged.
        int selectIndex = mCategoryAdapter.getSelectedPosition();
        if (!isAdd && selectIndex != index) return;
        if ((!isAdd && selectIndex == index) || (isAdd && selectIndex != index)) {
            changeCategoryIndex();
            return;
        }
    }

    /**
     * Picks the first position between the first and last visible rows that is also in the attach
     * list, and defaults to 0 when none is found. For visible rows 3 to 5, all attached, tab 3 is
     * selected. The tab strip is only scrolled and redrawn when that differs from the current
     * selection.
     */
    private void changeCategoryIndex() {
        int finalIndex = 0;
        int firstPosition = mAllAppLayoutManager.findFirstVisibleItemPosition();
        int lastPosition = mAllAppLayoutManager.findLastVisibleItemPosition();
        for (int i = firstPosition; i <= lastPosition; i++) {
            if (!mAllAppAttachIndexList.contains(i)) continue;
            finalIndex = i;
            break;
        }
        if (finalIndex != mCategoryAdapter.getSelectedPosition()) {
            mCategoryAdapter.scrollTo(finalIndex);
        }
    }

    private void clearDatas() {
        // Trimming only applies when the home grid is capped; the hide modes keep every favorite.
        if (ATCompileUtil.ATMessageCenter.QUICK_SERVICE_GRID_SHOW_MODE == ATCompileUtil.QuickServiceGridShowMode.HIDE
                || ATCompileUtil.ATMessageCenter.QUICK_SERVICE_GRID_SHOW_MODE == ATCompileUtil.QuickServiceGridShowMode.HIDE_BUT_EDIT_PAGE_SHOW_HOME) {
            return;
        }
        List<ServiceModel> serviceModels = ServiceModel.getFavoriteQuery().execute();
        // Up to 11 favorites are kept. With 14, the items at indices 11, 12 and 13 are
        // unfavorited.
        if (serviceModels == null || serviceModels.size() <= 11) return;
        List<ServiceModel> clearFavoriteList = new ArrayList<>();
        // Copies the tail so the list handed on does not depend on the query result.
        clearFavoriteList.addAll(serviceModels.subList(11, serviceModels.size()));
        clearDatas(clearFavoriteList);
    }

    private void clearDatas(List<ServiceModel> clearFavoriteList) {
        // Does nothing for a null or empty list, so no request starts.
        if (clearFavoriteList == null || clearFavoriteList.isEmpty()) return;

        for (ServiceModel serviceModel : clearFavoriteList) {
            // Local unfavoriting happens right away on the calling thread; from onClick that puts
            // it inside the open transaction.
            ServiceModel.unFavorite(serviceModel.getId());
        }

        // Replaces any earlier clear request still pending with this one.
        if (clearDatasSubscription != null && !clearDatasSubscription.isDisposed()) {
            clearDatasSubscription.dispose();
        }
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                boolean success = true;
                for (ServiceModel serviceModel : clearFavoriteList) {
                    // Each remote call is caught on its own, so one failure does not stop the
                    // remaining services from being processed.
                    try {
                        ModuleApiManager.getDiscoveryApi().favoriteServiceRemote(serviceModel.getId(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }
                }
                emitter.onNext(success);
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clearDatasSubscription = new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean o) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void favoriteDatas(List<ServiceModel> serviceModels) {
        // Empty or null input starts no background work.
        if (serviceModels == null || serviceModels.isEmpty()) return;

        if (favoriteDatasSubscription != null && !favoriteDatasSubscription.isDisposed()) {
            favoriteDatasSubscription.dispose();
        }
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                boolean success = true;
                // Services are sent to the remote favorite call in list order, one after another
                // on the io thread; a failed call is caught and the loop continues.
                for (int i = 0; i < serviceModels.size(); i++) {
                    ServiceModel serviceModel = serviceModels.get(i);
                    try {
                        ModuleApiManager.getDiscoveryApi().favoriteServiceRemote(serviceModel.getId(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }
                }
                emitter.onNext(success);
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(favoriteDatasSubscription = new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean o) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * On an io thread: takes categories from the cache unless refreshCategory is set, fetches and
     * caches them from the network when asked or when the cache is empty, optionally syncs
     * services, then pairs each category with its local services. The result, or an error, reaches
     * callback on the main thread. Example: refreshCategory false with five cached categories and
     * refreshServic false makes no network call and emits five AppCategory items.
     */
    private void refreshAppData(boolean refreshCategory, boolean refreshServic,
                                Method.Action1<List<DcAppCategoryFragment.AppCategory>> callback) {
        // Only the newest load delivers its result; an older one still running is disposed.
        if (refreshSubscription != null && !refreshSubscription.isDisposed()) {
            refreshSubscription.dispose();
        }
        Observable.create(new ObservableOnSubscribe<List<DcAppCategoryFragment.AppCategory>>() {
            @Override
            public void subscribe(ObservableEmitter<List<DcAppCategoryFragment.AppCategory>> emitter) throws Exception {
                boolean refreshCategorySuccess = true;
                boolean refreshServicSuccess = true;
                List<ServiceCategoryModel> categoryModels = null;
                if (!refreshCategory) {
                    categoryModels = DcAppCategoryFragment.loadCategoryCache();
                }
                // An empty cache forces a network fetch even when refreshCategory is false.
                if (refreshCategory || categoryModels == null || categoryModels.isEmpty()) {
                    try {
                        categoryModels = RxHelper.getNextFirstResult(DcServiceApi.Instance.getServiceCategoryList()).getData();
                        DcAppCategoryFragment.saveCategoryCache(categoryModels);
                    } catch (Throwable throwable) {
                        throwable.getMessage();
                        refreshCategorySuccess = false;
                    }
                }
                // The sync runs before the lists are built below, so each category's service list
                // reflects the synced local data.
                if (refreshServic) {
                    try {
                        ModuleApiManager.getDiscoveryApi().syncService();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        refreshServicSuccess = false;
                    }
                }
                List<DcAppCategoryFragment.AppCategory> appCategorys = new ArrayList<>();
                // A failed category fetch leaves categoryModels null, so with a successful sync an
                // empty list is emitted rather than an error.
                if (categoryModels != null) {
                    for (int i = 0; i < categoryModels.size(); i++) {
                        ServiceCategoryModel model = categoryModels.get(i);
                        DcAppCategoryFragment.AppCategory appCategory = new DcAppCategoryFragment.AppCategory(model,
                                ServiceModel.getListByCategory(model.getAccountCategoryId()));
                        appCategorys.add(appCategory);
                    }
                }
                // When both requested steps fail an error is emitted, so the callback receives
                // null. A partial result is still emitted when either step succeeded. The callback
                // receives null only through onError.
                if (!refreshCategorySuccess && !refreshServicSuccess) {
                    emitter.onError(new IllegalStateException());
                } else {
                    emitter.onNext(appCategorys);
                }
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(refreshSubscription = new DisposableObserver<List<DcAppCategoryFragment.AppCategory>>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.invoke(null);
                        }
                    }

                    @Override
                    public void onNext(List<DcAppCategoryFragment.AppCategory> appCategorys) {
                        if (callback != null) {
                            callback.invoke(appCategorys);
                        }
                    }
                });
    }

    private void refreshAppData(boolean refreshCategory, boolean refreshServic) {
        // Wraps the load with the screen's own handling of the result on the main thread. Every
        // result stops the spinner; a non-null result disables pull-to-refresh, refreshes the tabs
        // when non-empty and always refreshes the rows; a null result only shows a toast when both
        // steps had been requested.
        refreshAppData(
                refreshCategory,
                refreshServic,
                new Method.Action1<List<DcAppCategoryFragment.AppCategory>>() {
                    @Override
                    public void invoke(List<DcAppCategoryFragment.AppCategory> appCategories) {
                        swipeRefreshLayout.setRefreshing(false);
                        if (appCategories != null) {
                            swipeRefreshLayout.setEnabled(false);
                            if (!appCategories.isEmpty()) {
                                List<ServiceCategoryModel> categoryModels = new ArrayList<>();
                                for (DcAppCategoryFragment.AppCategory appCategory : appCategories) {
                                    categoryModels.add(appCategory.categoryModel);
                                }
                                mCategoryAdapter.refreshData(categoryModels);
                                // With neither step requested the data came from the cache, so the
                                // category list is fetched again quietly and a full refresh is
                                // started if it changed.
                                if (!refreshCategory && !refreshServic) {
                                    refreshCategory(new Method.Action1<List<ServiceCategoryModel>>() {
                                        @Override
                                        public void invoke(List<ServiceCategoryModel> result) {
                                            if (result == null) {
                                                return;
                                            }
                                            // List.equals compares element by element with
                                            // ServiceCategoryModel.equals, so a different order
                                            // also counts as a change.
                                            if (!result.equals(categoryModels)) {
                                                swipeRefreshLayout.setRefreshing(true);
                                                // Goes through onRefresh so the quiet check turns
                                                // into the same full reload a user pull would start,
                                                // with its spinner shown.
                                                onRefresh();//刷新列表
                                            }
                                        }
                                    });
                                }
                            }

                            // Called even for an empty result, which clears every category row.
                            mAllAppAdapter.refreshData(appCategories);
                        } else {
                            // A failure of the full reload is reported to the user; failures of
                            // lighter loads stay silent.
                            if (refreshCategory && refreshServic) { //toast
                                BaseApplication.Instance.postToast(getResources2().getString(R.string.network_unavailable), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Fetches the category list on an io thread, stores it in the cache and returns it on the main
     * thread. RxJava 2 emitters reject null, so when the fetch fails or returns no data the
     * resulting NullPointerException goes to onError, which hands null to the callback.
     */
    private void refreshCategory(Method.Action1<List<ServiceCategoryModel>> callback) {
        if (refreshCategorySubscription != null && !refreshCategorySubscription.isDisposed()) {
            refreshCategorySubscription.dispose();
        }
        Observable.create(new ObservableOnSubscribe<List<ServiceCategoryModel>>() {
            @Override
            public void subscribe(ObservableEmitter<List<ServiceCategoryModel>> emitter) throws Exception {
                List<ServiceCategoryModel> categoryModels = null;
                try {
                    categoryModels = RxHelper.getNextFirstResult(DcServiceApi.Instance.getServiceCategoryList()).getData();
                    DcAppCategoryFragment.saveCategoryCache(categoryModels);
                } catch (Throwable throwable) {
                    throwable.getMessage();
                }
                emitter.onNext(categoryModels);
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(refreshCategorySubscription = new DisposableObserver<List<ServiceCategoryModel>>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.invoke(null);
                        }
                    }

                    @Override
                    public void onNext(List<ServiceCategoryModel> serviceCategoryModels) {
                        if (callback != null) {
                            callback.invoke(serviceCategoryModels);
                        }
                    }
                });
    }

    private Pair<RelativeLayout, ImageView> addEditView(RelativeLayout rootView) {
        // Bottom padding and the icon frame's margins leave room in the top-right corner for the
        // badge added below; all sizes here are in pixels.
        rootView.setPadding(0, 0, 0, 20);

        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.iv_icon_most_used_service_item_root);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
        rlp.setMargins(20, 20, 20, 0);
        frameLayout.setLayoutParams(rlp);

        // An 80 by 80 container pinned top right gives a larger touch target than the 35 by 35
        // icon inside it, which sits 8 pixels in from the corner.
        RelativeLayout imageRootView = new RelativeLayout(getContext());
        imageRootView.setTag(IMAGE_ROOT_TAG);

        ImageView imageView = new ImageView(getContext());
        imageView.setTag(IMAGE_TAG);
        // A starting icon only; the home grid always shows the remove icon, and category grids
        // choose add or remove at bind time.
        imageView.setImageResource(R.drawable.cell_item_ic_remove);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(35, 35);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.topMargin = 8;
        layoutParams.rightMargin = 8;
        imageRootView.addView(imageView, layoutParams);

        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(80, 80);
        rootLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rootLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The badge container is added straight to rootView, so its parent is the item root;
        // HomePageAdapter.onClick relies on that to find the adapter position.
        rootView.addView(imageRootView, rootLayoutParams);

        return new Pair<>(imageRootView, imageView);
    }

    /**
     * Holds the working list of favorites for the top grid. Badge taps here and in AllAppAdapter
     * toggle entries through changeData, drags reorder it through onItemMove, and the ok button
     * saves the list as it stands.
     */
    private class HomePageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, ItemTouchHelperAdapter {
        private List<ServiceModel> datas = new ArrayList<>();

        public HomePageAdapter(List<ServiceModel> datas) {
            refreshData(datas);
        }

        public boolean contain(ServiceModel serviceModel) {
            // Null input and an empty list both give false.
            if (serviceModel != null && datas != null && !datas.isEmpty()) {
                return datas.contains(serviceModel);
            }
            return false;
        }

        /**
         * Toggles a service: removes it if present, otherwise appends it at the end, and returns
         * true when the list changed. A service whose getRecommend() is 1 cannot be removed; a
         * toast is shown and false returned. This method has no size cap, which
         * AllAppAdapter.onClick checks before calling it.
         */
        public boolean changeData(ServiceModel serviceModel) {
            if (serviceModel == null) return false;
            if (datas.contains(serviceModel)) {
                if (serviceModel.getRecommend() == 1) {
                    BaseApplication.Instance.postToast(R.string.recommend_collect_service_not_removed, Toast.LENGTH_SHORT);
                    return false;
                }
                int index = datas.indexOf(serviceModel);
                datas.remove(index);
                notifyItemRemoved(index);
            } else {
                datas.add(serviceModel);
                // When the list was empty, the placeholder already filled position 0 and the count
                // stays 1, so a full refresh is used instead of an insert notice.
                if (datas.size() <= 1) {
                    notifyDataSetChanged();
                } else {
                    notifyItemInserted(datas.size() - 1);
                }
            }
            return true;
        }

        /**
         * Returns the live list, not a copy; the ok button and the badge state in AllAppAdapter
         * both read it.
         */
        public List<ServiceModel> getDatas() {
            return datas;
        }

        public void refreshData(List<ServiceModel> datas) {
            // Contents are copied in, so the caller's list is never changed by later edits.
            this.datas.clear();
            if (datas != null) {
                this.datas.addAll(datas);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            RelativeLayout rootView = (RelativeLayout) LayoutInflater.from(getContext()).
                    inflate(R.layout.most_used_service_view_item_layout, null);

            Pair<RelativeLayout, ImageView> views = addEditView(rootView);

            views.second.setImageResource(R.drawable.app_market_remove);
            viewHolder = new RecyclerView.ViewHolder(rootView) {

            };
            // Views inflated without a parent have no layout params, so the item is given full
            // width and wrapped height here.
            if (viewHolder.itemView.getLayoutParams() == null) {
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // An empty list still shows one invisible placeholder item
            if (datas.isEmpty() && position == 0) {
                holder.itemView.setVisibility(View.INVISIBLE);
                return;
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
            }

            holder.itemView.setBackgroundColor(Color.parseColor("#F6F6F6"));
            TextView nameView = (TextView) holder.itemView.findViewById(R.id.tv_name_most_used_service_item);
            ImageView iconView = (ImageView) holder.itemView.findViewById(R.id.iv_icon_most_used_service_item);
            final ServiceModel serviceModel = datas.get(position);
            // Text and icon are reset first so a recycled holder never shows the previous service
            // while the new icon loads.
            nameView.setText("");
            iconView.setImageResource(R.drawable.ic_service_default);
            if (serviceModel != null) {
                nameView.setText(StringUtil.getMaxLength(serviceModel.getName(), 6));
                ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(serviceModel.getIcon()), iconView);
            }

            View clickRootView = holder.itemView.findViewWithTag(IMAGE_ROOT_TAG);
            // The adapter itself handles every badge click and works out the position in onClick.
            clickRootView.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            return datas.isEmpty() ? 1 : datas.size();
        }

        @Override
        public void onClick(View view) {
            // The tapped view is the badge container, and its parent is the item root held by the
            // ViewHolder. The bounds check rejects NO_POSITION, which is -1, and the placeholder
            // shown for an empty list.
            int position = mHomePageListView.getChildAdapterPosition((View) view.getParent());
            if (datas == null || datas.size() <= position || position <= -1) return;
            if (changeData(datas.get(position))) {
                // All category rows are redrawn so the tapped service's badge there switches from
                // remove to add.
                mAllAppAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onItemMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Moves involving the placeholder are ignored by the size check below.
            int fromPosition = viewHolder.getAdapterPosition();//得到拖动ViewHolder的position
            int targetPosition = target.getAdapterPosition();//得到目标ViewHolder的position
            if (fromPosition < datas.size() && targetPosition < datas.size()) {
                ServiceModel fromServiceModel = datas.get(fromPosition);
                ServiceModel targetServiceModel = datas.get(targetPosition);
                // Removes the dragged item, then inserts it after the target when moving down and
                // before it when moving up. For [A, B, C, D], dragging B onto D gives [A, C, D,
                // B]; dragging D onto B gives [A, D, B, C]. indexOf matches by equals, so
                // duplicates resolve to the first copy.
                datas.remove(fromServiceModel);
                if (targetPosition > fromPosition) {
                    datas.add(datas.indexOf(targetServiceModel) + 1, fromServiceModel);
                } else {
                    datas.add(datas.indexOf(targetServiceModel), fromServiceModel);
                }
                notifyItemMoved(fromPosition, targetPosition);
            }
        }
    }

    /**
     * Adapter for the category tab strip. The selection is held as a model rather than a position,
     * so it survives a data refresh as long as an equal category is still in the list.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<ServiceCategoryModel> datas = new ArrayList<>();
        private ServiceCategoryModel selectedModel;

        public CategoryAdapter(List<ServiceCategoryModel> datas) {
            refreshData(datas);
        }

        public void refreshData(List<ServiceCategoryModel> datas) {
            this.datas.clear();
            if (datas != null) {
                this.datas.addAll(datas);
            }
            // A selection that is no longer in a non-empty new list is dropped, and the first
            // category becomes selected. With an empty list the old selection is kept and
            // getSelectedPosition returns -1.
            if (!this.datas.isEmpty() && !this.datas.contains(selectedModel)) {
                selectedModel = null;
            }
            if (selectedModel == null && !this.datas.isEmpty()) {
                selectedModel = this.datas.get(0);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            viewHolder = new RecyclerView.ViewHolder(LayoutInflater.from(getContext()).
                    inflate(R.layout.app_category_item_layout, null)) {
            };
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            TextView textView = (TextView) holder.itemView.findViewById(R.id.tv_name_app_category_item);
            View view = holder.itemView.findViewById(R.id.view_line_app_category_item);
            final ServiceCategoryModel model = datas.get(position);
            textView.setText(model.getCategoryName());
            if (model.equals(selectedModel)) {
                textView.setTextColor(getResources2().getColor(R.color.common_bg));
                view.setVisibility(View.VISIBLE);
            } else {
                textView.setTextColor(Color.parseColor("#333333"));
                view.setVisibility(View.INVISIBLE);
            }
            // A tap centres the tab, records its row as attached so a later changeCategoryIndex
            // treats it as on screen, selects it, and jumps the row list so that category's row
            // sits at the top.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollTo(position, holder.itemView);
                    changeIndexList(position, true);
                    selectedModel = model;
                    notifyDataSetChanged();
                    mAllAppLayoutManager.scrollToPositionWithOffset(position, 0);
                }
            });
        }

        /**
         * Positions outside the list are ignored. The tab's view is null when it is off screen,
         * and scrollTo then uses an offset of 0.
         */
        public void scrollTo(int position) {
            if (position < 0 || position >= datas.size()) return;
            final View view = mCategoryAdapterLayoutManager.findViewByPosition(position);
            scrollTo(position, view);
            selectedModel = datas.get(position);
            notifyDataSetChanged();
        }

        public void scrollTo(int position, View view) {
            // Center the selected category horizontally when its view is known
            int offset = 0;
            if (displayWidth != 0 && view != null) {
                // For a display 1080 pixels wide and a tab 200 pixels wide, the offset is 440, so
                // the tab lands in the middle when the strip spans the screen width.
                offset = (displayWidth - view.getWidth()) / 2;
            }
            mCategoryAdapterLayoutManager.scrollToPositionWithOffset(position, offset);
        }

        public int getSelectedPosition() {
            // Gives 0 when nothing is selected and -1 when the selection is missing from the list.
            if (selectedModel == null) return 0;
            return datas.indexOf(selectedModel);
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }
    }

    /**
     * Adapter for the category rows. Each row shows the category name over a four-column grid of
     * its services, with a badge that adds the service to or removes it from HomePageAdapter.
     */
    private class AllAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        private List<DcAppCategoryFragment.AppCategory> mAppCategories = new ArrayList<>();
        /**
         * One decoration instance is shared by every nested grid; removing it before adding it
         * again keeps a recycled row from collecting duplicate spacing.
         */
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(13, 13, 13, 13);

        public AllAppAdapter() {
        }

        /**
         * Builds each category's service list from the local database on the calling thread. A
         * null input leaves the rows unchanged, while refreshData(null) clears them.
         */
        public void refresh(List<ServiceCategoryModel> serviceCategoryModels) {
            if (serviceCategoryModels == null) return;
            List<DcAppCategoryFragment.AppCategory> appCategories = new ArrayList<>();
            for (ServiceCategoryModel model : serviceCategoryModels) {
                DcAppCategoryFragment.AppCategory appCategory = new DcAppCategoryFragment.AppCategory(model,
                        ServiceModel.getListByCategory(model.getAccountCategoryId()));
                appCategories.add(appCategory);
            }
            refreshData(appCategories);
        }

        public void refreshData(List<DcAppCategoryFragment.AppCategory> appCategories) {
            mAppCategories.clear();
            if (appCategories != null) {
                mAppCategories.addAll(appCategories);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            viewHolder = new RecyclerView.ViewHolder(
                    LayoutInflater.from(getContext()).inflate(R.layout.app_category_and_app_item_edit_layout, null)) {

            };
            if (viewHolder.itemView.getLayoutParams() == null) {
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            holder.itemView.setTag(position);
            TextView nameView = (TextView) holder.itemView.findViewById(R.id.tv_name_app_category_and_all_app_item);
            final DcAppCategoryFragment.AppCategory appCategory = mAppCategories.get(position);
            // The first row hides its title when it has services and shows it otherwise.
            if (position == 0 && appCategory != null && appCategory.getServiceCount() > 0) {
                nameView.setVisibility(View.GONE);
            } else {
                nameView.setVisibility(View.VISIBLE);
            }
            nameView.setText(appCategory.getCategoryName());
            RecyclerView recyclerView = (RecyclerView) holder.itemView.findViewById(R.id.gv_list_app_category_and_all_app_item);
            // Each bind gives the nested grid a new layout manager and adapter, so the inner
            // adapter always reads the appCategory captured from this bind.
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4, GridLayoutManager.VERTICAL, false));
            recyclerView.removeItemDecoration(spaceItemDecoration);
            recyclerView.addItemDecoration(spaceItemDecoration);
            recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    RecyclerView.ViewHolder viewHolder = null;
                    RelativeLayout rootView = (RelativeLayout) LayoutInflater.from(getContext()).
                            inflate(R.layout.most_used_service_view_item_layout, null);

                    addEditView(rootView);

                    viewHolder = new RecyclerView.ViewHolder(rootView) {

                    };
                    if (viewHolder.itemView.getLayoutParams() == null) {
                        viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
                                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    }
                    return viewHolder;
                }

                @Override
                public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                    holder.itemView.setBackgroundColor(Color.parseColor("#F6F6F6"));
                    TextView nameView = (TextView) holder.itemView.findViewById(R.id.tv_name_most_used_service_item);
                    ImageView iconView = (ImageView) holder.itemView.findViewById(R.id.iv_icon_most_used_service_item);
                    final ServiceModel serviceModel = appCategory.getServiceModel(position);
                    nameView.setText("");
                    iconView.setImageResource(R.drawable.ic_service_default);

                    View clickRootView = holder.itemView.findViewWithTag(IMAGE_ROOT_TAG);
                    ImageView clickImageView = (ImageView) holder.itemView.findViewWithTag(IMAGE_TAG);

                    clickRootView.setOnClickListener(AllAppAdapter.this);
                    // Storing the service on the badge view lets the shared onClick know which
                    // service was tapped without looking up positions in two nested lists.
                    clickRootView.setTag(R.id.iv_icon_most_used_service_item, serviceModel);
                    if (serviceModel != null) {
                        nameView.setText(StringUtil.getMaxLength(serviceModel.getName(), 6));
                        ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(serviceModel.getIcon()), iconView);
                        // The badge reflects the unsaved working list, matched through
                        // ServiceModel.equals, so it changes as soon as the user toggles a
                        // service.
                        if (mHomePageAdapter.getDatas().contains(serviceModel)) {
                            clickImageView.setImageResource(R.drawable.app_market_remove);
                        } else {
                            clickImageView.setImageResource(R.drawable.app_market_add);
                        }
                    }
                }

                @Override
                public int getItemCount() {
                    return appCategory.getServiceCount();
                }
            });
            // Runs after the nested grid is set up so the row's height is measured with its
            // content.
            changeLastViewBottomSpace((ViewGroup) holder.itemView, position);
        }

        // Pads the last category so it can still be scrolled to the top of the list
        public void changeLastViewBottomSpace(final ViewGroup itemView, final int position) {
            // A recycled row may still carry a spacer from earlier, so any spacer is removed first
            // and its measured height noted. Only the last row of a list with more than one row
            // gets a new spacer, sized to the list height minus the row height. Example: a 1600
            // pixel list and a last row measuring 600 pixels give a 1000 pixel spacer; a row at
            // least as tall as the list gets none.
            View removeView = itemView.findViewWithTag(BOTTOM_SPACE_HEIGHT_VIEW_TAG);
            int removeViewHeight = 0;
            if (removeView != null) {
                // Measure specs of 0 mean UNSPECIFIED with size 0, so the view reports the size it
                // wants with no limit from the parent.
                removeView.measure(0, 0);
                removeViewHeight = removeView.getMeasuredHeight();
                itemView.removeView(removeView);
                LogPrint.debug(TAG, "changeLastViewBottomSpace removeViewHeight:" + removeViewHeight);
            }
            if (getItemCount() <= 1 || position != getItemCount() - 1)
                return;
            LogPrint.debug(TAG, "changeLastViewBottomSpace start:" + DateUtil.generateMillisecondStr());
            itemView.measure(0, 0);
            int itemHeight = itemView.getMeasuredHeight();
            itemHeight -= removeViewHeight;
            // mAllListView.getHeight() is 0 before the list has been laid out, and then this check
            // returns with no spacer added.
            if (itemHeight >= mAllListView.getHeight()) return;
            int bottomSpaceHeight = mAllListView.getHeight() - itemHeight;
            View view = new View(getContext());
            view.setTag(BOTTOM_SPACE_HEIGHT_VIEW_TAG);
            itemView.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bottomSpaceHeight));
            LogPrint.debug(TAG, "changeLastViewBottomSpace end bottomSpaceHeight:" + bottomSpaceHeight);
            LogPrint.debug(TAG, "changeLastViewBottomSpace end:" + DateUtil.generateMillisecondStr());
        }

        @Override
        public void onClick(View v) {
            // The service comes from the tag set in the nested onBindViewHolder and may be null,
            // in which case changeData returns false and nothing changes.
            ServiceModel serviceModel = (ServiceModel) v.getTag(R.id.iv_icon_most_used_service_item);
            // Adding is blocked once the home list holds 11 or more services, but only in a capped
            // mode and only for a service not already there, so a removal is always allowed. With
            // 11 favorites, tapping add on a new service shows the toast, while tapping one
            // already in the list removes it.
            if (!mHomePageAdapter.contain(serviceModel)
                    && ATCompileUtil.ATMessageCenter.QUICK_SERVICE_GRID_SHOW_MODE != ATCompileUtil.QuickServiceGridShowMode.HIDE
                    && ATCompileUtil.ATMessageCenter.QUICK_SERVICE_GRID_SHOW_MODE != ATCompileUtil.QuickServiceGridShowMode.HIDE_BUT_EDIT_PAGE_SHOW_HOME
                    && mHomePageAdapter.getDatas().size() >= 11) {
                BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.home_page_up_to_11_applications_can_be_added), Toast.LENGTH_SHORT);
                return;
            }
            if (mHomePageAdapter.changeData(serviceModel)) {
                // changeData has already notified the home grid; every row here is redrawn so its
                // badge icons match the new list.
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return mAppCategories.size();
        }
    }
}
