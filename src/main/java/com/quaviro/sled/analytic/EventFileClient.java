/*
 * Uploads one event log file to the analysis-log endpoint and blocks the calling thread until the
 * upload ends, then returns the parsed reply. putLogFile builds a FileUploader whose request comes
 * from PutEventFileRequestContext, preset to that URL. It subscribes to the sampled progress
 * stream and waits on the uploader's monitor until doOnTerminate flags the end. It then rethrows
 * any recorded failure or reads the response. A single shared instance is created on the first
 * getInstance call.
 */
package com.quaviro.sled.analytic;

import android.text.TextUtils;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.file.storage.PutFileRequestBuilder;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.file.FileUploader;
import com.quaviro.sled.http.file.ProgressInfo;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.util.ProgressListener;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class EventFileClient {

    protected static EventFileClient instance;

    private EventFileClient(){

    }

    public static EventFileClient getInstance() {
        if(instance == null)
            instance = new EventFileClient();
        return instance;
    }

    public PutEventFileRequestContext createPutFileRequestContext(){
        return new PutEventFileRequestContext();
    }

    public class PutEventFileRequestContext extends PutFileRequestBuilder {
        public PutEventFileRequestContext() {
            // The target URL is UAM_URL joined with the commit path, so every request built from
            // this context posts there.
            url(HttpRequest.packUrl(ATCompileUtil.UAM_URL, "analysisLoging/commitAnalysisLogs"));
        }
    }

    public JSONObject putLogFile(String fileName, final File file, String accessId, Integer accessType, final ProgressListener progressListener) throws Exception {
        // A null or empty fileName falls back to the file's own name.
        String finalFileName = TextUtils.isEmpty(fileName) ? file.getName() : fileName;
        // The uploader object also serves as the lock and wait/notify monitor shared by the
        // callbacks and the waiting thread below.
        final FileUploader fileUploader = new FileUploader("EventFile_" + file.getAbsoluteFile()){
            @Override
            protected OkHttpClient.Builder createHttpClientBuilder() throws Exception {
                return CMOkHttpClientFactory.getInstance().createOkHttpClientBuilder();
            }

            @Override
            protected Request.Builder createRequestBuilder() throws Exception {
                PutEventFileRequestContext requestContext = EventFileClient.this.createPutFileRequestContext();
                requestContext.setFileName(finalFileName);
                requestContext.setFile(file);
                requestContext.setAccessId(accessId);
                requestContext.setAccessType(accessType);
                return requestContext;
            }
        };
        // Progress is sampled every 500 ms, so the listener gets about two updates a second.
        // doOnTerminate marks the end and wakes the waiting thread after both completion and error.
        final boolean[] terminated = new boolean[1];
        // One-element arrays let the anonymous callbacks hand results to this thread; every read
        // and write happens under the fileUploader lock.
        final Throwable[] failure = new Throwable[1];
        Observable<ProgressInfo> uploadObservable = fileUploader.upload().sample(500, TimeUnit.MILLISECONDS)
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        synchronized (fileUploader){
                            failure[0] = throwable;
                        }
                    }
                })
                .doOnTerminate(new Action() {
                    @Override
                    public void run() throws Exception {
                        synchronized (fileUploader){
                            terminated[0] = true;
                            fileUploader.notifyAll();
                        }
                    }
                });

        uploadObservable.subscribe(new Consumer<ProgressInfo>() {
            @Override
            public void accept(ProgressInfo progressInfo) throws Exception {
                if(null != progressListener) {
                    progressListener.progressTransferred(progressInfo.transferred, progressInfo.total);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Already recorded in doOnError; thrown to the caller below.
            }
        });
        // Waits for the end marked in doOnTerminate (which may come before this) before reading the response.
        synchronized (fileUploader){
            // The loop guards against spurious wakeups; if termination already happened, the flag
            // is true and no wait occurs.
            while (!terminated[0])
                fileUploader.wait();
            // Checked exceptions are rethrown unchanged; any other Throwable, such as an Error, is
            // wrapped in an Exception.
            if (failure[0] instanceof Exception)
                throw (Exception) failure[0];
            if (failure[0] != null)
                throw new Exception(failure[0]);
        }
        Response response = fileUploader.getResponse();
        String responseText = fileUploader.getResponseText();
        JSONObject result = null;
        // A non-2xx status or empty body yields null; a body like {"d":{...}} returns the inner
        // object, and a "d" that is not an object makes getJSONObject throw.
        if(response.isSuccessful() && !TextUtils.isEmpty(responseText)){
            result = new JSONObject(responseText);
            if(result.has("d"))
                result = result.getJSONObject("d");
        }
        return result;
    }
}
