package com.quaviro.weex.module.file_transfer;

import java.io.IOException;

import okhttp3.Response;

/**
 * Result of a finished upload: the HTTP status and the server's answer as text.
 */
public class UploadSuccessInfo {
    public int statusCode;
    public String data;

    public UploadSuccessInfo(Response response) throws IOException {
        this.statusCode = response.code();
        this.data = response.body() == null ? null : response.body().string();
    }
}
