/*
 * Gate for an Rx flatMap chain: a DataResult2 whose code is 200 goes on unchanged, and any other
 * code ends the stream with a DataResult2Exception.
 */
package com.quaviro.sled.rx;

import com.quaviro.sled.httpclient.DataResult2;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class DataResult2FlatMap<T> implements Function<DataResult2<T>, Observable<DataResult2<T>>> {

    @Override
    public Observable<DataResult2<T>> apply(DataResult2<T> listDataResult) throws Exception {
        // Only exactly 200 counts as success, so a code such as 201 or 204 is also turned into an
        // error.
        if(listDataResult.getCode() != 200) {
            return Observable.error(new DataResult2Exception(listDataResult.getMessage(), listDataResult));
        }

        return Observable.just(listDataResult);
    }
}
