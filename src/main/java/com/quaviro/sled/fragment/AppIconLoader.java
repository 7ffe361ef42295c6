package com.quaviro.sled.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaviro.sled.httpclient.HttpRequestClient;

/**
 * Shows an app's icon: "drawable://name" is a drawable of the package, anything else a file of
 * the file service (or a full address).
 */
public class AppIconLoader {
    public static void display(ImageView imageView, String icon) {
        if (TextUtils.isEmpty(icon)) {
            imageView.setImageResource(android.R.drawable.sym_def_app_icon);
            return;
        }
        Context context = imageView.getContext();
        if (icon.startsWith("drawable://")) {
            String name = icon.substring("drawable://".length());
            int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            imageView.setImageResource(id != 0 ? id : android.R.drawable.sym_def_app_icon);
            return;
        }
        String url = icon.startsWith("http://") || icon.startsWith("https://") || icon.startsWith("file://")
                ? icon : HttpRequestClient.getFileUrl(icon);
        ImageLoader.getInstance().displayImage(url, imageView);
    }
}
