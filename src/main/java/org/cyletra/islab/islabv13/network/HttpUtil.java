/*
 * Sends POST requests through one shared OkHttp client, either queued with a callback or blocking
 * until the body can be returned as a string.
 */
package org.cyletra.islab.islabv13.network;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POSTs of the key library to its server.
 */
public class HttpUtil {
    /**
     * One client serves every call and shares its connection pool; connecting times out after 15 s
     * and reading after 30 s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static void sendHttpRequest(String address, RequestBody requestBody, Callback callback) {
        Request request = new Request.Builder().url(address).post(requestBody).build();
        // enqueue returns at once, and the callback runs later on an OkHttp worker thread, not on
        // the caller's thread.
        CLIENT.newCall(request).enqueue(callback);
    }

    /** The answer's body, or null on a network error or an HTTP error status. */
    public static String sendHttpRequestSync(String address, RequestBody requestBody) {
        Request request = new Request.Builder().url(address).post(requestBody).build();
        Response response = null;
        try {
            // execute blocks the calling thread until the answer arrives or a timeout fires.
            response = CLIENT.newCall(request).execute();
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing releases the connection even when the body was not read or the status was an
            // error.
            if (response != null) {
                response.close();
            }
        }
    }
}
