/*
 * Carries the three result lists of one square search as a serializable bean; each list stays null
 * until its setter is called, and projects and topics share the BlogProjectTopicModel type.
 */
package com.quaviro.sled.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The results of a microblog square search: accounts, projects and topics.
 */
public class SquareSearchModel implements Serializable {
    protected List<BlogAccountModel> accountModel;

    /**
     * Has the same element type as topicModel, so only the field tells projects from topics.
     */
    protected List<BlogProjectTopicModel> projectModel;

    protected List<BlogProjectTopicModel> topicModel;

    public List<BlogAccountModel> getAccountModel() {
        return accountModel;
    }

    public void setAccountModel(List<BlogAccountModel> accountModel) {
        this.accountModel = accountModel;
    }

    public List<BlogProjectTopicModel> getProjectModel() {
        return projectModel;
    }

    public void setProjectModel(List<BlogProjectTopicModel> projectModel) {
        this.projectModel = projectModel;
    }

    public List<BlogProjectTopicModel> getTopicModel() {
        return topicModel;
    }

    public void setTopicModel(List<BlogProjectTopicModel> topicModel) {
        this.topicModel = topicModel;
    }

}
