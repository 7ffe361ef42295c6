/*
 * Models the REST reply envelope that Gson fills: a numeric code, a message, a payload and a total
 * count.
 */
package com.quaviro.sled.httpclient;

/**
 * The REST reply envelope {"code": 200, "message": ..., "data": ..., "total": n}; code 200 is success.
 */
public class DataResult2<T> {
    protected int code;
    protected String message;
    protected T data;
    protected int total;

    public boolean isSuccess() {
        // Only exactly 200 is success, so any other code fails, including 201 or a missing code
        // left at 0.
        return code == 200;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
