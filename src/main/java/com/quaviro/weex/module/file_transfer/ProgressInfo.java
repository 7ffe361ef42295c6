package com.quaviro.weex.module.file_transfer;

/**
 * Progress sent to the page: bytes done and the total.
 */
public class ProgressInfo {
    public long progress;
    public long total;

    public ProgressInfo(long progress, long total) {
        this.progress = progress;
        this.total = total;
    }
}
