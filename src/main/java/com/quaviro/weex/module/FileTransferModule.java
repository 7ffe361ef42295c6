/*
 * Exposes file download and upload to Weex scripts over OkHttp and reports progress, success and
 * errors through the caller's JS callbacks. Each transfer is tracked under its URL string in
 * downloadUrlTaskMap or uploadUrlTaskMap. The two progress listeners look tasks up in those maps
 * by the URL string given to the progress-wrapping request and response bodies. Each download or
 * upload rebuilds the shared client field, and resumeDownload reuses whatever client was built
 * last. A download has to be started with download before pauseDownload, resumeDownload or
 * cancelDownload can find it, and onActivityStop cancels the calls of all tracked tasks.
 */
package com.quaviro.weex.module;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.quaviro.weex.core.OKHttpUtils;
import com.quaviro.weex.module.file_transfer.DownloadOptions;
import com.quaviro.weex.module.file_transfer.DownloadSuccessInfo;
import com.quaviro.weex.module.file_transfer.ErrorInfo;
import com.quaviro.weex.module.file_transfer.ProgressInfo;
import com.quaviro.weex.module.file_transfer.ProgressListener;
import com.quaviro.weex.module.file_transfer.ProgressRequestBody;
import com.quaviro.weex.module.file_transfer.ProgressResponseBody;
import com.quaviro.weex.module.file_transfer.TaskInfo;
import com.quaviro.weex.module.file_transfer.UploadOptions;
import com.quaviro.weex.module.file_transfer.UploadSuccessInfo;
import com.quaviro.weex.utils.StorageHelper;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class FileTransferModule extends WXModule {
    static final String TAG = "FileTransferModule";
    static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together, under request code
     * REQUEST_EXTERNAL_STORAGE, when write access is missing.
     */
    static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Returns true only when write permission is already granted. Otherwise it starts the
     * permission request and returns false at once, without waiting for the user's answer, so this
     * download attempt is refused even if the user then grants access. Any exception is printed
     * and also gives false.
     */
    public boolean verifyStoragePermissions(Activity activity) {

        boolean r = false;
        //检查是否具有写sd卡权限
        try{
            int writePermission = ActivityCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE);

            //如果没有写sd卡权限
            if(writePermission !=  PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(activity,PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
            }
            else
            {
                r = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return r;
    }

    /**
     * Shared by download, upload and resumeDownload; each download or upload replaces it with a
     * client built for its own timeout.
     */
    OkHttpClient client;
    /**
     * Milliseconds, used for both the connect and read timeouts when the options give none.
     */
    static long DEFAULT_TIMEOUT = 30 * 1000;
    /**
     * The timeout is in milliseconds and sets only the connect and read timeouts. The write
     * timeout stays at OkHttp's default.
     */
    private OkHttpClient buildClient(long timeout)
    {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        //拦截
                        Response originalResponse = chain.proceed(chain.request());
                        //包装响应体并返回
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.request().url().toString(), originalResponse, downloadProgressListener))
                                .build();
                    }
                })
                .sslSocketFactory(OKHttpUtils.getSSLSocketFactory(), OKHttpUtils.getTrustManager())
                .hostnameVerifier(OKHttpUtils.getHostnameVerifier())
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();

        return client;
    }

    /**
     * Keyed by the url string passed to download or upload. Concurrent maps are used because
     * OkHttp callbacks and progress updates run on dispatcher threads, not on the JS call's
     * thread. A second download of the same URL replaces the first entry, while upload refuses a
     * URL that is already present.
     */
    Map<String, TaskInfo> downloadUrlTaskMap = new ConcurrentHashMap<String, TaskInfo>();
    Map<String, TaskInfo> uploadUrlTaskMap = new ConcurrentHashMap<String, TaskInfo>();

    String APPLICATION_OCTET_STREAM = "application/octet-stream";
    /**
     * Turns progress for a URL into a ProgressInfo sent with invokeAndKeepAlive, which keeps the
     * callback usable for later updates. Updates for URLs with no tracked task are dropped.
     */
    ProgressListener downloadProgressListener = new ProgressListener() {
        @Override
        public void onProcess(String url, long progress, long total) {
            TaskInfo info = downloadUrlTaskMap.get(url);
            if(info != null)
            {
                Log.v(TAG, String.format("Downloading to %s: %d/%d", url, progress, total));

                ProgressInfo result = new ProgressInfo(progress, total);
                if(info != null && info.pCallback != null) info.pCallback.invokeAndKeepAlive(result);
            }
        }
    };

    /**
     * Works like the download listener but reads uploadUrlTaskMap, matching the url that upload
     * passes to each ProgressRequestBody.
     */
    ProgressListener uploadProgressListener = new ProgressListener() {
        @Override
        public void onProcess(String url, long progress, long total) {
            TaskInfo info = uploadUrlTaskMap.get(url);
            if(info != null)
            {
                Log.v(TAG, String.format("Uploading from %s: %d/%d", url, progress, total));

                ProgressInfo result = new ProgressInfo(progress, total);
                if(info != null && info.pCallback != null) info.pCallback.invokeAndKeepAlive(result);
            }
        }
    };

    /**
     * Saves url into options.saveDir, or into <SD path>/<package name>/download, under
     * options.filename or a name taken from the response. The call is enqueued, so success or
     * error arrives later on an OkHttp thread. Permission is checked before the url, so an empty
     * url without permission reports "Permission deny". eCallback must be non-null for these early
     * exits.
     */
    @JSMethod
    public void download(final String url, final DownloadOptions options, final JSCallback pCallback, final JSCallback sCallback, final JSCallback eCallback)
    {
        // The instance context has to be an Activity, because the permission request needs one.
        boolean isVerify = verifyStoragePermissions((Activity)mWXSDKInstance.getContext());
        if(!isVerify)
        {
            eCallback.invoke(new ErrorInfo("Permission deny"));
            return;
        }

        if(TextUtils.isEmpty(url))
        {
            eCallback.invoke(new ErrorInfo("Empty url."));
            return;
        }

        String sdpath = StorageHelper.getSDPath() + "/" + mWXSDKInstance.getContext().getPackageName() + "/download";
        final String saveDir = (options == null || TextUtils.isEmpty(options.saveDir)) ? sdpath : options.saveDir;
        long timeout = DEFAULT_TIMEOUT;


        final Request.Builder builder = new Request.Builder();
        builder.url(url);
        if(options != null && options.headers != null)
        {
            // Headers.of replaces any headers already on the builder with options.headers.
            builder.headers(Headers.of(options.headers));
        }
        if(options != null && !TextUtils.isEmpty(options.method))
        {
            // Because the body is null, only body-less methods such as GET or HEAD are accepted.
            // OkHttp throws IllegalArgumentException for methods that need a body, such as POST.
            builder.method(options.method, null);
        }

        if(options != null && options.timeout != null)
        {
            timeout = options.timeout;
        }

        // Replaces the shared client, so later resumes of any download also use this timeout.
        client = buildClient(timeout);

        Call call = client.newCall(builder.build());

        // The builder is stored so that resumeDownload can rebuild the same request. The callback
        // is attached to info below, and savePath once a response arrives.
        final TaskInfo info = new TaskInfo(builder, pCallback, sCallback, eCallback, call, null ,null);

        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // pauseDownload detaches the call from info before cancelling it, so the resulting
                // failure is ignored here and the task stays in the map for resumeDownload.
                if(info.call != call) return;
                Log.e(TAG, String.format("Download failed for %s", url));
                eCallback.invoke(new ErrorInfo(e));
                downloadUrlTaskMap.remove(url);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status goes to eCallback, leaves the file untouched and still removes
                // the task below.
                if(!response.isSuccessful())
                {
                    eCallback.invoke(new ErrorInfo(response));
                    response.close();
                }
                else
                {
                    String filename = options != null ? options.filename : null;
                    if(TextUtils.isEmpty(filename)) filename = resolveSuggestedFilename(response);

                    File file = new File(saveDir, filename);

                    final String savePath = file.getAbsolutePath();
                    // Recorded so that resumeDownload can measure how many bytes are already on
                    // disk.
                    info.savePath = savePath;

                    // Parent directories are created as needed, because saveDir may not exist yet
                    // on the first download.
                    if(!file.exists()) {
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }


                    // A resumed download appends to the partial file.
                    BufferedSink sink = null;
                    FileOutputStream fileStream;
                    // A fresh download truncates any existing file with the same name. For
                    // example, after a pause with 4096 bytes on disk, the resumed request asks for
                    // bytes=4096- and the new body is appended after those 4096 bytes.
                    if(info.isResumed)
                    {
                        fileStream = new FileOutputStream(file, true);
                    }
                    else
                    {
                        fileStream = new FileOutputStream(file, false);
                    }

                    // writeAll drains the whole body into the file, and closing the sink also
                    // closes fileStream. A pause that cancels the call mid-body makes writeAll
                    // throw IOException out of onResponse. That skips the removal at the end, so
                    // the partial file and the task remain for a resume.
                    sink = Okio.buffer(Okio.sink(fileStream));
                    try {
                        sink.writeAll(response.body().source());
                    } finally {
                        sink.close();
                    }

                    if(sCallback != null)
                    {
                        // Shadows the outer TaskInfo named info; only the success payload is built
                        // here.
                        DownloadSuccessInfo info = new DownloadSuccessInfo(response, savePath);
                        sCallback.invoke(info);
                    }
                }

                // Reached after both the error branch and a completed write, so a finished
                // download can no longer be paused or resumed.
                downloadUrlTaskMap.remove(url);
            }
        };

        info.callback = callback;

        downloadUrlTaskMap.put(url, info);
        call.enqueue(callback);
    }

    /**
     * Setting task.call to null before cancelling makes the callback's identity check ignore the
     * failure. A null call is also what resumeDownload looks for. A second pause finds no call and
     * does nothing.
     */
    @JSMethod
    public void pauseDownload(String url)
    {
        TaskInfo task = downloadUrlTaskMap.get(url);
        if(task == null) return;
        Call call = task.call;
        task.call = null;
        if(call != null)
        {
            Log.i(TAG, "Cancel call for " + url);
            call.cancel();
        }

    }

    /**
     * Acts only on a tracked task whose call is null, that is, a paused one. The same Callback
     * object is enqueued again, and info.call now holds the new call, so its responses pass the
     * identity check. The request goes through the shared client as it was last built.
     */
    @JSMethod
    public void resumeDownload(String url)
    {
        TaskInfo task = downloadUrlTaskMap.get(url);
        if(task == null || task.call != null) return;

        // savePath is set only once a response has been received, so a task paused before any
        // response restarts from the beginning.
        if(task.savePath != null)
        {
            File f = new File(task.savePath);
            if(f.length() > 0)
            {
                // For example, 1048576 bytes on disk gives "bytes=1048576-". header() replaces any
                // earlier Range, so repeated resumes always ask from the current file length.
                String value = String.format(Locale.getDefault(), "bytes=%d-", f.length());
                task.requestBuilder.header("Range", value);
            }
        }


        task.call = client.newCall(task.requestBuilder.build());
        task.isResumed = true;
        task.call.enqueue(task.callback);
    }

    /**
     * Cancels and forgets a tracked download, then reports "User canceled." to its eCallback. Any
     * partial file stays on disk.
     */
    @JSMethod
    public void cancelDownload(String url)
    {
        TaskInfo task = downloadUrlTaskMap.get(url);
        if(task == null) return;
        if(task.call != null) task.call.cancel();

        downloadUrlTaskMap.remove(url);

        if(task.eCallback != null) task.eCallback.invoke(new ErrorInfo("User canceled."));
    }

    /**
     * Sends the file at path to url. POST wraps it as the multipart form field "file" with a MIME
     * type guessed from the path, and PUT sends the raw bytes as application/octet-stream.
     */
    @JSMethod
    public void upload(String path, final String url, UploadOptions options, final JSCallback pCallback, final JSCallback sCallback, final JSCallback eCallback)
    {
        if(TextUtils.isEmpty(path) || TextUtils.isEmpty(url))
        {
            if(eCallback != null) eCallback.invoke(new ErrorInfo("Invalid url or path."));
            return;
        }

        // Allows only one upload per URL at a time. The entry is freed when the call finishes,
        // fails or is cancelled.
        if(uploadUrlTaskMap.containsKey(url))
        {
            if(eCallback != null) eCallback.invoke(new ErrorInfo("Already uploading."));
            return;
        }

        path = path.replace("file://", "");
        File file = new File(path);

        String method = "POST";
        Map<String, String> headers = null;
        long timeout = DEFAULT_TIMEOUT;

        if(options != null)
        {
            if(!TextUtils.isEmpty(options.method)) method = options.method;
            if(options.timeout != null) timeout = options.timeout;
            headers = options.headers;
        }

        // Upper-cased so that "post" and "put" match the branches below.
        method = method.toUpperCase();

        client = buildClient(timeout);

        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        if(headers != null)
        {
            requestBuilder.headers(Headers.of(headers));
        }

        if(method.equals("POST"))
        {
            // This fallback name is used only if UTF-8 encoding fails. Encoding turns "my
            // photo.jpg" into "my+photo.jpg".
            String fileName = "filename";
            try {
                fileName = URLEncoder.encode(file.getName(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            MultipartBody.Builder b = new MultipartBody.Builder();
            b.setType(MultipartBody.FORM);
            String type = resolveMIMETypeFromPath(path);
            b.addFormDataPart("file", fileName, new ProgressRequestBody(url, file, type, uploadProgressListener));
            requestBuilder.method(method, b.build());
        }
        else if(method.equals("PUT"))
        {
            requestBuilder.put(new ProgressRequestBody(url, file, APPLICATION_OCTET_STREAM, uploadProgressListener));
        }

        Call call = client.newCall(requestBuilder.build());

        TaskInfo info = new TaskInfo(pCallback, call);
        // Registered before the call is enqueued, so the first progress update can already find
        // the task.
        uploadUrlTaskMap.put(url, info);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(eCallback != null) eCallback.invoke(new ErrorInfo(e));
                uploadUrlTaskMap.remove(url);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(!response.isSuccessful())
                {
                    if(eCallback != null) eCallback.invoke(new ErrorInfo(response));
                    response.close();
                }
                else
                {
                    if(sCallback != null)
                    {
                        UploadSuccessInfo info = new UploadSuccessInfo(response);
                        sCallback.invoke(info);
                    }
                }

                uploadUrlTaskMap.remove(url);
            }
        });
    }

    /**
     * Cancels the call and frees the URL for another upload.
     */
    @JSMethod
    public void cancelUpload(String url)
    {
        TaskInfo task = uploadUrlTaskMap.get(url);
        if(task == null) return;
        if(task.call != null) task.call.cancel();

        uploadUrlTaskMap.remove(url);

        if(task.eCallback != null) task.eCallback.invoke(new ErrorInfo("User canceled."));
    }

    /**
     * Calls are cancelled, but the maps are not cleared here; removal is left to each call's own
     * callbacks. A paused download has no call and stays tracked.
     */
    @Override
    public void onActivityStop() {
        for (TaskInfo task: downloadUrlTaskMap.values()) {
            if(task.call != null) task.call.cancel();
        }
        for (TaskInfo task: uploadUrlTaskMap.values()) {
            if(task.call != null) task.call.cancel();
        }
    }

    /**
     * Looks up the text after the last dot through MimeTypeMap. It falls back to
     * application/octet-stream when there is no dot, when the path ends in a dot, or when the
     * extension is unknown. For example, "/sdcard/a.jpg" looks up "jpg", while "/sdcard/a" and
     * "/sdcard/a." fall back.
     */
    private String resolveMIMETypeFromPath(String path){
        if (path == null) {
            throw new NullPointerException("path == null");
        }
        String contentTypeFor = null;
        int fragmentIndex = path.lastIndexOf(".");
        if (fragmentIndex >= 0 && fragmentIndex < path.length() - 1) {
            String fileExtension = path.substring(fragmentIndex + 1);
            contentTypeFor = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            if (contentTypeFor == null) {
                contentTypeFor = APPLICATION_OCTET_STREAM;
            }
        } else {
            contentTypeFor = APPLICATION_OCTET_STREAM;
        }
        return contentTypeFor;
    }

    // Final name component of the text after the last single quote of Content-Disposition, otherwise of the last URL path segment.
    private String resolveSuggestedFilename(Response response)
    {
        if(response == null) return "";
        String text = response.header("Content-Disposition");
        if(!TextUtils.isEmpty(text))
        {
            // Cutting after the last single quote turns filename*=UTF-8''report.pdf into
            // "report.pdf", with no percent-decoding. A plain filename="a.pdf" contains no single
            // quote, so the name comes from the URL instead.
            int pos = text.lastIndexOf('\'');
            if (pos != -1) {
                return lastNameComponent(text.substring(pos + 1));
            }
        }
        {
            Request r = response.request();
            if(r != null)
            {
                List<String> pathSegments = r.url().pathSegments();
                // A URL ending in a slash has an empty last segment, so "/files/" yields the empty
                // name.
                return lastNameComponent(pathSegments.get(pathSegments.size() - 1));
            }
        }

        return "";
    }

    /**
     * Keeps only the last path component, so "../../x.apk" becomes "x.apk" and a bare "." or ".."
     * becomes empty. The result therefore adds no directory parts to the path under saveDir.
     */
    private String lastNameComponent(String name)
    {
        String base = new File(name).getName();
        if (".".equals(base) || "..".equals(base)) return "";
        return base;
    }

}
