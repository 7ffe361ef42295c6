package com.quaviro.weex.module.file_transfer;

/**
 * Told how many bytes of the transfer for url are done out of total (-1 when unknown).
 */
public interface ProgressListener {
    void onProcess(String url, long progress, long total);
}
