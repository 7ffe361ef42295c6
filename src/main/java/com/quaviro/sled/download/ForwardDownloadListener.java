/*
 * Forwards each download callback to a wrapped listener and does nothing when that listener is
 * null. Success, failure and cancel forward their own event and then call downloadFinish, which
 * forwards finish as well. A wrapped listener that keeps the base success, fail or cancel methods
 * therefore gets downloadFinish twice.
 */
package com.quaviro.sled.download;

public class ForwardDownloadListener extends DownloadListener {
    protected DownloadListener downloadListener;
    public ForwardDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void downloadStart() {
        if(downloadListener != null) downloadListener.downloadStart();
    }

    public void downloadUpdate(int progress) {
        if(downloadListener != null) downloadListener.downloadUpdate(progress);
    }

    public void downloadSuccess() {
        if(downloadListener != null) downloadListener.downloadSuccess();
        downloadFinish();
    }

    public void downloadFail() {
        if(downloadListener != null) downloadListener.downloadFail();
        downloadFinish();
    }

    public void downloadCancel() {
        if(downloadListener != null) downloadListener.downloadCancel();
        downloadFinish();
    }

    public void downloadFinish() {
        if(downloadListener != null) downloadListener.downloadFinish();
    }
}
