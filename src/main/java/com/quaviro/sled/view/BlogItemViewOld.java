/*
 * Builds a blog list item from the blog_item_view_old layout and exposes its child views as public
 * fields for callers to fill. Both content views report attached disk files and videos through
 * listeners that open RemoteFileOpenFragment. Tapping the embedded original blog opens
 * BlogDetailFragment for that blog's id. setModel only records the model, which that click handler
 * reads later.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.BlogDetailFragment;
import com.quaviro.sled.fragment.RemoteFileOpenFragment;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UnitConverter;
import com.nostra13.universalimageloader.core.assist.FailReason;

import org.json.JSONObject;

public class BlogItemViewOld extends FrameLayout {

    /**
     * Holds 75dp in pixels, computed once when the class loads, so CMBaseApplication.Instance must
     * already be set by then.
     */
    protected static final int IMAGE_SIZE = (int) UnitConverter.applyDimension(CMBaseApplication.Instance, TypedValue.COMPLEX_UNIT_DIP, 75);
    public ImageView photoView;
    public TextView nameView;
    public TextView publishTimeView;
    public BlogTextView contentView;
    public TextView locationView;
    public ImageView basePhotoView;
    public ViewGroup resLayout;
    public View baseBlogLayout;
    private Method.Func1<String, Boolean> func;
    /**
     * Set by setModel and read when the embedded blog is clicked; it is null until the first call.
     */
    protected BlogModelV1 blogModel;
    public View blogFromLayout;
    public BlogTextView baseContentView;
    public TextView blogFromHint;
    public TextView blogFromView;

    public BlogItemViewOld(Context context) {
        super(context);
        initialize();
    }

    public BlogItemViewOld(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Runs from both constructors. Inflating with this view as root attaches the layout's children
     * directly to this FrameLayout, which is why the findViewById calls below find them.
     */
    protected void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.blog_item_view_old, this);
        photoView = (ImageView) findViewById(R.id.photo_view);
        nameView = (TextView) findViewById(R.id.name_view);
        publishTimeView = (TextView) findViewById(R.id.publish_time_view);
        contentView = (BlogTextView) findViewById(R.id.content_view);
        locationView = (TextView) findViewById(R.id.location_view);
        resLayout = (ViewGroup) findViewById(R.id.res_layout);

        blogFromLayout = this.findViewById(R.id.blog_from_layout);
        blogFromHint = (TextView) this.findViewById(R.id.blog_from_hint);
        blogFromView = (TextView) this.findViewById(R.id.blog_from_view);
        baseBlogLayout = findViewById(R.id.base_blog_layout);
        basePhotoView = (ImageView) findViewById(R.id.base_photo_view);
        baseContentView = (BlogTextView) findViewById(R.id.base_content_view);

        View.OnClickListener startCardListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };
        photoView.setOnClickListener(startCardListener);
        nameView.setOnClickListener(startCardListener);

        baseBlogLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = NormalFragmentActivity.makeIntent(getContext(), BlogDetailFragment.class);
                // A click before setModel passes a null blog id.
                intent.putExtra(BlogDetailFragment.INTENT_BLOG_ID, blogModel == null ? null : blogModel.getBaseBlogId());
                getContext().startActivity(intent);
            }
        });

        baseContentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends taps on the embedded text to the same detail page as the surrounding
                // block.
                baseBlogLayout.performClick();
            }
        });

        locationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The main and embedded content views share the same disk and video handlers.
        contentView.setOnDiskListener(onDiskListener);
        contentView.setOnVideoListener(onVideoListener);
        baseContentView.setOnDiskListener(onDiskListener);
        baseContentView.setOnVideoListener(onVideoListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setModel(BlogModelV1 model) {
        setModel(model, null);
    }

    /**
     * Only the model is stored here; no child view is changed.
     */
    public void setModel(BlogModelV1 model, Method.Func1<String, Boolean> func) {
        this.blogModel = model;
    }

    protected void initResLayout() {

    }

    /**
     * Expects a JSON object with diskUrl, name and a numeric size, which become the url, fileName
     * and size extras. A missing key or malformed JSON throws and is logged, and no screen opens.
     */
    protected Method.Action2<BlogTextView, String> onDiskListener = new Method.Action2<BlogTextView, String>() {
        @Override
        public void invoke(BlogTextView blogTextView, String diskData) {
            try {
                JSONObject diskObj = new JSONObject(diskData);
                Intent intent = NormalFragmentActivity.makeIntent(getContext(), RemoteFileOpenFragment.class);
                intent.putExtra("url", diskObj.getString("diskUrl"));
                intent.putExtra("fileName", diskObj.getString("name"));
                intent.putExtra("size", diskObj.getLong("size"));
                getContext().startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Opens the audio URL in the same file viewer, passing only the url extra.
     */
    protected Method.Action2<BlogTextView, String> onAudioListener = new Method.Action2<BlogTextView, String>() {
        @Override
        public void invoke(BlogTextView blogTextView, String url) {
            Intent intent = NormalFragmentActivity.makeIntent(getContext(), RemoteFileOpenFragment.class);
            intent.putExtra("url", url);
            getContext().startActivity(intent);
        }
    };


    /**
     * Like the audio handler, it passes just the video URL to RemoteFileOpenFragment.
     */
    protected Method.Action2<BlogTextView, String> onVideoListener = new Method.Action2<BlogTextView, String>() {
        @Override
        public void invoke(BlogTextView blogTextView, final String videoUrl) {
            Intent intent = NormalFragmentActivity.makeIntent(getContext(), RemoteFileOpenFragment.class);
            intent.putExtra("url", videoUrl);
            getContext().startActivity(intent);
        }
    };

    /**
     * Every loading callback body is empty, so this listener adds no behaviour of its own to
     * loading events.
     */
    public static class ReloadImageLoadingListener extends EmptyImageLoadingListener {

        String lastImageUri;

        public ReloadImageLoadingListener(String lastImageUri) {
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }
    }
}
