/*
 * Shows a paged, pull-to-refresh list of done items fetched from UnityTodoService with the
 * filter's time range and keyword. dataList mixes UnityTodoModel rows with the one shared
 * loaderView. Binding the loader row while it is NORMAL calls loadMore, so reaching the end of the
 * list fetches the next page. Each response moves lastTime to the last row's created time, appends
 * the rows, and puts the loader back only after a full page. reloadData resets the cursor and the
 * list for a fresh first page.
 */
package com.quaviro.sled.unitytodo;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.common.R;
import com.quaviro.sled.http.UnityTodoService;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.model.UnityTodoModel;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.ViewUtil;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged list of handled (done) items. Rows only open the item; nothing is quick-dealt or
 * re-checked here. The shared loaderView is the last row while more pages may exist.
 */
public class UnityDoneListView extends BaseUnityListView {

    /**
     * A page shorter than this ends paging: the loader is set to COMPLETE and is not re-added.
     */
    protected static final int pageSize = 10;

    protected RecyclerView recyclerView;
    protected List<Object> dataList = new ArrayList<>();
    protected LoaderView loaderView;
    protected RecyclerView.Adapter adapter;
    /**
     * Holds the request in flight so that a new loadMore can dispose it before starting another.
     */
    protected Disposable subscription;
    protected UnityWrapListView unityWrapListView;

    public UnityDoneListView(Context context) {
        super(context);
        initialize();
    }

    public UnityDoneListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        ViewUtil.initSwipeRefreshLayoutStyle(this);
        loaderView = new LoaderView(getContext());
        // Retrying fetches the same page again, because lastTime moves only when rows arrive.
        loaderView.reloadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        recyclerView = new RecyclerView(getContext());
        unityWrapListView = new UnityWrapListView(getContext(), recyclerView);
        // The tag lets findWrapListView in the base class find this wrapper for showContentView
        // and showErrorView.
        unityWrapListView.setTag(UnityWrapListView.class.toString());
        addView(unityWrapListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dataList.add(loaderView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder;
                if (viewType == 0) {
                    // View type 0 wraps the single loaderView instance, which appears at most once
                    // in dataList.
                    viewHolder = new RecyclerView.ViewHolder(loaderView) {
                    };
                } else {
                    viewHolder = new UnityTodoViewHolder(getContext());
                }
                viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (holder.getItemViewType() == 0) {
                    // Only NORMAL starts a fetch, so rebinding while LOADING, RELOAD or COMPLETE
                    // starts no second request.
                    if (loaderView.getStatus() == LoaderView.Status.NORMAL) {
                        loadMore();
                    }
                } else {
                    ((UnityTodoViewHolder) holder).setModel((UnityTodoModel) dataList.get(position));
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                // A position's type depends only on whether its entry is loaderView; every other
                // entry is a model row.
                return loaderView.equals(dataList.get(position)) ? 0 : 1;
            }
        });
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(recyclerView.getAdapter(), 13));
        setOnRefreshListener(this);
    }

    @Override
    public void reloadData() {
        lastTime = null;
        loaderView.setStatus(LoaderView.Status.NORMAL);
        dataList.clear();
        dataList.add(loaderView);
        adapter.notifyDataSetChanged();
        // Fetches directly only when the recycler is not visible. Otherwise the loader row,
        // rebound after notifyDataSetChanged, starts the fetch.
        if (recyclerView != null && recyclerView.getVisibility() != VISIBLE)
            loadMore();
    }

    protected void loadMore() {
        loaderView.setStatus(LoaderView.Status.LOADING);
        // Disposing drops the older request's result, so its page is not appended alongside the
        // new one.
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
        if (lastTime == null)
            lastTime = Long.valueOf(0);
        UnityTodoService.getDoneList(lastTime, pageSize, mUnityFilterModel.getStartTimeParam(),
                mUnityFilterModel.getEndTimeParam(), mUnityFilterModel.getKeyword())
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
                        // lastTime is still this request's cursor here, so the total is reported
                        // only for the first page.
                        if (dataResult.isSuccess() && lastTime <= 0 && listener != null) {
                            listener.onCountLoaded(dataResult.getTotal());
                        }
                        if (data == null)
                            data = new ArrayList<UnityTodoModel>();
                        // An empty first page shows the no-content message, while an empty later
                        // page keeps the list shown.
                        if (data.isEmpty() && lastTime.longValue() == 0) {
                            showErrorView(UITools.getLocaleTextResource(R.string.no_related_content));
                        } else {
                            showContentView();
                        }
                        if (!data.isEmpty()) {
                            // The next cursor is the last row's created time in ms. For example, a
                            // last row created at 5000 makes the next request send 5000.
                            lastTime = data.get(data.size() - 1).getCreatedTime().getTime();
                        }
                        // The loader is moved from before the new rows to after them. Exactly 10
                        // rows re-add it, and fewer rows end the list.
                        dataList.remove(loaderView);
                        dataList.addAll(data);
                        if (data.size() < pageSize) {
                            loaderView.setStatus(LoaderView.Status.COMPLETE);
                        } else {
                            loaderView.setStatus(LoaderView.Status.NORMAL);
                            dataList.add(loaderView);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // RELOAD lets the loader's retry view try again. lastTime is unchanged, so
                        // the retry repeats the same page.
                        loaderView.setStatus(LoaderView.Status.RELOAD);
                        showErrorView();
                    }

                    @Override
                    public void onComplete() {
                        // Stops the refresh spinner on success; on error, showErrorView stops it
                        // instead.
                        setRefreshing(false);
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh discards the loaded rows and starts again from the first page.
        reloadData();
    }
}
