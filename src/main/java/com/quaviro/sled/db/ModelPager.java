/*
 * Loads the rows of a query one page at a time, keeping the offset between calls. It marks itself
 * completed when a page comes back short or the running total reaches the row count. Each load
 * runs the query with limit and offset, hands the page to an optional listener, and fires a
 * completion listener when the end is detected.
 */
package com.quaviro.sled.db;

import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.quaviro.sled.util.Method;

import java.util.List;

public class ModelPager {
    protected From from;

    protected boolean isCheckCount = false;
    /**
     * Integer.MAX_VALUE marks a count not yet fetched; reset restores it so the next checked load
     * counts again.
     */
    protected int count = Integer.MAX_VALUE;

    protected int offset = 0;
    protected int pageSize = 25;
    protected boolean isCompleted;
    protected boolean isLoading;
    protected boolean isCancel;
    protected Method.Action1<List<? extends Model>> onLoadedListener;
    protected Method.Action onCompleteListener;

    public ModelPager(From from) {
        this.from = from;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void checkCount(boolean b) {
        isCheckCount = b;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void cancel() {
        isCancel = true;
    }

    public synchronized List<? extends Model> load() {
        return load(pageSize);
    }

    /**
     * With page size 25 and a count of 50, the second load returns 25 rows at offset 25, so the
     * total reaches 50 and the pager completes without querying an empty page. A cancel requested
     * before the page returns discards that page and returns null without moving the offset.
     */
    public synchronized List<? extends Model> load(int pageSize) {
        isLoading = true;
        if (isCheckCount && count == Integer.MAX_VALUE)
            count = from.count();
        List<? extends Model> items = getData(pageSize);
        if (isCancel) {
            isCancel = false;
            isLoading = false;
            return null;
        }
        if (onLoadedListener != null) {
            onLoadedListener.invoke(items);
        }
        int length = items.size();
        int total = offset + length;
        if (length < pageSize || total >= count) {
            isCompleted = true;
            if (onCompleteListener != null)
                onCompleteListener.invoke();
        }
        // The offset advances by the requested size, not by the number of rows returned.
        offset += pageSize;
        isLoading = false;
        return items;
    }

    protected List<? extends Model> getData(int pageSize) {
        return from.limit(pageSize).offset(offset).execute();
    }

    public void reset() {
        offset = 0;
        count = Integer.MAX_VALUE;
    }

    public void setOnLoadedListener(Method.Action1<List<? extends Model>> listener) {
        onLoadedListener = listener;
    }

    public void setOnCompleteListener(Method.Action listener) {
        onCompleteListener = listener;
    }
}
