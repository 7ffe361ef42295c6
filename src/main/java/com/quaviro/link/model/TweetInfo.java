/*
 * Holds a blog post being composed: the posting account, the visibility choice, pictures and
 * attachments, where a forward or comment comes from, and the mentioned accounts and labels. Gson
 * values pass through their setters as text, and each getter parses a new tree, so edits to a
 * returned tree last only if it is passed back to the setter. getResource keeps the resource list
 * in step with the picture paths. On each call it drops picture resources whose path has left
 * getTweetPics, and adds one for each new path whose file exists. The picture and resource lists
 * are copied on set and recreated when null; the topic, mention and label lists are stored as
 * given.
 */
package com.quaviro.link.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quaviro.sled.fragment.BlogSelectVisibleRangeFragment;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.BlogResourceModel;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A blog post being written (new post, forward or comment): text, pictures, attachments, scope
 * and source. Drafts keep it Java-serialized, so Gson trees are held as JSON strings.
 */
public class TweetInfo implements Serializable {
    /**
     * The fixed value lets drafts written before a compatible change to the fields still read
     * back, instead of failing on a computed version mismatch.
     */
    private static final long serialVersionUID = 1L;

    /** 0 forward, 1 comment, 2 new post. */
    public int editType = 2;

    protected String content;
    protected BlogAccountModel accountModel;
    protected String accountInstanceId;
    protected int accountType;

    /** 1 when the post is not public; privateType then says to whom it is shown. */
    protected int isPrivate;
    /** 0 group, 1 department, 2 private, 3 project, 4 public, 7 service account. */
    protected int privateType = 4;
    protected String privateGroup;
    protected String privateGroupName;
    protected String privateDepartment;
    protected String privateDepartmentName;
    protected String privateService;
    protected BlogProjectTopicModel projectModel;
    protected boolean enableAtProjectMembers;
    protected int blogScopeType = 1;
    protected String scopesJson;
    /**
     * Transient, so it is left out of a serialized draft and reads back as null; anything that
     * needs it after a load has to set it again.
     */
    protected transient BlogSelectVisibleRangeFragment.BlogSecuritiesManagers blogSecurity;

    /**
     * Java deserialization does not run these initializers, so a draft stored without one of these
     * fields leaves it null. getTweetPics and getResource replace null; the list getters further
     * down do not.
     */
    protected List<String> tweetPics = new ArrayList<String>();
    protected List<BlogResourceModel> resource = new ArrayList<BlogResourceModel>();
    protected String locationJson;

    protected int isForward;
    protected int isComment;
    protected String srcBlogId;
    protected String baseBlogId;
    protected BlogModelV1 srcBlog;
    protected String replyCommentBlogId;

    protected int blogFromType;
    protected String blogFromDisplay;
    protected String blogFrom;
    protected String sourceId;
    protected String sourceName;
    protected String sourceModule;
    protected String sourceLinkJson;
    protected String actionParams;

    protected List<String> publicTopic = new ArrayList<String>();
    protected List<String> atAccountIds = new ArrayList<String>();
    protected List<String> atAccountName = new ArrayList<String>();
    protected List<String> labelIds = new ArrayList<String>();

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public BlogAccountModel getAccountModel() {
        return accountModel;
    }

    public void setAccountModel(BlogAccountModel accountModel) {
        this.accountModel = accountModel;
    }

    /**
     * The posting account: the one set explicitly, else the chosen account model's id.
     */
    public String getAccountInstanceId() {
        // TextUtils.isEmpty treats null and "" alike. With accountInstanceId "" and a model whose
        // account id is "u1", the result is "u1". With neither set, the stored null or "" comes
        // back.
        if (TextUtils.isEmpty(accountInstanceId) && accountModel != null) {
            return accountModel.getAccountId();
        }
        return accountInstanceId;
    }

    public void setAccountInstanceId(String accountInstanceId) {
        this.accountInstanceId = accountInstanceId;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public int isPrivate() {
        return isPrivate;
    }

    public void setPrivate(int isPrivate) {
        this.isPrivate = isPrivate;
    }

    public int getPrivateType() {
        return privateType;
    }

    public void setPrivateType(int privateType) {
        this.privateType = privateType;
    }

    public String getPrivateGroup() {
        return privateGroup;
    }

    public void setPrivateGroup(String privateGroup) {
        this.privateGroup = privateGroup;
    }

    public String getPrivateGroupName() {
        return privateGroupName;
    }

    public void setPrivateGroupName(String privateGroupName) {
        this.privateGroupName = privateGroupName;
    }

    public String getPrivateDepartment() {
        return privateDepartment;
    }

    public void setPrivateDepartment(String privateDepartment) {
        this.privateDepartment = privateDepartment;
    }

    public String getPrivateDepartmentName() {
        return privateDepartmentName;
    }

    public void setPrivateDepartmentName(String privateDepartmentName) {
        this.privateDepartmentName = privateDepartmentName;
    }

    public String getPrivateService() {
        return privateService;
    }

    public void setPrivateService(String privateService) {
        this.privateService = privateService;
    }

    public BlogProjectTopicModel getProjectModel() {
        return projectModel;
    }

    public void setProjectModel(BlogProjectTopicModel projectModel) {
        this.projectModel = projectModel;
    }

    public boolean isEnableAtProjectMembers() {
        return enableAtProjectMembers;
    }

    public void setEnableAtProjectMembers(boolean enableAtProjectMembers) {
        this.enableAtProjectMembers = enableAtProjectMembers;
    }

    public int getBlogScopeType() {
        return blogScopeType;
    }

    public void setBlogScopeType(int blogScopeType) {
        this.blogScopeType = blogScopeType;
    }

    public JsonArray getScopes() {
        // Parses the stored text into a new array on every call, so edits to the result are lost
        // unless passed to setScopes; null when nothing was set.
        return scopesJson == null ? null : new Gson().fromJson(scopesJson, JsonArray.class);
    }

    public void setScopes(JsonArray scopes) {
        this.scopesJson = scopes == null ? null : scopes.toString();
    }

    public BlogSelectVisibleRangeFragment.BlogSecuritiesManagers getBlogSecurity() {
        return blogSecurity;
    }

    public void setBlogSecurity(BlogSelectVisibleRangeFragment.BlogSecuritiesManagers blogSecurity) {
        this.blogSecurity = blogSecurity;
    }

    public List<String> getTweetPics() {
        // Recreated when null, so callers and addTweetPic can use the list without a check.
        if (tweetPics == null) tweetPics = new ArrayList<String>();
        return tweetPics;
    }

    public void setTweetPics(List<String> tweetPics) {
        // Copies the given list, so later changes to the caller's list do not reach the post; null
        // becomes an empty list.
        this.tweetPics = tweetPics == null ? new ArrayList<String>() : new ArrayList<String>(tweetPics);
    }

    /**
     * Adds a picture path once.
     */
    public void addTweetPic(String path) {
        // Null and empty paths are ignored, as is a path already present, so each picture appears
        // once.
        if (TextUtils.isEmpty(path)) return;
        if (!getTweetPics().contains(path)) {
            // getTweetPics on the line above has already made the field non-null.
            tweetPics.add(path);
        }
    }

    public void clearTweetPics() {
        // The matching picture resources stay until the next getResource call drops them.
        getTweetPics().clear();
    }

    /**
     * The resources of the post. The pictures (getTweetPics) are among them as image resources of
     * their local files, marked to be uploaded to the file store when the post is sent; a picture
     * taken off the list leaves them too.
     */
    public List<BlogResourceModel> getResource() {
        if (resource == null) resource = new ArrayList<BlogResourceModel>();
        List<String> pictures = new ArrayList<String>();
        // Iterates over a copy because entries are removed from resource inside the loop; removing
        // from the list being iterated would throw ConcurrentModificationException.
        for (BlogResourceModel r : new ArrayList<BlogResourceModel>(resource)) {
            // Only image resources carrying exactly this extra-info string count as pictures.
            // Other resources, and images whose extra info differs by even one character, are left
            // as they are.
            if (PICTURE_SOURCE.equals(r.getExtraInfo()) && r.getResourceType() == BlogResourceModel.MICROBLOG_RESOURCE_TYPE_IMG) {
                // pictures gathers the paths that already have a resource, so the next loop adds
                // no second entry for them.
                if (getTweetPics().contains(r.getResourceLocal()))
                    pictures.add(r.getResourceLocal());
                else
                    resource.remove(r);
            }
        }
        for (String path : getTweetPics()) {
            // A covered path is skipped, and a path whose file no longer exists gets no resource.
            // For example, with pictures a and b, where a is covered and b's file is present, only
            // b is added; an old entry for a removed path c was dropped by the loop above.
            if (!pictures.contains(path) && new File(path).exists()) {
                BlogResourceModel picture = new BlogResourceModel();
                picture.setResourceType(BlogResourceModel.MICROBLOG_RESOURCE_TYPE_IMG);
                picture.setResourceLocal(path);
                // The file scheme on the local path makes the URL point at the file on the device.
                picture.setResourceUrl("file://" + path);
                picture.setExtraInfo(PICTURE_SOURCE);
                resource.add(picture);
            }
        }
        // Returns the live list, so changes made by the caller stay in the post and are seen by
        // the next call.
        return resource;
    }

    /** The extra info of a picture resource to upload (MicroblogTweetManager.checkInStorage). */
    protected static final String PICTURE_SOURCE = "{\"source\":\"storage\"}";

    public void setResource(List<BlogResourceModel> resource) {
        // Copies the list, with null becoming empty; picture entries in it are matched against
        // getTweetPics on the next getResource call.
        this.resource = resource == null ? new ArrayList<BlogResourceModel>() : new ArrayList<BlogResourceModel>(resource);
    }

    public JsonObject getLocation() {
        return locationJson == null ? null : new Gson().fromJson(locationJson, JsonObject.class);
    }

    public void setLocation(JsonObject location) {
        // Kept as text; each getLocation call parses a fresh object, as getScopes does.
        this.locationJson = location == null ? null : location.toString();
    }

    public int isForward() {
        return isForward;
    }

    public void setForward(int isForward) {
        this.isForward = isForward;
    }

    public int isComment() {
        return isComment;
    }

    public void setComment(int isComment) {
        this.isComment = isComment;
    }

    public String getSrcBlogId() {
        return srcBlogId;
    }

    public void setSrcBlogId(String srcBlogId) {
        this.srcBlogId = srcBlogId;
    }

    public String getBaseBlogId() {
        return baseBlogId;
    }

    public void setBaseBlogId(String baseBlogId) {
        this.baseBlogId = baseBlogId;
    }

    public BlogModelV1 getSrcBlog() {
        return srcBlog;
    }

    public void setSrcBlog(BlogModelV1 srcBlog) {
        this.srcBlog = srcBlog;
    }

    public String getReplyCommentBlogId() {
        return replyCommentBlogId;
    }

    public void setReplyCommentBlogId(String replyCommentBlogId) {
        this.replyCommentBlogId = replyCommentBlogId;
    }

    public int getBlogFromType() {
        return blogFromType;
    }

    public void setBlogFromType(int blogFromType) {
        this.blogFromType = blogFromType;
    }

    public String getBlogFromDisplay() {
        return blogFromDisplay;
    }

    public void setBlogFromDisplay(String blogFromDisplay) {
        this.blogFromDisplay = blogFromDisplay;
    }

    public String getBlogFrom() {
        return blogFrom;
    }

    public void setBlogFrom(String blogFrom) {
        this.blogFrom = blogFrom;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceModule() {
        return sourceModule;
    }

    public void setSourceModule(String sourceModule) {
        this.sourceModule = sourceModule;
    }

    public JsonObject getSourceLink() {
        return sourceLinkJson == null ? null : new Gson().fromJson(sourceLinkJson, JsonObject.class);
    }

    public void setSourceLink(JsonObject sourceLink) {
        // Kept as text and reparsed by every getSourceLink call.
        this.sourceLinkJson = sourceLink == null ? null : sourceLink.toString();
    }

    public String getActionParams() {
        return actionParams;
    }

    public void setActionParams(String actionParams) {
        this.actionParams = actionParams;
    }

    public List<String> getPublicTopic() {
        return publicTopic;
    }

    public void setPublicTopic(List<String> publicTopic) {
        // Stores the caller's list itself, not a copy, and may store null, unlike the picture and
        // resource setters.
        this.publicTopic = publicTopic;
    }

    public List<String> getAtAccountIds() {
        return atAccountIds;
    }

    public void setAtAccountIds(List<String> atAccountIds) {
        // Kept as given, like setPublicTopic.
        this.atAccountIds = atAccountIds;
    }

    public List<String> getAtAccountName() {
        return atAccountName;
    }

    public void setAtAccountName(List<String> atAccountName) {
        // Held apart from atAccountIds; no code here checks that the two lists match in length or
        // order.
        this.atAccountName = atAccountName;
    }

    public List<String> getLabelIds() {
        return labelIds;
    }

    public void setLabelIds(List<String> labelIds) {
        // Kept as given, like setPublicTopic.
        this.labelIds = labelIds;
    }
}
