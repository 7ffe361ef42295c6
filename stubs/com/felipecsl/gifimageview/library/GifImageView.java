/* Stand-in for felipecsl's GifImageView (not served): plays GIF bytes through the served
 * pl.droidsonroids.gif GifDrawable. */
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import pl.droidsonroids.gif.GifDrawable;

public class GifImageView extends pl.droidsonroids.gif.GifImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Decodes the GIF; bytes that are not a GIF leave the view empty. */
    public void setBytes(byte[] bytes) {
        if(bytes == null) {
            setImageDrawable(null);
            return;
        }
        try {
            setImageDrawable(new GifDrawable(bytes));
        } catch (Exception e) {
            setImageDrawable(null);
        }
    }

    public void startAnimation() {
        Drawable d = getDrawable();
        if(d instanceof GifDrawable)
            ((GifDrawable) d).start();
    }

    public void stopAnimation() {
        Drawable d = getDrawable();
        if(d instanceof GifDrawable)
            ((GifDrawable) d).stop();
    }

    public boolean isAnimating() {
        Drawable d = getDrawable();
        return d instanceof GifDrawable && ((GifDrawable) d).isRunning();
    }
}
