/*
 * Provides the TLS settings shared by the Weex HTTP clients: the system's trusted CAs and the
 * platform's default host name check. The trust manager and socket factory are created once, on
 * first use, under the class lock, and getSSLSocketFactory builds on getTrustManager. Any failure
 * to set them up is thrown as an IllegalStateException.
 */
package com.quaviro.weex.core;

import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings shared by the Weex HTTP clients: the platform's trusted certificates and host name check.
 */
public class OKHttpUtils {
    /**
     * Both fields are cached for the life of the process once created.
     */
    private static X509TrustManager trustManager;
    private static SSLSocketFactory sslSocketFactory;

    /** The platform's default trust manager (the system's trusted CAs). */
    public static synchronized X509TrustManager getTrustManager() {
        if (trustManager == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default trusted CAs.
                factory.init((KeyStore) null);
                // The first X509 trust manager is kept. If none is found, the method throws below.
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("no default trust manager", e);
            }
            if (trustManager == null)
                throw new IllegalStateException("no X509 trust manager");
        }
        return trustManager;
    }

    public static synchronized SSLSocketFactory getSSLSocketFactory() {
        if (sslSocketFactory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate, and a null SecureRandom selects
                // the default source.
                context.init(null, new TrustManager[]{getTrustManager()}, null);
                sslSocketFactory = context.getSocketFactory();
            } catch (Exception e) {
                throw new IllegalStateException("cannot create TLS context", e);
            }
        }
        return sslSocketFactory;
    }

    public static HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /** An okhttp 2 client (used by Picasso) with the same TLS settings. */
    public static com.squareup.okhttp.OkHttpClient getHttpsOkHttpClient() {
        // Each call makes a new client with a 15 s connect timeout and a 30 s read timeout.
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
        client.setSslSocketFactory(getSSLSocketFactory());
        client.setHostnameVerifier(getHostnameVerifier());
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        return client;
    }
}
