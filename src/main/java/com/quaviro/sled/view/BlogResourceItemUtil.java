/*
 * Builds the views a blog shows for its attachments. Each factory takes one resource model and
 * returns a finished view with its own tap handler. Card factories fill a BlogResourceItemView's
 * icon, title and second line, while the picture and video factories return fixed-size tiles for
 * the caller to place. Thumbnails go through loadThumb, which falls back to a built-in icon when
 * there is no address or the loader throws. Most factories return null for a missing model, so
 * callers must check before adding the result.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.fragment.DiskFileOpenFragment;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

/**
 * Makes the resource views of a blog: the forwarded original, link, file and action cards, and
 * picture / video thumbnails. Resource types: 0 picture, 1 video, 3 file, 4 link, 5/6 action.
 */
public class BlogResourceItemUtil {

    /** The forwarded original blog; a tap opens it. Null when there is no original. */
    public static BlogResourceItemView createForwardResItemView(final Context context, final BlogModelV1.BaseBlogModel baseBlog,
                                                                Method.Action2<BlogTextView, String> onDiskListener,
                                                                Method.Action2<BlogTextView, String> onVideoListener) {
        if(baseBlog == null)
            return null;
        BlogResourceItemView view = new BlogResourceItemView(context, true);
        view.getIconView().setVisibility(View.GONE);
        // The title is hidden when there is no account name, because setTitle hides empty text.
        view.setTitle(TextUtils.isEmpty(baseBlog.getAccountName()) ? null : "@" + baseBlog.getAccountName());
        // The cast holds because the card was built with blogText true, which makes its second
        // line a BlogTextView.
        BlogTextView textView = (BlogTextView) view.getContentView();
        // Taps on files and video links inside the original's text go to the caller's listeners;
        // the text's long-press copy is switched off.
        textView.setOnDiskListener(onDiskListener);
        textView.setOnVideoListener(onVideoListener);
        textView.setHasDfaultLongClick(false);
        textView.setBlogText(baseBlog.getContent());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen opens only when the original has an id.
                if(!TextUtils.isEmpty(baseBlog.getBlogId()))
                    ModuleApiManager.getMicroblogApi().startBlogDetail(context, baseBlog.getBlogId());
            }
        });
        return view;
    }

    /** A shared link; a tap opens it in the in-app browser. */
    public static BlogResourceItemView createUrlResItemView(final Context context, BlogModelV1 blogModel, final BlogResourceModel res) {
        // A link card needs an address; without one no view is made.
        if(res == null || TextUtils.isEmpty(res.getResourceUrl()))
            return null;
        BlogResourceItemView view = new BlogResourceItemView(context);
        loadThumb(view.getIconView(), res.getResourceThumb(), android.R.drawable.ic_menu_share);
        String title = res.getResourceDescription();
        // When there is no description the URL serves as the title, and it is also shown as the
        // second line.
        view.setTitle(TextUtils.isEmpty(title) ? res.getResourceUrl() : title);
        view.setContent(res.getResourceUrl());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(LinkWebviewActivity.createIntent(context, res.getResourceDescription(), res.getResourceUrl(), true));
            }
        });
        return view;
    }

    /** A file (on the disk); a tap opens the file screen. */
    public static BlogResourceItemView createFileResItemView(final Context context, final BlogModelV1 blogModel, final BlogResourceModel res) {
        if(res == null)
            return null;
        BlogResourceItemView view = new BlogResourceItemView(context);
        // File cards always use this fixed icon rather than a thumbnail.
        view.getIconView().setImageResource(android.R.drawable.ic_menu_save);
        view.setTitle(res.getDisplayResName());
        view.setContent(res.getResourceSizeString());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A deleted file, or one with no address, leaves the card shown but inert.
                if(res.isDeleted() || TextUtils.isEmpty(res.getResourceUrl()))
                    return;
                Intent intent = NormalFragmentActivity.makeIntent(context, DiskFileOpenFragment.class);
                intent.putExtra("url", res.getResourceUrl());
                intent.putExtra("fileName", res.getDisplayResName());
                // Passes along the disk group id that BlogHelper derives from the whole blog.
                intent.putExtra("groupId", BlogHelper.getDiskGroupId(blogModel));
                context.startActivity(intent);
            }
        });
        return view;
    }

    /** An action card (types 5 and 6): its description; a web address opens in the browser. */
    public static BlogResourceItemView createActionResItemView(final Context context, final BlogResourceModel res) {
        if(res == null)
            return null;
        BlogResourceItemView view = new BlogResourceItemView(context);
        loadThumb(view.getIconView(), res.getResourceThumb(), android.R.drawable.ic_menu_info_details);
        view.setTitle(res.getResourceDescription());
        // Action cards never show a second line, since null content hides it.
        view.setContent(null);
        final String url = res.getResourceUrl();
        // Only an http or https address makes the card tappable; any other address leaves it
        // without a click listener.
        if(url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(LinkWebviewActivity.createIntent(context, res.getResourceDescription(), url, true));
                }
            });
        }
        return view;
    }

    /** A picture thumbnail of the given size. */
    public static ImageView createImgItem(Context context, BlogResourceModel res, int width, int height) {
        if(res == null)
            return null;
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new android.view.ViewGroup.LayoutParams(width, height));
        imageView.setBackgroundColor(0xFFEEEEEE);
        // Falls back to the full picture URL when there is no thumbnail.
        String thumb = TextUtils.isEmpty(res.getResourceThumb()) ? res.getResourceUrl() : res.getResourceThumb();
        // Fallback 0 means a failure sets no image and only the grey background shows.
        loadThumb(imageView, thumb, 0);
        return imageView;
    }

    /** A video thumbnail of the given size with a play mark. */
    public static View createVideoItem(Context context, BlogResourceModel res, int width, int height) {
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new android.view.ViewGroup.LayoutParams(width, height));
        frame.setBackgroundColor(0xFF000000);
        ImageView thumb = new ImageView(context);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(thumb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Unlike the other factories, a null model still yields a tile: a black frame with the
        // play mark and no picture.
        if(res != null)
            loadThumb(thumb, res.getResourceThumb(), 0);
        TextView play = new TextView(context);
        play.setText("\u25B6");
        play.setTextColor(0xFFFFFFFF);
        play.setTextSize(28);
        // Centred over the thumbnail.
        frame.addView(play, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return frame;
    }

    /** The "deleted" placeholder of a picture (type 0) or video (type 1). */
    public static ImageView createDeletedImgOrVideoItem(Context context, int type, int width, int height, int drawableId) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new android.view.ViewGroup.LayoutParams(width, height));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setBackgroundColor(0xFFEEEEEE);
        // A drawableId of 0 leaves only the grey background.
        if(drawableId != 0)
            imageView.setImageResource(drawableId);
        return imageView;
    }

    protected static void loadThumb(ImageView imageView, String url, int fallbackRes) {
        // An empty address skips the loader and goes straight to the fallback.
        if(!TextUtils.isEmpty(url)) {
            try {
                // A successful call returns before the fallback. If displayImage throws, the
                // exception is swallowed and the fallback icon is applied, just as for an empty
                // address.
                ImageLoader.getInstance().displayImage(url, imageView);
                return;
            } catch (Exception ignored) {
            }
        }
        if(fallbackRes != 0)
            imageView.setImageResource(fallbackRes);
    }
}
