/*
 * Gate for an Rx flatMap chain: a DataResult whose isS() is true goes on unchanged. Otherwise the
 * stream ends with a DataResultException that holds getM() and the result.
 */
package com.quaviro.sled.rx;

import com.quaviro.sled.httpclient.DataResult;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class DataResultFlatMap<T> implements Function<DataResult<T>, Observable<DataResult<T>>> {

    @Override
    public Observable<DataResult<T>> apply(DataResult<T> listDataResult) throws Exception {
        if(!listDataResult.isS()) {
            return Observable.error(new DataResultException(listDataResult.getM(), listDataResult));
        }

        return Observable.just(listDataResult);
    }
}
