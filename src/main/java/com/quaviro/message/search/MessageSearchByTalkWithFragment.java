/*
 * Shows every message in one conversation that matches a search text. onViewCreated reads the
 * conversation type, id and name and the search text from the host intent, sets the header, builds
 * the adapter over dataList and calls loadData. loadData queries the database on the io scheduler
 * and swaps the results into dataList on the main thread. The single subscription is disposed
 * before each reload and when the view is destroyed, so a late result never reaches a torn-down
 * view.
 */
package com.quaviro.message.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MessageSearchByTalkWithFragment extends CMBaseFragment {
    protected View backView;
    protected TextView messagesRelatedToView;
    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    protected int talkWithType;
    protected String talkWithId;
    protected String talkWithName;
    protected String searchValue;
    /**
     * Backing list of the adapter, replaced as a whole on the main thread in onNext.
     */
    protected List<DMessageModel> dataList = new ArrayList<>();
    /**
     * Handle of the running query, kept so loadData and onDestroyView can cancel it.
     */
    protected Disposable subscription;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_search_by_talk_with_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Intent intent = this.getIntent();
        // A missing type falls back to a private conversation, and a missing id, name or search
        // text stays null.
        this.talkWithType = intent.getIntExtra("talkWithType", BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
        this.talkWithId = intent.getStringExtra("talkWithId");
        this.talkWithName = intent.getStringExtra("talkWithName");
        this.searchValue = intent.getStringExtra("searchValue");
        // messagesRelatedToView must already be bound by initViews at this point. initRecyclerView
        // must run before loadData because onNext notifies the adapter.
        messagesRelatedToView.setText(UITools.getString(R.string.messages_related_to__, talkWithName));

        initRecyclerView();
        loadData();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        messagesRelatedToView = (TextView) findViewById(R.id.messages_related_to_view);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected void initRecyclerView() {
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Every row uses the same holder, whatever its view type.
                return new MessageUnitySearchViewHolder(MessageSearchByTalkWithFragment.this.getContext());
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                Object obj = dataList.get(position);
                if (holder instanceof MessageUnitySearchViewHolder) {
                    DMessageModel msgModel = (DMessageModel) obj;
                    MessageUnitySearchViewHolder viewHolder = (MessageUnitySearchViewHolder) holder;
                    viewHolder.setModel(searchValue, msgModel);
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                Object obj = dataList.get(position);
                // Any DMessageModel gives type 1; onCreateViewHolder ignores the type, so it only
                // affects which holders are reused.
                if (obj instanceof DMessageModel) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 0));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    protected void loadData() {
        // Disposing the previous query first keeps a slower earlier result from overwriting newer
        // data.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }

        // defer postpones the query until subscription, so it runs on the io thread chosen by
        // subscribeOn instead of on the caller's thread.
        Observable.defer(new Callable<ObservableSource<? extends List<DMessageModel>>>() {
            @Override
            public ObservableSource<? extends List<DMessageModel>> call() throws Exception {
                List<DMessageModel> data = DMessageModel.getSearchQuery(
                        talkWithType, talkWithId, searchValue).queryList();
                return Observable.just(data);
            }
        }).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<List<DMessageModel>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored at subscription time, so the query can be cancelled before it
                        // delivers.
                        subscription = d;
                    }

                    @Override
                    public void onNext(List<DMessageModel> value) {
                        // Clearing and then adding replaces the whole result set, and
                        // notifyDataSetChanged redraws every row.
                        dataList.clear();
                        dataList.addAll(value);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures are only logged, and the list keeps its previous contents.
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Disposing before the view goes away stops onNext from touching the adapter after
        // onDestroyView.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        super.onDestroyView();
    }
}
