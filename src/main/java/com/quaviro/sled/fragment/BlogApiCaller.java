package com.quaviro.sled.fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.httpclient.RetrofitRequestClient;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking calls of the blog service (ATCompileUtil.BLOG_URL) for the blog pages whose requests
 * the Retrofit interface does not declare. The answer is the REST envelope
 * {"code":200,"message":..,"data":..}.
 */
public class BlogApiCaller {
    protected static final MediaType JSON = MediaType.parse("application/json;charset=UTF-8");

    /**
     * Sends method ("GET", "POST", "PUT", "DELETE") to path under the blog service; returns the
     * envelope, throwing with the server's message when code is not 200.
     */
    public static JsonObject call(String method, String path, JsonObject body) throws Exception {
        String url = RetrofitRequestClient.adjustBaseUrl(ATCompileUtil.BLOG_URL) + path;
        RequestBody requestBody = body == null ? null : RequestBody.create(JSON, body.toString());
        if (requestBody == null && ("POST".equals(method) || "PUT".equals(method))) {
            requestBody = RequestBody.create(JSON, "{}");
        }
        Request request = new Request.Builder().url(url).method(method, requestBody).build();
        Response response = CMOkHttpClientFactory.getGlobalOkHttpClient().newCall(request).execute();
        try {
            String text = response.body() == null ? "" : response.body().string();
            JsonElement element = text.isEmpty() ? null : new JsonParser().parse(text);
            JsonObject result = element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            int code = result.has("code") ? result.get("code").getAsInt() : response.code();
            if (code != 200) {
                String message = result.has("message") && !result.get("message").isJsonNull() ? result.get("message").getAsString() : ("HTTP " + response.code());
                throw new Exception(message);
            }
            return result;
        } finally {
            response.close();
        }
    }
}
