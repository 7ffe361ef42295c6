/* Stand-in for the Snooper HTTP inspector's OkHttp interceptor (not served): each call that passes is kept in
 * memory (newest first, at most MAX) for HttpCallListActivity; the real library keeps them in its database. */
package com.prateekj.snooper.okhttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class SnooperInterceptor implements Interceptor {
    public static final int MAX = 200;
    private static final LinkedList<String> CALLS = new LinkedList<>();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String line = request.method() + " " + request.url();
        try {
            Response response = chain.proceed(request);
            record(response.code() + " " + line);
            return response;
        } catch (IOException e) {
            record("failed " + line + " (" + e.getMessage() + ")");
            throw e;
        }
    }

    private static void record(String call) {
        synchronized (CALLS) {
            CALLS.addFirst(call);
            while (CALLS.size() > MAX)
                CALLS.removeLast();
        }
    }

    /** The calls kept, newest first: "code METHOD url". */
    public static List<String> calls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }
}
