/*
 * Offers fixed pin durations and an unpin row for the blog whose id arrives in the blog_id_flag
 * extra. A duration row calls setTop, which sends a PUT to the blog's top endpoint on a worker
 * thread. Unpinning goes through BlogServiceV1Business.deleteBlogTop. Either path closes the page
 * only on success.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.quaviro.sled.http.BlogServiceV1Business;
import com.quaviro.sled.util.Method;

/**
 * Pins a blog post ("blog_id_flag") to the top of the lists for a while, or removes the pin.
 */
public class SettingBlogTopLevelFragment extends SimplePageFragment {
    /**
     * Each row pairs a label with a number of days; 0 means the pin has no end time.
     */
    protected static final Object[][] DURATIONS = new Object[][] {
            { "置顶1天", 1 }, { "置顶3天", 3 }, { "置顶7天", 7 }, { "置顶30天", 30 }, { "永久置顶", 0 },
    };
    protected boolean submitting;

    @Override
    protected String getDefaultTitle() {
        return "置顶设置";
    }

    protected String blogId() {
        // Read from the intent on every call, so the id is never cached. Without an intent or the
        // extra, both actions do nothing.
        return getIntent() == null ? null : getIntent().getStringExtra("blog_id_flag");
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        LinearLayout list = createListLayout(context, scroll);
        for (final Object[] duration : DURATIONS) {
            createRow(context, list, (String) duration[0], null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTop((Integer) duration[1]);
                }
            });
        }
        createRow(context, list, "取消置顶", null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(blogId())) return;
                BlogServiceV1Business.deleteBlogTop(getActivity2(), blogId(), new Method.Action1<Boolean>() {
                    @Override
                    public void invoke(Boolean success) {
                        // A null result counts as failure, so the page stays open.
                        if (success != null && success) finish();
                    }
                });
            }
        });
        return scroll[0];
    }

    /**
     * Pins for days (0: until removed).
     */
    protected void setTop(int days) {
        final String blogId = blogId();
        // submitting blocks a second request until the first one answers, and it is reset only on
        // the UI thread.
        if (submitting || TextUtils.isEmpty(blogId)) return;
        submitting = true;
        final JsonObject body = new JsonObject();
        if (days > 0) {
            // The 24L forces long arithmetic: 30 days is 2,592,000,000 ms, beyond the int maximum
            // of 2,147,483,647. For 3 days, 259,200,000 ms are added to the current time.
            body.addProperty("endTime", System.currentTimeMillis() + days * 24L * 3600 * 1000);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    BlogApiCaller.call("PUT", "v1/blogs/" + blogId + "/top", body);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception without a message falls back to the generic failure text.
                    error = TextUtils.isEmpty(e.getMessage()) ? "设置失败" : e.getMessage();
                }
                final String finalError = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        submitting = false;
                        if (finalError == null) {
                            toast("已置顶");
                            finish();
                        } else {
                            toast(finalError);
                        }
                    }
                });
            }
        }).start();
    }
}
