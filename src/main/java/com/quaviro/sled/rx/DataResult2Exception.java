/*
 * Carries a failed DataResult2 through an Rx error path, so a handler can get the whole result
 * back from the exception and not only its message text.
 */
package com.quaviro.sled.rx;

import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.httpclient.DataResult2;

public class DataResult2Exception extends CustomException {

    /**
     * The result that caused the error, as handed to the constructor.
     */
    protected DataResult2 dataResult;
    public DataResult2Exception(DataResult2 dataResult){
        // The exception message defaults to the result's own message.
        super(dataResult.getMessage());
        this.dataResult = dataResult;
    }

    public DataResult2Exception(String detailMessage, DataResult2 dataResult) {
        super(detailMessage);
        this.dataResult = dataResult;
    }

    public DataResult2 getDataResult() {
        return dataResult;
    }
}
