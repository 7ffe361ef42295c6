/*
 * Builds a download request whose URL is put together in build() from the configured storage base
 * and the fields stored earlier. The setters only store values, so they must be called before
 * build.
 */
package com.quaviro.sled.file.storage;

import android.text.TextUtils;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.http.RequestContext;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Download request to the file storage: GET {FILE_STORAGE_URL}/store/getFile?fileId=..., with
 * maxHeight and maxWidth (a thumbnail of at most that size) when they are above 0.
 */
public class GetFileRequestBuilder extends Request.Builder {
    public static final String GET_FILE_PATH = "store/getFile";

    protected String fileId;
    protected int maxHeight;
    /**
     * A value of 0 or below leaves its query parameter out.
     */
    protected int maxWidth;

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setSize(int maxHeight, int maxWidth) {
        this.maxHeight = maxHeight;
        this.maxWidth = maxWidth;
    }

    @Override
    public Request build() {
        HttpUrl base = HttpUrl.parse(RequestContext.packUrl(ATCompileUtil.FILE_STORAGE_URL, GET_FILE_PATH));
        // HttpUrl.parse gives null for a URL it cannot parse.
        if (base == null)
            throw new IllegalStateException("file storage url not set: " + ATCompileUtil.FILE_STORAGE_URL);
        HttpUrl.Builder ub = base.newBuilder();
        // A null or empty fileId is left out, and the request is still built.
        if (!TextUtils.isEmpty(fileId))
            ub.addQueryParameter("fileId", fileId);
        if (maxHeight > 0)
            ub.addQueryParameter("maxHeight", String.valueOf(maxHeight));
        if (maxWidth > 0)
            ub.addQueryParameter("maxWidth", String.valueOf(maxWidth));
        // Set last, so it replaces any URL the caller gave; with no method call the request stays
        // a GET.
        url(ub.build());
        return super.build();
    }
}
