/*
 * Upload callbacks: failure code and message, byte progress, success with file id and URLs.
 */
package com.quaviro.ugcupload.videoupload.impl;

public interface TVCUploadListener {
    void onFailed(int errCode, String errMsg);
    void onProgress(long totalSize, long uploadedSize);
    void onSucess(String fileId, String videoUrl, String coverUrl);
}
