/*
 * Carries a failed DataResult through an Rx error path, so a handler can get the whole result back
 * from the exception.
 */
package com.quaviro.sled.rx;

import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.DataResult;

public class DataResultException extends CustomException {

    protected DataResult dataResult;
    public DataResultException(DataResult dataResult){
        // The exception message defaults to the result's getM() value.
        super(dataResult.getM());
        this.dataResult = dataResult;
    }

    public DataResultException(String detailMessage, DataResult dataResult) {
        super(detailMessage);
        this.dataResult = dataResult;
    }

    public DataResult getDataResult() {
        return dataResult;
    }
}
