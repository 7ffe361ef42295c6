package com.quaviro.message.view.viewholder;

import android.content.Context;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.FrameLayout;

/**
 * Remembers the height its content reached under a cache id (for example a message id), so a
 * recycled row whose web content is still loading takes the height it had before instead of
 * collapsing and jumping.
 */
public class SizeCacheLayout extends FrameLayout {
    protected static final LruCache<String, Integer> heightCache = new LruCache<>(500);

    protected String cacheId;

    public SizeCacheLayout(Context context) {
        super(context);
    }

    public SizeCacheLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCacheId(String cacheId) {
        if (cacheId != null && cacheId.equals(this.cacheId)) return;
        this.cacheId = cacheId;
        requestLayout();
    }

    public String getCacheId() {
        return cacheId;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (cacheId == null) return;
        int measured = getMeasuredHeight();
        Integer cached = heightCache.get(cacheId);
        if (cached != null && cached > measured && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            setMeasuredDimension(getMeasuredWidth(), cached);
        } else if (measured > 0) {
            heightCache.put(cacheId, measured);
        }
    }
}
