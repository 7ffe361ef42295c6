package com.quaviro.weex.module.file_transfer;

import okhttp3.Response;

/**
 * Result of a finished download: the HTTP status, the saved file's path and the content type.
 */
public class DownloadSuccessInfo {
    public int statusCode;
    public String savePath;
    public String contentType;

    public DownloadSuccessInfo(Response response, String savePath) {
        this.statusCode = response.code();
        this.savePath = savePath;
        this.contentType = response.header("Content-Type");
    }
}
