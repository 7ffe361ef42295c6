package com.quaviro.link.model;

import java.io.Serializable;

/**
 * Source category of blogs (the module that posted them, e.g. a project type). ALL means no
 * category filter.
 */
public class BlogProjectCategoryModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final BlogProjectCategoryModel ALL = new BlogProjectCategoryModel("", "");

    protected String entityName;
    protected String name;

    public BlogProjectCategoryModel() {
    }

    public BlogProjectCategoryModel(String entityName, String name) {
        this.entityName = entityName;
        this.name = name;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Categories are the same when they name the same module.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BlogProjectCategoryModel)) return false;
        String other = ((BlogProjectCategoryModel) o).entityName;
        return entityName == null ? other == null : entityName.equals(other);
    }

    @Override
    public int hashCode() {
        return entityName == null ? 0 : entityName.hashCode();
    }
}
