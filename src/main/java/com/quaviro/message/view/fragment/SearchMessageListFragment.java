/*
 * Searches the messages of one conversation as the user types and shows the matches in a paged
 * list. Each text change calls search, which cancels any pending load, builds a database query and
 * resets the list to a single placeholder object. When the adapter binds that placeholder it calls
 * loadMore, which loads the next page off the main thread, replaces the placeholder with the
 * results and puts it back while more pages remain. The conversation type, id and name are read
 * from the hosting intent in onViewCreated. searchSubscription is shared by search, loadMore and
 * onDestroyView, so a new search or the view's destruction cancels a pending page load.
 */
package com.quaviro.message.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.db.SqlUtils;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMessageModel_Table;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.SearchMessageViewHolder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apaches.commons.lang.ArrayUtils;

public class SearchMessageListFragment extends CMBaseFragment{

    protected View backView;

    protected SearchBarView searchBarView;

    protected RecyclerView recyclerView;

    protected View emptyView;

    protected String talkWithName;

    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView.Adapter adapter;

    /**
     * Holds the message results plus at most one loadMoreObj, which search and loadMore always
     * keep as the last entry; the adapter derives its item count and view types from this list.
     */
    protected List<Object> dataList = new ArrayList<Object>();
    protected DModelPager<DMessageModel> modelPager;
    /**
     * Sentinel entry matched by equals in getItemViewType; when it is bound, the next page is
     * loaded.
     */
    protected Object loadMoreObj = new Object();
    /**
     * Stops repeated binds of the sentinel from starting overlapping loads; cleared by search and
     * when a page arrives.
     */
    protected  boolean isLoading = false;
    protected Disposable searchSubscription;
    protected String talkWithId;
    protected int talkWithType;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_message_list_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Intent intent = getIntent();
        // Falls back to the private talk type when the intent has no talkWithType extra.
        talkWithType = intent.getIntExtra("talkWithType", BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
        talkWithId = intent.getStringExtra("talkWithId");
        talkWithName = intent.getStringExtra("talkWithName");
        initRecyclerView();
        // Posted with a 200 ms delay on the text box, so focus and the soft keyboard are requested
        // after onViewCreated has returned.
        searchBarView.getTextboxView().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchBarView.getTextboxView().setFocusable(true);
                searchBarView.getTextboxView().setFocusableInTouchMode(true);
                searchBarView.getTextboxView().requestFocus();
                InputMethodManager.showSoftInput(searchBarView.getTextboxView());
            }
        }, 200);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        searchBarView = (SearchBarView) findViewById(R.id.search_bar_view);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty_view);
        searchBarView.setHint(UITools.getLocaleTextResource(R.string.search));
    }

    protected void initListeners(){
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager.hideSoftInputFromWindow();
                onBackPressed();
            }
        });
        // Every edit, including clearing the box, runs search with the whole current text.
        searchBarView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
    }

    protected void initRecyclerView() {
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
        // The adapter is kept in a field because search and loadMore call notifyDataSetChanged on
        // it.
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter() {
            protected Disposable subscription;
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = null;
                // View type 0 is the load-more sentinel, shown as a blank View; type 1 is a
                // message row.
                if(viewType == 0)
                    viewHolder = new RecyclerView.ViewHolder(new View(getContext())) {
                    };
                else if(viewType == 1)
                    viewHolder = new SearchMessageViewHolder(getContext());
                // Rows without layout params are given full width and wrapped height.
                if(viewHolder.itemView.getLayoutParams() == null){
                    viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                }

                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Binding the sentinel, which happens when it scrolls into view, is what requests
                // the next page.
                if(holder.getItemViewType() == 0){
                    loadMore();
                }
                else if(holder.getItemViewType() == 1){
                    DMessageModel msg = (DMessageModel) dataList.get(position);
                    SearchMessageViewHolder searchMessageViewHolder = (SearchMessageViewHolder) holder;
                    searchMessageViewHolder.setModel(msg);
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                // Returns 0 for the sentinel, 1 for a DMessageModel and -1 for anything else.
                Object obj = dataList.get(position);
                if(loadMoreObj.equals(obj))
                    return 0;
                if(obj instanceof DMessageModel)
                    return 1;
                return -1;
            }
        });
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 13));
    }

    /**
     * Replaces the current results with a fresh paged query for keyword; it runs no query itself
     * but leaves the sentinel for the adapter to trigger the first page.
     */
    protected void search(String keyword){
        if(searchSubscription != null && !searchSubscription.isDisposed())
            searchSubscription.dispose();
        // A null or whitespace-only keyword just empties the list, leaving emptyView as it was.
        if(StringUtil.isNullOrWhiteSpace(keyword)){
            dataList.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        // Reset because a disposed load never reaches the callback that clears isLoading, which
        // would block all later loads.
        isLoading = false;
        // Starts from the model's visible-message query for this conversation and keeps only rows
        // whose msg_type is 1 or 96, combined as one OR group.
        Where<DMessageModel> query = DMessageModel.getVisibleQueryOrderBy(talkWithType, talkWithId);
        ConditionGroup msgTypeCondition = ConditionGroup.clause();
        msgTypeCondition.or(DMessageModel_Table.msg_type.eq(1));
        msgTypeCondition.or(DMessageModel_Table.msg_type.eq(96));
        query = query.and(msgTypeCondition);
        String loginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        // Lowercased English and Chinese forms of two string resources plus one literal; the
        // keyword must equal one of them, ignoring case, not just contain it.
        String[] receiptKey = new String[]{
                UITools.getLocaleTextResource(R.string.receipt, Locale.ENGLISH).toLowerCase(),
                UITools.getLocaleTextResource(R.string.receipt, Locale.CHINESE).toLowerCase(),
                UITools.getLocaleTextResource(R.string.rec_receipt_message, Locale.ENGLISH).toLowerCase(),
                UITools.getLocaleTextResource(R.string.rec_receipt_message, Locale.CHINESE).toLowerCase(),
                "Receipt Message".toLowerCase(),
        };
        // For example typing "Receipt Message" matches the literal, so the query lists messages
        // that need a read receipt and ignores message content entirely.
        if(ArrayUtils.contains(receiptKey, keyword.toLowerCase())){
            query = query.and(DMessageModel_Table.is_need_read_receipt.eq(true));
        }
        else{
            // Subquery of ids of messages from other users that need a read receipt and whose
            // is_voice_played flag is false; these are left out of a text search.
            Where<DMessageModel> exclude = new Select(DMessageModel_Table.msg_id)
                    .from(DMessageModel.class)
                    .where(DMessageModel_Table.from_id.notEq(loginUserId))
                    .and(DMessageModel_Table.is_need_read_receipt.eq(true))
                    .and(DMessageModel_Table.is_voice_played.eq(false));
            query = query.and(DMessageModel_Table.msg_id.notIn(exclude));

            // SqlUtils.formatFuzzySearch turns the keyword into the pattern matched against
            // content with LIKE.
            String likeValue = SqlUtils.formatFuzzySearch(keyword);
            query = query.and(DMessageModel_Table.content.like(likeValue));
        }
        // Applies to both branches: messages marked delete-after-read are never returned.
        query = query.and(DMessageModel_Table.is_delete_after_read.notEq(true));
        // A new pager replaces the old one, and the list is reset to just the sentinel so the next
        // bind loads page one; emptyView stays hidden until a completed load finds nothing.
        modelPager = new DModelPager<>(query);
        dataList.clear();
        dataList.add(loadMoreObj);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(View.INVISIBLE);
    }

    /**
     * Loads one page from modelPager unless a load is already running, cancelling any earlier
     * subscription first.
     */
    public void loadMore(){
        if(isLoading)
            return;
        isLoading = true;
        if(searchSubscription != null && !searchSubscription.isDisposed())
            searchSubscription.dispose();
        // Captured so the callback checks completion on the pager that produced this page even if
        // search has since replaced modelPager.
        final DModelPager<DMessageModel> finalModelPager = modelPager;
        searchSubscription = Observable.just(modelPager)
                .flatMap(new Function<DModelPager<DMessageModel>, ObservableSource<List<DMessageModel>>>() {
                    @Override
                    public ObservableSource<List<DMessageModel>> apply(DModelPager<DMessageModel> pager) throws Exception {
                        // pager.load runs on the computation scheduler because of subscribeOn;
                        // results are handled on the main thread.
                        return Observable.just(pager.load());
                    }
                }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<DMessageModel>>() {
                    @Override
                    public void accept(List<DMessageModel> data) throws Exception {
                        isLoading = false;
                        // The sentinel is removed before appending and re-added at the end only
                        // while the pager is incomplete; if the pager is complete and nothing was
                        // ever found, for example a first page of zero rows, emptyView becomes
                        // visible.
                        dataList.remove(loadMoreObj);
                        dataList.addAll(data);
                        if(finalModelPager.isCompleted() == false)
                            dataList.add(loadMoreObj);
                        else if(dataList.isEmpty()){
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Disposing here keeps a late page result from touching the list and views after they are
        // destroyed.
        if(searchSubscription != null && !searchSubscription.isDisposed())
            searchSubscription.dispose();
        super.onDestroyView();
    }
}
