/*
 * Downloads one remote resource into a temporary file and renames it to the target when finished,
 * resuming an interrupted transfer with HTTP Range and If-Range requests based on an ETag saved
 * beside the target. Subclasses supply the OkHttp client and request builders and may override the
 * start, success, fail and end hooks. download() registers the instance in a static map by key, so
 * a second download for the same key returns the first one's subject instead of starting another
 * transfer. The work runs on an io thread: getInputStream opens the response and the append
 * stream, requestAndSaveWithRetry copies the bytes and retries timeouts, and results reach callers
 * through a BehaviorSubject.
 */
package com.quaviro.sled.http.file;

import android.text.TextUtils;

import com.quaviro.sled.exception.CancelException;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.io.InputStreamUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.ProgressListener;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.extension.ProgressResponseBody;
import okhttp3.extension.ResponseException;

abstract public class FileDownloader {
    /**
     * Key in downloadManager; downloaders with equal keys share one transfer.
     */
    protected String downloadKey;
    /**
     * Append stream to tmpFile, opened by getInputStream and closed either before a retry or in
     * download's finally block.
     */
    protected FileOutputStream fos;
    protected File saveFile;
    protected File tmpFile;
    protected Observable<ProgressInfo> downloadObserable;
    /**
     * Replays the latest progress to late subscribers and carries the final item, the completion
     * or the error.
     */
    protected BehaviorSubject downloadSubject;
    /**
     * Disposing this through cancel makes the copy loop see a disposed emitter and stop.
     */
    protected Disposable subscription;
    protected boolean isDownloading;
    /**
     * Bytes per second from the last window longer than one second, reset to 0 when copying ends.
     */
    protected long speed;
    /**
     * Timeout retries left; never refilled, so it caps retries over the whole life of the
     * instance.
     */
    protected int retryCount = 3;
    /**
     * Shared by all downloaders, accessed under its own lock, and holding only transfers in
     * progress.
     */
    static public HashMap<String, FileDownloader> downloadManager = new HashMap<>();
    public FileDownloader(String downloadKey, File saveFile, File tmpFile) {
        this.downloadKey = downloadKey;
        this.saveFile = saveFile;
        this.tmpFile = tmpFile;
        this.downloadSubject = BehaviorSubject.create();
    }

    /**
     * Resumes when tmpFile already holds bytes: a 5000-byte tmp file sends Range: bytes=5000-,
     * plus If-Range with the saved ETag when there is one, so the server sends only the remainder
     * if the resource is unchanged.
     */
    protected Response doRequest(OkHttpClient.Builder httpClientBuilder, Request.Builder requestBuilder, ObservableEmitter<? super ProgressInfo> subscriber) throws Exception {
        if(tmpFile.exists()) {
            requestBuilder.addHeader("Range", "bytes=" + tmpFile.length() + "-");
            String etag = getEtag();
            if(!TextUtils.isEmpty(etag)) {
                requestBuilder.addHeader("If-Range", etag);
            }
        }
        Response response = null;

        response = httpClientBuilder.build().newCall(requestBuilder.build()).execute();
        // The call blocks, so a cancel during it is noticed only here; CancelException ends the
        // download without an error.
        if(subscriber.isDisposed()) {
            throw new CancelException();
        }

        //断点续传失效时去掉Range重新完整请求
        if(response.code() == 412 || response.code() == 416) {
            // A 412 or 416 means the stored range or validator was rejected, so both headers are
            // dropped and the whole file is requested again; getInputStream then sees 200 and
            // restarts tmpFile.
            requestBuilder.removeHeader("If-Range");
            requestBuilder.removeHeader("Range");
            response = httpClientBuilder.build().newCall(requestBuilder.build()).execute();
            if(subscriber.isDisposed()) {
                throw new CancelException();
            }
            if(!response.isSuccessful()) {
                throw new ResponseException(response);
            }
        } else {
            // Any other non-success status fails the download with the response attached.
            if(!response.isSuccessful()) {
                throw new ResponseException(response);
            }
        }
        return response;
    }

    public Observable<ProgressInfo> download() {
        setDownloading(true);
        FileDownloader fileDownloader;
        // Look-up and registration share one synchronized block, so two callers with the same key
        // cannot both start a transfer.
        synchronized (downloadManager) {
            fileDownloader = downloadManager.get(downloadKey);
            if(fileDownloader == null) {
                downloadManager.put(downloadKey, this);
            }
        }
        // Another transfer for this key is running; the caller gets its subject and this
        // instance's own subject is never fed.
        if(fileDownloader != null) {
            return fileDownloader.downloadSubject;
        }
        FileUtil.checkParentFile(saveFile);
        FileUtil.checkParentFile(tmpFile);
        downloadObserable = Observable.create(new ObservableOnSubscribe<ProgressInfo>() {
            @Override
            public void subscribe(ObservableEmitter<ProgressInfo> subscriber) {
                try {
                    downloadStart();
                    // The previous target is deleted before the transfer, so after a failure only
                    // tmpFile remains.
                    if(saveFile.exists()) {
                        saveFile.delete();
                    }
                    if(!tmpFile.exists()) {
                        tmpFile.createNewFile();
                    }
                    requestAndSaveWithRetry(subscriber);
                    //下载得到空文件视为失败
                    if(isCheckSizeZero() && tmpFile.length() == 0) {
                        throw new Exception("file size zero!");
                    }
                    // Until this rename, all bytes stay in tmpFile where a later run can resume
                    // them.
                    tmpFile.renameTo(saveFile);
                    // Saved before completion is told, so what completion starts sees it done.
                    downloadSuccess();
                    // Emits a final item with transferred equal to total, i.e. 100 percent, before
                    // completing.
                    ProgressInfo progressInfo = new ProgressInfo(saveFile.length(), saveFile.length());
                    downloadSubject.onNext(progressInfo);
                    downloadSubject.onComplete();
                } catch (Throwable e) {
                    // Cancellation ends quietly: no error and no downloadFail, while the finally
                    // block still runs removeFromManager and downloadEnd.
                    if(e instanceof CancelException) {
                        return;
                    }
                    e.printStackTrace();
                    // Rethrows fatal JVM errors such as OutOfMemoryError before the failure hooks
                    // run.
                    Exceptions.throwIfFatal(e);
                    downloadFail();
                    downloadSubject.onError(e);
                } finally {
                    try {
                        if(fos != null) {
                            fos.close();
                            fos = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Removes the entry only while it still points at this instance, so a newer
                    // downloader registered after a cancel keeps its entry.
                    removeFromManager();
                    setDownloading(false);
                    downloadEnd();
                }
            }
        });
        // Progress from the emitter moves to the main thread before reaching downloadSubject,
        // while the final item, completion and error above are pushed straight onto the subject
        // from the io thread.
        downloadObserable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        subscription = disposable;
                    }
                })
                .subscribe(downloadSubject);
        return downloadSubject;
    }

    /**
     * Copies through a 1 MiB buffer into fos; 3,000,000 bytes over 1,500 ms gives
     * 1000*3000000/1500 = 2,000,000 bytes per second, and then the window restarts.
     */
    protected void requestAndSaveWithRetry(ObservableEmitter<? super ProgressInfo> subscriber) throws Throwable {
        InputStream is = null;
        try {
            is = getInputStream(subscriber);
            byte[] bytes = new byte[1024*1024];
            int len;
            long addup = 0;
            long startTime = System.currentTimeMillis();
            long currentTime;
            long distanceTime;
            while ((len = is.read(bytes)) != -1) {
                // Checked after every read, so a cancel stops the copy within one buffer.
                if(subscriber.isDisposed()) {
                    throw new CancelException();
                }
                fos.write(bytes, 0, len);
                addup += len;

                currentTime = System.currentTimeMillis();
                distanceTime = currentTime - startTime;
                if(distanceTime > 1000) {
                    setSpeed(1000 * addup / distanceTime);
                    startTime = currentTime;
                    addup = 0;
                }
            }

            setSpeed(0);
        } catch (SocketTimeoutException e) {
            // Retries only when an ETag is saved, because the retry resumes from tmpFile's current
            // length; both streams are closed and the recursive call reopens them through
            // getInputStream.
            if(retryCount > 0 && !TextUtils.isEmpty(getEtag())) {
                LogPrint.debug("retry:" + saveFile.getAbsolutePath() + ",retryCount:" + retryCount);
                retryCount--;
                closeQuietly(is);
                closeQuietly(fos);
                fos = null;
                requestAndSaveWithRetry(subscriber);
            } else {
                throw e;
            }
        } finally {
            closeQuietly(is);
        }
    }

    private static void closeQuietly(Closeable c) {
        if(c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void removeFromManager() {
        synchronized (downloadManager) {
            if(downloadManager.get(downloadKey) == this) {
                downloadManager.remove(downloadKey);
            }
        }
    }

    protected void downloadStart() {

    }

    protected void downloadSuccess() {

    }

    protected void downloadFail() {

    }

    protected void downloadEnd() {
    }

    /**
     * Must run before the copy loop, because it assigns fos.
     */
    protected InputStream getInputStream(ObservableEmitter<? super ProgressInfo> subscriber) throws Exception {
        InputStream is;
        OkHttpClient.Builder httpClientBuilder = createHttpClientBuilder();
        Request.Builder requestBuilder = createRequestBuilder();
        Response response = doRequest(httpClientBuilder, requestBuilder, subscriber);
        //保存etag，用于断点续传
        String etag = response.header("ETag");
        if(!TextUtils.isEmpty(etag)) {
            saveEtag(etag);
        }
        // Read before the 200 branch below can delete the file.
        long prevDownloadSize = tmpFile.length();
        ProgressResponseBody progressResponseBody = new ProgressResponseBody(response.body());
        ProgressListener responseProgressListener = new ProgressListener() {
            @Override
            public void onProgress(long bytesRead, long contentLength) {
                ProgressInfo progressInfo = new ProgressInfo();
                progressInfo.transferred = transferred;
                // For a partial reply the total adds bytes already on disk: 5000 saved plus a
                // contentLength of 15000 gives 20000; a 200 reply counts contentLength alone.
                progressInfo.total = (response.code() == 200 ? 0 : prevDownloadSize) + contentLength;
                if(progressInfo.transferred > progressInfo.total){
                    progressInfo.transferred = progressInfo.total;
                }
                subscriber.onNext(progressInfo);
            }
        };

        progressResponseBody.setProgressListener(responseProgressListener);

        //返回200表示重新完整下载，删除旧的临时文件
        if(response.code() == 200) {
            tmpFile.delete();
        } else {
            responseProgressListener.setOffset(prevDownloadSize);
        }
        is = progressResponseBody.byteStream();
        // Append mode keeps the existing bytes when a range is resumed.
        fos = new FileOutputStream(tmpFile, true);
        return is;
    }

    abstract protected OkHttpClient.Builder createHttpClientBuilder() throws Exception;

    abstract protected Request.Builder createRequestBuilder() throws Exception;

    /**
     * The ETag lives in a sibling file named after saveFile plus ".etag"; the method returns null
     * when none has been saved.
     */
    protected String getEtag() throws Exception {
        String etagFilePath = saveFile.getAbsolutePath() + ".etag";
        File etagFile = new File(etagFilePath);
        String etag = null;
        if(etagFile.exists()) {
            FileInputStream fis = new FileInputStream(etagFile);
            etag = InputStreamUtil.readToEnd(fis);
        }
        return etag;
    }

    protected void saveEtag(String etag) throws Exception {
        String etagFilePath = saveFile.getAbsolutePath() + ".etag";
        ByteArrayInputStream is = new ByteArrayInputStream(etag.getBytes());
        InputStreamUtil.saveToFile(is, etagFilePath);
    }

    public BehaviorSubject getDownloadSubject() {
        return downloadSubject;
    }

    /**
     * Unlike removeFromManager, this removes the key whichever instance holds it.
     */
    public void cancel() {
        if(subscription != null) {
            if(!subscription.isDisposed()) {
                subscription.dispose();
            }
        }
        synchronized (downloadManager) {
            downloadManager.remove(downloadKey);
        }
        setDownloading(false);
    }

    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    /**
     * 是否把大小为0的下载文件视为失败
     * @return 默认返回true
     */
    protected boolean isCheckSizeZero() {
        return true;
    }
}
