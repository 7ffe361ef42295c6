package com.quaviro.sled.eventbus.event;

/**
 * An event posted to ask for a result: the subscriber that handles it sets the result, or the
 * error it met; the poster reads them after the (synchronous) post.
 */
public class BaseResultEvent<T> {
    protected T result;
    protected Throwable error;

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
