/*
 * Builds a picture-grid cell in code: a centre-cropped thumbnail filling the cell, a play mark at
 * the bottom left shown only for videos, and a round badge at the top right. setModel binds a
 * FileModel and its selection state, click() flips that state, and loadImage() fetches the
 * thumbnail. Video frames are extracted on a background task, and other files go through the
 * shared ImageLoader. loadedPath records which file the thumbnail belongs to, so a reused cell
 * neither reloads the same file nor shows a stale one.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.quaviro.sled.model.FileModel;

/**
 * A cell of the picture grid: the thumbnail of a picture or video, a mark for videos and a round
 * check in the corner showing the selection number. Tagged with the file path.
 */
public class ImageCheckedView extends FrameLayout {

    /** FileModel.getFileType() of a video. */
    public static final int FILE_TYPE_VIDEO = 2;

    protected ImageView imageView;
    protected TextView checkView;
    protected TextView videoMarkView;
    protected FileModel model;
    protected boolean checked;
    /**
     * Path of the file whose thumbnail was last requested; null after the image was cleared.
     */
    protected String loadedPath;

    public ImageCheckedView(Context context) {
        super(context);
        initialize();
    }

    public ImageCheckedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    protected void initialize() {
        // The 1 dp padding leaves a thin gap between neighbouring cells.
        setPadding(dp(1), dp(1), dp(1), dp(1));
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(0xFFEEEEEE);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoMarkView = new TextView(getContext());
        videoMarkView.setText("\u25B6");
        videoMarkView.setTextColor(Color.WHITE);
        videoMarkView.setVisibility(GONE);
        LayoutParams vlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        vlp.setMargins(dp(4), 0, 0, dp(4));
        addView(videoMarkView, vlp);
        checkView = new TextView(getContext());
        checkView.setGravity(Gravity.CENTER);
        checkView.setTextColor(Color.WHITE);
        checkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LayoutParams clp = new LayoutParams(dp(22), dp(22), Gravity.TOP | Gravity.RIGHT);
        clp.setMargins(0, dp(4), dp(4), 0);
        addView(checkView, clp);
        refreshCheck();
    }

    public void setModel(FileModel model, boolean checked) {
        this.model = model;
        this.checked = checked;
        setTag(model == null ? null : model.getFilePath());
        videoMarkView.setVisibility(model != null && model.getFileType() == FILE_TYPE_VIDEO ? VISIBLE : GONE);
        // The current thumbnail is kept only when the new model has the same path as the loaded
        // one. Otherwise it is cleared so the old picture does not stay on a reused cell.
        if(model == null || loadedPath == null || !loadedPath.equals(model.getFilePath())) {
            imageView.setImageDrawable(null);
            loadedPath = null;
        }
        refreshCheck();
    }

    public FileModel getModel() {
        return model;
    }

    public boolean isChecked() {
        return checked;
    }

    /** Toggles the check after the picker has accepted the tap. */
    public void click() {
        checked = !checked;
        refreshCheck();
    }

    protected void refreshCheck() {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setStroke(dp(1), Color.WHITE);
        // The badge has a blue fill when checked and a faint dark fill otherwise, both with a 1 dp
        // white ring.
        bg.setColor(checked ? 0xFF3B8BEF : 0x33000000);
        checkView.setBackground(bg);
        int index = model == null ? -1 : model.getSelectedIndex();
        // The selection index is zero-based, so index 2 shows "3"; an unchecked cell or one
        // without an index shows an empty badge.
        checkView.setText(checked && index >= 0 ? String.valueOf(index + 1) : "");
    }

    /** Loads the thumbnail unless it is already shown. */
    public void loadImage() {
        if(model == null)
            return;
        final String path = model.getFilePath();
        if(path == null || path.equals(loadedPath))
            return;
        // Set before loading starts, so a second call for the same path returns early.
        loadedPath = path;
        if(model.getFileType() == FILE_TYPE_VIDEO) {
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... voids) {
                    return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // The cell may have been rebound to another file while the frame was
                    // extracted, so the bitmap is dropped unless this path is still the one
                    // loaded.
                    if(path.equals(loadedPath))
                        imageView.setImageBitmap(bitmap);
                }
            }.execute();
        } else {
            // The local path is wrapped with the loader's file scheme.
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), imageView);
        }
    }
}
