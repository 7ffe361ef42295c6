/*
 * Carries a shared link or app page as JSON. The @Expose-aware Gson fills the title (msgName),
 * text, brief, address, icon and action parameters, and writes them back under those JSON names.
 * The summary is a fixed bracketed prefix and the brief, falling back to the title.
 */
package com.quaviro.sled.model.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.extension.GsonFactory;
import com.google.gson.extension.GsonFill;
import com.quaviro.sled.model.DMessageModel;

/**
 * A shared link (or app page): its title, text, icon and url or action.
 */
public class ShareMessageContent extends MessageContent {
    @Expose
    @SerializedName("msgName")
    protected String msgName;
    @Expose
    @SerializedName("msgContent")
    protected String msgContent;
    @Expose
    @SerializedName("brief")
    protected String brief;
    @Expose
    @SerializedName("url")
    protected String url;
    @Expose
    @SerializedName("iconPath")
    protected String iconPath;
    /**
     * Read and written under action_param, the same JSON key the common kind-1 message uses.
     */
    @Expose
    @SerializedName("action_param")
    protected String actionParam;

    public ShareMessageContent() {}

    public ShareMessageContent(DMessageModel msgEntity)
    {
        super(msgEntity);
    }

    @Override
    public void parseContentString(String content)
    {
        GsonFill.fill(GsonFactory.createGsonBuilderWithExpose(), content, this);
    }

    @Override
    public String toContentString()
    {
        return GsonFactory.getExposeGson().toJson(this);
    }

    @Override
    public String getBrief()
    {
        // The brief wins over msgName; with both null the summary is just the prefix. For example,
        // a null brief and msgName "Plan" give the prefix followed by Plan.
        return "[分享] " + (brief != null ? brief : (msgName != null ? msgName : ""));
    }

    public String getMsgName() {
        return msgName;
    }

    public void setMsgName(String msgName) {
        this.msgName = msgName;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    /**
     * No getter returns the raw brief; getBrief returns the prefixed summary instead.
     */
    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getActionParam() {
        return actionParam;
    }

    public void setActionParam(String actionParam) {
        this.actionParam = actionParam;
    }

}
