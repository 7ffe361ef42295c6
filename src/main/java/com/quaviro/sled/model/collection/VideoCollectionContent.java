/*
 * Holds a collected video: the fields of a collected file plus a thumbnail, with the file name as
 * the keyword. As with files and pictures, Gson also accepts download_url and file_name when
 * reading.
 */
package com.quaviro.sled.model.collection;

import com.google.gson.annotations.SerializedName;

/**
 * A collected video.
 */
public class VideoCollectionContent extends CollectionContent {
    // a kept chat message's own JSON names them download_url and file_name
    @SerializedName(value = "downloadUrl", alternate = "download_url")
    protected String downloadUrl;

    @SerializedName(value = "fileName", alternate = "file_name")
    protected String fileName;

    /**
     * Zero when unset, since the field is a primitive.
     */
    protected long size;

    protected String extension;

    /**
     * Has no alternate JSON name, unlike the address and file name above.
     */
    protected String thumbnail;

    @Override
    public String getKeyword() {
        return fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

}
