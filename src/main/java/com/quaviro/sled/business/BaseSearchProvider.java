package com.quaviro.sled.business;

import java.util.List;

/**
 * Loads a search or list result page by page: each loadData call gives the next page, and an
 * empty page (or isCompleted) means there is nothing more.
 */
public abstract class BaseSearchProvider {
    protected int pageSize = 10;
    protected boolean completed;

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * The next page; runs on a worker thread.
     */
    public abstract List<Object> loadData() throws Exception;
}
