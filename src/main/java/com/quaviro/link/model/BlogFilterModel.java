/*
 * Plain mutable holder of one blog-list filter; the keyword and both dates start null.
 */
package com.quaviro.link.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Filter of a blog list: keyword, created-time range and source category.
 */
public class BlogFilterModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String keyword;
    protected Date startTime;
    protected Date endTime;
    /**
     * Starts at ALL, so a new filter does not narrow by source. Because equality compares only
     * entityName, any category whose entityName is the empty string counts as equal to ALL.
     */
    protected BlogProjectCategoryModel projectCategoryModel = BlogProjectCategoryModel.ALL;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public BlogProjectCategoryModel getProjectCategoryModel() {
        return projectCategoryModel;
    }

    public void setProjectCategoryModel(BlogProjectCategoryModel projectCategoryModel) {
        this.projectCategoryModel = projectCategoryModel;
    }
}
