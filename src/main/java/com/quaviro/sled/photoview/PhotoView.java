/*
 * Shows an image through three matrices: baseMatrix fits the picture into the view and centres it,
 * suppMatrix holds the user's zoom and pan, and drawMatrix is base followed by supp. A new image
 * or a size change goes through resetMatrix, which rebuilds baseMatrix, clears suppMatrix and
 * calls applyMatrix. Touches feed a scale detector and a gesture detector, which change suppMatrix
 * through zoomBy or a translate, and applyMatrix then centres or clamps the picture against the
 * view edges. getScale reads suppMatrix, so 1 means fitted.
 */
package com.quaviro.sled.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.shizhefei.view.largeimage.factory.BitmapDecoderFactory;

/**
 * A zoomable image: pinch or double-tap to zoom (1x-4x), drag to pan. The picture is fitted to
 * the view and centred. Large files come in through {@link #setImage(BitmapDecoderFactory)},
 * decoded with a sample size that fits the screen.
 */
public class PhotoView extends ImageView {

    /**
     * Upper bound for suppMatrix scale, relative to the fitted size; zoomBy clamps between 1 and
     * this value.
     */
    public static final float MAX_SCALE = 4f;

    /**
     * Maps the drawable into the view with aspect ratio kept and centred; set only in resetMatrix.
     */
    protected final Matrix baseMatrix = new Matrix();
    /**
     * The user's zoom and pan on top of the fit; getScale reads its X scale, and applyMatrix adds
     * its edge correction here.
     */
    protected final Matrix suppMatrix = new Matrix();
    /**
     * Result handed to setImageMatrix; rebuilt from the other two on each applyMatrix.
     */
    protected final Matrix drawMatrix = new Matrix();
    protected ScaleGestureDetector scaleDetector;
    protected GestureDetector gestureDetector;
    protected boolean landscape;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ImageView applies the image matrix only with ScaleType.MATRIX.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The per-event factor is applied around the pinch focus, so the point between the
                // fingers stays in place.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Panning works only while zoomed; at 1x the drag is consumed and nothing moves.
                if(getScale() > 1f) {
                    // GestureDetector reports distance as previous minus current position, so
                    // negating it moves the picture with the finger.
                    suppMatrix.postTranslate(-dx, -dy);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between zoom levels: above 1.5 it returns to 1, otherwise it goes to
                // 2.5; for example, at 1 the factor is 2.5, and at 3 it is 1/3.
                float target = getScale() > 1.5f ? 1f : 2.5f;
                zoomBy(target / getScale(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once no second tap follows, so the first tap of a double tap does not
                // click.
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    /** Allows the picture to be shown with its long side across the screen. */
    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public boolean isLandscape() {
        return landscape;
    }

    /** Decodes the image of the factory to about the view's size and shows it. */
    public void setImage(BitmapDecoderFactory factory) {
        Bitmap bitmap = null;
        BitmapRegionDecoder decoder = null;
        try {
            decoder = factory.made();
            int w = decoder.getWidth(), h = decoder.getHeight();
            // The larger of view and screen size is used, because before layout getWidth() is 0.
            int maxW = Math.max(getWidth(), getResources().getDisplayMetrics().widthPixels);
            int maxH = Math.max(getHeight(), getResources().getDisplayMetrics().heightPixels);
            int sample = 1;
            // Halves until both halved sides drop below twice the bound; for example w = 8000,
            // maxW = 1080: 4000 >= 2160 gives sample 2, then 2000 < 2160 stops (if h also passes),
            // and the bitmap is 4000 wide.
            while(w / (sample * 2) >= maxW * 2 || h / (sample * 2) >= maxH * 2)
                sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            // Decodes the whole image, only downsampled by the sample size.
            bitmap = decoder.decodeRegion(new Rect(0, 0, w, h), options);
        } catch (Throwable e) {
            // Any failure, OutOfMemoryError included, leaves bitmap null, so setImageBitmap(null)
            // clears the view.
            e.printStackTrace();
        } finally {
            // Recycled in finally, on success or failure, once decoding is done.
            if(decoder != null) decoder.recycle();
        }
        setImageBitmap(bitmap);
    }

    public float getScale() {
        float[] v = new float[9];
        suppMatrix.getValues(v);
        // Only the X scale is read, because zoomBy always scales both axes equally and translation
        // does not change this value.
        return v[Matrix.MSCALE_X];
    }

    protected void zoomBy(float factor, float fx, float fy) {
        float scale = getScale();
        // Clamps the resulting scale; for example, scale 3.5 times factor 1.5 gives 5.25, capped
        // to 4, so postScale uses 4 / 3.5.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        suppMatrix.postScale(target / scale, target / scale, fx, fy);
        applyMatrix();
    }

    protected void applyMatrix() {
        // Base first and then supp, so zoom and pan work in view coordinates on the fitted
        // picture.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        Drawable d = getDrawable();
        if(d != null) {
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = 0, dy = 0;
            int vw = getWidth(), vh = getHeight();
            // A side no larger than the view is centred; for example, vw = 1000, width 600, left
            // 100 gives dx = 200 - 100 = 100. A larger side is pulled in so that no gap shows at
            // either edge.
            if(rect.width() <= vw) dx = (vw - rect.width()) / 2 - rect.left;
            else if(rect.left > 0) dx = -rect.left;
            else if(rect.right < vw) dx = vw - rect.right;
            if(rect.height() <= vh) dy = (vh - rect.height()) / 2 - rect.top;
            else if(rect.top > 0) dy = -rect.top;
            else if(rect.bottom < vh) dy = vh - rect.bottom;
            // The correction goes into suppMatrix, so the next gesture starts from the corrected
            // position, and drawMatrix is then rebuilt with it.
            suppMatrix.postTranslate(dx, dy);
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
        }
        setImageMatrix(drawMatrix);
    }

    protected void resetMatrix() {
        if(baseMatrix == null) return; // called from the super constructor before fields are set
        baseMatrix.reset();
        suppMatrix.reset();
        Drawable d = getDrawable();
        // Without a drawable or with a zero size, baseMatrix stays identity, which avoids dividing
        // by zero in setRectToRect.
        if(d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, getWidth(), getHeight());
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        // Applied even without a drawable, so the image matrix is still set to the cleared state.
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image always starts fitted, at scale 1.
        resetMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change refits the picture and drops any zoom.
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if(getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
        // Every event is consumed, so the detectors see the whole gesture.
        return true;
    }
}
