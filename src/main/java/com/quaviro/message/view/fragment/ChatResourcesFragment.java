/*
 * Lists one conversation's image, file and video messages in a RecyclerView. onCreateView2 builds
 * the layout in code, and onViewCreated reads the conversation from the intent, attaches an
 * adapter over dataList and calls loadData. loadData queries the database on an IO thread, then
 * replaces dataList on the main thread and toggles the empty text. The subscription is disposed on
 * reload and in onDestroy, so a late result cannot reach a destroyed view.
 */
package com.quaviro.message.view.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.message.search.MessageUnitySearchViewHolder;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMessageModel_Table;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures, files and videos sent in one conversation ("talkWithType"/"talkWithId" extras),
 * newest first. Tapping one opens the chat at that message.
 */
public class ChatResourcesFragment extends CMBaseFragment {
    /** Message types listed: image, file, video, remote video. */
    public static final int[] RESOURCE_MSG_TYPES = {2, 3, 5, 23};

    /**
     * Taken from the intent extras; both must be set before loadData builds its query.
     */
    protected int talkWithType;
    protected String talkWithId;
    protected RecyclerView recyclerView;
    protected TextView emptyView;
    /**
     * Backs the adapter; it is only written on the main thread in loadData's consumer.
     */
    protected final List<DMessageModel> dataList = new ArrayList<>();
    /**
     * The running query, kept so a reload or destroy can stop its result from arriving.
     */
    protected Disposable subscription;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xfff2f2f2);

        TextView titleView = new TextView(getActivity());
        titleView.setPadding(pad, pad, pad, pad);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setBackgroundColor(ATCompileUtil.ATColor.COMMON_BG);
        titleView.setText(TextUtils.isEmpty(getTitle()) ? "Chat files" : getTitle());
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title bar doubles as the back button.
                onBackPressed();
            }
        });
        layout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        emptyView = new TextView(getActivity());
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(pad, pad * 2, pad, pad);
        emptyView.setText("No pictures, files or videos yet");
        // Hidden until a load returns an empty list.
        emptyView.setVisibility(View.GONE);
        layout.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        recyclerView = new RecyclerView(getActivity());
        // Height 0 with weight 1 makes the list fill whatever space the title and empty text
        // leave.
        layout.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Private chat is the default when the caller gave no type.
        talkWithType = getIntent().getIntExtra("talkWithType", BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
        talkWithId = getIntent().getStringExtra("talkWithId");
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Every row uses the same search-result holder, so the adapter has a single view
                // type.
                return new MessageUnitySearchViewHolder(parent.getContext());
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((MessageUnitySearchViewHolder) holder).setModel(null, dataList.get(position));
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }
        });
        // Called after the extras are read, since the query depends on them.
        loadData();
    }

    protected void loadData() {
        // An earlier load is disposed so two results cannot race to fill the list.
        if (subscription != null && !subscription.isDisposed()) subscription.dispose();
        subscription = Observable.create(new ObservableOnSubscribe<List<DMessageModel>>() {
            @Override
            public void subscribe(ObservableEmitter<List<DMessageModel>> emitter) throws Exception {
                // Builds msg_type = 2 OR 3 OR 5 OR 23, which is then ANDed onto the conversation's
                // visible-message query.
                ConditionGroup types = ConditionGroup.clause();
                for (int type : RESOURCE_MSG_TYPES) {
                    types.or(DMessageModel_Table.msg_type.eq(type));
                }
                // Messages flagged delete-after-read are left out.
                List<DMessageModel> list = DMessageModel.getVisibleQueryOrderBy(talkWithType, talkWithId)
                        .and(types)
                        .and(DMessageModel_Table.is_delete_after_read.notEq(true))
                        .queryList();
                // A null result becomes an empty list, so the consumer still clears old rows and
                // shows the empty text.
                emitter.onNext(list == null ? new ArrayList<DMessageModel>() : list);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<DMessageModel>>() {
                    @Override
                    public void accept(List<DMessageModel> list) throws Exception {
                        dataList.clear();
                        dataList.addAll(list);
                        // A whole-list refresh, because the list is replaced rather than edited.
                        recyclerView.getAdapter().notifyDataSetChanged();
                        emptyView.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On error only the trace is printed; the previous rows stay on screen.
                        throwable.printStackTrace();
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Keeps the consumer from touching views after the fragment is destroyed.
        if (subscription != null && !subscription.isDisposed()) subscription.dispose();
        super.onDestroy();
    }
}
