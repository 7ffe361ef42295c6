package com.quaviro.sled.unitytodo;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.http.UnityTodoService;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.model.UnityTodoModel;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.ViewUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import rx.extension.RxHelper;

public class UnityToReadListView extends BaseUnityListView {

    /**
     * Page size sent with each request; a response shorter than this marks the list COMPLETE and
     * stops further loading.
     */
    protected static final int pageSize = 10;

    protected RecyclerView recyclerView;
    /**
     * Mixes UnityTodoModel entries with loaderView, which is kept as the last entry while more
     * pages may exist.
     */
    protected List<Object> dataList = new ArrayList<>();
    protected LoaderView loaderView;
    protected RecyclerView.Adapter adapter;
    protected LinearLayoutManager layoutManager;
    /**
     * Handle of the latest page request; loadMore disposes it before starting a new one, so only
     * one page request stays subscribed.
     */
    protected Disposable subscription;
    protected UnityWrapListView unityWrapListView;
    /**
     * Set from the first page's response and lowered in onResume each time a checked item turns
     * out finished.
     */
    protected int total = 0;
    /**
     * Ids whose status onResume must recheck; the click path skips duplicates, addCheckStatusData
     * does not.
     */
    protected List<String> checkStatusDataList = new ArrayList<>();

    public UnityToReadListView(Context context) {
        super(context);
        initialize();
    }

    public UnityToReadListView(Context context, AttributeSet attrs){
        super(context, attrs);
        initialize();
    }

    protected void initialize(){
        ViewUtil.initSwipeRefreshLayoutStyle(this);

        loaderView = new LoaderView(getContext());
        // The reload button retries the same page, because a failed request leaves lastTime
        // unchanged.
        loaderView.reloadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });

        recyclerView = new RecyclerView(getContext());
        unityWrapListView = new UnityWrapListView(getContext(), recyclerView);
        unityWrapListView.setTag(UnityWrapListView.class.toString());
        addView(unityWrapListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Seeding the list with only the loader row means its first bind triggers the first page
        // load.
        dataList.add(loaderView);

        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;
                // Type 0 wraps the single shared loaderView, so that view must appear at most once
                // in dataList.
                if (viewType == 0) {
                    viewHolder = new RecyclerView.ViewHolder(loaderView) {
                    };
                } else if (viewType == 1) {
                    UnityTodoViewHolder unityTodoViewHolder = new UnityTodoViewHolder(getContext());
                    unityTodoViewHolder.setListener(new BaseUnityTodoViewHolder.TodoViewHolderListener() {
                        @Override
                        public void onClick(UnityTodoModel model) throws Throwable {
                            // Remembered so onResume can check whether this item's status changed
                            // while the user was away.
                            if (!checkStatusDataList.contains(model.getId()))
                                checkStatusDataList.add(model.getId());

                            // The quick-deal request does not change the list here; the row goes
                            // away later only if onResume sees status 1 or 4 for this id.
                            if(model.isQuickDeal() && model.getStatus() == 2){
                                UnityTodoService.quickDeal(model.getId())
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Observer<DataResult2>() {
                                            @Override
                                            public void onSubscribe(Disposable d) {

                                            }

                                            @Override
                                            public void onComplete() {

                                            }

                                            @Override
                                            public void onError(Throwable e) {

                                            }

                                            @Override
                                            public void onNext(DataResult2 jsonElements) {

                                            }
                                        });
                            }
                        }
                    });
                    viewHolder = unityTodoViewHolder;
                }
                // Holders are built without a parent, so full width and wrap-content height are
                // set explicitly.
                viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position, List payloads) {
                // A payload marks the row for removal with a slide-out animation
                if (payloads != null && !payloads.isEmpty()) {
                    // The model is captured now and later removed by object, not index, because
                    // positions may shift during the 100 ms delay and the row animation.
                    final UnityTodoModel removeObj = (UnityTodoModel) dataList.get(position);
                    BaseApplication.uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtil.deleteRow(holder.itemView, new Method.Action() {
                                @Override
                                public void invoke() {
                                    dataList.remove(removeObj);
                                    // A full refresh follows because every later row's position
                                    // moved up by one.
                                    adapter.notifyDataSetChanged();
                                    if(listener != null){
                                        listener.onItemRemoved(removeObj);
                                    }
                                }
                            });
                        }
                    }, 100);
                } else {
                    // Without a payload, the call falls through to the two-argument bind below.
                    super.onBindViewHolder(holder, position, payloads);
                }
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (holder.getItemViewType() == 0) {
                    // Only NORMAL starts a load, so rebinding the loader while it is LOADING,
                    // COMPLETE or RELOAD does not send a duplicate request.
                    if (loaderView.getStatus() == LoaderView.Status.NORMAL) {
                        loadMore();
                    }
                } else if (holder.getItemViewType() == 1) {
                    UnityTodoModel model = (UnityTodoModel) dataList.get(position);
                    UnityTodoViewHolder unityTodoViewHolder = (UnityTodoViewHolder) holder;
                    unityTodoViewHolder.setModel(model);
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = dataList.get(position);
                if (loaderView.equals(obj)) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(recyclerView.getAdapter(), 13));

        setOnRefreshListener(this);
    }

    @Override
    public void reloadData() {
        // A null cursor makes loadMore start from 0 and makes onNext treat the response as the
        // first page.
        lastTime = null;
        loaderView.setStatus(LoaderView.Status.NORMAL);
        dataList.clear();
        dataList.add(loaderView);
        adapter.notifyDataSetChanged();
        // While the list is hidden, the loader row is not bound, so the first page is requested
        // directly; otherwise binding the loader row starts it.
        if(recyclerView != null && recyclerView.getVisibility() != VISIBLE)
            loadMore();
    }

    protected void loadMore() {
        loaderView.setStatus(LoaderView.Status.LOADING);
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();

        // A zero cursor requests the first page.
        if(lastTime == null)
            lastTime = Long.valueOf(0);
        UnityTodoService.getReadsList(lastTime, pageSize, mUnityFilterModel.getStartTimeParam(),
                        mUnityFilterModel.getEndTimeParam(), mUnityFilterModel.getKeyword())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult2<List<UnityTodoModel>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subscription = d;
                    }

                    @Override
                    public void onComplete() {
                        setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        loaderView.setStatus(LoaderView.Status.RELOAD);
                        showErrorView();
                    }

                    @Override
                    public void onNext(DataResult2<List<UnityTodoModel>> dataResult) {
                        List<UnityTodoModel> data = dataResult.getData();
                        // The total is read only from the first page; this relies on lastTime
                        // still being at most 0 here, since it is updated further below.
                        if (dataResult.isSuccess() && lastTime <= 0 && UnityToReadListView.this.listener != null) {
                            total = dataResult.getTotal();
                            UnityToReadListView.this.listener.onCountLoaded(dataResult.getTotal());
                        }
                        if(data == null)
                            data = new ArrayList<UnityTodoModel>();

                        // An empty first page shows the no-content message instead of the list; an
                        // empty later page keeps the content view.
                        if (data.isEmpty() && lastTime <= 0) {
                            showErrorView(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.no_related_content));
                        } else {
                            showContentView();
                        }

                        if (!data.isEmpty()) {
                            // The cursor becomes the last item's creation time in milliseconds, so
                            // the next request continues after that item.
                            lastTime = (data.get(data.size() - 1).getCreatedTime().getTime());
                        }

                        // The loader row is removed before the new items are appended and re-added
                        // afterwards, so it stays last.
                        dataList.remove(loaderView);
                        dataList.addAll(data);

                        // For example, 10 items keep the loader row in NORMAL so the next scroll
                        // loads more, while 7 items set COMPLETE and leave no loader row, which
                        // ends paging until reloadData.
                        if (data.size() < pageSize) {
                            loaderView.setStatus(LoaderView.Status.COMPLETE);
                        } else {
                            loaderView.setStatus(LoaderView.Status.NORMAL);
                            dataList.add(loaderView);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onRefresh() {
        reloadData();
    }

    @Override
    public void addCheckStatusData(String id) {
        checkStatusDataList.add(id);
    }

    @Override
    public void onResume() {
        // Nothing was opened, so no status requests are sent.
        if(checkStatusDataList.isEmpty())
            return;

        // Iterating over a copy lets onNext remove ids from the live list without disturbing the
        // source.
        Observable.fromIterable(new ArrayList<String>(checkStatusDataList))
                .map(new Function<String, Object[]>() {
                    @Override
                    public Object[] apply(String id) throws Exception {
                        try {
                            Observable<Integer> statusObservable = UnityTodoService.getStatus(id);
                            // Waits on the io thread for the first status value and wraps any
                            // Throwable so map can throw it. An error ends the stream, and ids not
                            // yet handled stay in checkStatusDataList for the next onResume.
                            Integer status = RxHelper.getNextFirstResult(statusObservable);
                            return new Object[]{id, status};
                        }catch (Throwable e){
                            throw new RuntimeException(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object[]>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object[] objs) {
                        String id = (String) objs[0];
                        Integer status = (Integer) objs[1];
                        // The id is dropped whatever its status, so it is rechecked only if it is
                        // opened or added again.
                        checkStatusDataList.remove(id);
                        if(status == 1 || status == 4){
                            total --;
                            // Guards the count reported to the listener; for example, a total of 0
                            // becomes -1 and is not reported.
                            if(listener != null && total >= 0)
                                listener.onCountLoaded(total);

                            doneTodoNotify(id);
                            UnityToReadListView.this.removeItem(id);
                        }
                    }
                });
    }

    public int getTotal() {
        return total;
    }

    protected void doneTodoNotify(String todoTaskId) {
        // Sent on the io thread with no observer, so its result does not affect the list.
        UnityTodoService.doneTodoNotify(todoTaskId).subscribeOn(Schedulers.io()).subscribe();
    }

    protected int removeItem(String id){
        int pos = findPosition(id);
        if(pos != -1)
            adapter.notifyItemChanged(pos, "slideRight");
        return pos;
    }

    /**
     * Linear scan that skips the loader row and returns the first model with a matching id, or -1
     * if none matches.
     */
    protected int findPosition(String id) {
        int len = dataList.size();
        for (int i = 0; i < len; i++) {
            Object o = dataList.get(i);
            if (o instanceof UnityTodoModel) {
                UnityTodoModel model = (UnityTodoModel) o;
                if (model.getId().equals(id))
                    return i;
            }
        }
        return -1;
    }
}
