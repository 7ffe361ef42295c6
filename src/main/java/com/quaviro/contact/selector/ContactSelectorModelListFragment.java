/*
 * Shows groups or service accounts from local data as a paged list. listType picks the query, the
 * row view class and the fixed-selection list. onViewCreated builds the adapter and a DModelPager
 * over the chosen query, then loads the first page. Later pages load when the last row is bound.
 * Each page is read on a background thread, marked with the current selections, then appended to
 * the shared dataList. Fixed entries appear ticked and cannot be tapped. A tap goes through the
 * base class's chooseBefore/choose.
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

import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.view.AccountSelectorListItemView;
import com.quaviro.sled.view.GroupSelectorListItemView;
import com.quaviro.sled.view.SelectorRowView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Selector page listing the user's groups or followed service accounts from the local contact
 * data, page by page. Fixed selections are shown ticked and locked.
 */
public class ContactSelectorModelListFragment extends ContactSelectorBaseContentFragment {
    /**
     * Only LIST_TYPE_ACCOUNT is tested anywhere here; any other value, this one included, gives
     * the group list.
     */
    public static final int LIST_TYPE_GROUP = 2;
    public static final int LIST_TYPE_ACCOUNT = 8;

    protected int listType = LIST_TYPE_GROUP;
    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * Created fresh in each onViewCreated. While it is null, loadMore does nothing.
     */
    protected DModelPager<?> pager;
    protected boolean loading;
    protected Disposable subscription;

    /**
     * Must be called before the view is created. onViewCreated reads listType to build the pager,
     * and onCreateViewHolder reads it for each new row.
     */
    public void setListType(int listType) {
        this.listType = listType;
    }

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
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The row class must agree with the model type, because bindRow casts the view
                // according to the model it is given.
                SelectorRowView itemView = listType == LIST_TYPE_ACCOUNT
                        ? new AccountSelectorListItemView(getContext()) : new GroupSelectorListItemView(getContext());
                itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(itemView) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindRow((SelectorRowView) holder.itemView, dataList.get(position));
                // Binding the last row asks for the next page. loadMore's loading flag and the
                // pager's completion check absorb repeated calls.
                if (position == dataList.size() - 1)
                    loadMore();
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }
        });
        dataList.clear();
        pager = listType == LIST_TYPE_ACCOUNT
                ? new DModelPager<>(getAccountQuery(null)) : new DModelPager<>(getGroupQuery(null));
        loadMore();
    }

    /**
     * Picks the id and the fixed list by the model's class, so a DAccountModel row checks against
     * the account list and any other model against the group list.
     */
    protected void bindRow(final SelectorRowView rowView, final Object model) {
        String id;
        List<String> fixList;
        if (model instanceof DAccountModel) {
            ((AccountSelectorListItemView) rowView).setModel((DAccountModel) model);
            id = ((DAccountModel) model).getAccountId();
            fixList = getAccountFixSelectedList();
        } else {
            ((GroupSelectorListItemView) rowView).setModel((DGroupModel) model);
            id = ((DGroupModel) model).getGroupId();
            fixList = getGroupFixSelectedList();
        }
        rowView.checkedView.setVisibility(isMulitSelectMode() ? View.VISIBLE : View.GONE);
        // A fixed entry gets a disabled checkbox. Its click handler tests that flag, which makes
        // the row inert.
        boolean fixed = fixList.contains(id);
        rowView.checkedView.setEnabled(!fixed);
        // In multi-select mode a fixed entry is always drawn ticked, whether or not it is in the
        // chosen set.
        if (isMulitSelectMode())
            rowView.checkedView.setChecked(fixed || isChoosed(new SelectorModel(model)));
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!rowView.checkedView.isEnabled())
                    return;
                SelectorModel selectorModel = new SelectorModel(model);
                // chooseBefore returning true vetoes the tap before the tick is flipped.
                if (chooseBefore(selectorModel))
                    return;
                rowView.checkedView.setChecked(!rowView.checkedView.isChecked());
                choose(selectorModel);
            }
        });
    }

    protected void loadMore() {
        if (loading || pager == null || pager.isCompleted())
            return;
        loading = true;
        // pager.load() runs off the main thread. Its result is copied into a new list, so a null
        // page arrives as an empty list and the callback needs no null check.
        subscription = Observable.fromCallable(new Callable<List<Object>>() {
            @Override
            public List<Object> call() {
                List<Object> page = new ArrayList<Object>();
                List<?> items = pager.load();
                if (items != null)
                    page.addAll(items);
                return page;
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Object>>() {
                    @Override
                    public void accept(List<Object> page) {
                        loading = false;
                        // Marking happens before the page joins dataList, so the rows are already
                        // in their right state at the first redraw.
                        setDataListChecked(page);
                        dataList.addAll(page);
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Only the flag is reset after an error. The pager is not completed, so
                        // the next bind of the last row retries.
                        loading = false;
                        throwable.printStackTrace();
                    }
                });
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
