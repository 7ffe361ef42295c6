package com.quaviro.sled.httpclient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fail-over between equivalent servers. Groups of interchangeable server addresses are registered
 * with addServerGroup; when a request cannot reach its server (connect failure, unknown host, no
 * route, connect timeout) it is sent once to the next address of the group.
 */
public class SwitchServerInterceptor implements Interceptor {
    protected static final List<List<String>> serverGroups = new ArrayList<>();

    /** Registers addresses (scheme://host[:port]) that serve the same content. */
    public static synchronized void addServerGroup(String... uris) {
        List<String> group = new ArrayList<>();
        for (String uri : uris) {
            if (uri != null && uri.length() > 0)
                group.add(uri);
        }
        if (group.size() > 1)
            serverGroups.add(group);
    }

    public static synchronized void clearServerGroups() {
        serverGroups.clear();
    }

    /** True when the throwable (or one of its causes) is a network failure rather than a server answer. */
    public static boolean isNetworkThrowable(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof UnknownHostException || t instanceof SocketException
                    || t instanceof InterruptedIOException || t instanceof PortUnreachableException
                    || t instanceof javax.net.ssl.SSLException) {
                return true;
            }
        }
        return false;
    }

    /** True when the server could not be reached at all, so another server may be tried. */
    public static boolean isTrySwitchThrowable(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof UnknownHostException || t instanceof ConnectException || t instanceof NoRouteToHostException)
                return true;
            if (t instanceof SocketTimeoutException && String.valueOf(t.getMessage()).toLowerCase().contains("connect"))
                return true;
        }
        return false;
    }

    /**
     * The next address of the group the given address belongs to (the rest of the URI kept), or null
     * when it belongs to none.
     */
    public static synchronized String trySwitchServer(String currentUri) {
        if (currentUri == null)
            return null;
        String origin = origin(currentUri);
        if (origin == null)
            return null;
        for (List<String> group : serverGroups) {
            for (int i = 0; i < group.size(); i++) {
                String member = origin(group.get(i));
                if (origin.equalsIgnoreCase(member)) {
                    String next = origin(group.get((i + 1) % group.size()));
                    return next + currentUri.substring(origin.length());
                }
            }
        }
        return null;
    }

    protected static String origin(String uri) {
        try {
            URI u = URI.create(uri.trim());
            if (u.getScheme() == null || u.getHost() == null)
                return null;
            return u.getScheme() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            return chain.proceed(request);
        } catch (IOException e) {
            if (!isTrySwitchThrowable(e))
                throw e;
            String other = trySwitchServer(request.url().toString());
            HttpUrl otherUrl = other == null ? null : HttpUrl.parse(other);
            if (otherUrl == null || otherUrl.equals(request.url()))
                throw e;
            return chain.proceed(request.newBuilder().url(otherUrl).build());
        }
    }

    @Override
    public String toString() {
        return "SwitchServerInterceptor" + Arrays.toString(serverGroups.toArray());
    }
}
