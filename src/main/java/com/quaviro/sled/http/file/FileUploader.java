/*
 * Sends one request on an io thread and reports upload progress through a BehaviorSubject, with
 * subclasses providing the OkHttp client and the request builder whose body is sent. upload()
 * registers the instance in a static map by key; a second upload for a key already in progress
 * gets the first subject, and the first uploader's response is copied over on completion. The
 * request body is wrapped so each write reports progress and can abort the call, and the response,
 * its text and any failure are kept on the instance for the getters.
 */
package com.quaviro.sled.http.file;

import com.quaviro.sled.exception.CancelException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Action;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.extension.ProgressRequestBody;

abstract public class FileUploader {

    /**
     * Uploads in progress by key, guarded by locking the map itself; the worker removes its key
     * when it finishes by any path.
     */
    static public HashMap<String, FileUploader> uploadManager = new HashMap<>();
    protected String uploadKey;
    protected Observable<ProgressInfo> uploadObserable;
    protected BehaviorSubject uploadSubject;
    /**
     * Forwards the worker's events into uploadSubject; disposing it through cancel makes the
     * progress callback throw and stop the upload.
     */
    protected DisposableObserver subscription;
    protected Response response;
    protected String responseText;
    /**
     * Set on any failure, cancellation included, and rethrown by getResponse.
     */
    protected Exception uploadException;
    protected boolean isCancel;

    public FileUploader(String uploadKey) {
        this.uploadKey = uploadKey;
        uploadSubject = BehaviorSubject.create();
    }

    public Observable<ProgressInfo> upload() throws Exception {
        synchronized (uploadManager) {
            FileUploader fileUploader = uploadManager.get(uploadKey);
            if(fileUploader != null) {
                // Shares the running upload; the completion hook copies that uploader's response
                // and text into this instance so its own getters return them.
                return fileUploader.uploadSubject
                        .doOnComplete(new Action() {
                            @Override
                            public void run() throws Exception {
                                try {
                                    response = fileUploader.response;
                                    responseText = fileUploader.responseText;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
            uploadManager.put(uploadKey, this);
        }
        uploadObserable = Observable.create(new ObservableOnSubscribe<ProgressInfo>() {
            @Override
            public void subscribe(ObservableEmitter<ProgressInfo> emitter) throws Exception {
                try {
                    OkHttpClient.Builder httpClientBuilder = createHttpClientBuilder();
                    Request.Builder requestBuilder = createRequestBuilder();
                    Request request = requestBuilder.build();
                    // Throws CancelException from inside the body write when cancelled, which
                    // aborts the call; progress is limited to one item per second, and the first
                    // call always emits because lastTime starts at 0.
                    ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBuilder.build().body()) {
                        long lastTime = 0;
                        @Override
                        public void progress(long len, long total) {
                            if (emitter.isDisposed() || isCancel) {
                                //取消上传
                                throw new CancelException();
                            }
                            long currentTime = System.currentTimeMillis();
                            if(currentTime - lastTime > 1000) {
                                lastTime = currentTime;
                                ProgressInfo progressInfo = new ProgressInfo();
                                progressInfo.transferred = len;
                                progressInfo.total = total;
                                emitter.onNext(progressInfo);
                            }
                        }
                    };
                    // Rebuilds the request with the same method but the wrapped body, so the
                    // callback sees bytes as they are written.
                    requestBuilder = request.newBuilder()
                            .method(request.method(), progressRequestBody);
                    Response response = null;

                    response = httpClientBuilder.build().newCall(requestBuilder.build()).execute();
                    FileUploader.this.response = response;
                    // The body is read fully on the io thread, so responseText is set before
                    // completion is signalled.
                    responseText = response.body().string();
                    emitter.onComplete();
                } catch (Throwable e) {
                    // A Throwable that is not an Exception is wrapped so getResponse can throw it.
                    if(e instanceof Exception) {
                        uploadException = (Exception)e;
                    } else {
                        uploadException = new RuntimeException(e);
                    }

                    // A cancelled upload ends without onError; the recorded exception still makes
                    // getResponse throw.
                    if(e instanceof CancelException) {
                        return;
                    }
                    Exceptions.throwIfFatal(e);
                    try {
                        // Guarded so that a failure while delivering the error is only printed.
                        emitter.onError(e);
                    } catch (Throwable e2) {
                        e2.printStackTrace();
                    }

                } finally {
                    synchronized (FileUploader.uploadManager) {
                        FileUploader.uploadManager.remove(uploadKey);
                    }
                }
            }
        });
        // There is no observeOn here, so subject events arrive on the io thread.
        uploadObserable.subscribeOn(Schedulers.io())
                .subscribe(subscription = new DisposableObserver<ProgressInfo>() {
                    @Override
                    public void onNext(ProgressInfo o) {
                        uploadSubject.onNext(o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        uploadSubject.onError(e);
                    }

                    @Override
                    public void onComplete() {
                        uploadSubject.onComplete();
                    }
                });

        return uploadSubject;
    }

    abstract protected OkHttpClient.Builder createHttpClientBuilder() throws Exception;

    abstract protected Request.Builder createRequestBuilder() throws Exception;

    public void cancel() {
        if(subscription != null) {
            if(!subscription.isDisposed()) {
                subscription.dispose();
            }
        }
    }

    public BehaviorSubject getUploadSubject() {
        return uploadSubject;
    }

    /**
     * Throws the recorded failure rather than returning a response.
     */
    public Response getResponse() throws Exception {
        if (uploadException != null) {
            throw uploadException;
        }
        return response;
    }

    public String getResponseText() throws IOException {
        return responseText;
    }
}
