/*
 * Carries a network disk share sent in a chat as JSON, matching the fields of a collected disk
 * share. Parsing and writing go through the @Expose-aware Gson under the exact names the
 * annotations give. The summary is a fixed bracketed prefix plus the share name.
 */
package com.quaviro.sled.model.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.extension.GsonFactory;
import com.google.gson.extension.GsonFill;
import com.quaviro.sled.model.DMessageModel;

/**
 * A network disk share sent in a chat: the share link and what it holds.
 */
public class NewDiskShareMessageContent extends MessageContent {
    @Expose
    @SerializedName("shareId")
    protected String shareId;
    @Expose
    @SerializedName("shareName")
    protected String shareName;
    @Expose
    @SerializedName("shareHref")
    protected String shareHref;
    @Expose
    @SerializedName("baseUrl")
    protected String baseUrl;
    /**
     * The access password travels inside the message JSON alongside the link.
     */
    @Expose
    @SerializedName("password")
    protected String password;
    /**
     * A boxed Long, unlike the primitive size of the collected disk share. An absent size
     * therefore stays null, and copying it into a long needs a null check, because unboxing null
     * throws NullPointerException.
     */
    @Expose
    @SerializedName("size")
    protected Long size;
    @Expose
    @SerializedName("type")
    protected String type;

    public NewDiskShareMessageContent() {}

    public NewDiskShareMessageContent(DMessageModel msgEntity)
    {
        super(msgEntity);
    }

    @Override
    public void parseContentString(String content)
    {
        // Fills this instance in place; only the @Expose fields are read.
        GsonFill.fill(GsonFactory.createGsonBuilderWithExpose(), content, this);
    }

    @Override
    public String toContentString()
    {
        // Writes the seven exposed fields; Gson leaves out null fields unless it is configured to
        // serialise nulls.
        return GsonFactory.getExposeGson().toJson(this);
    }

    @Override
    public String getBrief()
    {
        // A missing share name leaves only the prefix, so the summary is never null.
        return "[网盘文件] " + (shareName == null ? "" : shareName);
    }

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public String getShareHref() {
        return shareHref;
    }

    public void setShareHref(String shareHref) {
        this.shareHref = shareHref;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
