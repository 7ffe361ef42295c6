/*
 * Stores one upload in the UploadDisk table, keyed by the local file and the target folder
 * together. getSingle loads the row for such a pair. getKey builds a string from the same pair, so
 * the table key and the progress key point to the same upload. All other fields are plain columns
 * read and written through accessors.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A file being uploaded to a network disk folder (targetDir); state as DownloadDiskModel's
 * (80 failed, 90 done); ondup tells the server what to do with a file of the same name.
 */
@Table(name = "UploadDisk")
public class UploadDiskModel extends BaseModel implements Serializable {
    /**
     * Forms the primary key together with targetDir: the same file sent to two folders makes two
     * rows, while the same pair again is the same row.
     */
    @PrimaryKey
    @Column
    protected String localPath;

    @PrimaryKey
    @Column
    protected String targetDir;

    @Column
    protected String name;

    @Column
    protected long size;

    @Column
    protected long lastModified;

    @Column
    protected String refDiskId;

    @Column
    protected int state;

    @Column
    protected String stateMessage;

    /**
     * A new object starts with rename; a row loaded from the table takes the stored value instead.
     */
    @Column
    protected String ondup = "rename";


    public static UploadDiskModel getSingle(String localPath, String targetDir) {
        // Matches both key columns and returns null when no row has this pair.
        return new Select().from(UploadDiskModel.class)
                .where(new Property<String>(UploadDiskModel.class, "localPath").eq(localPath))
                .and(new Property<String>(UploadDiskModel.class, "targetDir").eq(targetDir))
                .querySingle();
    }

    /** The key its upload progress is registered under. */
    public String getKey() {
        // For targetDir "/docs" and localPath "/sdcard/a.txt" this gives "/docs|/sdcard/a.txt"; a
        // null part becomes the text "null".
        return targetDir + "|" + localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getTargetDir() {
        return targetDir;
    }

    public void setTargetDir(String targetDir) {
        this.targetDir = targetDir;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getRefDiskId() {
        return refDiskId;
    }

    public void setRefDiskId(String refDiskId) {
        this.refDiskId = refDiskId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getStateMessage() {
        return stateMessage;
    }

    public void setStateMessage(String stateMessage) {
        this.stateMessage = stateMessage;
    }

    public String getOndup() {
        return ondup;
    }

    public void setOndup(String ondup) {
        this.ondup = ondup;
    }

}
