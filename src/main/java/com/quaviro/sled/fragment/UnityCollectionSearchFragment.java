/*
 * Builds a favourites search page from a one-line text field, a tip line and a list. Every edit to
 * the field calls search with the trimmed text. search disposes any request still running and
 * empties the list. For a non-empty keyword it asks the UAM API for up to LIMIT matches on an io
 * thread and fills the shared results list on the main thread. The adapter draws rows from that
 * same list, and a tap hands the tapped model to the detail page; onDestroy disposes a pending
 * request.
 */
package com.quaviro.sled.fragment;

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

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.model.UnityCollectionModel;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Searches the user's favourites by keyword (opened from the favourites' search bar, which slides
 * to the top first). A tap opens the favourite's detail.
 */
public class UnityCollectionSearchFragment extends SimplePageFragment implements ITargetScrollToTopFragment {
    /**
     * Sent as the page size of each query, so at most this many matches are shown; nothing here
     * asks for further pages.
     */
    protected static final int LIMIT = 50;

    protected EditText searchView;
    protected TextView tipView;
    /**
     * Shared by the adapter and the search callbacks, and changed only on the main thread. Each
     * change is followed by notifyDataSetChanged so the list never draws indexes that no longer
     * exist.
     */
    protected final List<UnityCollectionModel> results = new ArrayList<UnityCollectionModel>();
    protected BaseAdapter adapter;
    /**
     * The request in flight, kept so a newer keyword or onDestroy can dispose it; otherwise a
     * slower, older reply could overwrite the matches of the newest keyword.
     */
    protected Disposable subscription;

    @Override
    protected String getDefaultTitle() {
        return "搜索收藏";
    }

    @Override
    protected View createContentView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        searchView = new EditText(context);
        searchView.setHint("搜索");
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
        // getView builds a fresh row on every call and ignores convertView, so rows are never
        // reused.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return results.size();
            }

            @Override
            public Object getItem(int position) {
                return results.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(dp(16), dp(10), dp(16), dp(10));
                UnityCollectionModel model = results.get(position);
                TextView content = new TextView(parent.getContext());
                // The keyword wins when it is non-null and non-empty; otherwise the content is
                // shown, cut to two lines.
                String text = !TextUtils.isEmpty(model.getKeyword()) ? model.getKeyword() : model.getContent();
                content.setText(text);
                content.setMaxLines(2);
                content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                content.setTextColor(0xFF333333);
                row.addView(content);
                TextView source = new TextView(parent.getContext());
                // Same fallback for the second line: the source display name, else the source
                // name.
                source.setText(!TextUtils.isEmpty(model.getSourceDisplayName()) ? model.getSourceDisplayName() : model.getSourceName());
                source.setTextColor(0xFF999999);
                source.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                row.addView(source);
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = NormalFragmentActivity.makeIntent(getActivity2(), UnityCollectionDetailFragment.class);
                // The model travels as an intent extra, so UnityCollectionModel must be a type
                // putExtra accepts, such as Serializable or Parcelable.
                intent.putExtra("model", results.get(position));
                startActivity(intent);
            }
        });
        // Height 0 with weight 1 makes the list take all the height left below the field and the
        // tip.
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
                // Runs after every keystroke, so each one starts a new search; trimming makes "
                // abc " search as "abc" and makes whitespace-only input count as empty.
                search(s.toString().trim());
            }
        });
        return layout;
    }

    @Override
    public void onScrollEnd() {
        // Once the page has scrolled into place, focus moves to the field so the user can type at
        // once.
        searchView.requestFocus();
    }

    protected void search(String keyword) {
        // Cancels the previous keyword's request before anything else, so its reply can no longer
        // reach the callbacks below.
        if (subscription != null && !subscription.isDisposed()) subscription.dispose();
        // The old matches are cleared up front, so they are not shown under a new keyword while
        // its request runs, or after the field is emptied.
        results.clear();
        adapter.notifyDataSetChanged();
        // An empty keyword sends no request and leaves a blank tip and an empty list.
        if (TextUtils.isEmpty(keyword)) {
            tipView.setText("");
            return;
        }
        tipView.setText("搜索中...");
        // The query runs on an io thread, and its reply and errors are delivered on the main
        // thread, where the views and results may be touched.
        subscription = UamApiService.queryUnityCollectionList(null, LIMIT, null, keyword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DataResult2<List<UnityCollectionModel>>>() {
                    @Override
                    public void accept(DataResult2<List<UnityCollectionModel>> result) {
                        results.clear();
                        // A null reply or null data counts as no matches, so the list stays empty
                        // and the no-results tip is shown.
                        if (result != null && result.getData() != null) results.addAll(result.getData());
                        adapter.notifyDataSetChanged();
                        tipView.setText(results.isEmpty() ? "没有相关内容" : "");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On failure the list stays empty, since search already cleared it, and
                        // only the failure tip changes.
                        tipView.setText("搜索失败");
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Disposing stops a late reply from updating the views of a destroyed page.
        if (subscription != null && !subscription.isDisposed()) subscription.dispose();
        super.onDestroy();
    }
}
