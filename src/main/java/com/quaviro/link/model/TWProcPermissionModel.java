package com.quaviro.link.model;

import java.io.Serializable;

/**
 * Permission of one form field in a workflow step: name of the field and "accessdeny", "hidden",
 * "readonly" (or anything else for editable).
 */
public class TWProcPermissionModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String permission;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
