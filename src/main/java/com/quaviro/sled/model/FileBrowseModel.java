/*
 * Caches a file opened from a url in a DBFlow table keyed by that url, with the server's etag and
 * the local path. The file helpers derive both the final and the temporary path from localPath.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.io.File;
import java.io.Serializable;

/**
 * A file opened from a url (kept at localPath, with the server's etag so it is downloaded again only
 * when it changed).
 */
@Table(name = "FileBrowse")
public class FileBrowseModel extends BaseModel implements Serializable {
    @PrimaryKey
    @Column
    protected String uri;

    @Column
    protected String etag;

    @Column
    protected String localPath;


    /**
     * Prefixes the url, so uri x/a.pdf gives the key browse_x/a.pdf.
     */
    public String getDownloadKey() {
        return "browse_" + uri;
    }

    public File getFile() {
        return localPath == null ? null : new File(localPath);
    }

    public File getTmpFile() {
        // The same path with ".tmp" appended, e.g. /data/a.pdf gives /data/a.pdf.tmp; the result
        // is null when no local path is set.
        return localPath == null ? null : new File(localPath + ".tmp");
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

}
