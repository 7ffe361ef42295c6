/*
 * Serializable bean for one bulletin resource. resourceType tells a picture (0) apart from other
 * kinds. The remaining fields carry its address, name, description, size and thumbnail as strings,
 * and the class has no logic beyond accessors.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * A resource (picture when resourceType is 0, otherwise a file/link) of a bulletin.
 */
public class ResourceModel implements Serializable {
    protected String resourceId;

    /**
     * A primitive int, so a resource whose type was never set reads 0 and counts as a picture.
     */
    protected int resourceType;

    protected String resourceUrl;

    protected String resourceName;

    protected String resourceDescription;

    /**
     * Kept as a String, not a number, and this class fixes no unit, so any parsing or formatting
     * is up to the caller.
     */
    protected String resourceSize;

    protected String resourceThumb;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Callers branch on this value, and 0 is the only type singled out in this class's
     * description.
     */
    public int getResourceType() {
        return resourceType;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceDescription() {
        return resourceDescription;
    }

    public void setResourceDescription(String resourceDescription) {
        this.resourceDescription = resourceDescription;
    }

    public String getResourceSize() {
        return resourceSize;
    }

    public void setResourceSize(String resourceSize) {
        this.resourceSize = resourceSize;
    }

    public String getResourceThumb() {
        return resourceThumb;
    }

    public void setResourceThumb(String resourceThumb) {
        this.resourceThumb = resourceThumb;
    }

}
