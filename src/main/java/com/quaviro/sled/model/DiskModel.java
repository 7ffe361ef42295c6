/*
 * Holds one drive entry, a folder or a file, as a row of the ActiveAndroid table Disk, plus
 * in-memory state that is never stored. Fields marked @Column are persisted. The rest, such as
 * children, the extra permission flags, the lock and root markers and the directory and principal
 * ids, live only on the object and in Java serialization. Folder versus file is read from type by
 * isDir and isFile. equals and hashCode compare the stored fields, the permission flags and the
 * children subtree, and toString emits JSON text of the same scalar fields.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

@Table(name="Disk")
public class DiskModel extends Model implements Serializable{
    @Column(name = "id")
    protected String id;
    @Column(name = "name")
    protected String name;
    @Column(name = "size", defalut = "0")
    protected long size;
    /**
     * isDir and isFile recognise only an exact uppercase "D" or "F"; any other value, or null,
     * makes both of them return false.
     */
    @Column(name = "type")
    protected String type; //D-文件夹 F-文件
    @Column(name = "uploadAble", defalut = "0")
    protected boolean uploadable;
    @Column(name = "previewAble", defalut = "0")
    protected boolean previewable;
    @Column(name = "previewStatus")
    protected String previewStatus;
    @Column(name = "deleteAble", defalut = "0")
    protected boolean deleteable;
    @Column(name = "shareAble", defalut = "0")
    protected boolean shareable;
    @Column(name = "downloadAble", defalut = "0")
    protected boolean downloadable;
    @Column(name = "renameAble", defalut = "0")
    protected boolean renameable;
    @Column(name = "restoreAble", defalut = "0")
    protected boolean restoreable;
    /**
     * Compared with Date.equals in equals, so two entries whose times differ by even one
     * millisecond are not equal.
     */
    @Column(name = "modifiedTime", defalut = "0")
    protected Date modifiedTime;
    @Column(name = "manageable", defalut = "0")
    protected boolean manageable; //是否可操作团队或企业文件夹
    @Column(name = "isAdmin", defalut = "0")
    protected boolean isAdmin; //是否是管理员，操作团队文件夹时管理员权限特殊
    @Column(name = "editable", defalut = "0")
    protected boolean editable;
    /**
     * version is a String and is compared as text in equals, so "1" and "1.0" count as different.
     */
    @Column(name = "version", defalut = "0")
    protected String version;
    @Column(name = "inTrash", defalut = "0")
    protected boolean inTrash;

    /**
     * children is not a column: callers set it through setChildren, and nothing here fills it from
     * a database load. It takes part in equals and hashCode, so comparing or hashing a folder
     * walks its whole subtree, and changing the list after using the model as a hash key changes
     * its hash.
     */
    protected List<DiskModel> children;
    protected boolean moveable = false;
    protected boolean openInBrowserAble = false;
    protected boolean openShareAble = false;
    protected boolean privateShareAble = false;
    protected boolean copyAble = false;
    protected boolean historyAble = false;
    protected boolean reviewAble = false;
    protected boolean exportReviewAble = false;
    protected boolean folderNewAble = false;
    protected boolean folderQuickLinkAble = false;
    protected boolean folderOpenCloseAble = false;
    /**
     * isLocked is not a column, but it still takes part in equals, hashCode and toString.
     */
    protected boolean isLocked;
    /**
     * isOrgRoot, like currentDirectoryId and principalId further down, is left out of equals,
     * hashCode and toString, so two models that differ only in these compare equal.
     */
    private boolean isOrgRoot;

    public List<DiskModel> getChildren() {
        return children;
    }

    public void setChildren(List<DiskModel> children) {
        this.children = children;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public boolean isOrgRoot() {
        return isOrgRoot;
    }

    public void setOrgRoot(boolean orgRoot) {
        isOrgRoot = orgRoot;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * isUploadAble/setUploadAble and isUploadable/setUploadable further down read and write the
     * same uploadable field. The same pairing holds for preview, delete, share, download, rename
     * and restore, so either spelling sees a change made through the other.
     */
    public boolean isUploadAble() {
        return uploadable;
    }

    public void setUploadAble(boolean uploadAble) {
        this.uploadable = uploadAble;
    }

    public boolean isPreviewAble() {
        return previewable;
    }

    public void setPreviewAble(boolean previewAble) {
        this.previewable = previewAble;
    }

    public String getPreviewStatus() {
        return previewStatus;
    }

    public void setPreviewStatus(String previewStatus) {
        this.previewStatus = previewStatus;
    }

    public boolean isDeleteAble() {
        return deleteable;
    }

    public void setDeleteAble(boolean deleteAble) {
        this.deleteable = deleteAble;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isShareAble() {
        return shareable;
    }

    public void setShareAble(boolean shareAble) {
        this.shareable = shareAble;
    }

    public boolean isDownloadAble() {
        return downloadable;
    }

    public void setDownloadAble(boolean downloadAble) {
        this.downloadable = downloadAble;
    }

    public boolean isRenameAble() {
        return renameable;
    }

    public void setRenameAble(boolean renameAble) {
        this.renameable = renameAble;
    }

    public boolean isRestoreAble() {
        return restoreable;
    }

    public void setRestoreAble(boolean restoreAble) {
        this.restoreable = restoreAble;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }


    public boolean isManageable() {
        return manageable;
    }

    public void setManageable(boolean manageable) {
        this.manageable = manageable;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isInTrash() {
        return inTrash;
    }

    public void setInTrash(boolean inTrash) {
        this.inTrash = inTrash;
    }

    public boolean isMoveable() {
        return moveable;
    }

    public void setMoveable(boolean moveable) {
        this.moveable = moveable;
    }

    /**
     * Alias of isUploadAble above; both return the uploadable field.
     */
    public boolean isUploadable() {
        return uploadable;
    }

    public void setUploadable(boolean uploadable) {
        this.uploadable = uploadable;
    }

    public boolean isPreviewable() {
        return previewable;
    }

    public void setPreviewable(boolean previewable) {
        this.previewable = previewable;
    }

    public boolean isDeleteable() {
        return deleteable;
    }

    public void setDeleteable(boolean deleteable) {
        this.deleteable = deleteable;
    }

    public boolean isShareable() {
        return shareable;
    }

    public void setShareable(boolean shareable) {
        this.shareable = shareable;
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    public void setDownloadable(boolean downloadable) {
        this.downloadable = downloadable;
    }

    public boolean isRenameable() {
        return renameable;
    }

    public void setRenameable(boolean renameable) {
        this.renameable = renameable;
    }

    public boolean isRestoreable() {
        return restoreable;
    }

    public void setRestoreable(boolean restoreable) {
        this.restoreable = restoreable;
    }

    public boolean isOpenInBrowserAble() {
        return openInBrowserAble;
    }

    public void setOpenInBrowserAble(boolean openInBrowserAble) {
        this.openInBrowserAble = openInBrowserAble;
    }

    public boolean isOpenShareAble() {
        return openShareAble;
    }

    public void setOpenShareAble(boolean openShareAble) {
        this.openShareAble = openShareAble;
    }

    public boolean isPrivateShareAble() {
        return privateShareAble;
    }

    public void setPrivateShareAble(boolean privateShareAble) {
        this.privateShareAble = privateShareAble;
    }

    public boolean isCopyAble() {
        return copyAble;
    }

    public void setCopyAble(boolean copyAble) {
        this.copyAble = copyAble;
    }

    public boolean isHistoryAble() {
        return historyAble;
    }

    public void setHistoryAble(boolean historyAble) {
        this.historyAble = historyAble;
    }

    public boolean isReviewAble() {
        return reviewAble;
    }

    public void setReviewAble(boolean reviewAble) {
        this.reviewAble = reviewAble;
    }

    public boolean isExportReviewAble() {
        return exportReviewAble;
    }

    public void setExportReviewAble(boolean exportReviewAble) {
        this.exportReviewAble = exportReviewAble;
    }

    public boolean isFolderNewAble() {
        return folderNewAble;
    }

    public void setFolderNewAble(boolean folderNewAble) {
        this.folderNewAble = folderNewAble;
    }

    public boolean isFolderQuickLinkAble() {
        return folderQuickLinkAble;
    }

    public void setFolderQuickLinkAble(boolean folderQuickLinkAble) {
        this.folderQuickLinkAble = folderQuickLinkAble;
    }

    public boolean isFolderOpenCloseAble() {
        return folderOpenCloseAble;
    }

    public void setFolderOpenCloseAble(boolean folderOpenCloseAble) {
        this.folderOpenCloseAble = folderOpenCloseAble;
    }

    /**
     * Neither currentDirectoryId nor principalId is a column or part of equality; they are plain
     * per-object values carried through the setters and Java serialization.
     */
    private String currentDirectoryId;

    public String getCurrentDirectoryId() {
        return currentDirectoryId;
    }

    public void setCurrentDirectoryId(String directoryId) {
        this.currentDirectoryId = directoryId;
    }

    private String principalId;

    public String getPrincipalId() {
        return principalId;
    }

    public void setPrincipalId(String principalId) {
        this.principalId = principalId;
    }

    /**
     * Returns true only when type is exactly "D". Calling equals on the literal keeps a null type
     * from throwing and yields false instead.
     */
    public boolean isDir() {
        if("D".equals(type))
            return true;
        return false;
    }

    /**
     * Same test against "F". An entry whose type is neither letter makes both isDir and isFile
     * false, so callers need a third branch for it.
     */
    public boolean isFile() {
        if("F".equals(type))
            return true;
        return false;
    }

    /**
     * Two models are equal when they have the same class and every stored field, every extra
     * permission flag, isLocked and the children list all match; the base class's row identity is
     * not consulted. Because getClass is compared rather than instanceof, a subclass instance
     * never equals a plain DiskModel.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DiskModel diskModel = (DiskModel) o;

        if (isLocked != diskModel.isLocked) return false;
        if (size != diskModel.size) return false;
        if (uploadable != diskModel.uploadable) return false;
        if (previewable != diskModel.previewable) return false;
        if (deleteable != diskModel.deleteable) return false;
        if (shareable != diskModel.shareable) return false;
        if (downloadable != diskModel.downloadable) return false;
        if (renameable != diskModel.renameable) return false;
        if (restoreable != diskModel.restoreable) return false;
        if (manageable != diskModel.manageable) return false;
        if (isAdmin != diskModel.isAdmin) return false;
        if (editable != diskModel.editable) return false;
        if (inTrash != diskModel.inTrash) return false;
        if (moveable != diskModel.moveable) return false;
        if (openInBrowserAble != diskModel.openInBrowserAble) return false;
        if (openShareAble != diskModel.openShareAble) return false;
        if (privateShareAble != diskModel.privateShareAble) return false;
        if (copyAble != diskModel.copyAble) return false;
        if (historyAble != diskModel.historyAble) return false;
        if (reviewAble != diskModel.reviewAble) return false;
        if (exportReviewAble != diskModel.exportReviewAble) return false;
        if (folderNewAble != diskModel.folderNewAble) return false;
        if (folderQuickLinkAble != diskModel.folderQuickLinkAble) return false;
        if (folderOpenCloseAble != diskModel.folderOpenCloseAble) return false;
        // Null-safe comparison: null equals only null. Otherwise List.equals compares the children
        // pairwise, calling this equals on each child in turn, so the comparison recurses down the
        // tree.
        if (children != null ? !children.equals(diskModel.children) : diskModel.children != null) return false;
        if (id != null ? !id.equals(diskModel.id) : diskModel.id != null) return false;
        if (name != null ? !name.equals(diskModel.name) : diskModel.name != null) return false;
        if (type != null ? !type.equals(diskModel.type) : diskModel.type != null) return false;
        if (previewStatus != null ? !previewStatus.equals(diskModel.previewStatus) : diskModel.previewStatus != null)
            return false;
        if (modifiedTime != null ? !modifiedTime.equals(diskModel.modifiedTime) : diskModel.modifiedTime != null)
            return false;
        return version != null ? version.equals(diskModel.version) : diskModel.version == null;
    }

    @Override
    public int hashCode() {
        // Combines exactly the fields that equals compares, in a fixed order, by the
        // multiply-by-31 scheme. Booleans add 1 or 0 and null references add 0, so equal models
        // always hash the same.
        int result = children != null ? children.hashCode() : 0;
        result = 31 * result + (isLocked ? 1 : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        // Folds the 64-bit size into 32 bits by XORing its high half into its low half. For size
        // 4294967296 (2^32) the high half 1 XORed into the low half 0 gives 1; for size 5 the high
        // half is 0, so the result stays 5.
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (uploadable ? 1 : 0);
        result = 31 * result + (previewable ? 1 : 0);
        result = 31 * result + (previewStatus != null ? previewStatus.hashCode() : 0);
        result = 31 * result + (deleteable ? 1 : 0);
        result = 31 * result + (shareable ? 1 : 0);
        result = 31 * result + (downloadable ? 1 : 0);
        result = 31 * result + (renameable ? 1 : 0);
        result = 31 * result + (restoreable ? 1 : 0);
        result = 31 * result + (modifiedTime != null ? modifiedTime.hashCode() : 0);
        result = 31 * result + (manageable ? 1 : 0);
        result = 31 * result + (isAdmin ? 1 : 0);
        result = 31 * result + (editable ? 1 : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (inTrash ? 1 : 0);
        result = 31 * result + (moveable ? 1 : 0);
        result = 31 * result + (openInBrowserAble ? 1 : 0);
        result = 31 * result + (openShareAble ? 1 : 0);
        result = 31 * result + (privateShareAble ? 1 : 0);
        result = 31 * result + (copyAble ? 1 : 0);
        result = 31 * result + (historyAble ? 1 : 0);
        result = 31 * result + (reviewAble ? 1 : 0);
        result = 31 * result + (exportReviewAble ? 1 : 0);
        result = 31 * result + (folderNewAble ? 1 : 0);
        result = 31 * result + (folderQuickLinkAble ? 1 : 0);
        result = 31 * result + (folderOpenCloseAble ? 1 : 0);
        return result;
    }

    /**
     * Builds a JSON object of the scalar fields and returns its text. children, isOrgRoot,
     * currentDirectoryId and principalId are not included.
     */
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("isLocked", isLocked);
            jsonObject.put("size", size);
            jsonObject.put("uploadable", uploadable);
            jsonObject.put("previewable", previewable);
            jsonObject.put("deleteable", deleteable);
            jsonObject.put("shareable", shareable);
            jsonObject.put("downloadable", downloadable);
            jsonObject.put("renameable", renameable);
            jsonObject.put("restoreable", restoreable);
            jsonObject.put("manageable", manageable);
            jsonObject.put("isAdmin", isAdmin);
            jsonObject.put("editable", editable);
            jsonObject.put("inTrash", inTrash);
            jsonObject.put("moveable", moveable);
            jsonObject.put("openInBrowserAble", openInBrowserAble);
            jsonObject.put("openShareAble", openShareAble);
            jsonObject.put("privateShareAble", privateShareAble);
            jsonObject.put("copyAble", copyAble);
            jsonObject.put("historyAble", historyAble);
            jsonObject.put("reviewAble", reviewAble);
            jsonObject.put("exportReviewAble", exportReviewAble);
            jsonObject.put("folderNewAble", folderNewAble);
            jsonObject.put("folderQuickLinkAble", folderQuickLinkAble);
            jsonObject.put("folderOpenCloseAble", folderOpenCloseAble);
            // With org.json, putting a null value removes the key. So a null id, name, type,
            // previewStatus, modifiedTime or version is absent from the output rather than written
            // as null.
            jsonObject.put("id", id);
            jsonObject.put("name", name);
            jsonObject.put("type", type);
            jsonObject.put("previewStatus", previewStatus);
            // The Date is put as an object, not a number, so the text carries its string form
            // rather than epoch milliseconds.
            jsonObject.put("modifiedTime", modifiedTime);
            jsonObject.put("version", version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
