package com.evdalix.android.phone.framework.net.util;

/**
 * A failure of the network framework, named by a dotted code such as "network.io.exception". Codes
 * starting with "network" are network errors.
 */
public class ErrorThrowable extends Exception {
    private final String code;

    public ErrorThrowable(String code) {
        super(code);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean isNetWorkError() {
        return code != null && code.startsWith("network");
    }

    @Override
    public String toString() {
        return code;
    }
}
