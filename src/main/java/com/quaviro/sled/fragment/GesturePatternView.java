/*
 * Draws a 3x3 grid of dots inside a square as wide as the view and turns one touch stroke into a
 * pattern string. Touch events add each dot the finger reaches within a quarter cell of its
 * centre, at most once and in order. onDraw joins the chosen dots with lines and adds a trailing
 * line to the finger. When the finger lifts, the dot indexes are joined and passed to the
 * listener, and the caller then calls setError or clear. digest maps a pattern to the hex form
 * that callers store and compare.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 dots the user connects with one stroke (the gesture password). The finished pattern is
 * reported as the digits of the dots in order, e.g. "0125".
 */
public class GesturePatternView extends View {

    public interface OnPatternListener {
        void onPattern(String pattern);
    }

    /**
     * Dot indexes 0..8 in the order touched, row-major, so 4 is the centre. The contains() checks
     * keep each dot in the list at most once.
     */
    protected final List<Integer> selected = new ArrayList<Integer>();
    protected final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no finger is down, which suppresses the trailing line in onDraw.
     */
    protected float touchX = -1, touchY = -1;
    protected OnPatternListener listener;
    /**
     * Changes only the color. clear() resets it, and every new ACTION_DOWN calls clear().
     */
    protected boolean error;

    public GesturePatternView(Context context) {
        super(context);
        init();
    }

    public GesturePatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        dotPaint.setStyle(Paint.Style.FILL);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(8);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the last pattern as wrong (red) until the next touch.
     */
    public void setError(boolean error) {
        this.error = error;
        invalidate();
    }

    public void clear() {
        selected.clear();
        error = false;
        invalidate();
    }

    /**
     * The stored form of a pattern (SHA-256, hex).
     */
    public static String digest(String pattern) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(pattern.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, so a SHA-256
            // result is always 64 characters.
            for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // If hashing fails, the unhashed pattern is returned as it is.
            return pattern;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is forced to equal the width so the three cells are square. The height spec
        // is ignored.
        setMeasuredDimension(width, width);
    }

    protected float cell() {
        return getWidth() / 3f;
    }

    protected float cx(int index) {
        // The column is index % 3 and the row is index / 3. For example, on a 300 px view index 5
        // is column 2, row 1, with centre (250, 150).
        return cell() * (index % 3) + cell() / 2;
    }

    protected float cy(int index) {
        return cell() * (index / 3) + cell() / 2;
    }

    protected int hit(float x, float y) {
        // The hit radius is a quarter cell, so on a 300 px view a touch must land within 25 px of
        // a dot centre. The gaps between dots select nothing.
        float radius = cell() / 4;
        for (int i = 0; i < 9; i++) {
            float dx = x - cx(i), dy = y - cy(i);
            // Compares squared distances, so no square root is needed.
            if (dx * dx + dy * dy <= radius * radius) return i;
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Lines and chosen dots share one color: red while error is set, blue otherwise.
        int color = error ? 0xFFF43530 : 0xFF3A7BD5;
        linePaint.setColor(color);
        for (int i = 1; i < selected.size(); i++) {
            canvas.drawLine(cx(selected.get(i - 1)), cy(selected.get(i - 1)), cx(selected.get(i)), cy(selected.get(i)), linePaint);
        }
        // The line to the finger is drawn only while a touch is in progress and at least one dot
        // is chosen.
        if (!selected.isEmpty() && touchX >= 0) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(cx(last), cy(last), touchX, touchY, linePaint);
        }
        for (int i = 0; i < 9; i++) {
            dotPaint.setColor(selected.contains(i) ? color : 0xFFCCCCCC);
            // Chosen dots are drawn larger, with radius cell/7 against cell/9 for the others.
            canvas.drawCircle(cx(i), cy(i), cell() / (selected.contains(i) ? 7 : 9), dotPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // There is no break here. A new stroke first resets the previous pattern and error
                // state, then falls through so the first touch point can already pick a dot.
                clear();
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                touchY = event.getY();
                int index = hit(touchX, touchY);
                // A dot the finger only passes near is not added, so a stroke from 0 straight to 2
                // that misses 1's circle gives "02".
                if (index >= 0 && !selected.contains(index)) selected.add(index);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchX = touchY = -1;
                invalidate();
                // A cancelled gesture reports nothing. The selection stays on screen until the
                // next down or clear().
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !selected.isEmpty() && listener != null) {
                    StringBuilder sb = new StringBuilder();
                    // Each index is one digit, so dots 0, 1, 2, 5 give "0125".
                    for (int i : selected) sb.append(i);
                    listener.onPattern(sb.toString());
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
