/*
 * Builds one album row in code and fills it from a BucketModel: a 64dp square cover, the album
 * name and a grey item count. List adapters call getView to reuse a recycled row or make a new
 * one, then call setModel to bind it. The model is kept so the row can later report which album it
 * shows.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

/**
 * An album row of the image picker: cover, album name and item count.
 */
public class AlbumView extends LinearLayout {

    protected ImageView coverView;
    protected TextView nameView;
    protected TextView countView;
    protected BucketModel model;

    public AlbumView(Context context) {
        super(context);
        initialize();
    }

    public AlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Converts dp to pixels for the current display and truncates the result; at density 2.0,
     * dp(12) gives 24.
     */
    protected int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    protected void initialize() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(12), dp(8), dp(12), dp(8));
        coverView = new ImageView(getContext());
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams clp = new LayoutParams(dp(64), dp(64));
        clp.rightMargin = dp(12);
        addView(coverView, clp);
        nameView = new TextView(getContext());
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameView.setTextColor(0xFF333333);
        addView(nameView);
        countView = new TextView(getContext());
        countView.setTextColor(0xFF999999);
        countView.setPadding(dp(8), 0, 0, 0);
        addView(countView);
    }

    public static AlbumView getView(View convertView, Context context) {
        // Reuses convertView only when it is already an AlbumView, so a row of another type handed
        // back by the list is never rebound.
        return convertView instanceof AlbumView ? (AlbumView) convertView : new AlbumView(context);
    }

    public void setModel(BucketModel model) {
        this.model = model;
        nameView.setText(model.bucketName);
        // Shows the count in brackets, e.g. a count of 12 as "(12)".
        countView.setText("(" + model.count + ")");
        // With no cover path the image is cleared, so a recycled row does not keep the previous
        // album's cover. Otherwise the path is wrapped as a file URI for the image loader.
        if(!TextUtils.isEmpty(model.coverPath))
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(model.coverPath), coverView);
        else
            coverView.setImageDrawable(null);
    }

    public BucketModel getModel() {
        return model;
    }
}
