/*
 * Carries an app message of common kind 1 as JSON. parseContentString fills the fields from the
 * stored text, and toContentString writes them back; both go through Gson set up to honour
 * @Expose. Only the @Expose fields take part, under the JSON names their annotations give, such as
 * action_param for actionParams.
 */
package com.quaviro.sled.model.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.extension.GsonFactory;
import com.google.gson.extension.GsonFill;
import com.quaviro.sled.model.DMessageModel;

/**
 * An app message of the common kind 1: a title, a short text, a description, an icon and the action a tap starts.
 */
public class Common1MessageContent extends MessageContent {
    @Expose
    @SerializedName("title")
    protected String title;
    @Expose
    @SerializedName("brief")
    protected String brief;
    @Expose
    @SerializedName("desc")
    protected String desc;
    @Expose
    @SerializedName("icon")
    protected String icon;
    @Expose
    @SerializedName("action_param")
    protected String actionParams;

    /**
     * The no-argument constructor leaves every field null until parseContentString or the setters
     * run.
     */
    public Common1MessageContent() {}

    public Common1MessageContent(DMessageModel msgEntity)
    {
        super(msgEntity);
    }

    @Override
    public void parseContentString(String content)
    {
        // Fills this instance in place from the JSON text, using a builder that considers only the
        // @Expose fields.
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
        // Falls back to the title when no brief is set, so a message with only a title still has a
        // summary; with both null the result is null.
        return brief != null ? brief : title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getActionParams() {
        return actionParams;
    }

    public void setActionParams(String actionParams) {
        this.actionParams = actionParams;
    }

}
