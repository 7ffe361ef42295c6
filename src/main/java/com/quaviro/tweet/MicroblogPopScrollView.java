package com.quaviro.tweet;

import android.content.Context;
import android.widget.ScrollView;

/**
 * MicroblogPopView in a scroll view that shows at most maxVisibleCount rows at once (e.g. the
 * accounts a post can be sent from).
 */
public class MicroblogPopScrollView extends ScrollView {

    public interface ItemClickListener {
        void itemClick(int position);
    }

    protected MicroblogPopView popView;
    protected int maxVisibleCount;
    protected int itemCount;

    public MicroblogPopScrollView(Context context, int type, String[] items, int width, int maxVisibleCount, final ItemClickListener listener) {
        super(context);
        this.maxVisibleCount = maxVisibleCount;
        this.itemCount = items == null ? 0 : items.length;
        popView = new MicroblogPopView(context, type, items, width, new MicroblogPopView.ItemClickListener() {
            @Override
            public void itemClick(int position) {
                if (listener != null) {
                    listener.itemClick(position);
                }
            }
        });
        addView(popView);
    }

    /**
     * Height of the visible rows (all rows when there are no more than maxVisibleCount).
     */
    public int getViewHeight() {
        int height = popView.getViewHeight();
        if (itemCount > maxVisibleCount && itemCount > 0) {
            height = height * maxVisibleCount / itemCount;
        }
        return height;
    }
}
