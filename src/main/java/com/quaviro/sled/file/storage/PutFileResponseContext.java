/*
 * Parses the upload reply when setInnerResponseContext is called, storing the response and text
 * first and the ids after. The getters only return what that call left. A reply may be wrapped in
 * a "d" object, and its result may be an object or a bare value. Failures surface as IOException,
 * or as a JSON exception for malformed text.
 */
package com.quaviro.sled.file.storage;

import com.quaviro.sled.httpclient.DataResult;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * The file storage's reply to an upload: {"s":1,"m":"","r":{"fileId":"...","fullFileId":"..."}}.
 * fileId names the stored file; fullFileId (fileId when absent) is the id that store:// URLs carry.
 */
public class PutFileResponseContext {
    protected Response response;
    protected String responseText;
    protected String fileId;
    protected String fullFileId;

    /** Reads the reply; an HTTP error or a reply with s != 1 throws. */
    public void setInnerResponseContext(Response response, String responseText) throws Exception {
        this.response = response;
        this.responseText = responseText;
        // A null response skips the status check, and only the text is parsed.
        if (response != null && !response.isSuccessful())
            throw new IOException("upload failed: HTTP " + response.code() + (responseText == null ? "" : " " + responseText));
        if (responseText == null || responseText.length() == 0)
            throw new IOException("upload failed: empty reply");
        JSONObject json = new JSONObject(responseText);
        // Unwraps the reply when it arrives wrapped in a "d" object.
        if (json.has("d") && json.optJSONObject("d") != null)
            json = json.getJSONObject("d");
        DataResult<Object> result = new DataResult<>();
        result.init(json);
        if (!result.isS())
            throw new IOException(result.getM() == null ? "upload failed" : result.getM());
        Object r = result.getR();
        if (r instanceof JSONObject) {
            JSONObject obj = (JSONObject) r;
            // Falls back to "id", then to null when neither key is present.
            fileId = obj.optString("fileId", obj.optString("id", null));
            fullFileId = obj.optString("fullFileId", fileId);
        } else if (r != null) {
            // A bare result such as 42 becomes the id "42".
            fileId = String.valueOf(r);
            fullFileId = fileId;
        }
    }

    public Response getResponse() {
        return response;
    }

    public String getResponseText() {
        return responseText;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFullFileId() {
        // Falls back to fileId, so a reply without fullFileId still gives an id.
        return fullFileId != null ? fullFileId : fileId;
    }
}
