/*
 * Serializable bean for one item of a complex message. It holds a title, content and image for
 * display, plus an actionType and actionParam that describe what a tap starts. Each getter returns
 * what its setter stored, with no further logic.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * An item of a complex (app) message, with the action a tap starts.
 */
public class MessageContentItemModel implements Serializable {
    /**
     * A primitive int, so an item that is never given a type reads as 0.
     */
    protected int actionType;

    protected String actionParam;

    protected String title;

    protected String content;

    protected String img;

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getActionParam() {
        return actionParam;
    }

    public void setActionParam(String actionParam) {
        this.actionParam = actionParam;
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

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

}
