package com.quaviro.sled.httpclient;

import com.google.gson.extension.GsonFactory;

import retrofit2.BGRxJavaCallAdapterFactory;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Creates Retrofit services on the app's shared OkHttp client (token, cookies, fail-over), with Gson
 * bodies and RxJava2 Observable results.
 */
public class RetrofitRequestClient {
    protected static RetrofitRequestClient instance;

    public static synchronized RetrofitRequestClient getInstance() {
        if (instance == null)
            instance = new RetrofitRequestClient();
        return instance;
    }

    /** Retrofit needs a base URL ending in "/". */
    public static String adjustBaseUrl(String url) {
        if (url == null || url.length() == 0)
            url = "http://localhost/";
        if (!url.endsWith("/"))
            url += "/";
        return url;
    }

    public <T> T createService(String baseUrl, Class<T> service) {
        Retrofit retrofit = new Retrofit.Builder()
                .client(CMOkHttpClientFactory.getGlobalOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.getGson()))
                .addCallAdapterFactory(new BGRxJavaCallAdapterFactory())
                .baseUrl(adjustBaseUrl(baseUrl))
                .build();
        return retrofit.create(service);
    }
}
