package com.quaviro.sled.fragment;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

import io.reactivex.Observable;

/**
 * One category of the unified search (messages, contacts, ...). getObservable emits the category's
 * rows for the search value (a String row is shown as a section title).
 */
public interface ISearchAdapter {
    String getTitle();

    void setSearchValue(String searchValue);

    List<Object> getData();

    Observable<Object> getObservable(Activity activity, Handler handler);

    List<Object> getDataAtLast();

    int getItemViewType(Object obj);

    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    void onBindViewHolder(RecyclerView.ViewHolder holder, Object obj);
}
