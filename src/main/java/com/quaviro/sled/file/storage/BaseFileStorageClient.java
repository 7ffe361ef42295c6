/*
 * Performs file transfers and a few service calls against the file storage server over OkHttp,
 * leaving the HTTP client configuration and default request setup to subclasses through two
 * abstract hooks. Uploads and downloads wrap FileUploader and FileDownloader, whose progress
 * observables are sampled every 500 ms. Each of these becomes a blocking call: a terminate hook
 * sets a flag and notifies on the transfer object while the caller waits on it. Request builders
 * come from createPutFileRequestContext and createGetFileRequestContext, which apply
 * requestInitDefault first. shareToNewDisk and getPreviewUrl make plain synchronous requests and
 * turn failed DataResult responses into exceptions.
 */
package com.quaviro.sled.file.storage;

import android.text.TextUtils;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.exception.FileDeletedException;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.http.file.FileUploader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.rx.EmptyNextAction;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.ProgressListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class BaseFileStorageClient {

    /**
     * Every shown transfer builds a fresh OkHttpClient from this builder, so subclass timeouts
     * apply to each call.
     */
    protected abstract OkHttpClient.Builder createHttpClientBuilder() throws Exception;

    /**
     * Runs on every builder made by the two create...RequestContext methods and on raw-URL
     * downloads, before any request-specific values are set.
     */
    protected abstract void requestInitDefault(Request.Builder requestContext);

    public PutFileResponseContext putFile(String fileName, File file, String accessId, Integer accessType, Observer<ProgressInfo> subscriber) throws Exception {
        // The key comes from the absolute path: /sdcard/a.jpg gives "filestorage_/sdcard/a.jpg".
        String uploadKey = getUploadKey(file);
        return putFile(uploadKey, fileName, file, accessId, accessType, subscriber);
    }
    public PutFileResponseContext putFile(String uploadKey, String fileName, File file, String accessId, Integer accessType, Observer<ProgressInfo> subscriber) throws Exception {
        // An empty or null fileName falls back to the file's own name.
        if(TextUtils.isEmpty(fileName)){
            fileName = file.getName();
        }
        final String finalFileName = fileName;
        FileUploader fileUploader = new FileUploader(uploadKey) {
            @Override
            protected OkHttpClient.Builder createHttpClientBuilder() throws Exception {
                return BaseFileStorageClient.this.createHttpClientBuilder();
            }

            @Override
            protected Request.Builder createRequestBuilder() throws Exception {
                // The put request carries the name, file, access id and access type, set on top of
                // the subclass defaults.
                PutFileRequestBuilder requestContext = createPutFileRequestContext();
                requestContext.setFileName(finalFileName);
                requestContext.setFile(file);
                requestContext.setAccessId(accessId);
                requestContext.setAccessType(accessType);

                return requestContext;
            }
        };

        // Wake up the waiting caller once the upload terminates
        final OObject<Boolean> uploadDone = new OObject<>();
        // sample keeps at most the latest progress item per 500 ms window, so a subscriber sees
        // about two updates a second; in RxJava 2 this overload drops an item still pending at
        // completion.
        Observable<ProgressInfo> uploadObservable = fileUploader.upload().sample(500, TimeUnit.MILLISECONDS).doOnTerminate(new Action() {
            @Override
            public void run() throws Exception {
                synchronized (fileUploader) {
                    uploadDone.set(Boolean.TRUE);
                    fileUploader.notifyAll();
                }
            }
        });

        // doOnTerminate runs only once something subscribes, so without a caller subscriber, empty
        // consumers subscribe instead, one of which handles errors.
        if (subscriber == null) {
            uploadObservable.subscribe(new EmptyNextAction<ProgressInfo>(), new EmptyThrowableAction());
        } else {
            uploadObservable.subscribe(subscriber);
        }
        // Blocks the calling thread until the terminate hook sets the flag; the loop rechecks the
        // flag, so a termination before the wait begins, or a spurious wakeup, neither hangs nor
        // releases early.
        synchronized (fileUploader) {
            while (uploadDone.get() == null) {
                fileUploader.wait();
            }
        }
        // An upload error is not rethrown here; the result is built from whatever response and
        // text the uploader holds after termination.
        Response response = fileUploader.getResponse();
        String responseText = fileUploader.getResponseText();
        PutFileResponseContext putFileResponseContext = new PutFileResponseContext();
        putFileResponseContext.setInnerResponseContext(response, responseText);

        return putFileResponseContext;
    }

    /**
     * Synchronous single-request upload from a ready builder; the whole body is read into a string
     * for the response context.
     */
    public PutFileResponseContext putFile(PutFileRequestBuilder requestBuilder) throws Exception {
        Response response=null;
        try {
            OkHttpClient.Builder httpClientBuilder = createHttpClientBuilder();

            OkHttpClient httpClient = httpClientBuilder.build();
            Call call = httpClient.newCall(requestBuilder.build());
            response = call.execute();
        } catch (Exception ex) {
            throw ex;
        }

        PutFileResponseContext putFileResponseContext = new PutFileResponseContext();
        putFileResponseContext.setInnerResponseContext(response, response.body().string());

        return putFileResponseContext;
    }

    public String makeGetFileUrl(String fileId) {
        return makeGetFileUrl(fileId, 0, 0);
    }

    /**
     * Builds the request only to read its URL back, without making any call; the size arguments
     * are height then width.
     */
    public String makeGetFileUrl(String fileId, int maxHeight, int maxWidth) {
        GetFileRequestBuilder getFileRequestContext = createGetFileRequestContext();
        getFileRequestContext.setFileId(fileId);
        getFileRequestContext.setSize(maxHeight, maxWidth);
        Request request = getFileRequestContext.build();
        return request.url().toString();
    }

    public Response getFile(String fileId, int maxHeight, int maxWidth) throws Exception {
        GetFileRequestBuilder getFileRequestContext = createGetFileRequestContext();
        getFileRequestContext.setFileId(fileId);
        getFileRequestContext.setSize(maxHeight, maxWidth);

        return getFile(getFileRequestContext);
    }

    /**
     * Returns the open Response; under OkHttp's rules the caller must close its body.
     */
    public Response getFile(GetFileRequestBuilder getFileRequestContext) throws Exception {
        Response response=null;
        try {
            OkHttpClient.Builder httpClientBuilder = createHttpClientBuilder();

            OkHttpClient httpClient = httpClientBuilder.build();
            Call call = httpClient.newCall(getFileRequestContext.build());
            response = call.execute();
        } catch (Exception ex) {
            throw ex;
        }
        return response;
    }

    public void getFile(String fileId, String saveFilePath, ProgressListener progressListener) throws Exception {
        getFile(fileId, saveFilePath, 0, 0, progressListener);
    }

    public String getUploadKey(File file) {
        return "filestorage_" + file.getAbsoluteFile();
    }

    /**
     * Download keys use the save path exactly as given, without making it absolute.
     */
    public String getDownloadKey(String saveFilePath) {
        return "filestorage_" + saveFilePath;
    }

    public void getFile(String fileId, String saveFilePath, int maxHeight, int maxWidth, final ProgressListener progressListener) throws Exception {
        // Adapts the listener: an error gives onFail then onComplete, and success gives onSuccess
        // then onComplete, so onComplete fires once either way; a null listener is ignored, and
        // the blocking overload still rethrows errors.
        getFile(fileId, saveFilePath, maxHeight, maxWidth, new Observer<ProgressInfo>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(ProgressInfo progressInfo) {
                if (progressListener != null) {
                    progressListener.progressTransferred(progressInfo.transferred, progressInfo.total);
                }
            }

            @Override
            public void onError(Throwable e) {
                ThrowableExtension.printStackTrace(e);
                if (progressListener != null) {
                    progressListener.onFail(e);
                    progressListener.onComplete();
                }
            }

            @Override
            public void onComplete() {
                if (progressListener != null) {
                    progressListener.onSuccess();
                    progressListener.onComplete();

                }
            }
        });
    }

    public void getFile(String fileId, String saveFilePath, int maxHeight, int maxWidth, Observer<ProgressInfo> subscriber) throws Exception {
        // error and downloadDone are holders shared with the Rx callbacks; this thread reads them
        // after it wakes.
        final OObject<Throwable> error = new OObject<>();
        final OObject<Boolean> downloadDone = new OObject<>();
        final FileDownloader fileDownloader = createFileDownloader(fileId, saveFilePath, maxHeight, maxWidth);
        Observable<ProgressInfo> uploadObservable = fileDownloader.download();
        uploadObservable.sample(500, TimeUnit.MILLISECONDS)
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        error.set(throwable);
                    }
                })
                .doOnTerminate(new Action() {
                    @Override
                    public void run() {
                        synchronized (fileDownloader) {
                            downloadDone.set(Boolean.TRUE);
                            fileDownloader.notifyAll();
                        }
                    }
                })
                .subscribe(subscriber);
        // Waits the same way as the upload path, but afterwards rethrows a recorded error wrapped
        // in a new Exception.
        synchronized (fileDownloader) {
            while (downloadDone.get() == null) {
                fileDownloader.wait();
            }
        }

        if (error.get() != null) {
            throw new Exception(error.get());
        }
    }

    public FileDownloader createFileDownloader(final String fileId, String saveFilePath, final int maxHeight, final int maxWidth) throws Exception {
        // An empty or null id fails before any file objects are made.
        if (TextUtils.isEmpty(fileId)) {
            throw new Exception("url empty!");
        }
        String key = getDownloadKey(saveFilePath);
        File savedFile = new File(saveFilePath);
        // The downloader gets both the final file and a temp path formed by appending .tmp:
        // /x/a.jpg pairs with /x/a.jpg.tmp.
        String tmpFilePath = saveFilePath + ".tmp";
        File tmpFile = new File(tmpFilePath);
        FileDownloader fileDownloader = new FileDownloader(key, savedFile, tmpFile) {
            @Override
            protected OkHttpClient.Builder createHttpClientBuilder() throws Exception {
                return BaseFileStorageClient.this.createHttpClientBuilder();
            }

            @Override
            protected Request.Builder createRequestBuilder() throws Exception {
                String url=fileId;
                Request.Builder request=createGetFileRequestContext();
                if(HttpRequest.isStartWithHTTP(url)){
                    request=new Request.Builder();
                    requestInitDefault(request);
                    request.url(url);
                }else {
                    if(url.startsWith("store://")){
                        url=url.substring("store://".length());
                    }
                    GetFileRequestBuilder getFileRequestContext = createGetFileRequestContext();
                    getFileRequestContext.setFileId(url);
                    getFileRequestContext.setSize(maxHeight, maxWidth);
                    request = getFileRequestContext;
                }
                return request;
            }
        };
        return fileDownloader;
    }

    /**
     * Reports by file existence after the fact: onSuccess if the saved file exists, onFail
     * otherwise, then onComplete in both cases; a null listener means nothing is reported.
     */
    protected void getFileCallback(File savedFile, ProgressListener progressListener) {
        if (progressListener == null) return;
        if (savedFile.exists()) {
            progressListener.onSuccess();
        } else {
            progressListener.onFail();
        }

        progressListener.onComplete();
    }

    /**
     * Defaults are applied first, and callers then set the request-specific fields.
     */
    public PutFileRequestBuilder createPutFileRequestContext() {
        PutFileRequestBuilder requestContext = new PutFileRequestBuilder();
        requestInitDefault(requestContext);
        return requestContext;
    }

    public GetFileRequestBuilder createGetFileRequestContext() {
        GetFileRequestBuilder requestContext = new GetFileRequestBuilder();
        requestInitDefault(requestContext);
        return requestContext;
    }

    public void shareToNewDisk(String fileId, String folder) throws Exception {

        // Posts fileId and the target folder as a form; this builder is made directly, so
        // requestInitDefault does not run for it.
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        FormBody formBody = formBodyBuilder
                .add("fileId", fileId)
                .add("folder", folder)
                .build();

        Request.Builder builder = new Request.Builder().url(HttpRequest.packUrl(ATCompileUtil.FILE_STORAGE_URL, "store/shareToDropbox")).post(formBody);

        Call call = null;
        Response response = null;

        OkHttpClient.Builder httpClientBuilder = createHttpClientBuilder();

        OkHttpClient client = httpClientBuilder.build();
        call = client.newCall(builder.build());
        response = call.execute();
        String responseText = response.body().string();

        DataResult<JSONObject> result = new DataResult<JSONObject>(responseText);
        // A result whose isS() is false becomes a CustomException carrying getM(); on success the
        // method returns nothing.
        if (!result.isS()) {
            throw new CustomException(result.getM());
        }
    }

    public String getPreviewUrl(String fileId) throws Exception {
        // Adds fileId as a query parameter on the preview endpoint; requestInitDefault is not
        // applied here either.
        HttpUrl url = HttpUrl.parse(RequestContext.packUrl(ATCompileUtil.FILE_STORAGE_URL, "store/getPreviewUrl"));
        HttpUrl.Builder urlBuilder = url.newBuilder();
        urlBuilder.addQueryParameter("fileId", fileId);

        Request.Builder builder = new Request.Builder().url(urlBuilder.build());

        OkHttpClient.Builder httpClientBuilder = createHttpClientBuilder();

        OkHttpClient client = httpClientBuilder.build();
        Call call = client.newCall(builder.build());
        Response response = call.execute();
        String responseText = response.body().string();

        DataResult<String> result = new DataResult<String>(responseText);
        // HTTP 404 is checked before the result flag and reported as a FileDeletedException with
        // the server message.
        if(response.code() == HttpURLConnection.HTTP_NOT_FOUND){
            throw new FileDeletedException(result.getM());
        }
        if (!result.isS()) {
            throw new CustomException(result.getM());
        }
        String previewUrl = result.getR();
        // A successful result with an empty URL is still treated as a failure.
        if(TextUtils.isEmpty(previewUrl)){
            throw new CustomException("url empty!");
        }

        return previewUrl;
    }
}
