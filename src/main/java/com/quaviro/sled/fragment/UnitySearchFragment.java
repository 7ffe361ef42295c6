/*
 * Runs one typed query against every registered search adapter factory and shows the combined
 * results in a single RecyclerView of section titles, result rows and spacers. Text edits are
 * debounced through mHandler for one second before loadMore starts. loadMore cancels any earlier
 * request, zips one Observable per factory, and rebuilds dataList when the combined result
 * arrives. View types carry the factory index in their upper bits, so holder creation can route
 * back to that factory's adapter. The same Handler drives the pull-to-refresh spinner through
 * paired start and end messages, gated by mLoading.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.activity.TargetScrollToTopActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.model.DInteractionNodeModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.InteractionNodeListView;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.ViewUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UnitySearchFragment extends CMBaseFragment implements ITargetScrollToTopFragment, SwipeRefreshLayout.OnRefreshListener{
    private static final String TAG = "UnitySearchFragment";
    /**
     * One result row: the adapter that renders it, the index of its factory in
     * searchAdapterFactoryList (used both to encode the view type and to find the factory again
     * when creating a holder), and the raw result object passed to that adapter.
     */
    protected class CategoryItem{
        ISearchAdapter searchAdapter;
        int categoryPosition;
        Object obj;
    }

    public static final String INTENT_KEY_SEARCH_VALUE = "search_value";
    /**
     * Static, so it is shared by every instance of this fragment. Category positions are indices
     * into this list, and results come back in this order, so the list's order is also the order
     * of the result sections.
     */
    public static List<ISearchAdapterFactory> searchAdapterFactoryList = new ArrayList<>();

    public static void addSearchAdapterFactory(ISearchAdapterFactory searchAdapterFactory){
        searchAdapterFactoryList.add(searchAdapterFactory);
        // Sorting with no comparator uses the factories' natural ordering and runs again on every
        // add, so the list stays sorted no matter the order of registration.
        Collections.sort(searchAdapterFactoryList);
    }

    protected RecyclerView recyclerView;
    protected TextView errorView;
    protected SearchBarView searchBar;
    protected View cancelSearchView;
    protected InteractionNodeListView interactionNodeListView;

    protected String lastValue;
    protected Disposable subscription;

    protected LoaderView loaderView;
    /**
     * Mixed entries: String section titles, the splitObject spacer, CategoryItem rows, or
     * loaderView. getItemViewType tells them apart by type or by identity.
     */
    protected List<Object> dataList = new ArrayList<>();
    protected RecyclerView.Adapter adapter;
    protected LinearLayoutManager layoutManager;
    /**
     * Sentinel matched by identity (==). One shared instance stands for every spacer row.
     */
    protected Object splitObject = new Object();

    protected SwipeRefreshLayout mSwipeRefreshUnitySearch;
    public static final int HANDLER_STAET_REFRESH_MSG = 0x1;
    public static final int HANDLER_END_REFRESH_MSG = 0x2;
    /**
     * Set true when loadMore subscribes and back to false on the first onNext, onComplete or
     * onError. A start-refresh message only shows the spinner while this is still true.
     */
    public boolean mLoading = false;

    /**
     * Each message removes any queued message of the other kind, so a late start cannot reopen the
     * spinner after an end has been handled. This Handler is also passed to every adapter's
     * getObservable.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_STAET_REFRESH_MSG:{
                    mHandler.removeMessages(HANDLER_END_REFRESH_MSG);
                    if (!mSwipeRefreshUnitySearch.isRefreshing() && mLoading) {
                        mSwipeRefreshUnitySearch.setRefreshing(true);
                    }
                    break;
                }
                case HANDLER_END_REFRESH_MSG:{
                    mHandler.removeMessages(HANDLER_STAET_REFRESH_MSG);
                    mSwipeRefreshUnitySearch.setRefreshing(false);
                    // Ending also re-enables the swipe gesture, which initViews turns off, so
                    // pull-to-refresh stays unavailable until the first end message.
                    mSwipeRefreshUnitySearch.setEnabled(true);
                    break;
                }
            }
        }
    };

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.unity_search_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Focus is taken at once. The keyboard and any search_value extra from the launching
        // intent wait 500 ms; an empty or missing extra inserts nothing.
        searchBar.getTextboxView().requestFocus();
        searchBar.getTextboxView().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager.showSoftInput(searchBar.getTextboxView());
                String searchValue = getIntent().getStringExtra(INTENT_KEY_SEARCH_VALUE);
                if(!TextUtils.isEmpty(searchValue))
                    ViewUtil.insertText(searchBar.getTextboxView(), searchValue);
            }
        }, 500);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {

            // Encoded view type = (categoryPosition + 1) * 256 | adapter type. Example: category 2
            // with adapter type 3 gives 768 | 3 = 771; onCreateViewHolder recovers (771 &
            // 0xffffff00) >> 8 = 3, minus 1 = 2, and 771 & 0xff = 3. The +1 keeps category 0 at
            // 256 or above, clear of the fixed types 0 to 2. Adapter types must fit in 0 to 255.
            static final int CATEGORY_MASK = 256;
            static final int LOADER_VIEW_TYPE = 0;
            static final int TITLE_VIEW_TYPE = 1;
            static final int SPLIT_VIEW_TYPE = 2;
            static final int CATEGORY_ITEM_MORE_VIEW_TYPE = 3;
            static final int CATEGORY_ITEM_VIEW_TYPE = 4;

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder;
                switch (viewType){
                    case LOADER_VIEW_TYPE:{
                        viewHolder = new RecyclerView.ViewHolder(loaderView) {};
                        break;
                    }

                    case TITLE_VIEW_TYPE:{
                        // Inflating with a null root leaves the title view without layout params,
                        // which the check after the switch then fills in.
                        final View titleView = inflater.inflate(R.layout.unity_search_category_title, null);
                        viewHolder = new RecyclerView.ViewHolder(titleView) {};
                        break;
                    }

                    case SPLIT_VIEW_TYPE:{
                        View splitView = new View(getContext());
                        splitView.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, UnitConverter.dip2px(getContext(), 6)));
                        splitView.setBackgroundColor(0xfff2f2f2);
                        viewHolder = new RecyclerView.ViewHolder(splitView) {};
                        break;
                    }

                    default:{
                        // upper bits hold the category index + 1, the low byte the adapter's own view type
                        int categoryPosition = ((viewType & 0xffffff00) >> 8) - 1;
                        viewType = viewType & 0xff;

                        ISearchAdapter searchAdapter = searchAdapterFactoryList.get(categoryPosition).getSearchAdapter();
                        viewHolder = searchAdapter.onCreateViewHolder(parent, viewType);
                        break;
                    }
                }
                // Views from a null-root inflate, the loader view and adapter-built holders may
                // lack params. This sets full width and wrap-content height for them.
                if(viewHolder.itemView.getLayoutParams() == null)
                    viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                switch (getItemViewType(position)){
                    case LOADER_VIEW_TYPE:{
                        // Binding the loader row starts a load only from NORMAL. loadMore switches
                        // it to LOADING, so later rebinds do not start another request.
                        if(loaderView.getStatus() == LoaderView.Status.NORMAL)
                            loadMore();
                        break;
                    }
                    case TITLE_VIEW_TYPE:{
                        String title = (String) dataList.get(position);
                        TextView titleView = (TextView) holder.itemView;
                        titleView.setText(title);
                        break;
                    }
                    case SPLIT_VIEW_TYPE:{
                        break;
                    }
                    default:{
                        CategoryItem categoryItem = (CategoryItem) dataList.get(position);
                        // Delegates with the stored result object rather than the list position,
                        // since the adapter knows nothing of the merged list.
                        categoryItem.searchAdapter.onBindViewHolder(holder, categoryItem.obj);
                        break;
                    }
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = dataList.get(position);
                // loaderView and splitObject are matched by reference, and titles by type. Only
                // CategoryItem entries get a category-encoded type.
                if(obj == loaderView)
                    return LOADER_VIEW_TYPE;
                else if(obj instanceof String)
                    return TITLE_VIEW_TYPE;
                else if(obj == splitObject)
                    return SPLIT_VIEW_TYPE;
                else if(obj instanceof CategoryItem){
                    CategoryItem categoryItem = (CategoryItem) obj;
                    int mask = (categoryItem.categoryPosition + 1) * CATEGORY_MASK;
                    return mask | categoryItem.searchAdapter.getItemViewType(categoryItem.obj);
                }
                else
                    return -1;
            }
        });

        // Paints a white rectangle from x = 0 across the divider's row before drawing the
        // 10-padded divider, so the left inset area shows white.
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 10) {
            Paint writePaint = new Paint();
            {
                writePaint.setColor(Color.WHITE);
            }
            @Override
            protected void drawLine(Canvas c, int left, int top, int right, int bottom, Paint paint, int position) {
                c.drawRect(0, top, right, bottom, writePaint);
                super.drawLine(c, left, top, right, bottom, paint, position);
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mSwipeRefreshUnitySearch = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_unity_search);
        // Pull-to-refresh stays disabled until the Handler's end message turns it back on.
        mSwipeRefreshUnitySearch.setEnabled(false);
        ViewUtil.initSwipeRefreshLayoutStyle(mSwipeRefreshUnitySearch);
        mSwipeRefreshUnitySearch.setOnRefreshListener(this);
        errorView = (TextView) findViewById(R.id.error_view_unity_search);
        interactionNodeListView = (InteractionNodeListView) findViewById(R.id.interaction_node_list_view);

        searchBar = (SearchBarView) findViewById(R.id.search_bar_view);
        cancelSearchView = findViewById(R.id.cancel_search_view);
        loaderView = new LoaderView(getContext());

        searchBar.setHint(StringUtil.format(getString2(R.string.search)));

        // The node list is shown only when it already has data. loadMore later hides it while
        // results are listed.
        interactionNodeListView.setVisibility(interactionNodeListView.hasData() ? View.VISIBLE : View.INVISIBLE);
        interactionNodeListView.setOnItemClickListener(new Method.Action1<DInteractionNodeModel>() {
            @Override
            public void invoke(DInteractionNodeModel model) {
                // Opens a user search limited to the tapped node's id, carrying the current search
                // text.
                Intent intent = ModuleApiManager.getContactApi().makeUserSearchIntent(
                        getActivity2(), model.getNodeId(), searchBar.getText().toString());
                getActivity2().startActivity(intent);
            }
        });

    }

    private void showErrorView(String errorStr){
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(errorStr);
        recyclerView.setVisibility(View.GONE);
    }

    private void showContentView(){
        errorView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        cancelSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change of scroll state, including the start of a drag, hides the keyboard.
                InputMethodManager.hideSoftInputFromWindow();
            }
        });

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String newValue = s.toString();
                // When the helper reports the new text as matching lastValue, the watcher returns
                // without touching lastValue, the list or any pending search.
                if(StringUtil.isEqualsNoCaseEmptyOrNull(lastValue, newValue))
                    return;
                lastValue = newValue;
                // Blank text cancels the pending debounced search and any request in flight, ends
                // the spinner and empties the list, so no late result can refill it.
                if(StringUtil.isNullOrWhiteSpace(newValue)) {
                    mHandler.removeCallbacks(mRunnable);
                    if(subscription != null && !subscription.isDisposed()) {
                        subscription.dispose();
                        mSwipeRefreshUnitySearch.setRefreshing(false);
                    }
                    // Drops a queued start message first, then sends the end message at once
                    // rather than after the usual 100 ms.
                    mHandler.removeMessages(HANDLER_STAET_REFRESH_MSG);
                    mHandler.sendEmptyMessage(HANDLER_END_REFRESH_MSG);
                    dataList.clear();
                    adapter.notifyDataSetChanged();
                    recyclerView.setVisibility(View.INVISIBLE);
                }
                else {
                    recyclerView.setVisibility(View.VISIBLE);
                    // Non-blank text only schedules a search. The request itself starts after the
                    // debounce in loadData.
                    loadData();
                }
            }
        });

    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh searches at once, skipping the one-second debounce.
        loadMore();
    }

    /**
     * Kept in a field so loadData and the blank-text path can cancel this exact Runnable with
     * removeCallbacks.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            loadMore();
        }
    };

    /**
     * Debounce: each call drops the pending run and schedules a new one 1000 ms out. Typing "a",
     * "b", "c" 200 ms apart runs loadMore once, 1000 ms after "c".
     */
    protected void loadData(){
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 1000);
    }

    protected void loadMore(){
        // Disposing the earlier request keeps its results from arriving after, and overwriting,
        // those of the newer query.
        if(subscription != null && !subscription.isDisposed())
            subscription.dispose();
        loaderView.setStatus(LoaderView.Status.LOADING);
        List<Observable<Object>> observables = new ArrayList<>();
        for (ISearchAdapterFactory searchAdapterFactory : searchAdapterFactoryList) {
            ISearchAdapter adapter = searchAdapterFactory.getSearchAdapter();
            // Every adapter searches for the same lastValue, which the text watcher sets before
            // loadData or onRefresh can run.
            adapter.setSearchValue(lastValue);
            observables.add(adapter.getObservable(getActivity2(), mHandler));
        }
        mLoading = true;
        // zip emits one array only once every factory's Observable has emitted, with element i
        // coming from factory i. If any source fails, onError runs instead. If a source completes
        // without emitting, or there are no factories, nothing is emitted and the list is left as
        // it was.
        Observable.zip(observables, new Function<Object[], List<Object>>() {
            @Override
            public List<Object> apply(Object[] objects) throws Exception{
                return Arrays.asList(objects);
            }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<List<Object>>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Stored so the next loadMore, a cleared search box or onDestroyView can cancel
                // this request.
                subscription = d;
            }

            @Override
            public void onComplete() {
                mLoading = false;
                LogPrint.debug(TAG, "onCompleted");
                // The end message waits 100 ms. A start message that an adapter posts in the
                // meantime is then removed by the end handler.
                mHandler.sendEmptyMessageDelayed(HANDLER_END_REFRESH_MSG, 100);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                mLoading = false;
                mHandler.sendEmptyMessageDelayed(HANDLER_END_REFRESH_MSG, 100);
                LogPrint.debug(TAG, "onError");
            }

            @Override
            public void onNext(List<Object> o) {
                mLoading = false;
                mHandler.sendEmptyMessageDelayed(HANDLER_END_REFRESH_MSG, 100);
                LogPrint.debug(TAG, "onNext");
                dataList.clear();
                // If the box was emptied while the request ran, the results are dropped and the
                // no-content text is shown instead.
                if(TextUtils.isEmpty(searchBar.getText().toString())){
                    showErrorView(UITools.getLocaleTextResource(R.string.no_related_content));
                    return;
                }
                for (int i = 0; i < o.size(); i++) {
                    // Each zipped element must be a List or null. A null list adds nothing and
                    // gets no spacer.
                    List<Object> list = (List<Object>) o.get(i);
                    for (int j = 0; list != null && j < list.size(); j++) {
                        Object obj = list.get(j);
                        // Strings become title rows. Everything else is wrapped with its factory
                        // index i so it can be rendered and typed later.
                        if(obj instanceof String)
                            dataList.add(obj);
                        else {
                            CategoryItem categoryItem = new CategoryItem();
                            categoryItem.searchAdapter = searchAdapterFactoryList.get(i).getSearchAdapter();
                            categoryItem.categoryPosition = i;
                            categoryItem.obj = obj;
                            dataList.add(categoryItem);
                        }
                    }
                    // A spacer follows each non-empty section. Example: ["People", a, b], [] and
                    // ["Groups", c] give "People", a(0), b(0), spacer, "Groups", c(2), spacer.
                    if(list != null && !list.isEmpty())
                        dataList.add(splitObject);
                }
                // With no results, the error text replaces the list, and the node list is offered
                // when it has data to fall back on.
                if(dataList.isEmpty()) {
                    showErrorView(UITools.getLocaleTextResource(R.string.no_related_content));
                    if (interactionNodeListView.hasData())
                        interactionNodeListView.setVisibility(View.VISIBLE);
                }
                else {
                    showContentView();
                    interactionNodeListView.setVisibility(View.INVISIBLE);
                }
                adapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onDestroyView() {
        // Cancels the request and every queued Handler message and Runnable, so no callback
        // touches views after they are torn down.
        if(subscription != null && !subscription.isDisposed())
            subscription.dispose();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onScrollEnd() {
        // measure(0, 0) uses UNSPECIFIED specs, giving the cancel view's natural width as the end
        // value of the animation.
        cancelSearchView.measure(0, 0);
        int width = cancelSearchView.getMeasuredWidth();
        final ViewGroup.LayoutParams cancelSearchLp = cancelSearchView.getLayoutParams();
        // Width grows from 0 to the measured width over 300 ms.
        ValueAnimator animator = ValueAnimator.ofInt(0, width).setDuration(300);
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the animated width into the same LayoutParams object and sets
                // it again so the view is laid out anew.
                cancelSearchLp.width = (int) valueAnimator.getAnimatedValue();
                cancelSearchView.setLayoutParams(cancelSearchLp);
            }
        });
    }

    /**
     * Hands this fragment class and the caller's search bar to TargetScrollToTopActivity, which
     * opens the search screen.
     */
    public static void initStart(Context context, View searchBar){
        TargetScrollToTopActivity.initWithSearchBar(context, UnitySearchFragment.class, searchBar);
    }

}
