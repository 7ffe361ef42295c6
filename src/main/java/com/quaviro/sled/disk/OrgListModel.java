/*
 * Plain data holder for one organization entry: an id, a display name, a parent id and a set of
 * permission flags. The setters store values without checks, so null or empty strings pass through
 * unchanged. No constructor is declared, so the default constructor leaves every field null.
 */
package com.quaviro.sled.disk;

import java.io.Serializable;

public class OrgListModel {
    private String id;
    private String name;
    private String parentId;
    private Permissions permissions;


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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }


    /**
     * Eleven independent boolean flags, each saying whether one operation is allowed on the entry.
     * Every flag defaults to false, so a flag that is never set reads as not permitted. The class
     * is Serializable, so an instance can be written with Java object serialization; every field
     * is a primitive boolean, so nothing else needs to be serializable.
     */
    public static class Permissions implements Serializable{
        private boolean uploadable;
        private boolean readable;
        private boolean previewable;
        private boolean deleteable;
        private boolean shareable;
        private boolean downloadable;
        private boolean editable;
        private boolean restoreable;
        private boolean manageable;
        private boolean lockable;
        /**
         * lockable and unlockable are stored separately, and nothing here keeps them consistent,
         * so both can be true or both false.
         */
        private boolean unlockable;

        public boolean isUploadable() {
            return uploadable;
        }

        public void setUploadable(boolean uploadable) {
            this.uploadable = uploadable;
        }

        public boolean isReadable() {
            return readable;
        }

        public void setReadable(boolean readable) {
            this.readable = readable;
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

        public boolean isEditable() {
            return editable;
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
        }

        public boolean isRestoreable() {
            return restoreable;
        }

        public void setRestoreable(boolean restoreable) {
            this.restoreable = restoreable;
        }

        public boolean isManageable() {
            return manageable;
        }

        public void setManageable(boolean manageable) {
            this.manageable = manageable;
        }

        public boolean isLockable() {
            return lockable;
        }

        public void setLockable(boolean lockable) {
            this.lockable = lockable;
        }

        public boolean isUnlockable() {
            return unlockable;
        }

        public void setUnlockable(boolean unlockable) {
            this.unlockable = unlockable;
        }
    }
}
