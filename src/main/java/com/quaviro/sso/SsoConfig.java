/*
 * Holds the SSO library's settings in one lazily created object that callers fill through setters
 * before use. The Companion's synchronized getInstance makes the first caller create it, and every
 * later caller receives that same instance.
 */
package com.quaviro.sso;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * Settings of the SSO sign-in library: app context, SSO base URL, the client id and secret the app
 * is registered with, and the OkHttp client builder its calls use. One shared instance
 * (SsoConfig.Companion.getInstance()).
 */
public class SsoConfig {
    /**
     * The only access point to the shared instance; Companion's private constructor means no
     * second Companion is made.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private SsoConfig instance;

        private Companion() {
        }

        public synchronized SsoConfig getInstance() {
            // Creation happens under the Companion's lock, so two threads calling at once still
            // get one instance.
            if (instance == null)
                instance = new SsoConfig();
            return instance;
        }
    }

    private Context context;
    private String baseUrl;
    private String clientId;
    private String clientSecret;
    private OkHttpClient.Builder okHttpClientBuilder;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        // Stores the application context when there is one, so the shared object does not keep an
        // Activity alive; null clears the context.
        this.context = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public OkHttpClient.Builder getOkHttpClientBuilder() {
        // Makes a default builder on first use; the same builder comes back on each call, so
        // settings added to it build up.
        if (okHttpClientBuilder == null)
            okHttpClientBuilder = new OkHttpClient.Builder();
        return okHttpClientBuilder;
    }

    public void setOkHttpClientBuilder(OkHttpClient.Builder okHttpClientBuilder) {
        this.okHttpClientBuilder = okHttpClientBuilder;
    }
}
