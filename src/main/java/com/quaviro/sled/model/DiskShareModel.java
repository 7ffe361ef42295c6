/*
 * Holds the details of a network-disk share as it travels in a chat message. The class has no
 * logic of its own: each field has a plain getter and setter, and since every field is a String or
 * a primitive, Java serialization needs nothing further.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * A share link of network disk file(s), as sent in a chat message.
 */
public class DiskShareModel implements Serializable {
    /**
     * id and shareId are separate fields, and nothing in this class relates one to the other.
     */
    protected String id;

    protected String shareId;

    protected String shareName;

    /**
     * shareHref, baseUrl and link are three separate strings; this class does not combine them
     * into one address.
     */
    protected String shareHref;

    protected String baseUrl;

    protected String link;

    /**
     * Stored and returned exactly as set.
     */
    protected String password;

    protected String previewStatus;

    protected String type;

    /**
     * A long, so sizes above the int range fit; it defaults to 0 when never set.
     */
    protected long size;

    /**
     * Defaults to 0 when never set; nothing here checks it against the files actually shared.
     */
    protected int numberOfFiles;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPreviewStatus() {
        return previewStatus;
    }

    public void setPreviewStatus(String previewStatus) {
        this.previewStatus = previewStatus;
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

    public int getNumberOfFiles() {
        return numberOfFiles;
    }

    public void setNumberOfFiles(int numberOfFiles) {
        this.numberOfFiles = numberOfFiles;
    }

}
