package com.quaviro.sled.util;

import com.quaviro.sled.httpclient.DataResult2;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.extension.GsonFactory;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

import org.json.JSONObject;

/**
 * Paged loading by a time cursor: the first page asks with lastQueryTime "0", later pages with the
 * cursor the subclass moved on (setLastQueryTime, usually the time of the last row shown). As in
 * TopPagingLoader, only the latest request reaches the callbacks; each callback gets the cursor its
 * request was made with.
 */
public abstract class LastQueryTimePagingLoader {
    public static final String FIRST_PAGE_TIME = "0";

    protected Disposable subscription;
    protected int mPageSize = 10;
    protected String mLastQueryTime = FIRST_PAGE_TIME;
    protected long mLastRequestTime = 0;

    protected abstract Observable createObservable(String lastQueryTime);
    protected abstract void onLoadFirstPage();
    protected abstract void onLoadNextPage(String lastQueryTime);
    protected abstract void onStart(String lastQueryTime);
    protected abstract void onNext(String lastQueryTime, DataResult2 dataResult);
    protected abstract void onCompleted(String lastQueryTime);
    protected abstract void onError(String lastQueryTime, Throwable e);

    public int getPageSize() {
        return mPageSize;
    }

    public void setPageSize(int pageSize) {
        this.mPageSize = pageSize;
    }

    public String getLastQueryTime() {
        return mLastQueryTime;
    }

    public void setLastQueryTime(String lastQueryTime) {
        this.mLastQueryTime = lastQueryTime == null ? FIRST_PAGE_TIME : lastQueryTime;
    }

    public Disposable getSubscription() {
        return subscription;
    }

    /** Starts over from the newest rows (cursor "0"); a request in flight is dropped. */
    public void loadFirstPage() {
        mLastRequestTime = new Date().getTime();
        mLastQueryTime = FIRST_PAGE_TIME;
        disposeRunning();
        onLoadFirstPage();
        load(mLastRequestTime, mLastQueryTime);
    }

    /** Loads the rows after the current cursor; a request in flight is dropped. */
    public void loadNextPage() {
        mLastRequestTime = new Date().getTime();
        disposeRunning();
        onLoadNextPage(mLastQueryTime);
        load(mLastRequestTime, mLastQueryTime);
    }

    protected void disposeRunning() {
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
    }

    /** The server answer as a DataResult2 (through JSON); null when it does not fit. */
    protected DataResult2 flatMapDataResult(Object obj) {
        DataResult2 dataResult = null;
        try {
            JSONObject jsonObject = new JSONObject(GsonFactory.getGson().toJson(obj));
            dataResult = GsonFactory.getGson().fromJson(jsonObject.toString(), DataResult2.class);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return dataResult;
    }

    @SuppressWarnings("unchecked")
    protected void load(final long requestTime, final String queryTime) {
        Observable observable = createObservable(queryTime);
        if (observable == null)
            return;
        ((Observable<Object>) observable).flatMap(new Function<Object, Observable<DataResult2>>() {
            @Override
            public Observable<DataResult2> apply(Object obj) throws Exception {
                DataResult2 result = flatMapDataResult(obj);
                if (result == null)
                    throw new IllegalStateException("unreadable page result");
                return Observable.just(result);
            }
        })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        if (requestTime == mLastRequestTime)
                            onStart(queryTime);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult2>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subscription = d;
                    }

                    @Override
                    public void onNext(DataResult2 result) {
                        if (requestTime == mLastRequestTime)
                            LastQueryTimePagingLoader.this.onNext(queryTime, result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (requestTime == mLastRequestTime)
                            LastQueryTimePagingLoader.this.onError(queryTime, e);
                    }

                    @Override
                    public void onComplete() {
                        if (requestTime == mLastRequestTime)
                            LastQueryTimePagingLoader.this.onCompleted(queryTime);
                    }
                });
    }
}
