/*
 * Reads the post id from the hosting intent and fetches the post's visible range from the blog
 * service on a worker thread. The rows are then built on the UI thread. The page first shows a
 * loading row, which show() replaces with one of three things: an error row, a single all-visible
 * row when the service lists nothing, or one row per entry.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Who may see a blog post ("blog_id_flag"): the users, groups, organisations and labels of its
 * visible range, as the blog service lists them.
 */
public class BlogSecuritiesFragment extends SimplePageFragment {
    protected LinearLayout list;

    @Override
    protected String getDefaultTitle() {
        return "可见范围";
    }

    @Override
    protected View createContentView(Context context) {
        ViewGroup[] scroll = new ViewGroup[1];
        list = createListLayout(context, scroll);
        createRow(context, list, "加载中...", null, null);
        return scroll[0];
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // Without an id no request is sent, and the loading row stays.
        final String blogId = getIntent() == null ? null : getIntent().getStringExtra("blog_id_flag");
        if (TextUtils.isEmpty(blogId)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonArray data = null;
                String error = null;
                try {
                    // Asks for the first 500 entries from offset 0 in one request. Only a JSON
                    // array under "data" is used; anything else leaves data null, which show()
                    // treats like an empty list.
                    JsonObject result = BlogApiCaller.call("GET", "v1/blogs/" + blogId + "/securities?offset=0&limit=500", null);
                    JsonElement element = result.get("data");
                    if (element != null && element.isJsonArray()) data = element.getAsJsonArray();
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception without a message still gets a fallback text, so show() takes
                    // the error branch rather than the empty one.
                    error = TextUtils.isEmpty(e.getMessage()) ? "加载失败" : e.getMessage();
                }
                final JsonArray finalData = data;
                final String finalError = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show(finalData, finalError);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the first listed field whose value is a JSON primitive, as a string. For example, on
     * {"userName": null, "name": "Ops"} it skips the JsonNull and returns "Ops". A numeric
     * accountType 2 comes back as "2", so it still matches the codes in show().
     */
    protected static String text(JsonObject obj, String... names) {
        for (String name : names) {
            JsonElement e = obj.get(name);
            if (e != null && !e.isJsonNull() && e.isJsonPrimitive()) return e.getAsString();
        }
        return null;
    }

    protected void show(JsonArray data, String error) {
        // The request may finish after the page is gone, and then there is nothing to fill.
        if (list == null || getActivity2() == null) return;
        list.removeAllViews();
        if (error != null) {
            createRow(getActivity2(), list, error, null, null);
            return;
        }
        if (data == null || data.size() == 0) {
            createRow(getActivity2(), list, "全部可见", null, null);
            return;
        }
        for (JsonElement element : data) {
            if (!element.isJsonObject()) continue;
            JsonObject obj = element.getAsJsonObject();
            String name = text(obj, "userName", "accountName", "name");
            String type = text(obj, "accountType", "type");
            // Type codes 1 to 4 get a type label; any other or missing code passes null.
            String typeName = "1".equals(type) ? "用户" : "2".equals(type) ? "群组" : "3".equals(type) ? "组织" : "4".equals(type) ? "标签" : null;
            // Falls back to accountId when no name field holds a value; that can be null too.
            createRow(getActivity2(), list, name == null ? text(obj, "accountId") : name, typeName, null);
        }
    }
}
