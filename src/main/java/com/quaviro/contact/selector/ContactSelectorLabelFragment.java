/*
 * Shows the user's labels as a paged, scrolling list fetched from the server, and lets the user
 * tick them as selections. Setting up the view resets all state and asks for the first page.
 * Binding the last row asks for the next page. Each reply is added to the shared dataList, and it
 * stops further requests once the server runs out of labels. A tap passes the label, wrapped in a
 * SelectorModel, to the base class's chooseBefore/choose pair. The pending request is cancelled
 * when the view is recreated or the fragment is destroyed.
 */
package com.quaviro.contact.selector;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.model.LabelModel;
import com.quaviro.sled.view.SelectorRowView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * Selector page listing the user's labels (the server's label list, page by page); a label is
 * chosen like any other item (SelectorModel of a LabelModel).
 */
public class ContactSelectorLabelFragment extends ContactSelectorBaseContentFragment {
    /**
     * Labels asked for per request. The offset is the number already loaded. With 45 labels the
     * requests use offsets 0, 20 and 40, and the last returns 5, which is below 20 and ends
     * paging. With exactly 40, a third request returns 0 and ends it the same way.
     */
    protected static final int PAGE_SIZE = 20;

    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * loading keeps two page requests from being in flight at once. completed blocks all further
     * requests until onViewCreated clears it.
     */
    protected boolean loading;
    protected boolean completed;
    protected Disposable subscription;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setBackgroundColor(Color.WHITE);
        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The field is assigned inside the call, so notifyDataSetChanged and the load callback can
        // reach the adapter once the view exists.
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LabelRowView rowView = new LabelRowView(getContext());
                rowView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(rowView) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final LabelRowView rowView = (LabelRowView) holder.itemView;
                final LabelModel labelModel = (LabelModel) dataList.get(position);
                rowView.setLabel(labelModel.getName());
                rowView.checkedView.setVisibility(isMulitSelectMode() ? View.VISIBLE : View.GONE);
                // A fresh SelectorModel is built for the check, so isChoosed must match selections
                // by content rather than by object identity.
                rowView.checkedView.setChecked(isChoosed(new SelectorModel(labelModel)));
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelectorModel selectorModel = new SelectorModel(labelModel);
                        // chooseBefore returning true vetoes the tap: neither the tick nor the
                        // selection changes.
                        if (chooseBefore(selectorModel))
                            return;
                        // The tick is flipped before choose runs, so the row shows the new state
                        // even if choose triggers a full refresh.
                        rowView.checkedView.setChecked(!rowView.checkedView.isChecked());
                        choose(selectorModel);
                    }
                });
                // Reaching the last row is the trigger for infinite scrolling. loadMore's own
                // guards make repeated binds of that row harmless.
                if (position == dataList.size() - 1)
                    loadMore();
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }
        });
        // A recreated view starts over: the old request is dropped so its reply cannot append to
        // the cleared list.
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
        loading = false;
        completed = false;
        dataList.clear();
        loadMore();
    }

    protected void loadMore() {
        if (loading || completed)
            return;
        loading = true;
        subscription = UamApiService.Instance.getLabelList(null, dataList.size(), PAGE_SIZE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DataResult2<List<LabelModel>>>() {
                    @Override
                    public void accept(DataResult2<List<LabelModel>> result) {
                        loading = false;
                        // A failed or empty reply still marks the list complete, so a server-side
                        // failure ends paging instead of retrying on every scroll.
                        List<LabelModel> labels = result == null ? null : result.getData();
                        if (result == null || !result.isSuccess() || labels == null || labels.size() < PAGE_SIZE)
                            completed = true;
                        if (labels != null)
                            dataList.addAll(labels);
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On an error only the loading flag is reset. completed stays false, so
                        // the next bind of the last row tries the same offset again.
                        loading = false;
                        throwable.printStackTrace();
                    }
                });
    }

    protected static class LabelRowView extends SelectorRowView {
        public LabelRowView(android.content.Context context) {
            super(context);
        }

        public void setLabel(String name) {
            setTexts(name, null);
        }
    }

    @Override
    void notifyDataSetChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
        super.onDestroy();
    }
}
