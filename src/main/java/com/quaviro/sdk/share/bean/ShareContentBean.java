/*
 * Plain data holder for one piece of shared content; ShareUI hands it on to
 * Share.createSendIntent.
 */
package com.quaviro.sdk.share.bean;

import java.io.Serializable;

/**
 * What to share: type (ShareType: Text, ImageText, Webpage, File...), title, description, thumbnail
 * URL, the page to open (jumpUrl/targetUrl) and, for files, the local path.
 */
public class ShareContentBean implements Serializable {
    /**
     * ShareUI.share copies its type argument here only while this is null, so a type set
     * beforehand takes precedence.
     */
    private String type;
    /**
     * Also used as the title of the system chooser that ShareUI opens.
     */
    private String title;
    private String desc;
    private String thumbUrl;
    private String jumpUrl;
    private String targetUrl;
    /**
     * Only meaningful for file shares; text and page shares leave it null.
     */
    private String filePath;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    public void setJumpUrl(String jumpUrl) {
        this.jumpUrl = jumpUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
