package com.quaviro.sled.model.collection;


/**
 * A collected picture.
 */
public class ImageCollectionContent extends CollectionContent {
    protected String downloadUrl;

    protected String fileName;

    protected long size;

    protected String extension;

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

}
