/*
 * CustomException subtype built from either a message string or a string resource id.
 */
package com.quaviro.sled.exception;

public class FileDeletedException extends CustomException {

    public FileDeletedException(String detailMessage) {
        super(detailMessage);
    }

    public FileDeletedException(int resId) {
        super(resId);
    }

}
