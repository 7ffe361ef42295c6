/*
 * Rejects a reply in this order: no response at all, then a non-2xx status as HttpException, then
 * a 2xx with no body, such as HTTP 204, whose message carries the code.
 */
package com.quaviro.sled.httpclient;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Turns an unsuccessful or empty Retrofit reply into an exception.
 */
public class RetrofitResponseChecker {

    public static <T> void check(Response<T> response) throws Exception {
        if (response == null)
            throw new Exception("no response");
        if (!response.isSuccessful())
            throw new HttpException(response);
        if (response.body() == null)
            throw new Exception("empty response (HTTP " + response.code() + ")");
    }
}
