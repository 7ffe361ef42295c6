/*
 * Shows a paged, pull-to-refresh list of to-do items loaded from UnityTodoService. dataList holds
 * the loaded models plus the shared LoaderView as a trailing footer row. Binding that footer while
 * its status is NORMAL calls loadMore, which requests the page after lastTime (the created time of
 * the last loaded item), appends it, and re-adds the footer only when a full page came back. Ids
 * of tapped items collect in checkStatusDataList; onResume fetches each one's status and, for
 * status 1 or 4, sends a done notification, animates the row out through a payload bind and lowers
 * the total reported to the listener.
 */
package com.quaviro.sled.unitytodo;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.common.R;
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

public class UnityTodoListView extends BaseUnityListView{
    /**
     * A page with fewer items than this is taken as the last page, which stops further loading.
     */
    protected static final int pageSize = 10;
    protected UnityWrapListView unityWrapListView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView.Adapter adapter;
    protected LoaderView loaderView;
    /**
     * Holds UnityTodoModel items plus loaderView, which stays last while more pages may follow;
     * getItemViewType tells the two apart by comparing against loaderView.
     */
    protected List<Object> dataList = new ArrayList<>();
    /**
     * Handle of the page request in flight; loadMore disposes it before starting another, so only
     * one page response is handled at a time.
     */
    protected Disposable subscription;
    /**
     * Ids of items the user opened, rechecked and drained by onResume.
     */
    protected List<String> checkStatusDataList = new ArrayList<>();
    //列表条数
    protected int total = 0;

    public UnityTodoListView(Context context) {
        super(context);
        initialize();
    }

    public UnityTodoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize(){
        ViewUtil.initSwipeRefreshLayoutStyle(this);
        loaderView = new LoaderView(getContext());
        // After a failed load the footer shows RELOAD, and tapping its reload view retries the
        // same page because lastTime was not advanced.
        loaderView.reloadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        recyclerView = new RecyclerView(getContext());
        unityWrapListView = new UnityWrapListView(getContext(), recyclerView);
        unityWrapListView.setTag(UnityWrapListView.class.toString());
        addView(unityWrapListView, new ViewGroup.LayoutParams(-1, -1));
        // The footer is in the list from the start, so the first bind of position 0 triggers the
        // first page load.
        dataList.add(loaderView);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;
                // View type 0 is the loader footer and 1 is a to-do row, matching getItemViewType.
                if(viewType == 0){
                    viewHolder = new RecyclerView.ViewHolder(loaderView) {};
                }else if(viewType == 1){
                    UnityTodoViewHolder unityTodoViewHolder = new UnityTodoViewHolder(getContext());
                    unityTodoViewHolder.setListener(new BaseUnityTodoViewHolder.TodoViewHolderListener() {
                        @Override
                        public void onClick(final UnityTodoModel model) throws Throwable {
                            // Each id is recorded once, so onResume checks its status when the
                            // user comes back to this list.
                            if(!checkStatusDataList.contains(model.getId()))
                                checkStatusDataList.add(model.getId());
                            //如果快速办理
                            if(model.isQuickDeal() && model.getStatus() == 2){
                                //调用快速办理接口
                                UnityTodoService.quickDeal(model.getId())
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Observer<DataResult2>() {
                                            @Override
                                            public void onSubscribe(Disposable d) {

                                            }

                                            @Override
                                            public void onNext(DataResult2 dataResult) {

                                            }

                                            @Override
                                            public void onError(Throwable e) {

                                            }

                                            @Override
                                            public void onComplete() {

                                            }
                                        });
                            }
                        }
                    });
                    viewHolder = unityTodoViewHolder;
                }
                // Full width with wrap-content height.
                viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position, List payloads) {
                // In this class only removeItem sends a payload, so any payload means the row
                // should slide out. The model is read now, before the delayed action runs, so it
                // is removed by identity even if positions shift in between.
                if(payloads != null && !payloads.isEmpty()){
                    final UnityTodoModel removeObj = (UnityTodoModel)dataList.get(position);
                    // After 100 ms, deleteRow runs its row animation and then the callback removes
                    // the model, rebinds the whole list and tells the listener.
                    BaseApplication.uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtil.deleteRow(holder.itemView, new Method.Action() {
                                @Override
                                public void invoke() {
                                    //删除当前的数据
                                    dataList.remove(removeObj);
                                    adapter.notifyDataSetChanged();
                                    if(listener != null){
                                        listener.onItemRemoved(removeObj);
                                    }
                                }
                            });
                        }
                    }, 100);
                }else {
                    // Without a payload the call falls through to the two-argument bind below.
                    super.onBindViewHolder(holder, position, payloads);
                }
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The footer is bound when it scrolls into view; loadMore switches it to LOADING,
                // so later binds do not start a second request until the page arrives.
                if(holder.getItemViewType() == 0){
                    if(loaderView.getStatus() == LoaderView.Status.NORMAL){
                        loadMore();
                    }
                }else if(holder.getItemViewType() == 1){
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
                if(loaderView.equals(obj)){
                    return 0;
                }
                return 1;
            }
        });
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(recyclerView.getAdapter(), 13));
        // Swipe-to-refresh calls onRefresh, which runs reloadData.
        setOnRefreshListener(this);
    }

    @Override
    public void addCheckStatusData(String id){
        checkStatusDataList.add(id);
    }

    @Override
    public void reloadData() {
        // A null cursor marks a fresh load; loadMore turns it into 0, which also selects the
        // first-page handling in onNext.
        lastTime = null;
        loaderView.setStatus(LoaderView.Status.NORMAL);
        dataList.clear();
        dataList.add(loaderView);
        adapter.notifyDataSetChanged();
        //列表不可见时不会绑定LoaderView，需直接加载
        if(recyclerView != null && recyclerView.getVisibility() != VISIBLE){
            loadMore();
        }
    }

    /**
     * Requests one page using the filter model's time range and keyword. For example, a page of 10
     * items re-adds the footer as NORMAL so scrolling down loads the next page, while 7 items sets
     * COMPLETE and leaves the footer out, so no further load is triggered.
     */
    protected void loadMore(){
        loaderView.setStatus(LoaderView.Status.LOADING);
        if(subscription != null && !subscription.isDisposed()){
            subscription.dispose();
        }
        if(lastTime == null){
            lastTime = 0L;
        }
        UnityTodoService.getTodoList(lastTime, pageSize, mUnityFilterModel.getStartTimeParam(), mUnityFilterModel.getEndTimeParam(), mUnityFilterModel.getKeyword())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult2<List<UnityTodoModel>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subscription = d;
                    }

                    @Override
                    public void onNext(DataResult2<List<UnityTodoModel>> dataResult) {
                        List<UnityTodoModel> data = dataResult.getData();
                        // lastTime still holds this request's cursor here, so the total is taken
                        // only from the first page; the cursor is advanced further down, after
                        // this check and the empty-page check.
                        if(dataResult.isSuccess() && lastTime <= 0 && UnityTodoListView.this.listener != null){
                            total = dataResult.getTotal();
                            listener.onCountLoaded(dataResult.getTotal());
                        }
                        if(data == null){
                            data = new ArrayList<>();
                        }
                        // An empty first page shows the no-related-content message, while an empty
                        // later page keeps the list visible.
                        if(data.isEmpty() && lastTime.longValue() == 0){
                            showErrorView(UITools.getLocaleTextResource(R.string.no_related_content));
                        }else {
                            showContentView();
                        }
                        if(!data.isEmpty()){
                            // The next request starts from the created time, in milliseconds, of
                            // the last item in this page.
                            lastTime = data.get(data.size() - 1).getCreatedTime().getTime();
                        }
                        // The footer is removed before appending so that, when re-added, it stays
                        // at the end.
                        dataList.remove(loaderView);
                        dataList.addAll(data);
                        if(data.size() < pageSize){
                            loaderView.setStatus(LoaderView.Status.COMPLETE);
                        }else {
                            loaderView.setStatus(LoaderView.Status.NORMAL);
                            dataList.add(loaderView);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The footer stays in the list with RELOAD status, so binding it will not
                        // auto-load again; only the reload view's click retries.
                        loaderView.setStatus(LoaderView.Status.RELOAD);
                        showErrorView();
                    }

                    @Override
                    public void onComplete() {
                        setRefreshing(false);
                    }
                });
    }

    @Override
    public void setListener(TodoListViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRefresh() {
        reloadData();
    }

    @Override
    public void onResume() {
        // Nothing was opened since the last check, so no requests are made.
        if(checkStatusDataList.isEmpty()){
            return ;
        }
        //遍历副本，避免在主线程移除时影响后台线程的迭代
        Observable.fromIterable(new ArrayList<>(checkStatusDataList))
                .map(new Function<String, Object[]>() {
                    @Override
                    public Object[] apply(String id) throws Exception {
                        try {
                            Observable<Integer> statusObservable = UnityTodoService.getStatus(id);
                            // Statuses are fetched one id at a time on the io scheduler. A failure
                            // is rethrown unchecked, which ends the stream, so ids not yet handled
                            // stay in checkStatusDataList for the next onResume.
                            Integer status = RxHelper.getNextFirstResult(statusObservable);
                            return new Object[] {
                                    id,
                                    status
                            };
                        } catch (Throwable throwable) {
                            throw new RuntimeException(throwable);
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object[]>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object[] objs) {
                        String id = (String)objs[0];
                        Integer status = (Integer)objs[1];
                        // The id is dropped whatever its status, so it is checked only once unless
                        // the user opens it again.
                        checkStatusDataList.remove(id);
                        if(status == 1 || status == 4){
                            doneTodoNotify(id);
                            removeItem(id);
                            // The count never goes below zero: with total at 0, t is -1 and
                            // neither total nor the listener changes. total is also updated only
                            // while a listener is set.
                            int t = total - 1;
                            if(listener != null && t >= 0){
                                total = t;
                                listener.onCountLoaded(t);
                            }
                        }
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
     * Runs on the io scheduler with no observer, since nothing uses the result.
     */
    protected void doneTodoNotify(String todoTaskId){
        UnityTodoService.doneTodoNotify(todoTaskId)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * Does not touch dataList itself; the payload bind removes the model after the slide
     * animation. Ids not in the loaded list are ignored.
     */
    protected void removeItem(String id){
        int pos = this.findPosition(id);
        //删除item
        if(pos != -1){
            adapter.notifyItemChanged(pos, "slideRight");
        }
    }

    /**
     * Linear scan that skips the footer and returns the index of the first model with a matching
     * id, or -1.
     */
    protected int findPosition(String id){
        int result = -1;
        int len = dataList.size();
        for(int i = 0; i < len; i++) {
            Object o = dataList.get(i);
            if(o instanceof UnityTodoModel){
                UnityTodoModel model = (UnityTodoModel)o;
                if(model.getId().equals(id)){
                    result = i;
                    break;
                }
            }
        }
        return result;
    }
}
