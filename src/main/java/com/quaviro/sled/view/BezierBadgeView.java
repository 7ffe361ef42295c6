/*
 * Lets a finger drag an unread badge across a full-screen overlay and decides on release whether
 * the badge was pulled off. attach puts a touch listener on the badge. ACTION_DOWN copies the
 * badge into a bitmap and records its centre, ACTION_MOVE tracks the finger, and ACTION_UP or
 * ACTION_CANCEL ends the drag and tells the listener. Every position is stored in this overlay's
 * own coordinates, and onDraw reads those shared fields to paint the shrinking origin circle, the
 * band and the copy. Drawing happens in this view and not in the badge.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A see-through layer over the whole screen that lets unread badges be dragged away. While a
 * badge attached with {@link #attach} is dragged, a copy follows the finger, tied to its origin
 * by a stretching band; released far enough away it is cleared (onComplete), otherwise it snaps
 * back (onCancel).
 */
public class BezierBadgeView extends View {

    public interface Listener {
        void onStart();

        void onComplete();

        void onCancel();
    }

    /**
     * A single paint is shared by the circle and the band, so both take badgeColor.
     */
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reset and refilled on each draw instead of being created anew.
     */
    protected final Path path = new Path();
    protected Bitmap badgeBitmap;
    /**
     * The badge centre and the finger position, both in this overlay's coordinates rather than
     * screen coordinates.
     */
    protected float originX, originY, touchX, touchY;
    protected float originRadius;
    protected boolean dragging;
    /**
     * Set once a move goes past maxDistance and cleared only by the next ACTION_DOWN, so the band
     * stays gone even if the finger comes back within range.
     */
    protected boolean broken;
    protected int badgeColor = 0xFFFF3B30;

    public BezierBadgeView(Context context) {
        super(context);
        initialize();
    }

    public BezierBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setClickable(false);
        setFocusable(false);
        paint.setColor(badgeColor);
    }

    /**
     * 80 dp in pixels; at density 2 that is 160 px. The break during moves and the completion on
     * release both compare against this value.
     */
    protected float maxDistance() {
        return 80 * getResources().getDisplayMetrics().density;
    }

    /** Lets the badge view be dragged off; the listener hears the outcome. */
    public void attach(final View badge, final Listener listener) {
        badge.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The overlay's screen position is read again on every event, so raw screen
                // coordinates can always be shifted into its frame.
                int[] self = new int[2];
                getLocationOnScreen(self);
                switch(event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Declining the DOWN event for a hidden or unmeasured badge means no drag
                        // starts and the listener is never called.
                        if(v.getVisibility() != VISIBLE || v.getWidth() == 0)
                            return false;
                        int[] loc = new int[2];
                        v.getLocationOnScreen(loc);
                        // Badge screen position minus overlay screen position, plus half the badge
                        // size, gives the badge centre inside the overlay.
                        originX = loc[0] - self[0] + v.getWidth() / 2f;
                        originY = loc[1] - self[1] + v.getHeight() / 2f;
                        originRadius = Math.min(v.getWidth(), v.getHeight()) / 2f;
                        // The snapshot lets a copy follow the finger while the real badge stays in
                        // its layout.
                        badgeBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                        v.draw(new Canvas(badgeBitmap));
                        touchX = event.getRawX() - self[0];
                        touchY = event.getRawY() - self[1];
                        dragging = true;
                        broken = false;
                        // Stops a scrolling parent from taking the gesture over once the finger
                        // starts to move.
                        if(v.getParent() != null)
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        if(listener != null)
                            listener.onStart();
                        invalidate();
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE:
                        touchX = event.getRawX() - self[0];
                        touchY = event.getRawY() - self[1];
                        if(distance() > maxDistance())
                            broken = true;
                        invalidate();
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Only the distance at ACTION_UP decides the outcome, and broken is not
                        // read here. A band that broke and was brought back within range therefore
                        // ends in onCancel, and a cancel always counts as a snap-back.
                        boolean complete = event.getActionMasked() == MotionEvent.ACTION_UP && distance() > maxDistance();
                        dragging = false;
                        badgeBitmap = null;
                        invalidate();
                        if(listener != null) {
                            if(complete)
                                listener.onComplete();
                            else
                                listener.onCancel();
                        }
                        return true;
                    }
                    default:
                        // Other actions, such as a second pointer, are not consumed.
                        return false;
                }
            }
        });
    }

    protected float distance() {
        return (float) Math.hypot(touchX - originX, touchY - originY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(!dragging)
            return;
        float d = distance();
        // The band is drawn only while unbroken and while the finger is off the centre; d > 0 also
        // guards the divisions below.
        if(!broken && d > 0) {
            // The radius shrinks linearly with distance but never below a quarter of the badge
            // radius. Example: radius 20 and maxDistance 160 give 10 at d 80, and 5 at d 150,
            // where the linear value would be 1.25.
            float r = Math.max(originRadius * (1 - d / maxDistance()), originRadius / 4);
            canvas.drawCircle(originX, originY, r, paint);
            // (nx, ny) is the unit vector perpendicular to the line from origin to finger;
            // offsetting both ends along it gives the two sides of the band.
            float nx = -(touchY - originY) / d, ny = (touchX - originX) / d;
            float cx = (originX + touchX) / 2, cy = (originY + touchY) / 2;
            float tr = originRadius;
            path.reset();
            path.moveTo(originX + nx * r, originY + ny * r);
            // Both sides curve through the midpoint, so the band pinches in the middle and is as
            // wide as the full badge radius at the finger end.
            path.quadTo(cx, cy, touchX + nx * tr, touchY + ny * tr);
            path.lineTo(touchX - nx * tr, touchY - ny * tr);
            path.quadTo(cx, cy, originX - nx * r, originY - ny * r);
            path.close();
            canvas.drawPath(path, paint);
        }
        // Drawn last and centred under the finger, so the copy covers the band's end.
        if(badgeBitmap != null)
            canvas.drawBitmap(badgeBitmap, touchX - badgeBitmap.getWidth() / 2f, touchY - badgeBitmap.getHeight() / 2f, null);
    }
}
