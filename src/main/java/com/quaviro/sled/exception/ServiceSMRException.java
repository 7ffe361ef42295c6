/*
 * CustomException subtype built only from a message string.
 */
package com.quaviro.sled.exception;

public class ServiceSMRException extends CustomException {

    public ServiceSMRException(String detailMessage) {
        super(detailMessage);

    }
}
