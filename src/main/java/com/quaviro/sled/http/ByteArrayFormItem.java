/*
 * Wraps a byte array as one multipart file part, written into a builder by addTo under the field
 * name and file name.
 */
package com.quaviro.sled.http;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * A form part holding bytes, sent as a file part (the file name defaults to the field name).
 */
public class ByteArrayFormItem extends FormItem {
    protected byte[] data;
    protected String fileName;
    /**
     * Used for the part until setContentType changes it.
     */
    protected String contentType = "application/octet-stream";

    public ByteArrayFormItem(String name, byte[] data) {
        this(name, name, data);
    }

    public ByteArrayFormItem(String name, String fileName, byte[] data) {
        super(name);
        this.fileName = fileName;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public String getFileName() {
        return fileName;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public void addTo(MultipartBody.Builder builder) {
        // Null data is sent as an empty body. A content type that MediaType.parse cannot read
        // yields null, and the part is then sent without a type.
        builder.addFormDataPart(name, fileName, RequestBody.create(MediaType.parse(contentType), data == null ? new byte[0] : data));
    }
}
