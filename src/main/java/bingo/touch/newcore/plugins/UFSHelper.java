/*
 * Runs each HTTP call on a new background thread and posts its outcome to the main thread through
 * one shared Handler. get, post and delete go through request, which sends a JSON body or none,
 * then calls onSuccess with the 2xx flag and the response text, or onError on an exception.
 * doUpload builds the sign body on the caller's thread; a worker thread then signs, reports
 * onSigned, streams the file to the signed URL with progress calls and delivers the upload's
 * answer. send does the single HTTP exchange for every path.
 */
package bingo.touch.newcore.plugins;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/**
 * Client of the unified file service (UFS). Requests carry "Authorization: Bearer token" and JSON bodies;
 * answers go to the callback on the UI thread. An upload is signed first (POST server/file/upload/sign
 * with name, size and storage, answer {uploadId, url, method?, headers?}), then the file is sent to the
 * signed URL; committing it (server/file/upload/commit) is left to the caller.
 */
public class UFSHelper {
    public interface UFSCallback {
        /**
         * isSucceed is true only for status 200 to 299; any other status still arrives here, with
         * the error body as text, while onError is for exceptions such as network failures or an
         * answer that is not JSON.
         */
        void onSuccess(boolean isSucceed, String responseText);

        void onError(Exception e);
    }

    public interface UploaderLister extends UFSCallback {
        void onSigned(JSONObject data);

        void onProgress(String key, long currentSize, long totalSize);
    }

    private final Context context;
    /**
     * Bound to the main looper, so every callback runs on the UI thread whatever thread the
     * request ran on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UFSHelper(Context context) {
        this.context = context;
    }

    public void get(String url, String accessToken, UFSCallback callback) {
        request("GET", url, accessToken, null, callback);
    }

    public void post(String url, String accessToken, JSONObject param, UFSCallback callback) {
        request("POST", url, accessToken, param, callback);
    }

    public void delete(String url, String accessToken, JSONObject param, UFSCallback callback) {
        request("DELETE", url, accessToken, param, callback);
    }

    /**
     * options: server, token, filePath (or file; "file://" accepted), optional fileName, storage and
     * accessControl.
     */
    public void doUpload(final JSONObject options, final UploaderLister listener) throws JSONException {
        final String server = options.getString("server");
        final String accessToken = options.getString("token");
        String path = options.has("filePath") ? options.getString("filePath") : options.getString("file");
        if (path.startsWith("file://"))
            path = path.substring("file://".length());
        final File file = new File(path);
        final JSONObject sign = new JSONObject();
        sign.put("name", options.optString("fileName", file.getName()));
        // File.length() is 0 for a file that does not exist; the missing file is reported only
        // later, as onError from the worker thread.
        sign.put("size", file.length());
        if (options.has("storage"))
            sign.put("storage", options.getString("storage"));
        if (options.has("accessControl"))
            sign.put("accessControl", options.getString("accessControl"));
        new Thread("ufs-upload") {
            @Override
            public void run() {
                try {
                    if (!file.isFile())
                        throw new IOException("file not found: " + file);
                    // The sign request carries the token; the upload to the signed URL passes no
                    // token and sends only the headers from the sign answer.
                    Response signed = send("POST", server + "/file/upload/sign", accessToken, sign.toString(), null, null);
                    // A non-2xx sign answer goes to onSuccess with isSucceed false, and the upload
                    // is skipped.
                    if (!signed.ok()) {
                        deliver(listener, signed);
                        return;
                    }
                    // An answer that is not JSON, or that has no url, throws here and ends in
                    // onError.
                    final JSONObject data = new JSONObject(signed.text);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted through the same handler before the upload starts, so
                            // onSigned runs on the main thread before any progress call.
                            listener.onSigned(data);
                        }
                    });
                    // The method defaults to PUT; key defaults to the file name and only labels
                    // the progress calls.
                    String method = data.optString("method", "PUT");
                    String target = data.getString("url");
                    JSONObject headers = data.optJSONObject("headers");
                    Response uploaded = send(method, target, null, null, file, new Progress(listener, data.optString("key", file.getName()), headers));
                    deliver(listener, uploaded);
                } catch (final Exception e) {
                    fail(listener, e);
                }
            }
        }.start();
    }

    private void request(final String method, final String url, final String accessToken, final JSONObject param, final UFSCallback callback) {
        new Thread("ufs-request") {
            @Override
            public void run() {
                try {
                    // A null param sends no body, so GET sends none; a DELETE given a param sends
                    // it as a JSON body.
                    deliver(callback, send(method, url, accessToken, param == null ? null : param.toString(), null, null));
                } catch (Exception e) {
                    fail(callback, e);
                }
            }
        }.start();
    }

    private void deliver(final UFSCallback callback, final Response response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(response.ok(), response.text);
            }
        });
    }

    private void fail(final UFSCallback callback, final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(e);
            }
        });
    }

    /**
     * send fills code and text; text is "" when the server sends no body.
     */
    private static class Response {
        int code;
        String text;

        boolean ok() {
            return code >= 200 && code < 300;
        }
    }

    private static class Progress {
        final UploaderLister listener;
        final String key;
        final JSONObject headers;

        Progress(UploaderLister listener, String key, JSONObject headers) {
            this.listener = listener;
            this.key = key;
            this.headers = headers;
        }
    }

    private Response send(String method, String url, String accessToken, String body, File file, final Progress progress) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            // 15 s to connect and 60 s per read; a timeout raises an exception that ends in
            // onError.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            if (accessToken != null)
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            if (progress != null && progress.headers != null) {
                Iterator<String> keys = progress.headers.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // The signed headers are set as given; for a file upload this code sets no
                    // Content-Type, so the body's type is whatever these headers supply.
                    conn.setRequestProperty(k, progress.headers.optString(k));
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            } else if (file != null) {
                conn.setDoOutput(true);
                final long total = file.length();
                // Fixed-length streaming declares the file size as Content-Length and writes the
                // file out in chunks instead of buffering it all first.
                conn.setFixedLengthStreamingMode(total);
                OutputStream os = conn.getOutputStream();
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buf = new byte[32 * 1024];
                    long sent = 0;
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        sent += n;
                        final long done = sent;
                        // One progress post per chunk of up to 32 KB; a 102400-byte file typically
                        // reports 32768, 65536, 98304 and 102400 against a total of 102400.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progress.listener.onProgress(progress.key, done, total);
                            }
                        });
                    }
                } finally {
                    in.close();
                    os.close();
                }
            }
            Response r = new Response();
            r.code = conn.getResponseCode();
            // Status 400 and above is read from the error stream, which can be null, leaving text
            // ""; 3xx codes are read from the normal input stream.
            InputStream is = r.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) > 0)
                    bos.write(buf, 0, n);
                is.close();
            }
            r.text = bos.toString("UTF-8");
            return r;
        } finally {
            // The finally disconnects after both a normal return and an exception.
            conn.disconnect();
        }
    }
}
