package com.quaviro.sled.rx;

import com.quaviro.sled.httpclient.DataResult;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * Unwraps a DataResult for flatMap, emitting only its getR() payload as a one-item Observable.
 */
public class DataResultFlatMapJust<T> implements Function<DataResult<T>, Observable<T>> {

    @Override
    public Observable<T> apply(DataResult<T> listDataResult) throws Exception {
        // In RxJava 2 a null getR() makes Observable.just throw NullPointerException.
        return Observable.just(listDataResult.getR());
    }
}
