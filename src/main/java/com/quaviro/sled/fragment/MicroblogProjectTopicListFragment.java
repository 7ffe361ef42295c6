/*
 * Lets the user pick a topic or a project for a blog post and returns the choice to the calling
 * activity as its result. The "type" extra, read by readType, decides what load fetches when the
 * keyword is empty (the user's projects or hot topics) and which extras choose puts in the result.
 * Each edit of the search box calls load, which fetches on a worker thread and swaps the list on
 * the UI thread, and loadSeq lets only the newest load's result land. A tapped row returns an
 * existing item, while the action button returns the typed text as a new topic.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.link.business.SquareData;
import com.quaviro.sled.model.BlogProjectTopicModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a topic ("type" 1: hot topics, or search) or a project the user takes part in ("type" 0)
 * for a blog post. Returns "topic" (the topic title) or "projectTopicModel" with "is_new".
 */
public class MicroblogProjectTopicListFragment extends SimplePageFragment {
    /**
     * Topic mode is the default when the intent carries no "type" extra.
     */
    protected int type = SquareData.LIST_TYPE_TOPIC;
    protected EditText searchView;
    protected final List<BlogProjectTopicModel> items = new ArrayList<BlogProjectTopicModel>();
    protected BaseAdapter adapter;
    protected TextView tipView;
    /**
     * Counter raised by each load call; a result whose number no longer matches is dropped, so a
     * slow earlier fetch cannot overwrite a later one.
     */
    protected int loadSeq;

    @Override
    protected String getDefaultTitle() {
        // The type is read here as well so the fallback title matches the mode even if this runs
        // before createContentView.
        readType();
        String pname = getIntent() == null ? null : getIntent().getStringExtra("pname");
        if (!TextUtils.isEmpty(pname)) return pname;
        return type == SquareData.LIST_TYPE_PROJECT ? "选择项目" : "选择话题";
    }

    protected void readType() {
        // An absent extra keeps the current value rather than resetting it.
        if (getIntent() != null) type = getIntent().getIntExtra("type", type);
    }

    @Override
    protected View createContentView(Context context) {
        readType();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        searchView = new EditText(context);
        searchView.setHint(type == SquareData.LIST_TYPE_PROJECT ? "搜索项目" : "搜索或输入话题");
        searchView.setSingleLine(true);
        searchView.setBackgroundColor(0xFFFFFFFF);
        searchView.setPadding(dp(16), dp(10), dp(16), dp(10));
        layout.addView(searchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tipView = new TextView(context);
        tipView.setTextColor(0xFF999999);
        tipView.setPadding(dp(16), dp(8), dp(16), dp(8));
        layout.addView(tipView);
        ListView listView = new ListView(context);
        listView.setBackgroundColor(0xFFFFFFFF);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused, and padding and text size are set again on each call
                // so every row looks the same.
                TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
                tv.setPadding(dp(16), dp(14), dp(16), dp(14));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                String title = items.get(position).getTitle();
                // Topics are shown wrapped in '#': a title "abc" shows as "#abc#", while project
                // titles are shown as they are.
                tv.setText(type == SquareData.LIST_TYPE_TOPIC ? "#" + title + "#" : title);
                return tv;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row from the list is an existing item, so it is returned with isNew false.
                choose(items.get(position), false);
            }
        });
        // A height of 0 with weight 1 lets the list fill all space left below the search box and
        // the tip.
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change starts a new load; trimming means whitespace-only text loads the
                // default list, as an empty box does.
                load(s.toString().trim());
            }
        });
        return layout;
    }

    @Override
    protected String getActionText() {
        return "确定";
    }

    /**
     * Uses the typed text as a new topic (topics only).
     */
    @Override
    protected void onActionClick() {
        String text = searchView.getText().toString().trim();
        // Does nothing on empty text or in project mode, so the button can only create new topics.
        if (TextUtils.isEmpty(text) || type != SquareData.LIST_TYPE_TOPIC) return;
        BlogProjectTopicModel model = new BlogProjectTopicModel();
        // The '#' marks are removed, so typing "#abc#" gives the title "abc", the same form the
        // list uses.
        model.setTitle(text.replace("#", ""));
        choose(model, true);
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // The first load, with an empty keyword, fills the default list.
        load("");
    }

    protected void load(final String keyword) {
        // The number is taken before the thread starts: typing "a" then "ab" gives loads 1 and 2,
        // and if load 1 finishes last its seq 1 no longer equals loadSeq 2 and it is ignored.
        final int seq = ++loadSeq;
        tipView.setText("加载中...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BlogProjectTopicModel> list;
                if (!TextUtils.isEmpty(keyword)) {
                    // A non-empty keyword always searches, passing the current type, instead of
                    // the default list.
                    list = SquareData.hotSearch(keyword, type, SquareData.FROM_TWEET);
                } else if (type == SquareData.LIST_TYPE_PROJECT) {
                    list = SquareData.myProjectData();
                } else {
                    list = SquareData.hotTopic();
                }
                // A null result is treated as an empty list, which shows the "nothing found" tip.
                final List<BlogProjectTopicModel> result = list == null ? new ArrayList<BlogProjectTopicModel>() : list;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops results of any load that a newer call has superseded.
                        if (seq != loadSeq) return;
                        items.clear();
                        items.addAll(result);
                        adapter.notifyDataSetChanged();
                        // The tip says nothing was found when the list is empty, otherwise labels
                        // the list as projects, hot topics or search results by keyword and type.
                        tipView.setText(items.isEmpty() ? "没有相关内容" : (TextUtils.isEmpty(keyword)
                                ? (type == SquareData.LIST_TYPE_PROJECT ? "我参与的项目" : "热门话题") : "搜索结果"));
                    }
                });
            }
        }).start();
    }

    protected void choose(BlogProjectTopicModel model, boolean isNew) {
        Intent data = new Intent();
        // Project mode returns the whole model with the is_new flag; topic mode returns only the
        // title and no is_new.
        if (type == SquareData.LIST_TYPE_PROJECT) {
            data.putExtra("projectTopicModel", model);
            data.putExtra("is_new", isNew);
        } else {
            data.putExtra("topic", model.getTitle());
        }
        // Subclasses can add extras here before the result is set.
        putExtraResult(data);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Adds nothing by default.
     */
    protected void putExtraResult(Intent data) {
    }
}
