package com.quaviro.sled.db;

import com.raizlabs.android.dbflow.sql.language.Where;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a DBFlow query page by page (LIMIT/OFFSET), like ModelPager does for ActiveAndroid. A page
 * shorter than the page size marks the pager completed.
 */
public class DModelPager<T> {
    protected final Where<T> query;
    protected int offset = 0;
    protected int pageSize = 25;
    protected boolean isCompleted;
    protected volatile boolean isLoading;
    protected volatile boolean isCancel;

    public DModelPager(Where<T> query) {
        this.query = query;
    }

    /** The number of rows the query gives. */
    public static long queryCount(Where<?> query) {
        return query.count();
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    /** The page being loaded is dropped: that load() returns null. */
    public void cancel() {
        if (isLoading)
            isCancel = true;
    }

    public synchronized List<T> load() {
        if (isCompleted)
            return new ArrayList<>();
        isCancel = false;
        isLoading = true;
        List<T> items;
        try {
            items = query.limit(pageSize).offset(offset).queryList();
        } finally {
            isLoading = false;
        }
        if (isCancel) {
            isCancel = false;
            return null;
        }
        if (items.size() < pageSize)
            isCompleted = true;
        offset += items.size();
        return items;
    }

    public void reset() {
        offset = 0;
        isCompleted = false;
    }
}
