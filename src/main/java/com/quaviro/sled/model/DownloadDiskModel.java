package com.quaviro.sled.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A network disk file downloaded (or being downloaded) to localPath; state: STATE_WAIT (0),
 * STATE_FAILED (80), STATE_COMPLETED (90). Rows are keyed by the item's id.
 */
@Table(name = "DownloadDisk")
public class DownloadDiskModel extends DiskModel implements Serializable {
    @Column(name = "localPath")
    protected String localPath;

    @Column(name = "etag")
    protected String etag;

    @Column(name = "shareLink")
    protected String shareLink;

    @Column(name = "state")
    protected int state;


    public static final int STATE_WAIT = 0;
    public static final int STATE_FAILED = 80;
    public static final int STATE_COMPLETED = 90;

    public static DownloadDiskModel getById(String id) {
        if (id == null)
            return null;
        return new Select().from(DownloadDiskModel.class).where("id=?", id).executeSingle();
    }

    /** The key its downloader is registered under. */
    public String getDownloadKey() {
        return "disk_" + id;
    }

    /** Creates an empty file named like the item in dir, numbered "name(1).ext"... when taken, and keeps it as localPath. */
    public void makeNewFile(String dir) throws IOException {
        String fileName = name == null ? "" : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (fileName.length() == 0 || fileName.equals(".") || fileName.equals(".."))
            fileName = String.valueOf(id);
        int dot = fileName.lastIndexOf('.');
        String stem = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        File file = new File(dir, fileName);
        for (int n = 1; file.exists(); n++)
            file = new File(dir, stem + "(" + n + ")" + ext);
        new File(dir).mkdirs();
        file.createNewFile();
        localPath = file.getAbsolutePath();
    }

    public File getFile() {
        return localPath == null ? null : new File(localPath);
    }

    /** The file the download is written to until it is complete. */
    public File getTmpFile() {
        return localPath == null ? null : new File(localPath + ".tmp");
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

}
