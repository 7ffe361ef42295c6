/*
 * Unchecked exception whose constructors pass an optional message and cause straight to
 * RuntimeException, so callers need no throws clause.
 */
package com.quaviro.sled.exception;

public class ActionUnsupportedException extends RuntimeException {

    public ActionUnsupportedException() {
        super();
    }

    public ActionUnsupportedException(String detailMessage) {
        super(detailMessage);
    }

    public ActionUnsupportedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ActionUnsupportedException(Throwable throwable) {
        super(throwable);
    }

}
