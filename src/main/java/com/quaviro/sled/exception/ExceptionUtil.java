/*
 * Returns the first throwable in e's cause chain, e itself included, that is an instance of cls.
 * Returns null if there is none or if e is null.
 */
package com.quaviro.sled.exception;

public class ExceptionUtil {
    public static Throwable getCause(Throwable e, Class cls) {
        Throwable retVal = null;

        while (e != null) {
            if (cls.isInstance(e)) {
                retVal = e;
                break;
            }

            e = e.getCause();
        }

        return retVal;
    }
}
