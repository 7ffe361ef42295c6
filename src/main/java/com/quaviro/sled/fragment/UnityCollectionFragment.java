/*
 * Shows the user's collection items in a paged RecyclerView, with a search bar as the first row
 * and a loader row at the end that fetches the next page when it is bound. initLoad rebuilds
 * dataList from the per-user cache, then loadData queries the UAM service on an io thread, using
 * the creation time of the last loaded item as the cursor. onDataLoaded and onDataLoadError then
 * update dataList and the views on the main thread. The first page from the server is cached in
 * shared preferences. A listener popped from a static stack in onCreate replaces the normal click
 * behaviour of item rows.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.TargetScrollToTopActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.CommonEventBus;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.SharedPreferencesManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.VoicePlayer;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarCenterView;
import com.quaviro.sled.view.UnityCollectionBlogViewHolder;
import com.quaviro.sled.view.UnityCollectionDiskViewHolder;
import com.quaviro.sled.view.UnityCollectionFileViewHolder;
import com.quaviro.sled.view.UnityCollectionHrefViewHolder;
import com.quaviro.sled.view.UnityCollectionImageViewHolder;
import com.quaviro.sled.view.UnityCollectionTextViewHolder;
import com.quaviro.sled.view.UnityCollectionVideoViewHolder;
import com.quaviro.sled.view.UnityCollectionVoiceViewHolder;
import com.quaviro.sled.view.ViewUtil;
import com.google.common.eventbus.Subscribe;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;

import rx.extension.RxHelper;

/**
 * Pull-to-refresh calls onRefresh, which stops voice playback and restarts loading from the first
 * page.
 */
public class UnityCollectionFragment extends CMBaseFragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * 在列表中选中某个项目时的操作监听接口
     */
    public interface OnSelectedListener{
        /**
         * Receives the activity and the tapped model; every call in this class passes null for
         * disMissBackAction.
         */
        public void onSelected(Activity activity, UnityCollectionModel model, Method.Action disMissBackAction);
    }

    /**
     * 选中某个已有收藏项目时的操作监听堆栈
     * 如果要指定此监听器，请将其入栈，如以下代码所示：
     * <code>
     * UnityCollectionFragment.onSelectedListenerStack.push(new OnSelectedListener() {
             init {
             }
             override fun onSelected(activity: Activity, model: UnityCollectionModel, disMissBackAction:Method.Action) {

             }
     * </code>
     */
    public static Stack<OnSelectedListener> onSelectedListenerStack = new Stack<>();

    /**
     * 用于保存从栈中获取的监听器
     */
    protected static OnSelectedListener onSelectedListener;

    /**
     * 分页显示大小
     */
    static final int PAGE_SIZE = 20;

    /**
     * Its refresh spinner is turned on by initLoad and turned off by onLoadComplete after each
     * load succeeds or fails.
     */
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    /**
     * Full-screen message shown when there is nothing to list, for an empty first page or a failed
     * load with no items; tapping it runs initLoad.
     */
    protected TextView errorView;
    protected View backView;
    /**
     * Built in initRecyclerView, which must run before initLoad because initLoad calls
     * notifyDataSetChanged on it.
     */
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * 上次加载的最后一条的创建时间
     */
    protected Date lastQueryDate;

    /**
     * Mixed row list: searchBarView first, then UnityCollectionModel items, then loaderView while
     * more pages may exist; getItemViewType tells the marker rows apart by identity.
     */
    protected List<Object> dataList = new ArrayList<>();
    protected LoaderView loaderView;
    protected SearchBarCenterView searchBarView;
    /**
     * Handle of the request in flight, disposed by initLoad so that a stale page cannot be
     * appended after a reset.
     */
    private Disposable loadDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the top listener is taken, and it goes into a static field shared by all instances;
        // when the stack is empty, any listener already stored in that field is kept.
        if(onSelectedListenerStack.size() > 0) {
            onSelectedListener = onSelectedListenerStack.pop();
        }
        // Registration is required for onSelectModelAfterSearchSelect to receive events; onDestroy
        // unregisters it.
        CommonEventBus.getInstance().registerEventBus(this);
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.unity_collection_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.back_view);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        ViewUtil.initSwipeRefreshLayoutStyle(swipeRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        errorView = (TextView) findViewById(R.id.errorView);
        loaderView = new LoaderView(getContext());
        // Text shown by the loader row in its RELOAD state, after a later page fails to load.
        loaderView.reloadView.setText(UITools.getLocaleTextResource(R.string.load_failed_please_click_retry));

        swipeRefreshLayout.setOnRefreshListener(this);

        searchBarView = new SearchBarCenterView(getActivity());
        searchBarView.setScanVisible(false).setVoiceVisible(false);
        searchBarView.setHint(StringUtil.format(getString2(R.string.search)));
        // Connects the search bar to UnityCollectionSearchFragment as its target class.
        TargetScrollToTopActivity.initWithSearchBar(getContext(), UnityCollectionSearchFragment.class, searchBarView);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Retrying from the loader keeps the rows already loaded and continues from lastQueryDate;
        // tapping errorView instead runs initLoad for a full reset.
        loaderView.reloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initLoad();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter must exist before initLoad, since initLoad notifies it and loadData's
        // callbacks use it.
        initRecyclerView();
        initLoad();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing keeps the player position; onDestroy and onRefresh stop it instead.
        VoicePlayer.getInstance().pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VoicePlayer.getInstance().stop();
        // Clears the shared static listener so a later instance does not reuse it unless a new one
        // is pushed.
        onSelectedListener = null;
        CommonEventBus.getInstance().unregisterEventBus(this);
    }

    /**
     * Guava handler for any UnityCollectionModel posted on the common bus; it ignores the model
     * and calls finish.
     */
    @Subscribe
    public void onSelectModelAfterSearchSelect(UnityCollectionModel unityCollectionModel) {
        finish();
    }

    /**
     * Creates the adapter, a vertical layout manager and a spaced divider decoration for dataList.
     */
    protected void initRecyclerView() {
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder;
                // View types 1 to 8 are the model content types from getItemViewType, 98 is the
                // search bar and 99 is the loader. Any other type gets an empty placeholder View.
                // searchBarView and loaderView are single instances, so each can back only one
                // holder.
                switch (viewType) {
                    case 1:
                        viewHolder = new UnityCollectionTextViewHolder(getActivity());
                        break;
                    case 2:
                        viewHolder = new UnityCollectionVoiceViewHolder(getActivity());
                        break;
                    case 3:
                        viewHolder = new UnityCollectionImageViewHolder(getActivity());
                        break;
                    case 4:
                        viewHolder = new UnityCollectionVideoViewHolder(getActivity());
                        break;
                    case 5:
                        viewHolder = new UnityCollectionHrefViewHolder(getActivity());
                        break;
                    case 6:
                        viewHolder = new UnityCollectionFileViewHolder(getActivity());
                        break;
                    case 7:
                        viewHolder = new UnityCollectionDiskViewHolder(getActivity());
                        break;
                    case 8:
                        viewHolder = new UnityCollectionBlogViewHolder(getActivity());
                        break;
                    default:
                        switch (viewType) {
                            case 99:
                                viewHolder =  new RecyclerView.ViewHolder(loaderView) {};
                                break;
                            case 98:
                                viewHolder = new RecyclerView.ViewHolder(searchBarView) {};
                                break;
                            default:
                                viewHolder =  new RecyclerView.ViewHolder(new View(getActivity())) {};
                        }
                        break;
                }
                // Rows without their own layout params fill the width and wrap their height;
                // holders that set params are left as they are.
                if(viewHolder.itemView.getLayoutParams() == null) {
                    viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                if(viewHolder instanceof IUnityCollectionViewHolder) {
                    IUnityCollectionViewHolder collectionViewHolder = (IUnityCollectionViewHolder) viewHolder;
                    RecyclerView.ViewHolder finalViewHolder = viewHolder;
                    // On delete, deleteRow gets the row view and a callback. The callback asks the
                    // service to delete the model's item id, removes the model from dataList,
                    // refreshes the list and calls saveCache with null.
                    collectionViewHolder.setOnDeleteMenuClickListener(new Method.Action() {
                        @Override
                        public void invoke() {
                            ViewUtil.deleteRow(finalViewHolder.itemView, new Method.Action() {
                                @Override
                                public void invoke() {
                                    UnityCollectionModel model = collectionViewHolder.getModel();
                                    UamApiService.deleteUnityCollection(model.getItemId());
                                    dataList.remove(model);
                                    notifyDataSetChanged();
                                    saveCache(null);
                                }
                            });
                        }
                    });
                    // The listener is checked when the holder is created. If one is set, a tap
                    // passes the row's model to it and long-press handling is removed.
                    if(onSelectedListener != null) {
                        collectionViewHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onSelectedListener.onSelected(getActivity(), collectionViewHolder.getModel(), null);
                            }
                        });
                        collectionViewHolder.setOnLongClickListener(null);
                    }
                }
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Paging trigger: binding the loader row, for example when the user scrolls to the
                // end of a full 20-item page, starts the next load only while its status is
                // NORMAL. In LOADING, COMPLETE or RELOAD it does nothing.
                if(holder.getItemViewType() == 99) {
                    if(loaderView.getStatus() == LoaderView.Status.NORMAL) {
                        loadData();
                    }
                }
                else if(holder instanceof IUnityCollectionViewHolder) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    IUnityCollectionViewHolder collectionViewHolder = (IUnityCollectionViewHolder) holder;
                    // If the entry at this position is not a UnityCollectionModel, or setModel
                    // throws, the row is hidden instead of crashing the list.
                    try {
                        UnityCollectionModel model = (UnityCollectionModel) dataList.get(position);
                        collectionViewHolder.setModel(model);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        holder.itemView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                // Marker rows are matched by reference; a model returns its content type as the
                // view type, and any other object gets 0.
                Object obj = dataList.get(position);
                if(obj == searchBarView) {
                    return 98;
                }
                else if(obj == loaderView) {
                    return 99;
                }
                else if(obj instanceof UnityCollectionModel) {
                    UnityCollectionModel unityCollectionModel = (UnityCollectionModel) obj;
                    return unityCollectionModel.getContentType();
                }

                return 0;
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int lastVisibleItemPosition = manager.findLastCompletelyVisibleItemPosition();
                    int totalItemCount = manager.getItemCount();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Each divider is 9dp, converted to pixels, filled with the search bar background colour,
        // with a light grey hairline along its top and bottom edges.
        LeftPaddingDividerItemDecoration decoration = new LeftPaddingDividerItemDecoration(adapter, 0) {

            Paint borderPaint;

            {
                setDividerHeight((int) UnitConverter.applyDimension(BaseApplication.Instance, TypedValue.COMPLEX_UNIT_DIP, 9));
                setColor(getResources().getColor(R.color.search_bar_bg));

                borderPaint = new Paint();
                borderPaint.setColor(0xFFE5E5E5);
            }

            @Override
            protected void drawLine(Canvas c, int left, int top, int right, int bottom, Paint paint, int itemPosition) {
                super.drawLine(c, left, top, right, bottom, paint, itemPosition);
                // borderPaint keeps the default stroke width of 0, which Canvas draws as a
                // one-pixel hairline.
                c.drawLine(left, top, right, top, borderPaint);
                c.drawLine(left, bottom, right, bottom, borderPaint);
            }
        };
        recyclerView.addItemDecoration(decoration);
    }

    @Override
    public void onRefresh() {
        VoicePlayer.getInstance().stop();
        initLoad();
    }

    /**
     * Resets the cursor and rebuilds the list as search bar, cached items, then loader, so cached
     * content shows while the first page loads.
     */
    protected void initLoad() {
        lastQueryDate = null;
        loaderView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        dataList.clear();
        dataList.add(searchBarView);
        List<UnityCollectionModel> cache = loadCache();
        if(cache != null) {
            dataList.addAll(cache);
        }
        dataList.add(loaderView);
        // A disposed request never reaches onDataLoaded or onDataLoadError, so the loader would
        // stay LOADING. Setting NORMAL next lets loadData pass its guard.
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        loaderView.setStatus(LoaderView.Status.NORMAL);
        adapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(true);

        loadData();
    }

    protected void loadData() {
        // Repeated binds of the loader row during a request return here, so only one page request
        // runs at a time.
        if (loaderView.getStatus() == LoaderView.Status.LOADING) return;

        loaderView.setVisibility(View.VISIBLE);
        loaderView.setStatus(LoaderView.Status.LOADING);
        if (errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }

        // A null cursor requests the first page; otherwise the cursor is the last item's creation
        // time in epoch milliseconds.
        Long queryTime = null;
        if(lastQueryDate != null) {
            queryTime = lastQueryDate.getTime();
        }
        Long finalQueryTime = queryTime;
        // defer runs the blocking service call only at subscription, on the io scheduler, and
        // results are delivered on the main thread. Any throwable becomes an error emission that
        // goes to onDataLoadError.
        loadDisposable = Observable.defer(new Callable<ObservableSource<List<UnityCollectionModel>>>() {
            @Override
            public Observable<List<UnityCollectionModel>> call() {
                try {
                    Observable<DataResult2<List<UnityCollectionModel>>> observable = UamApiService.queryUnityCollectionList(finalQueryTime, PAGE_SIZE, null, null);
                    List<UnityCollectionModel> result = RxHelper.getNextFirstResult(observable).getData();
                    // Only the first page is cached, so the cache holds at most PAGE_SIZE items
                    // from the latest full reload.
                    if(finalQueryTime == null) {
                        saveCache(result);
                    }
                    return Observable.just(result);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    return Observable.error(throwable);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<UnityCollectionModel>>() {
                    @Override
                    public void accept(List<UnityCollectionModel> unityCollectionModels) throws Exception {
                        onDataLoaded(unityCollectionModels);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onDataLoadError(throwable);
                    }
                });
    }

    public void onDataLoaded(final List<UnityCollectionModel> data) {
        // A first-page result replaces the cached rows entirely, keeping only the search bar. A
        // later page first removes the trailing loader so the new items are appended before it is
        // re-added.
        if(lastQueryDate == null) {
            dataList.clear();
            dataList.add(searchBarView);
        }
        else {
            dataList.remove(loaderView);
        }

        dataList.addAll(data);
        // A short page means the end has been reached. For example, 20 items re-add the loader as
        // NORMAL so the next bind loads more, while 7 items mark it COMPLETE and leave it out. An
        // empty first page shows the no-content message instead.
        if (data.size() < PAGE_SIZE) {
            loaderView.setStatus(LoaderView.Status.COMPLETE);
            if(lastQueryDate == null && data.isEmpty()) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(UITools.getLocaleTextResource(R.string.no_related_content));
                loaderView.setVisibility(View.GONE);
            }
        } else {
            loaderView.setStatus(LoaderView.Status.NORMAL);
            dataList.add(loaderView);
        }
        // The cursor moves only when items arrived, so an empty later page leaves lastQueryDate
        // unchanged.
        if(!data.isEmpty()) {
            UnityCollectionModel model = data.get(data.size() - 1);
            lastQueryDate = model.getCreatedDate();
        }

        onLoadComplete();
        adapter.notifyDataSetChanged();
    }

    public void onDataLoadError(Throwable e) {
        onLoadComplete();

        // Uses the exception's formatted message, or the retry text by default. When the device
        // has no network, the network-unavailable text is used instead.
        String errorMsg = CustomException.formatMessage(e, UITools.getLocaleTextResource(R.string.load_failed_please_click_retry));
        if (!NetworkUtil.checkNetwork(getActivity())) {
            errorMsg = UITools.getLocaleTextResource(R.string.msg_fragment_network_unavailable);
        }
        // Works on a copy with the two marker rows removed to count only real items. If none
        // remain, the full-screen error is shown; otherwise the loader switches to RELOAD and
        // keeps the rows already shown.
        List<Object> checkList = new ArrayList<>();
        checkList.addAll(dataList);
        checkList.remove(loaderView);
        checkList.remove(searchBarView);
        if (checkList.size() == 0) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(errorMsg);
            loaderView.setVisibility(View.GONE);
        } else {
            loaderView.setStatus(LoaderView.Status.RELOAD);
        }
    }

    protected void onLoadComplete() {
        // Shared by the success and error paths so the pull-to-refresh spinner always stops after
        // a load.
        if(swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    protected void saveCache(List<UnityCollectionModel> data) {
        // Stored under a fixed name plus the logged-in user's id, and loadCache reads with the
        // same pair. The deletion callback writes null here.
        SharedPreferencesManager.writeCompositeObject(BaseApplication.Instance, "unityCollectionCache", ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), data);
    }

    protected List<UnityCollectionModel> loadCache() {
        // Unchecked cast of whatever was stored; initLoad treats a null result as no cache.
        return (List<UnityCollectionModel>) SharedPreferencesManager.readCompositeObject(BaseApplication.Instance, "unityCollectionCache", ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
    }

    /**
     * Contract that lets the adapter bind models and attach delete, click and long-press handlers
     * without knowing the concrete holder class for each content type.
     */
    public interface IUnityCollectionViewHolder {
        void setModel(UnityCollectionModel model);
        UnityCollectionModel getModel();
        void setOnDeleteMenuClickListener(Method.Action action);
        void setOnClickListener(View.OnClickListener clickListener);
        void setOnLongClickListener(View.OnLongClickListener clickListener);
    }

}
