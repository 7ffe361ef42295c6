package com.quaviro.sled.email.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * List whose rows can be reordered: press and hold a row, drag it and release over the row it
 * should take the place of; the DropListener then gets both positions and moves the data.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    protected DropListener dropListener;
    protected int dragFrom = INVALID_POSITION;
    protected View draggedView;

    public DragSortListView(Context context) {
        super(context);
        init();
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (dropListener == null) return false;
                dragFrom = position - getHeaderViewsCount();
                draggedView = view;
                view.setAlpha(0.5f);
                return true;
            }
        });
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragFrom != INVALID_POSITION) return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Scrolls while the finger is near the top or bottom edge.
                int edge = getHeight() / 8;
                if (ev.getY() < edge) smoothScrollBy(-edge / 2, 50);
                else if (ev.getY() > getHeight() - edge) smoothScrollBy(edge / 2, 50);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                int from = dragFrom;
                dragFrom = INVALID_POSITION;
                if (draggedView != null) {
                    draggedView.setAlpha(1f);
                    draggedView = null;
                }
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && to != INVALID_POSITION && dropListener != null) {
                    to -= getHeaderViewsCount();
                    int count = getCount() - getHeaderViewsCount() - getFooterViewsCount();
                    if (to >= 0 && to < count && from >= 0 && from < count) {
                        dropListener.drop(from, to);
                    }
                }
                return true;
        }
        return true;
    }
}
