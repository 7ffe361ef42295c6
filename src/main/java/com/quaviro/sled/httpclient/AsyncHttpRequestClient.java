/*
 * Runs one GET on a background pool and reports back through a listener. onPreExecute and
 * onPostExecute run on the main thread around the request, and doInBackground runs on the worker
 * just before it. The reply text is parsed into a JSONObject; an empty reply or any failure hands
 * null to onPostExecute instead.
 */
package com.quaviro.sled.httpclient;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.quaviro.sled.http.HttpRequest;

import org.json.JSONObject;

/**
 * Runs a GET off the main thread and hands the JSON reply (null on failure) back on the main thread.
 */
public class AsyncHttpRequestClient {

    public interface OnBackgroundListener {
        void doInBackground(Object... params);

        void onPreExecute(String url, JSONObject extraData);

        void onPostExecute(String url, JSONObject resultObject, JSONObject extraData);
    }

    public static void runNetAsyncTask(final String url, final JSONObject extraData, final OnBackgroundListener listener) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                if (listener != null)
                    listener.onPreExecute(url, extraData);
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                try {
                    if (listener != null)
                        listener.doInBackground(url, extraData);
                    // Sends no body and no extra headers.
                    String text = HttpRequestClient.doRequestCore(url, HttpRequest.HttpType.GET, null, null);
                    if (TextUtils.isEmpty(text))
                        return null;
                    return new JSONObject(text);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                if (listener != null)
                    listener.onPostExecute(url, result, extraData);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
