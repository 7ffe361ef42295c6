/*
 * Holds the server addresses the app is configured with, one String per service, set through
 * setters and read through getters. verify checks three of them and throws a CustomException that
 * names the first empty one. The other addresses may be empty without failing verification.
 */
package com.quaviro.sled.model;

import android.text.TextUtils;
import com.quaviro.sled.exception.CustomException;
import java.io.Serializable;

/**
 * The server addresses the app downloads at start (SSO, UAM, file store, blog, to-do, message TCP...).
 */
public class ServerConfigModel implements Serializable {
    /**
     * Required by verify, together with uamUri and embTcpUri.
     */
    protected String ssoUri;

    protected String uamUri;

    /**
     * Separate from uamUri and not checked by verify, so it can still be empty after verify
     * passes.
     */
    protected String uamApiUri;

    protected String storeUri;

    protected String diskUri;

    protected String blogUri;

    protected String toDoUri;

    protected String locationShareUri;

    protected String specialUri;

    protected String androidCheckUri;

    protected String androidDownloadUri;

    /**
     * The third required address; verify fails when it is null or empty.
     */
    protected String embTcpUri;


    /** Throws when an address the app cannot work without is missing. */
    public void verify() throws Exception {
        if (TextUtils.isEmpty(uamUri))
            throw new CustomException("serverConfig: uamUri empty!");
        if (TextUtils.isEmpty(ssoUri))
            throw new CustomException("serverConfig: ssoUri empty!");
        if (TextUtils.isEmpty(embTcpUri))
            throw new CustomException("serverConfig: embTcpUri empty!");
    }

    public String getSsoUri() {
        return ssoUri;
    }

    public void setSsoUri(String ssoUri) {
        this.ssoUri = ssoUri;
    }

    public String getUamUri() {
        return uamUri;
    }

    public void setUamUri(String uamUri) {
        this.uamUri = uamUri;
    }

    public String getUamApiUri() {
        return uamApiUri;
    }

    public void setUamApiUri(String uamApiUri) {
        this.uamApiUri = uamApiUri;
    }

    public String getStoreUri() {
        return storeUri;
    }

    public void setStoreUri(String storeUri) {
        this.storeUri = storeUri;
    }

    public String getDiskUri() {
        return diskUri;
    }

    public void setDiskUri(String diskUri) {
        this.diskUri = diskUri;
    }

    public String getBlogUri() {
        return blogUri;
    }

    public void setBlogUri(String blogUri) {
        this.blogUri = blogUri;
    }

    public String getToDoUri() {
        return toDoUri;
    }

    public void setToDoUri(String toDoUri) {
        this.toDoUri = toDoUri;
    }

    public String getLocationShareUri() {
        return locationShareUri;
    }

    public void setLocationShareUri(String locationShareUri) {
        this.locationShareUri = locationShareUri;
    }

    public String getSpecialUri() {
        return specialUri;
    }

    public void setSpecialUri(String specialUri) {
        this.specialUri = specialUri;
    }

    public String getAndroidCheckUri() {
        return androidCheckUri;
    }

    public void setAndroidCheckUri(String androidCheckUri) {
        this.androidCheckUri = androidCheckUri;
    }

    public String getAndroidDownloadUri() {
        return androidDownloadUri;
    }

    public void setAndroidDownloadUri(String androidDownloadUri) {
        this.androidDownloadUri = androidDownloadUri;
    }

    public String getEmbTcpUri() {
        return embTcpUri;
    }

    public void setEmbTcpUri(String embTcpUri) {
        this.embTcpUri = embTcpUri;
    }

}
