/*
 * Shows a Weex image URL in an ImageView through Picasso, always doing the view work on the main
 * thread. The quality and strategy arguments do not affect loading.
 */
package com.quaviro.weex.adapter;

import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;

/**
 * Loads a Weex page's images with Picasso; an empty URL clears the view.
 */
public class BingoWXImageAdapter implements IWXImgLoaderAdapter {
    @Override
    public void setImage(final String url, final ImageView view, String quality, Object strategy) {
        if (view == null)
            return;
        Runnable load = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(url)) {
                    view.setImageDrawable(null);
                    return;
                }
                // Protocol-relative URLs such as "//host/a.png" get an "http:" scheme so that
                // Picasso can load them.
                String real = url.startsWith("//") ? "http:" + url : url;
                Picasso.with(view.getContext()).load(real).into(view);
            }
        };
        // Views must be changed on the main thread. Calls from other threads are posted to the
        // view's message queue.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
            load.run();
        else
            view.post(load);
    }
}
