/*
 * Runs one video upload through the publish object as an RxJava stream of byte progress, relaying
 * its events into a BehaviorSubject that callers subscribe to. A static map keyed by local file
 * path holds the uploader running for each file, so a second request for that file attaches to the
 * first one's subject rather than starting again. The final result comes from the listener's
 * completion callback or the failure path, and uploadSync blocks until the stream ends and returns
 * it. The static uploaderSignature must be set first, since each upload asks it for a signature.
 */
package com.quaviro.ugcupload;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.exception.CancelException;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.rx.EmptyNextAction;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.ugcupload.videoupload.TXUGCPublish;
import com.quaviro.ugcupload.videoupload.TXUGCPublishTypeDef;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Action;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class TXUGCUploader {
    protected TXUGCPublish txugcPublish;
    protected BehaviorSubject uploadSubject;
    protected Observable<ProgressInfo> uploadObserable;
    protected DisposableObserver subscription;
    protected TXUGCPublishTypeDef.TXPublishResult result;
    public static IUploaderSignature uploaderSignature;
    /**
     * Shared by all instances; each access here locks on the map itself.
     */
    public static HashMap<String, TXUGCUploader> uploadManager = new HashMap<String, TXUGCUploader>();
    protected String localFilePath;

    /**
     * Each instance uploads one local file; the subject exists from construction so uploadAsync
     * can return it at once.
     */
    public TXUGCUploader(String localFilePath) {
        this.localFilePath = localFilePath;
        txugcPublish = new TXUGCPublish(BaseApplication.Instance, "uploader_test");
        uploadSubject = BehaviorSubject.create();
    }

    /**
     * Blocks the calling thread until the sampled stream completes or fails. Errors go to the
     * subscriber, or are swallowed by the empty actions when none is given, rather than being
     * thrown here.
     */
    public TXUGCPublishTypeDef.TXPublishResult uploadSync(Observer<ProgressInfo> subscriber) throws Throwable {
        Observable<ProgressInfo> observable = uploadAsync();
        // Progress is sampled at most every 500 ms. doOnTerminate marks the end and wakes the
        // thread waiting below on completion or error.
        final boolean[] terminated = new boolean[1];
        observable = observable.sample(500, TimeUnit.MILLISECONDS)
                .doOnTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        synchronized (TXUGCUploader.this) {
                            terminated[0] = true;
                            TXUGCUploader.this.notifyAll();
                        }
                    }
                });
        if(subscriber == null)
            observable.subscribe(new EmptyNextAction(), new EmptyThrowableAction());
        else
            observable.subscribe(subscriber);

        // Re-checking the flag in a loop means an end signalled before this thread starts waiting,
        // or a spurious wakeup, neither leaves it waiting forever nor returns early.
        synchronized (this) {
            while (!terminated[0])
                wait();
        }

        return result;
    }

    public Observable<ProgressInfo> uploadAsync() throws Exception {
        // Reuse an upload already running for the same file
        final TXUGCUploader uploader;
        synchronized (uploadManager) {
            uploader = uploadManager.get(localFilePath);
        }
        // The caller gets the running upload's subject; on its completion that uploader's result
        // is copied into this one, so uploadSync here returns it.
        if(uploader != null) {
            return uploader.uploadSubject.doOnComplete(new Action() {
                @Override
                public void run() throws Exception {
                    TXUGCUploader.this.result = uploader.result;
                }
            });
        }

        synchronized (uploadManager) {
            uploadManager.put(localFilePath, this);
        }
        uploadObserable = Observable.create(new ObservableOnSubscribe<ProgressInfo>() {
            @Override
            public void subscribe(ObservableEmitter<ProgressInfo> e) throws Exception {
                try {
                    txugcPublish.setListener(new TXUGCUploadListener(e));
                    TXUGCPublishTypeDef.TXPublishParam param = new TXUGCPublishTypeDef.TXPublishParam();
                    param.signature = uploaderSignature.signature();
                    param.videoPath = localFilePath;
                    // A nonzero return code from publishVideo becomes a failure whose message
                    // carries that code.
                    int ret = txugcPublish.publishVideo(param);
                    if(ret != 0){
                        throw new CustomException("上传失败，UGC错误码：" + ret);
                    }
                    e.onComplete();
                }catch (Throwable ex){
                    // Every failure, a cancel or a signature error included, leaves a result with
                    // retCode 999 and the exception's message.
                    result = new TXUGCPublishTypeDef.TXPublishResult();
                    result.retCode = 999;
                    result.descMsg = ex.getMessage();

                    // Cancellation records the result; the subject is completed in the finally block.
                    if(ex instanceof CancelException)
                        return ;

                    // Fatal errors are rethrown; others go to the emitter, and anything thrown
                    // while delivering is only printed.
                    Exceptions.throwIfFatal(ex);
                    try {
                        e.onError(ex);
                    }catch (Throwable t){
                        t.printStackTrace();
                    }
                }finally {
                    // Runs on every exit, so the same file can be uploaded again and the subject
                    // always reaches an end.
                    synchronized (uploadManager) {
                        uploadManager.remove(localFilePath);
                    }
                    // A cancel disposes the relay, so its end never reaches the subject: it is
                    // completed here (after a relayed end this does nothing).
                    uploadSubject.onComplete();
                }
            }
        });


        // The upload body runs on an io scheduler thread; the relay observer is kept in
        // subscription so cancel can dispose it.
        uploadObserable.subscribeOn(Schedulers.io())
        .subscribe(subscription = new DisposableObserver<ProgressInfo>() {
            @Override
            public void onNext(ProgressInfo value) {
                uploadSubject.onNext(value);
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

        // A BehaviorSubject replays the latest progress value to late subscribers, such as a
        // second caller for the same file.
        return uploadSubject;
    }

    public BehaviorSubject getUploadSubject() {
        return uploadSubject;
    }

    /**
     * Disposing first stops the relay; the publish object is then asked to cancel, and the upload
     * body's finally completes the subject.
     */
    public void cancel(){
        if(subscription != null && !subscription.isDisposed())
            subscription.dispose();
        txugcPublish.canclePublish();
    }

    /**
     * Turns publish callbacks into stream events: progress becomes ProgressInfo items, and
     * completion stores the result that uploadSync returns.
     */
    class TXUGCUploadListener implements TXUGCPublishTypeDef.ITXVideoPublishListener{
        protected ObservableEmitter<ProgressInfo> emitter;

        public TXUGCUploadListener(ObservableEmitter<ProgressInfo> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void onPublishProgress(long uploadBytes, long totalBytes) {
            ProgressInfo pro = new ProgressInfo();
            pro.transferred = uploadBytes;
            pro.total = totalBytes;
            emitter.onNext(pro);
        }

        @Override
        public void onPublishComplete(TXUGCPublishTypeDef.TXPublishResult result) {
            TXUGCUploader.this.result = result;
        }
    }


    /**
     * Supplies the upload signature; anything it throws fails the upload with retCode 999.
     */
    public static interface IUploaderSignature {
        String signature() throws Throwable;
    }
}
