/*
 * Carries one entry of the unified to-do list as a serializable bean; nothing here loads, stores
 * or checks it, so callers fill every field through the setters.
 */
package com.quaviro.sled.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A to-do (or to-read) item of the unified to-do list.
 */
public class UnityTodoModel implements Serializable {
    protected String id;

    protected String title;

    protected String url;

    protected String source;

    protected String creatorName;

    protected Date createdTime;

    /**
     * No setter checks its argument: degree and status take any int, and the object fields keep a
     * null as given.
     */
    protected int degree;

    protected int status;

    /**
     * Exposed through isQuickDeal and setQuickDeal, but the field itself keeps the is prefix, so a
     * mapper that works on fields sees the name isQuickDeal.
     */
    protected boolean isQuickDeal;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isQuickDeal() {
        return isQuickDeal;
    }

    public void setQuickDeal(boolean isQuickDeal) {
        this.isQuickDeal = isQuickDeal;
    }

}
