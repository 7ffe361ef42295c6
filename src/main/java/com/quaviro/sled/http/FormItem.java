package com.quaviro.sled.http;

import okhttp3.MultipartBody;

/**
 * One part of a multipart form (HttpRequest.HttpType.FORM): its field name and how it is written.
 */
public abstract class FormItem {
    protected String name;

    public FormItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Adds this item to the multipart body being built.
     */
    public abstract void addTo(MultipartBody.Builder builder);
}
