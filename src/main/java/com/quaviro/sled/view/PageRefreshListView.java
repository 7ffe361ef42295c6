/*
 * Combines a ListView, an end-of-list LoaderView row and a pull header into a paged list. loadData
 * and loadMore both go through startLoad, which runs loadDataing on an RxJava io thread and hands
 * the page, or the error, to loadDataAfter on the main thread; refreshing decides there whether
 * the page replaces or extends dataList. Binding the loader row asks for the next page, and
 * tapping it in RELOAD retries. A downward drag from the top is intercepted, moves the list by
 * half the finger distance, and on release past threshold() calls loadData.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.R;
import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.util.OObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * A paged list with pull-to-refresh. Subclasses fetch a page in {@link #loadDataing} (on a
 * worker thread) and may look at it in {@link #loadDataAfter} (on the main thread). The last row
 * is a {@link LoaderView}: binding it while the status is NORMAL loads the next page; a page
 * shorter than the page size ends the list; a failure shows a retry row. Pulling the list down
 * from its top past a threshold reloads from the first page.
 */
public class PageRefreshListView extends FrameLayout {

    public static final int DEFAULT_PAGE_SIZE = 20;

    protected ListView listView;
    protected LoaderView loader;
    protected TextView pullHeaderView;
    /**
     * Rows shown by the adapter; this class changes it only in loadDataAfter, on the main thread.
     */
    protected final List<Object> dataList = new ArrayList<Object>();
    protected int pageSize = DEFAULT_PAGE_SIZE;
    protected BaseAdapter adapter;
    /**
     * True from startLoad until a result arrives or the view detaches; while set, loadMore, the
     * pull gesture and auto-loading from the loader row are ignored.
     */
    protected boolean loading;
    /**
     * True for a reload from the first page: loadDataAfter then clears dataList before adding the
     * page, and resets this to false after each result.
     */
    protected boolean refreshing;
    protected Disposable loadTask;
    /**
     * Set when the view detaches while a load is running, so the next attach starts it again.
     */
    private boolean loadCancelled;

    protected float downY;
    protected boolean pulling;
    protected float pullOffset;
    protected int touchSlop;

    /**
     * The rows of the list: type 0 a data item, 1 the loader row. Subclasses make data rows in
     * {@link #getView2} (the base returns the loader row, or null for data rows). The list view
     * itself is given an adapter that asks this one.
     */
    public class BaseAdapter {

        /**
         * The methods overridden here forward to the outer ones, so subclasses override those
         * plain methods instead of the list's own adapter.
         */
        protected final BGAdapter listAdapter = new BGAdapter() {
            @Override
            public int getCount() {
                return BaseAdapter.this.getCount();
            }

            @Override
            public Object getItem(int position) {
                return BaseAdapter.this.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return BaseAdapter.this.getItemId(position);
            }

            @Override
            public int getItemViewType(int position) {
                return BaseAdapter.this.getItemViewType(position);
            }

            @Override
            public int getViewTypeCount() {
                return BaseAdapter.this.getViewTypeCount();
            }

            @Override
            protected int getPaddingLeftDip() {
                return BaseAdapter.this.getPaddingLeftDip();
            }

            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                return BaseAdapter.this.getView2(position, convertView, parent);
            }
        };

        public int getCount() {
            // One row more than the data for the loader, so an empty list still shows the loader
            // row, e.g. in its EMPTY state.
            return dataList.size() + 1;
        }

        public Object getItem(int position) {
            // With 20 items, positions 0 to 19 are items and position 20 is the loader.
            return position < dataList.size() ? dataList.get(position) : loader;
        }

        public long getItemId(int position) {
            return position;
        }

        public int getItemViewType(int position) {
            return position < dataList.size() ? 0 : 1;
        }

        public int getViewTypeCount() {
            return 3;
        }

        /** Left indent of the row dividers in dp. */
        protected int getPaddingLeftDip() {
            return 0;
        }

        public void notifyDataSetChanged() {
            listAdapter.notifyDataSetChanged();
        }

        public android.widget.BaseAdapter getListAdapter() {
            return listAdapter;
        }

        /** The loader row, or null for data rows (which subclasses make). */
        public View getView2(int position, View convertView, ViewGroup parent) {
            if(position < dataList.size())
                return null;
            // Only a NORMAL status (the last page was full), no running load and a non-empty list
            // trigger the next page; the first page comes from loadData. Posting defers the load
            // until the list has finished asking for this row.
            if(loader.getStatus() == LoaderView.Status.NORMAL && !loading && !dataList.isEmpty()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        loadMore();
                    }
                });
            }
            return loader;
        }
    }

    public PageRefreshListView(Context context) {
        super(context);
        initialize();
    }

    public PageRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        pullHeaderView = new TextView(getContext());
        pullHeaderView.setGravity(Gravity.CENTER);
        pullHeaderView.setTextColor(0xFF999999);
        pullHeaderView.setVisibility(INVISIBLE);
        // The header is threshold() tall and is added before the list, so it shows in the gap the
        // list leaves when moved down.
        addView(pullHeaderView, new LayoutParams(LayoutParams.MATCH_PARENT, threshold(), Gravity.TOP));
        listView = new ListView(getContext());
        ViewUtil.initListViewStyle(listView);
        listView.setDividerHeight(0);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loader = new LoaderView(getContext());
        loader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        loader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps retry only after a failure; an empty dataList means the first page is
                // missing, so it reloads, otherwise it asks for the next page again.
                if(loader.getStatus() == LoaderView.Status.RELOAD) {
                    if(dataList.isEmpty())
                        loadData();
                    else
                        loadMore();
                }
            }
        });
    }

    protected int threshold() {
        // 64 dp in pixels, e.g. 192 px at a density of 3; used both as the pull distance for a
        // reload and as the header height.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
    }

    public ListView getListView() {
        return listView;
    }

    public LoaderView getLoader() {
        return loader;
    }

    public List<Object> getDataList() {
        return dataList;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        // A size of 0 or less falls back to 20.
        this.pageSize = pageSize <= 0 ? DEFAULT_PAGE_SIZE : pageSize;
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        // The ListView receives the forwarding android adapter, not the outer object.
        listView.setAdapter(adapter == null ? null : adapter.getListAdapter());
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Loads again from the first page. */
    public void loadData() {
        // Unlike loadMore this does not wait for a running load; startLoad disposes that one and
        // starts over.
        refreshing = true;
        startLoad();
    }

    /** Loads the next page. */
    public void loadMore() {
        if(loading)
            return;
        refreshing = false;
        startLoad();
    }

    /** One page; runs on a worker thread. */
    protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
        return new ArrayList<Object>();
    }

    protected void startLoad() {
        // A disposed task never delivers, so only the newest load reaches loadDataAfter.
        if(loadTask != null && !loadTask.isDisposed())
            loadTask.dispose();
        loading = true;
        // A reload over existing rows keeps the old rows and loader status visible until the new
        // page arrives.
        if(!refreshing || dataList.isEmpty())
            loader.setStatus(LoaderView.Status.LOADING);
        // The same holder reaches loadDataing on the worker and loadDataAfter on the main thread,
        // letting a subclass pass extra results along.
        final OObject<Object> extra = new OObject<Object>();
        loadTask = Observable.create(new ObservableOnSubscribe<Object[]>() {
            @Override
            public void subscribe(ObservableEmitter<Object[]> emitter) {
                List<Object> data = null;
                Exception error = null;
                try {
                    // Exceptions are caught here and sent as data, so they arrive through the
                    // first consumer; the error consumer covers any throwable that escapes,
                    // wrapping non-Exception ones.
                    data = loadDataing(extra);
                } catch (Exception e) {
                    error = e;
                }
                emitter.onNext(new Object[] {data, error});
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object[]>() {
            @SuppressWarnings("unchecked")
            @Override
            public void accept(Object[] result) {
                loading = false;
                loadDataAfter((List<Object>) result[0], (Exception) result[1], extra);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                loading = false;
                loadDataAfter(null, throwable instanceof Exception ? (Exception) throwable : new Exception(throwable), extra);
            }
        });
    }

    /** Puts the page into the list and sets the loader row; runs on the main thread. */
    protected void loadDataAfter(List<Object> data, Exception e, OObject<Object> extraObject) {
        loading = false;
        // A reload started by a pull leaves the list moved down until its result comes in; this
        // puts it back.
        move(0, true);
        if(e != null) {
            // A failed reload empties the list, so the loader row alone shows RELOAD with the
            // error message or the default retry text.
            if(refreshing)
                dataList.clear();
            String msg = e.getMessage();
            loader.setStatus(LoaderView.Status.RELOAD, TextUtils.isEmpty(msg) ? getContext().getString(R.string.load_failed_please_click_retry) : msg);
        } else {
            if(refreshing)
                dataList.clear();
            if(data != null)
                dataList.addAll(data);
            // With pageSize 20: a reload returning 20 rows gives NORMAL, a next page of 7 gives
            // END with 27 rows, and a reload returning nothing gives EMPTY.
            if(dataList.isEmpty())
                loader.setStatus(LoaderView.Status.EMPTY);
            else if(data == null || data.size() < pageSize)
                loader.setStatus(LoaderView.Status.END);
            else
                loader.setStatus(LoaderView.Status.NORMAL);
        }
        refreshing = false;
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Pull-to-refresh position: the list moves down by deltaY px (0 puts it back).
     *
     * @param auto true when moved by the view itself rather than the finger
     * @return whether the list moved
     */
    protected boolean move(float deltaY, boolean auto) {
        // Negative pulls clamp to 0; an unchanged offset returns false without touching the views.
        float y = Math.max(0, deltaY);
        if(y == pullOffset)
            return false;
        pullOffset = y;
        listView.setTranslationY(y);
        pullHeaderView.setVisibility(y > 0 ? VISIBLE : INVISIBLE);
        // The header symbol changes once the offset reaches threshold(), the point where releasing
        // would reload.
        pullHeaderView.setText(y >= threshold() ? "\u21BB" : "\u2193");
        return true;
    }

    protected boolean atTop() {
        return !listView.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch(ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Taken from the list only when no load runs, the finger has moved down by more
                // than the touch slop and the list cannot scroll further up; later events then go
                // to onTouchEvent.
                if(!loading && ev.getY() - downY > touchSlop && atTop()) {
                    pulling = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!pulling)
            return super.onTouchEvent(ev);
        switch(ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The list follows half the finger distance: with threshold() at 192 px a finger
                // must travel 384 px before a release reloads.
                move((ev.getY() - downY) / 2, false);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                // Only a release past threshold() reloads; a cancel or a short pull springs back.
                if(pullOffset >= threshold() && ev.getActionMasked() == MotionEvent.ACTION_UP)
                    loadData();
                else
                    move(0, true);
                return true;
            default:
                // Other actions during a pull are consumed.
                return true;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(loadCancelled) {
            loadCancelled = false;
            // refreshing still holds the cancelled load's kind, so the same reload or next page is
            // requested again.
            startLoad();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposing on detach stops a late result from reaching a detached view.
        if(loadTask != null && !loadTask.isDisposed())
            loadTask.dispose();
        if(loading)
            loadCancelled = true;
        loading = false;
    }
}
