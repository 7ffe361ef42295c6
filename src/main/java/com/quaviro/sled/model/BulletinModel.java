/*
 * Carries one bulletin as a Serializable object: title, content, author, creation date, importance
 * flag and attachments. Attachments arrive as a list of raw maps in resources and are converted
 * into ResourceModel objects the first time they are requested. notifyChange tells local broadcast
 * receivers listening for DATA_CHANGED_ACTION that bulletin data changed.
 */
package com.quaviro.sled.model;

import android.content.Intent;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.db.ModelHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BulletinModel implements Serializable {
    private static final long serialVersionUID = 1354412879404487392L;

    public static final String DATA_CHANGED_ACTION = "bingo.action.bullection.data_changed";
    protected String bulletinId;
    protected String groupId;
    protected Date createdDate;
    protected String title;
    protected String content;
    protected String createdBy;
    protected boolean isImportant;
    protected String createdName;
    protected ArrayList<Map<String, Object>> resources;
    protected List<ResourceModel> resourceList;

    /**
     * Sends a bare Intent with no extras, so receivers learn only that something changed and must
     * reload for details.
     */
    public static void notifyChange() {
        BaseApplication.Instance.sendLocalBroadcast(new Intent(DATA_CHANGED_ACTION));
    }

    /**
     * Converts resources through ModelHelper.mapListToList the first time and caches the outcome.
     * A failed conversion is printed and, like a null result, replaced by an empty list. Because
     * the cached list is kept, a later setResources does not change what this returns, and a
     * failure is not retried.
     */
    public List<ResourceModel> getResourceList() {
        if(resourceList == null) {
            try {
                resourceList = ModelHelper.mapListToList(resources, ResourceModel.class);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if(resourceList == null)
            resourceList = new ArrayList<ResourceModel>();
        return resourceList;
    }

    public String getBulletinId() {
        return bulletinId;
    }

    public void setBulletinId(String bulletinId) {
        this.bulletinId = bulletinId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public ArrayList<Map<String, Object>> getResources() {
        return resources;
    }

    public String getCreatedName() {
        return createdName;
    }

    public void setCreatedName(String createdName) {
        this.createdName = createdName;
    }

    public void setResources(ArrayList<Map<String, Object>> resources) {
        this.resources = resources;
    }

    /**
     * Reads and writes the isImportant field under the name importance.
     */
    public boolean isImportance() {
        return isImportant;
    }

    public void setImportance(boolean importance) {
        isImportant = importance;
    }
}
