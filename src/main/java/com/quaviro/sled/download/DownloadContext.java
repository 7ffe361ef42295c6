/*
 * Mutable state for one download: size and progress stay null until known, and the outcome hooks
 * are empty.
 */
package com.quaviro.sled.download;

public class DownloadContext {
    public String url;
    public String savePath;
    public Long size = null;
    public boolean cancel;
    public Integer progress = null;

    protected void onSuccess(){}
    protected void onFail(){}
    protected void onCancel(){}
    protected void onFinish(){}
}
