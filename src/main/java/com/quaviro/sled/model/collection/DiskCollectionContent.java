/*
 * Holds a collected network disk share as plain mutable fields behind getters and setters. The
 * share name doubles as the keyword that the CollectionContent base type asks for through
 * getKeyword.
 */
package com.quaviro.sled.model.collection;


/**
 * A collected network disk share.
 */
public class DiskCollectionContent extends CollectionContent {
    protected String shareId;

    protected String shareName;

    protected String shareHref;

    protected String baseUrl;

    /**
     * The share's access password, stored and returned exactly as set.
     */
    protected String password;

    protected String type;

    /**
     * A primitive long, so a share whose size was never set reads as 0 rather than null.
     */
    protected long size;

    /**
     * Returns the share name, so the keyword stays null until setShareName runs or the fields are
     * filled from JSON.
     */
    @Override
    public String getKeyword() {
        return shareName;
    }

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public String getShareHref() {
        return shareHref;
    }

    public void setShareHref(String shareHref) {
        this.shareHref = shareHref;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

}
