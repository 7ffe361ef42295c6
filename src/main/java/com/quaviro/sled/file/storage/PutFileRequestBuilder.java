/*
 * Builds an upload request. build() fills in the default storage URL unless a url overload was
 * called, then turns the stored file and access fields into a multipart form POST. The setters
 * only store values, and build reads them all at once. Without a file no body is set, so the
 * request stays a GET.
 */
package com.quaviro.sled.file.storage;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.http.RequestContext;

import java.io.File;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Upload request to the file storage: POST {FILE_STORAGE_URL}/store/putFile, multipart with the part
 * "file" (named fileName) and, when given, the fields accessId and accessType (who may read the file:
 * the chat target id and type). A subclass may point it at another URL.
 */
public class PutFileRequestBuilder extends Request.Builder {
    public static final String PUT_FILE_PATH = "store/putFile";

    /**
     * Set by either url override, so build does not replace a URL given by the caller or a
     * subclass.
     */
    protected boolean urlSet;
    protected String fileName;
    protected File file;
    protected String accessId;
    /**
     * An Integer so that null leaves the field out while 0 is still sent.
     */
    protected Integer accessType;

    @Override
    public Request.Builder url(String url) {
        urlSet = true;
        return super.url(url);
    }

    @Override
    public Request.Builder url(HttpUrl url) {
        urlSet = true;
        return super.url(url);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }

    public void setAccessType(Integer accessType) {
        this.accessType = accessType;
    }

    @Override
    public Request build() {
        if (!urlSet)
            url(RequestContext.packUrl(ATCompileUtil.FILE_STORAGE_URL, PUT_FILE_PATH));
        if (file != null) {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // A null or empty fileName falls back to the file's own name.
            String name = fileName == null || fileName.length() == 0 ? file.getName() : fileName;
            // Always sent as octet-stream whatever the file holds; OkHttp reads the file when the
            // request is written.
            body.addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), file));
            if (accessId != null)
                body.addFormDataPart("accessId", accessId);
            if (accessType != null)
                body.addFormDataPart("accessType", String.valueOf(accessType));
            post(body.build());
        }
        return super.build();
    }
}
