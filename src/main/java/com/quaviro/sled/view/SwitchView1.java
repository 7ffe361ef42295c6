/*
 * A switch drawn entirely in onDraw from the checked flag. The tap listener installed in
 * initialize toggles the state and notifies the listener. The public setChecked changes the state
 * silently. Both paths go through setChecked(boolean, boolean), which ignores unchanged values and
 * requests a redraw.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a rounded track with a round thumb; a tap toggles it and tells the listener.
 */
public class SwitchView1 extends View {

    public interface OnCheckedChangedListener {
        void onChanged(View sender, boolean isChecked);
    }

    protected boolean checked;
    protected OnCheckedChangedListener listener;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final RectF rect = new RectF();

    public SwitchView1(Context context) {
        super(context);
        initialize();
    }

    public SwitchView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setClickable(true);
        // A View keeps only one click listener, so calling setOnClickListener on this switch from
        // outside replaces this toggle.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!checked, true);
            }
        });
    }

    public boolean isChecked() {
        return checked;
    }

    /** Sets the state without telling the listener. */
    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }

    protected void setChecked(boolean checked, boolean notify) {
        // Setting the current value does nothing: no redraw and no callback, so the listener only
        // hears real changes.
        if(this.checked == checked)
            return;
        this.checked = checked;
        invalidate();
        if(notify && listener != null)
            listener.onChanged(this, checked);
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        // Prefers 51 x 31 dp (102 x 62 px at density 2); resolveSize lets an exact or smaller
        // parent size win.
        setMeasuredDimension(resolveSize((int) (51 * d), widthMeasureSpec), resolveSize((int) (31 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // A radius of half the height makes both track ends fully round and gives the thumb the
        // track's full height.
        float r = h / 2f;
        rect.set(0, 0, w, h);
        paint.setColor(checked ? 0xFF4CD964 : 0xFFE5E5E5);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(0xFFFFFFFF);
        // The thumb sits flush left when off and flush right when on, and jumps between the two
        // with no animation.
        float cx = checked ? w - r : r;
        // Shrinking the radius by 2 dp leaves a ring of track colour around the thumb; at density
        // 2 with h = 62 the radius is 31 - 4 = 27 px.
        canvas.drawCircle(cx, r, r - 2 * getResources().getDisplayMetrics().density, paint);
    }
}
