/*
 * Holds permission flags that Gson fills, for example in LoginInfo.setPermissionInfoString, from
 * JSON whose keys the annotations name.
 */
package com.quaviro.sled.authentication;

import com.google.gson.annotations.SerializedName;

public class PermissionInfo {
    @SerializedName("BlogTopicManager")
    protected boolean blogTopicManager;
    @SerializedName("CreateBlogTopic")
    protected boolean createBlogTopic;
    @SerializedName("DeleteBlog")
    protected boolean deleteBlog;
    @SerializedName("SetBlogLabel")
    protected boolean setBlogLabel;
    /**
     * Unlike the other flags, which default to false, this one defaults to true. Because the class
     * has a no-arg constructor, Gson runs the initializer, so JSON that lacks the key leaves it
     * true.
     */
    @SerializedName("ADDR_BOOK_VIEW_ORG_STRUCTURE")
    protected boolean canSeeOtherOrg = true;

    public PermissionInfo() {
    }

    public boolean isBlogTopicManager() {
        return this.blogTopicManager;
    }

    public void setBlogTopicManager(boolean blogTopicManager) {
        this.blogTopicManager = blogTopicManager;
    }

    public boolean isDeleteBlog() {
        return this.deleteBlog;
    }

    public void setDeleteBlog(boolean deleteBlog) {
        this.deleteBlog = deleteBlog;
    }

    public boolean isSetBlogLabel() {
        return this.setBlogLabel;
    }

    public void setSetBlogLabel(boolean setBlogLabel) {
        this.setBlogLabel = setBlogLabel;
    }

    public boolean isCreateBlogTopic() {
        return this.createBlogTopic;
    }

    public void setCreateBlogTopic(boolean createBlogTopic) {
        this.createBlogTopic = createBlogTopic;
    }

    public boolean isCanSeeOtherOrg() {
        return this.canSeeOtherOrg;
    }

    public void setCanSeeOtherOrg(boolean canSeeOtherOrg) {
        this.canSeeOtherOrg = canSeeOtherOrg;
    }
}
