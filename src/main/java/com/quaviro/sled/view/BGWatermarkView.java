/*
 * Draws repeated text across itself through a WatermarkPainter set up with faint black text and
 * wide spacing. The text is the signed-in user's name and id, read again when the view becomes
 * visible or when refreshTexts is called. Scroll offsets reach the painter directly through
 * scroll_XY, or summed from a RecyclerView's scroll events, so the pattern moves with the content.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.WatermarkPainter;

/**
 * A see-through layer over chat, blog and web content that repeats the signed-in user's name
 * and id as a slanted watermark; it moves with the content it is attached to.
 */
public class BGWatermarkView extends View {

    protected WatermarkPainter painter = new WatermarkPainter();
    protected int scrollX, scrollY;

    public BGWatermarkView(Context context) {
        super(context);
        initialize();
    }

    public BGWatermarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        // Makes sure onDraw runs; the view takes no clicks or focus, so taps go to the content.
        setWillNotDraw(false);
        setClickable(false);
        setFocusable(false);
        // ARGB color with alpha 0x1A, about 10% opacity.
        painter.setTextColor(0x1A000000);
        painter.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        painter.setMarginHorizontal(dp(160));
        painter.setMarginVertical(dp(100));
        refreshTexts();
    }

    protected int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /** Reads the signed-in user's name and id again. */
    public void refreshTexts() {
        String name = null, id = null;
        // Any failure reading the sign-in data is ignored, keeping whatever was read so far.
        try {
            if(ModuleApiManager.getAuthApi() != null && ModuleApiManager.getAuthApi().isLogin()) {
                id = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
                if(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel() != null)
                    name = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName();
            }
        } catch (Exception ignored) {
        }
        if(name == null && id == null) {
            painter.setTexts();
        } else {
            // Name and id are joined by a space, e.g. name "abc" and id "42" give "abc 42". With
            // only an id, the text starts with a space; with neither, no text is set.
            painter.setTexts((name == null ? "" : name) + (id == null ? "" : " " + id));
        }
        invalidate();
    }

    public void setTexts(String... texts) {
        painter.setTexts(texts);
        invalidate();
    }

    public void scroll_XY(int x, int y) {
        scrollX = x;
        scrollY = y;
        painter.scroll_XY(x, y);
        invalidate();
    }

    /** Follows the list's scrolling. */
    public void attachRecyclerView(RecyclerView recyclerView) {
        if(recyclerView == null)
            return;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Scroll deltas are added to the stored offsets, so the offsets total the scroll
                // since attaching.
                scroll_XY(scrollX + dx, scrollY + dy);
            }
        });
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Re-reads on becoming visible, so a change of signed-in user shows.
        if(visibility == VISIBLE)
            refreshTexts();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Save and restore keep any canvas changes made by the painter from reaching later
        // drawing.
        canvas.save();
        painter.draw(canvas);
        canvas.restore();
    }
}
