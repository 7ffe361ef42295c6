/*
 * Holds two lists of BlogProjectTopicModel, projectModel and topicModel, as one Serializable
 * object. The public fields start as empty lists and can be read or replaced directly or through
 * the getters and setters. A setter may leave a list null.
 */
package com.quaviro.sled.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BlogSquareHomePageModel implements Serializable {

    public BlogSquareHomePageModel() {

    }

    public List<BlogProjectTopicModel> projectModel = new ArrayList<BlogProjectTopicModel>();
    public List<BlogProjectTopicModel> topicModel = new ArrayList<BlogProjectTopicModel>();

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
