/*
 * Carries one HTTP reply: its status code, its headers in a JSONObject, and a body kept as either
 * bytes or text. Each body setter clears the other form, and each getter builds the missing form
 * from the one present using UTF-8 and caches it, so both views stay in step.
 */
package com.quaviro.sled.http;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply to a RequestContext: status code, headers (as a JSON object) and body.
 */
public class ResponseContext {
    protected int statusCode;
    protected JSONObject headers = new JSONObject();
    protected byte[] data;
    protected String responseText;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // Only 2xx counts, so 204 succeeds while 304 and 404 do not.
        return statusCode >= 200 && statusCode < 300;
    }

    public JSONObject getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        try {
            headers.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getHeader(String name) {
        // Gives null when the header is absent.
        return headers.optString(name, null);
    }

    /** The body as bytes. */
    public byte[] getData() {
        if (data == null && responseText != null)
            data = responseText.getBytes(Charset.forName("UTF-8"));
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
        this.responseText = null;
    }

    /** The body as UTF-8 text. */
    public String getResponseText() {
        if (responseText == null && data != null)
            responseText = new String(data, Charset.forName("UTF-8"));
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
        this.data = null;
    }
}
