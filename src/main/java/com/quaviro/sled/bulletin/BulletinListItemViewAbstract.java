/*
 * A base row view for bulletin lists, plus static helpers that lay out a bulletin's resource list.
 * Each resource, whatever its class, is turned into a Gson JSON tree, and its fields are read by
 * trying several names in order, so differently named models render alike. setPics and
 * setResources clear their layout before adding, so calling them again on a reused row replaces
 * the old content. Both hide the layout when nothing was added.
 */
package com.quaviro.sled.bulletin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.util.UnitConverter;

import java.util.List;

/**
 * Row of a bulletin list. Its static helpers render a bulletin's attachments: images (resource
 * type 0) as thumbnails, every other resource as a tappable name that opens its address.
 */
public abstract class BulletinListItemViewAbstract extends LinearLayout {

    /**
     * Resource type value that marks an image.
     */
    public static final int RESOURCE_TYPE_IMG = 0;

    public BulletinListItemViewAbstract(Context context) {
        super(context);
    }

    /**
     * Reads a resource's fields by name (the models are filled from server maps).
     */
    protected static JsonObject toJson(Object resource) {
        // A null resource reads as an empty object, so every field lookup gives null and getType
        // gives -1.
        if (resource == null) return new JsonObject();
        JsonElement element = new Gson().toJsonTree(resource);
        // A resource that serializes to a primitive or an array is treated as an empty object.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * The first name present with a non-null value wins, and a number comes back as its text, for
     * example "0" or "0.0".
     */
    protected static String getString(JsonObject obj, String... names) {
        for (String name : names) {
            JsonElement e = obj.get(name);
            if (e != null && !e.isJsonNull()) return e.getAsString();
        }
        return null;
    }

    protected static int getType(JsonObject obj) {
        String type = getString(obj, "resourceType", "type");
        try {
            // Parsing as a double and truncating accepts "0.0" from maps with double numbers as 0,
            // and "2.7" as 2. A missing or non-numeric type gives -1, which never counts as an
            // image.
            return type == null ? -1 : (int) Double.parseDouble(type);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Shows up to maxCount image resources as thumbnails in picLayout (hidden when there are none).
     */
    public static void setPics(Context context, ViewGroup picLayout, List<?> resourceList, int maxCount) {
        if (picLayout == null) return;
        picLayout.removeAllViews();
        int count = 0;
        if (resourceList != null) {
            int size = UnitConverter.dip2px(80);
            int margin = UnitConverter.dip2px(4);
            for (Object resource : resourceList) {
                // maxCount limits the thumbnails shown, not the resources scanned; with a maxCount
                // of 0 or less nothing is shown.
                if (count >= maxCount) break;
                JsonObject obj = toJson(resource);
                if (getType(obj) != RESOURCE_TYPE_IMG) continue;
                // Unlike setResources, an image may fall back to thumbUrl.
                String url = getString(obj, "resourceUrl", "url", "thumbUrl");
                // Images without any address are skipped and do not count toward maxCount.
                if (TextUtils.isEmpty(url)) continue;
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each thumbnail is an 80dp square with 4dp margins on every side.
                ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(size, size);
                lp.setMargins(margin, margin, margin, margin);
                picLayout.addView(imageView, lp);
                // Universal Image Loader fills the view asynchronously, after the layout is
                // already built.
                ImageLoader.getInstance().displayImage(url, imageView);
                count++;
            }
        }
        picLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Lists the non-image resources by name in resLayout; a tap opens the resource's address.
     */
    public static void setResources(final Context context, ViewGroup resLayout, List<?> resourceList) {
        if (resLayout == null) return;
        resLayout.removeAllViews();
        int count = 0;
        if (resourceList != null) {
            int padding = UnitConverter.dip2px(6);
            for (Object resource : resourceList) {
                JsonObject obj = toJson(resource);
                // Everything that is not type 0 is listed here, including resources whose type is
                // missing or unreadable (-1).
                if (getType(obj) == RESOURCE_TYPE_IMG) continue;
                final String url = getString(obj, "resourceUrl", "url");
                String name = getString(obj, "resourceDescription", "resourceName", "name", "title");
                // The name falls back to the address; with neither, the row shows empty text but
                // is still added and counted.
                final String title = TextUtils.isEmpty(name) ? url : name;
                TextView textView = new TextView(context);
                textView.setText(title);
                textView.setTextColor(0xFF3A7BD5);
                textView.setPadding(padding, padding, padding, padding);
                // A resource without an address is listed but does nothing when tapped.
                if (!TextUtils.isEmpty(url)) {
                    textView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tapped resource's title and address are handed to
                            // LinkWebviewActivity.
                            Intent intent = LinkWebviewActivity.createIntent(context, title, url, true);
                            context.startActivity(intent);
                        }
                    });
                }
                resLayout.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                count++;
            }
        }
        // Hidden when no non-image resources were found.
        resLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
