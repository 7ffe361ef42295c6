/*
 * Serializable id-and-name pair for a label. The no-argument constructor leaves both fields null,
 * and the two-argument one sets both in a single step.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * A label (id and name).
 */
public class LabelModel implements Serializable {
    protected String id;

    protected String name;

    public LabelModel() {
    }

    public LabelModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
