package com.quaviro.sled.unitytodo;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import com.quaviro.sled.model.UnityTodoModel;
import com.quaviro.sled.view.LoaderView;

/**
 * Pull-to-refresh list of unified to-do items (to-do, to-read or done). Subclasses put a
 * UnityWrapListView child in it and page through the server with the lastTime cursor.
 */
public abstract class BaseUnityListView extends SwipeRefreshLayout implements SwipeRefreshLayout.OnRefreshListener {

    public interface TodoListViewListener {
        void onCountLoaded(int count);

        void onItemRemoved(UnityTodoModel todoModel);
    }

    /**
     * Paging cursor: created time (ms) of the last row received; null means first page.
     */
    protected Long lastTime;
    protected TodoListViewListener listener;
    protected UnityFilterModel mUnityFilterModel = new UnityFilterModel();

    public BaseUnityListView(Context context) {
        super(context);
    }

    public BaseUnityListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUnityFilterModel(UnityFilterModel unityFilterModel) {
        this.mUnityFilterModel = unityFilterModel == null ? new UnityFilterModel() : unityFilterModel;
    }

    public UnityFilterModel getUnityFilterModel() {
        return mUnityFilterModel;
    }

    public void setListener(TodoListViewListener listener) {
        this.listener = listener;
    }

    /**
     * Queues an item whose status is checked again on the next onResume.
     */
    public void addCheckStatusData(String id) {
    }

    public abstract void reloadData();

    public void onResume() {
    }

    protected UnityWrapListView findWrapListView() {
        View view = findViewWithTag(UnityWrapListView.class.toString());
        return view instanceof UnityWrapListView ? (UnityWrapListView) view : null;
    }

    protected void showContentView() {
        UnityWrapListView wrapListView = findWrapListView();
        if (wrapListView != null) {
            wrapListView.showContentView();
        }
    }

    /**
     * Shows the loader in its failed state in place of the list.
     */
    protected void showErrorView() {
        UnityWrapListView wrapListView = findWrapListView();
        if (wrapListView != null) {
            wrapListView.showLoaderView(LoaderView.Status.RELOAD);
        }
        setRefreshing(false);
    }

    /**
     * Shows the loader with a message (e.g. "no related content") in place of the list.
     */
    protected void showErrorView(String errorMsg) {
        UnityWrapListView wrapListView = findWrapListView();
        if (wrapListView != null) {
            wrapListView.showLoaderView(LoaderView.Status.EMPTY, errorMsg);
        }
        setRefreshing(false);
    }
}
