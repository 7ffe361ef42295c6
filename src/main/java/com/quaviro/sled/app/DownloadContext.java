/*
 * Holds the mutable state of one download or install task: its URL, save path, size, the
 * downloader driving it, its State, the error text and an optional notification. DownloadManager
 * creates one per task, fills the public fields directly, and reads state, cancel and errorMsg
 * once the task ends. cancel() and setError() are the two transitions that also change other
 * fields.
 */
package com.quaviro.sled.app;

import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.IAppApi;

import java.net.SocketTimeoutException;

public class DownloadContext {
    public static enum State {
        DOWNLOADING,
        DOWNLOADING_START,
        SUCCESS,
        FAIL,
        CANCEL
    }

    public String url;
    public String savePath;
    public Long size;
    public FileDownloader fileDownloader;
    public Integer progress;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Starts as DOWNLOADING; in DownloadManager the downloader sets DOWNLOADING_START once it
     * holds the concurrency permit, then DOWNLOADING, and the task ends as SUCCESS, FAIL or
     * CANCEL.
     */
    public State state = State.DOWNLOADING;

    public String errorMsg;
    protected DownloadAppNotification notification;


    public AppModel appModel;
    public boolean cancel;// 是否已取消
    public IAppApi.DownloadListener downloadListener;

    public DownloadAppNotification getNotification() {
        return notification;
    }

    public void setNotification(DownloadAppNotification notification) {
        this.notification = notification;
    }

    /**
     * 取消当前下载任务
     */
    public void cancel() {
        // Progress callbacks in DownloadManager poll this flag, so a task without a fileDownloader
        // is still stopped at its next update.
        cancel = true;
        state = State.CANCEL;
        // 离线包安装任务没有 fileDownloader
        if (fileDownloader != null) {
            fileDownloader.cancel();
        }
    }

    /**
     * 设置错误信息
     * @param error
     */
    public void setError(Throwable error) {
        setState(State.FAIL);

        String errorMsg = CustomException.formatMessage(error, "下载出错");

        // A timeout overrides whatever text formatMessage produced.
        if (error instanceof SocketTimeoutException) {
            errorMsg = "下载超时";
        }

        this.errorMsg = errorMsg;
    }
}
