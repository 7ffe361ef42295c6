/*
 * Stores, in the ActiveAndroid table DiskPreview, where a downloaded preview of an entry sits on
 * the device and its preview metadata, keyed by the String id.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.File;
import java.io.Serializable;

@Table(name="DiskPreview")
public class DiskPreviewModel extends Model implements Serializable{
    @Column(name = "id")
    protected String id;
    @Column(name = "previewLocalPath")
    protected String previewLocalPath;
    @Column(name = "previewType")
    protected String previewType;
    /**
     * Starts true on a new object, unlike the flags in DiskModel, which default to false.
     */
    @Column(name = "previewAble", defalut = "1")
    protected boolean previewAble = true;
    @Column(name = "previewStatus")
    protected String previewStatus;
    @Column(name = "charCode")
    protected String charCode;
    @Column(name = "version")
    protected String version;

    /**
     * Queries the id column with a bound parameter and returns the first matching row, or null
     * when none exists.
     */
    public static DiskPreviewModel getById(String id) {
        return new Select().from(DiskPreviewModel.class).where("id=?", id).executeSingle();
    }

    /**
     * Wraps previewLocalPath without any check. java.io.File throws NullPointerException when the
     * path is null, and the file may not exist on disk.
     */
    public File getPreviewFile() {
        return new File(previewLocalPath);
    }

    /**
     * Prefixes the id: an id of abc gives preview_abc, and a null id gives preview_null.
     */
    public String getPreviewDownloadKey() {
        return "preview_" + id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPreviewLocalPath() {
        return previewLocalPath;
    }

    public void setPreviewLocalPath(String previewLocalPath) {
        this.previewLocalPath = previewLocalPath;
    }

    public String getPreviewType() {
        return previewType;
    }

    public void setPreviewType(String previewType) {
        this.previewType = previewType;
    }

    public boolean isPreviewAble() {
        return previewAble;
    }

    public void setPreviewAble(boolean previewAble) {
        this.previewAble = previewAble;
    }

    public String getPreviewStatus() {
        return previewStatus;
    }

    public void setPreviewStatus(String previewStatus) {
        this.previewStatus = previewStatus;
    }

    public String getCharCode() {
        return charCode;
    }

    public void setCharCode(String charCode) {
        this.charCode = charCode;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
