/*
 * Plain serializable value object for an enterprise's edition, with no table or queries; it only
 * carries a code, name, number and description between callers.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * The version (edition) of an enterprise.
 */
public class EnterpriseVersionModel implements Serializable {
    protected String eCode;

    protected String versionName;

    /**
     * The numeric form of the edition, kept apart from the display text in versionName.
     */
    protected int versionNum;

    protected String description;

    public String getECode() {
        return eCode;
    }

    public void setECode(String eCode) {
        this.eCode = eCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionNum() {
        return versionNum;
    }

    public void setVersionNum(int versionNum) {
        this.versionNum = versionNum;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
