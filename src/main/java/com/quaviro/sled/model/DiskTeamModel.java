/*
 * Holds one network-disk team space with its id, name, icon and an upload-permission flag. Each
 * field has a plain getter and setter, and every field is serializable.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * A team space of the network disk; isUploadFileAble says whether the user may upload to it.
 */
public class DiskTeamModel implements Serializable {
    protected String id;

    protected String name;

    protected String icon;

    /**
     * Read through isUploadFileAble() and written through setUploadFileAble(); it defaults to
     * false.
     */
    protected boolean isUploadFileAble;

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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isUploadFileAble() {
        return isUploadFileAble;
    }

    public void setUploadFileAble(boolean isUploadFileAble) {
        this.isUploadFileAble = isUploadFileAble;
    }

}
