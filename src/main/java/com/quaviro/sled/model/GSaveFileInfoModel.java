/*
 * Maps a local saved path to the file's original name and size in a DBFlow table keyed by that
 * path. getByLocalPath is the only lookup.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Update;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * A received file saved under a made-up local name: its original name (app-wide, in the global
 * database).
 */
@Table(name = "SaveFileInfo")
public class GSaveFileInfoModel extends BaseModel {
    @PrimaryKey
    @Column
    protected String localPath;

    @Column
    protected String fileName;

    /**
     * A long, so sizes beyond the int range are kept exactly.
     */
    @Column
    protected long size;


    /**
     * A null path returns null at once without querying. Otherwise it returns the row whose path
     * matches exactly, or null.
     */
    public static GSaveFileInfoModel getByLocalPath(String localPath) {
        if (localPath == null)
            return null;
        // The column is named by a string in a hand-built Property, so renaming the field requires
        // changing this string too.
        return new Select().from(GSaveFileInfoModel.class).where(new Property<String>(GSaveFileInfoModel.class, "localPath").eq(localPath)).querySingle();
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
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

}
