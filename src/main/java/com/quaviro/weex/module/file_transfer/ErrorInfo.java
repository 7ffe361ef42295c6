package com.quaviro.weex.module.file_transfer;

import java.io.IOException;

import okhttp3.Response;

/**
 * Error sent to the page: an HTTP status (0 when there was no response) and a message.
 */
public class ErrorInfo {
    public int code;
    public String message;

    public ErrorInfo(String message) {
        this.message = message;
    }

    public ErrorInfo(IOException e) {
        this.message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    public ErrorInfo(Response response) {
        this.code = response.code();
        this.message = response.message();
    }
}
