/*
 * Turns a Weex WXRequest into an okhttp call and reports the outcome to the OnHttpListener. The
 * order is start, then headers, then progress and finish on success, or only finish on a network
 * failure. Headers come from paramMap, the body from request.body, and timeouts from timeoutMs.
 * Callbacks after the start run on okhttp's callback thread, not the caller's.
 */
package com.quaviro.weex.adapter;

import com.quaviro.weex.core.OKHttpUtils;
import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a Weex page's requests with okhttp; the answer (status, body bytes) goes to the listener.
 */
public class BingoWXHttpAdapter implements IWXHttpAdapter {
    /**
     * Built lazily for each adapter with the TLS settings from OKHttpUtils. It serves as the base
     * that each request copies.
     */
    private OkHttpClient client;

    protected synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .sslSocketFactory(OKHttpUtils.getSSLSocketFactory(), OKHttpUtils.getTrustManager())
                    .hostnameVerifier(OKHttpUtils.getHostnameVerifier())
                    .build();
        }
        return client;
    }

    @Override
    public void sendRequest(WXRequest request, final OnHttpListener listener) {
        if (listener != null)
            listener.onHttpStart();
        // A null method means GET. Upper-casing lets "post" work as POST.
        String method = request.method == null ? "GET" : request.method.toUpperCase();
        Request.Builder builder = new Request.Builder().url(request.url);
        if (request.paramMap != null) {
            // Every paramMap entry becomes a header. header() replaces an earlier value with the
            // same name.
            for (String key : request.paramMap.keySet())
                builder.header(key, request.paramMap.get(key));
        }
        RequestBody body = null;
        // GET and HEAD are sent without a body, which okhttp requires. Every other method gets a
        // body, an empty string when there is none. Its type comes from the Content-Type entry, or
        // defaults to form-urlencoded.
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            String contentType = request.paramMap == null ? null : request.paramMap.get("Content-Type");
            body = RequestBody.create(MediaType.parse(contentType == null ? "application/x-www-form-urlencoded" : contentType),
                    request.body == null ? "" : request.body);
        }
        builder.method(method, body);
        // newBuilder keeps the base client's connection pool and TLS settings while applying this
        // request's timeouts. In okhttp a timeoutMs of 0 means no timeout.
        OkHttpClient c = getClient().newBuilder()
                .connectTimeout(request.timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(request.timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        c.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors such as no connection or a timeout report statusCode and
                // errorCode "-1", with the exception message.
                WXResponse response = new WXResponse();
                response.statusCode = "-1";
                response.errorCode = "-1";
                response.errorMsg = e.getMessage();
                if (listener != null)
                    listener.onHttpFinish(response);
            }

            @Override
            public void onResponse(Call call, Response res) throws IOException {
                // Headers are reported before the body is read in full into memory.
                if (listener != null)
                    listener.onHeadersReceived(res.code(), res.headers().toMultimap());
                WXResponse response = new WXResponse();
                response.statusCode = String.valueOf(res.code());
                response.originalData = res.body() == null ? new byte[0] : res.body().bytes();
                // A non-2xx answer still carries its body. For example, a 404 gives statusCode
                // "404", errorCode "404" and the reason phrase as errorMsg.
                if (!res.isSuccessful()) {
                    response.errorCode = String.valueOf(res.code());
                    response.errorMsg = res.message();
                }
                response.extendParams = new HashMap<String, Object>();
                if (listener != null) {
                    // Progress is reported once, with the full byte count, just before finish.
                    listener.onHttpResponseProgress(response.originalData.length);
                    listener.onHttpFinish(response);
                }
            }
        });
    }
}
