/*
 * Loads pages from a subclass-supplied Observable, turns each emitted object into a DataResult2
 * and hands the results to abstract hooks on the main thread. loadFirstPage and loadNextPage each
 * stamp a new request time, cancel the previous subscription, notify the subclass and then call
 * load with that stamp. Every callback inside load compares its captured stamp with
 * mLastRequestTime. Results of a superseded request are therefore dropped, and only the newest
 * request reaches onStart, onNext, onError and onCompleted.
 */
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

public abstract class TopPagingLoader {
    /**
     * Disposable of the running request; load's observer replaces it in onSubscribe, and both load
     * methods dispose it before starting another.
     */
    protected Disposable subscription;

    public Disposable getSubscription() {
        return subscription;
    }

    public void setSubscription(Disposable subscription) {
        this.subscription = subscription;
    }

    protected int mPageSize = 10;

    public int getPageSize() {
        return mPageSize;
    }
    public void setPageSize(int pageSize) {
        this.mPageSize = pageSize;
    }


    protected abstract Observable createObservable();
    protected abstract void onLoadFirstPage();
    protected abstract void onLoadNextPage();
    protected abstract void onStart();
    protected abstract void onNext(DataResult2<Object> result, int startNum);
    protected abstract void onCompleted();
    protected abstract void onError(Throwable e);

    /**
     * Millisecond timestamp of the newest request; it serves as the token that every callback in
     * load compares against.
     */
    protected long mLastRequestTime = 0;
    /**
     * Start number handed to onNext; only loadFirstPage resets it to 0, while loadNextPage keeps
     * whatever value setStartNum left.
     */
    protected int mStartNum = 0;

    public void loadFirstPage() {
        mLastRequestTime = (new Date()).getTime();
        mStartNum = 0;
        if(subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        onLoadFirstPage();

        load(mLastRequestTime);
    }

    public void loadNextPage() {
        mLastRequestTime = (new Date()).getTime();
        if(subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        onLoadNextPage();

        load(mLastRequestTime);
    }

    public int getStartNum() {
        return mStartNum;
    }

    public void setStartNum(int startNum) {
        this.mStartNum = startNum;
    }

    @SuppressWarnings("unchecked")
    protected DataResult2<Object> flatMapDataResult(Object obj) {
        DataResult2<Object> dataResult = null;
        try {
            // Round-trips the object through Gson JSON and org.json text, so whatever type the
            // source emits is re-read as a DataResult2; any failure is rethrown unchecked, and
            // inside the flatMap in load it ends up in onError.
            JSONObject jsonObject = new JSONObject(GsonFactory.getGson().toJson(obj));
            dataResult = GsonFactory.getGson().fromJson(jsonObject.toString(), DataResult2.class);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            throw new RuntimeException(e);
        }
        return dataResult;
    }

    protected void load(final long lastRequestTime) {
        Observable observable = createObservable();
        // Each emission becomes exactly one DataResult2 via flatMapDataResult.
        observable.flatMap(new Function<Object, Observable<DataResult2<Object>>>() {
            @Override
            public Observable<DataResult2<Object>> apply(Object obj) throws Exception {
                return Observable.just(flatMapDataResult(obj));
            }

        })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        // The source subscribes on the io scheduler, but the later subscribeOn
                        // makes this subscription step, and so onStart, run on the main thread;
                        // the stamp check skips onStart if a newer request has already begun.
                        if (lastRequestTime == mLastRequestTime) {
                            onStart();
                        }
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult2<Object>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so the next loadFirstPage or loadNextPage can cancel this
                        // request.
                        subscription = d;
                    }

                    @Override
                    public void onNext(DataResult2<Object> listDataResultWithD) {
                        if (lastRequestTime == mLastRequestTime) {
                            // mStartNum is read at delivery time, not at request time, so a
                            // setStartNum call in between changes the value passed.
                            TopPagingLoader.this.onNext(listDataResultWithD,  mStartNum);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (lastRequestTime == mLastRequestTime) {
                            TopPagingLoader.this.onError(e);
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (lastRequestTime == mLastRequestTime) {
                            TopPagingLoader.this.onCompleted();
                        }
                    }
                });

    }
}
