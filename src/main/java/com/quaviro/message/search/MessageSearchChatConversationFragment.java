/*
 * Builds its layout in code (title bar, empty hint, list), then, once the view exists, reads the
 * search text from the host intent and starts loadData. loadData runs query on an io thread and
 * hands the list to the main thread, where it replaces dataList and refreshes the adapter; the
 * adapter picks a row type by the class of each entry. query turns each cursor row of
 * per-conversation match counts into either the single matching DMessageModel or a
 * MessageSearchChatConversationModel holding the count. The subscription field is shared by
 * loadData and onDestroy so a replaced or destroyed load does not deliver its result.
 */
package com.quaviro.message.search;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMessageModel_Table;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every conversation whose messages match the "searchValue" extra (the "more" page of the
 * message section in the unified search). A conversation with one match shows that message,
 * one with several shows the count and opens the per-conversation list.
 */
public class MessageSearchChatConversationFragment extends CMBaseFragment {
    /**
     * Read in onViewCreated from the "searchValue" intent extra, then handed to every bound row
     * for highlighting and navigation.
     */
    protected String searchValue;
    protected RecyclerView recyclerView;
    protected TextView emptyView;
    /**
     * Holds two entry types, DMessageModel and MessageSearchChatConversationModel; getItemViewType
     * and onBindViewHolder rely on that, so any other type would be bound as a DMessageModel and
     * fail its cast.
     */
    protected final List<Object> dataList = new ArrayList<>();
    /**
     * Kept so loadData can drop a previous load and onDestroy can stop delivery after the views
     * are gone.
     */
    protected Disposable subscription;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xfff2f2f2);

        TextView titleView = new TextView(getActivity());
        // 12dp in pixels, reused for the title padding and the empty hint, which gets double top
        // padding.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        titleView.setPadding(pad, pad, pad, pad);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setBackgroundColor(com.quaviro.sled.atcompile.ATCompileUtil.ATColor.COMMON_BG);
        titleView.setText("Chat history");
        // The whole title bar acts as the back button.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        layout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        emptyView = new TextView(getActivity());
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(pad, pad * 2, pad, pad);
        emptyView.setText("No matching messages");
        // Hidden until a load finishes with an empty result, so an in-flight or failed load never
        // shows the empty hint.
        emptyView.setVisibility(View.GONE);
        layout.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        recyclerView = new RecyclerView(getActivity());
        // Height 0 with weight 1 gives the list whatever height remains below the title and the
        // empty hint.
        layout.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read before the adapter and loadData, which both use it; a missing extra leaves it null,
        // and query then returns an empty list.
        searchValue = getIntent().getStringExtra("searchValue");
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                // 1 marks a multi-match conversation row, 2 a single message row;
                // onCreateViewHolder maps these back to holder classes.
                return dataList.get(position) instanceof MessageSearchChatConversationModel ? 1 : 2;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                if (viewType == 1) return new MessageSearchChatConversationViewHolder(parent.getContext());
                return new MessageUnitySearchViewHolder(parent.getContext());
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Object obj = dataList.get(position);
                if (holder instanceof MessageSearchChatConversationViewHolder) {
                    ((MessageSearchChatConversationViewHolder) holder).setModel(searchValue, (MessageSearchChatConversationModel) obj);
                } else if (holder instanceof MessageUnitySearchViewHolder) {
                    ((MessageUnitySearchViewHolder) holder).setModel(searchValue, (DMessageModel) obj);
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }
        });
        loadData();
    }

    protected void loadData() {
        // Disposing first means a slower earlier load cannot overwrite the list after a newer one.
        if (subscription != null && !subscription.isDisposed()) subscription.dispose();
        subscription = Observable.create(new ObservableOnSubscribe<List<Object>>() {
            @Override
            public void subscribe(ObservableEmitter<List<Object>> emitter) throws Exception {
                // query runs on the io scheduler; only the accept callback below touches views, on
                // the main thread.
                emitter.onNext(query(searchValue));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Object>>() {
                    @Override
                    public void accept(List<Object> result) throws Exception {
                        // Replaces the whole list rather than appending, so a reload shows only
                        // the newest results.
                        dataList.clear();
                        dataList.addAll(result);
                        recyclerView.getAdapter().notifyDataSetChanged();
                        emptyView.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the previous list and empty hint stay as they were.
                        throwable.printStackTrace();
                    }
                });
    }

    /** One entry per conversation with matches, in the order of the search query. */
    protected static List<Object> query(String searchValue) {
        List<Object> result = new ArrayList<>();
        // Blank or whitespace-only input returns without touching the database; a non-blank value
        // is passed on untrimmed.
        if (searchValue == null || searchValue.trim().length() == 0) return result;
        Cursor cursor = DMessageModel.getSearchQuery(searchValue).query();
        if (cursor == null) return result;
        try {
            // Example: a row with count 1 yields that one message; a row with count 4 yields a
            // conversation entry showing 4.
            while (cursor.moveToNext()) {
                String talkWithId = cursor.getString(cursor.getColumnIndex("talk_with_id"));
                int count = cursor.getInt(cursor.getColumnIndex("count"));
                // The row's send_time, read as epoch milliseconds, identifies which message to
                // load when there is a single match.
                Date sendTime = new Date(cursor.getLong(cursor.getColumnIndex("send_time")));
                // Rows with a zero count produce no entry.
                if (count == 0) continue;
                if (count == 1) {
                    DMessageModel msg = DMessageModel.getVisibleQueryOrderBy(talkWithId)
                            .and(DMessageModel_Table.send_time.eq(sendTime))
                            .limit(1)
                            .querySingle();
                    // A lookup that finds nothing drops the row, so the result can be shorter than
                    // the cursor.
                    if (msg != null) result.add(msg);
                } else {
                    // Used only to copy the chat type and name; the entry itself carries the
                    // cursor's count.
                    DMessageModel msg = DMessageModel.getVisibleQueryOrderBy(talkWithId).limit(1).querySingle();
                    if (msg == null) continue;
                    MessageSearchChatConversationModel model = new MessageSearchChatConversationModel();
                    model.setTalkWithType(msg.getTalkWithType());
                    model.setTalkWithId(talkWithId);
                    model.setTalkWithName(msg.getTalkWithName());
                    model.setCount(count);
                    result.add(model);
                }
            }
        } finally {
            // Closed in finally so a failing lookup inside the loop still releases the cursor.
            cursor.close();
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // Stops a pending result from reaching recyclerView and emptyView after destruction.
        if (subscription != null && !subscription.isDisposed()) subscription.dispose();
        super.onDestroy();
    }
}
