/* Stand-in for the maker's universal-image-loader extension (not served): shows a user photo cropped to fill
 * the view (centre crop) with rounded corners of cornerRadiusPixels. */
package com.nostra13.universalimageloader.extension;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class UserPhotoAutoFillBitmapDisplayer implements BitmapDisplayer {
    protected final int cornerRadiusPixels;

    public UserPhotoAutoFillBitmapDisplayer(int cornerRadiusPixels) {
        this.cornerRadiusPixels = cornerRadiusPixels;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        int width = imageAware.getWidth() > 0 ? imageAware.getWidth() : bitmap.getWidth();
        int height = imageAware.getHeight() > 0 ? imageAware.getHeight() : bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadiusPixels, cornerRadiusPixels, paint);

        if (imageAware.getWrappedView() instanceof ImageView)
            ((ImageView) imageAware.getWrappedView()).setScaleType(ImageView.ScaleType.FIT_XY);
        imageAware.setImageBitmap(output);
    }
}
