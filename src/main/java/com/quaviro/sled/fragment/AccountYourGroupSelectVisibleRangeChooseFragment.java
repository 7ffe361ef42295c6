/*
 * Lets the user pick groups that belong to one service account, whose id comes in the launching
 * intent, and returns the picks to the caller as a result intent. Groups are fetched ten per page
 * from ContactService on an io thread, delivered on the main thread and added to YourGroupAdapter.
 * The adapter's list always ends with the shared LoaderView row, and binding that row while its
 * status is NORMAL requests the next page. Typing in the search bar or pulling to refresh reloads
 * from page one. Selections are kept in the adapter's map and mirrored into a
 * ContactSelectedAreaFragment: its OK button returns the chosen models, and tapping one of its
 * items deselects it.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.quaviro.contact.selector.ContactSelectedAreaFragment;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 服务号中选择可见范围
 */

public class AccountYourGroupSelectVisibleRangeChooseFragment extends BaseRefreshFragment implements View.OnClickListener{
    /**
     * Holds the single in-flight group request; loadData disposes it before starting another, so a
     * stale page can never be appended after a newer search.
     */
    protected Disposable subscription;//暂时只提供一个服务号所属群的订阅
    /*参数*/
    public static final String ACCOUNT_ID_FLAG="account_id_flag";//用于传递服务号id
    public static final String SELECTED_MODELS="selected_models";//用于已选择数据
    /*ui*/
    protected SearchBarView mSearchBarView;
    protected RecyclerView mRecyclerView;
    protected YourGroupAdapter mYourGroupAdapter;
    protected LoaderView mMoreLoaderView;
    protected LinearLayoutManager layoutManager;

    protected ContactSelectedAreaFragment mSelectedAreaFragment;//已选择区域
    /*data*/
    protected int page=1;//分页
    /**
     * Also used as the page index base: page starts at 1 and names the next page that a load-more
     * request will fetch.
     */
    protected static final int PAGE_SIZE=10;
    private AnnouncementSelectVisibleRangeFragment.SelectVisibleRangeManagers mSelectVisibleRangeManagers;//选择回调
    protected String mAccountId;
    protected String mKeyword;//搜索字段

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.account_your_group_select_visible_range_choose_fragment,null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Pans the window instead of resizing it when the search keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        FragmentManager fm=getSupportFragmentManager();
        FragmentTransaction ft=fm.beginTransaction();
        mSelectedAreaFragment=new ContactSelectedAreaFragment();
        ft.add(R.id.area_view,mSelectedAreaFragment);
        // Allowing state loss lets the selected-area fragment be added even if the host's state
        // has already been saved.
        ft.commitAllowingStateLoss();

        mSearchBarView=(SearchBarView) findViewById(R.id.search_bar_view);

        mYourGroupAdapter=new YourGroupAdapter();
        mRecyclerView=(RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(layoutManager=new LinearLayoutManager(getBaseActivity()));
        mRecyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(mYourGroupAdapter,53));
        mRecyclerView.setAdapter(mYourGroupAdapter);
        //more
        mMoreLoaderView=new LoaderView(getContext());
        // This one view instance is both the footer row in the adapter and the load-more state
        // machine: NORMAL asks for more, LOADING blocks repeat requests, END and RELOAD stop
        // automatic loading.
        mMoreLoaderView.setStatus(LoaderView.Status.NORMAL);

        final Intent intent=getIntent();
        mAccountId=intent.getStringExtra(ACCOUNT_ID_FLAG);
        if(intent!=null&&intent.hasExtra(SELECTED_MODELS)){
            // Preselected models are applied in a later UI-thread pass rather than inline. Each
            // one is added to the selected area and marked true in the adapter map, so rows with
            // the same id show as checked once the list arrives.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<SelectorModel> selectorModels= (ArrayList<SelectorModel>) intent.getSerializableExtra(SELECTED_MODELS);
                    if(selectorModels==null)return;
                    for (int i = 0; i < selectorModels.size(); i++) {
                        mSelectedAreaFragment.addChoose(selectorModels.get(i));
                        mYourGroupAdapter.mSelectedDataList.put(selectorModels.get(i),true);
                    }

                    mYourGroupAdapter.notifyDataSetChanged();
                }
            });
        }

        // The first load passes no page override, so it fetches page 1 through the page field.
        showLoading();
        loadData();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        findViewById(R.id.back_view).setOnClickListener(this);
        mSearchBarView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty search box clears the keyword so the next request has no filter text.
                if (TextUtils.isEmpty(s)) {
                    mKeyword=null;
                } else {
                    mKeyword=s.toString();
                }

                // Setting LOADING first keeps a footer bind during the new search from firing a
                // competing load-more.
                mMoreLoaderView.setStatus(LoaderView.Status.LOADING);
                showLoading();
                loadData(1);
            }
        });
        mSelectedAreaFragment.setOnListener(new ContactSelectedAreaFragment.OnSelectedAreaListener() {
            @Override
            public void onItemClick(SelectorModel selectorModel) {
                // Tapping a chosen item in the selected area deselects it in both places.
                mSelectedAreaFragment.removeChoose(selectorModel);
                mYourGroupAdapter.resetSelectedStatus(selectorModel,false);
            }

            @Override
            public void onOkClick() {
                // Only entries marked true are returned; when nothing is selected this is null, so
                // the result intent carries a null extra.
                ArrayList<SelectorModel> selectorModels=mYourGroupAdapter.getSelectorModel();
                //返回数据
                Intent intent=new Intent();
                intent.putExtra(SELECTED_MODELS,selectorModels);
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        });
        findViewById(R.id.clear_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mYourGroupAdapter.clearSelectedData();
            }
        });
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh always restarts from page 1; onNext then clears the old rows.
        super.onRefresh();
        mMoreLoaderView.setStatus(LoaderView.Status.LOADING);
        loadData(1);
    }

    @Override
    protected void onErrorViewOnClick() {
        // Retrying from the error view uses the current page, which is still 1 if the first load
        // failed.
        showLoading();
        loadData();
    }
    /**
     * If the full-screen loader is already showing, it switches to its loading state; otherwise
     * the swipe-refresh spinner is started, so the content stays visible.
     */
    private void showLoading(){
        if(mBaseLoaderView.getVisibility()==View.VISIBLE){
            showStatusView(LoaderView.Status.LOADING);
        }else{
            showRefreshAuto();
        }
    }
    //加载更多
    private void loadData(){
        loadData(null);
    }
    /**
     * tempPage null means load more using the page field; tempPage 1 means reload from the start,
     * replacing the current rows once results arrive.
     */
    private void loadData(final Integer tempPage){
        mMoreLoaderView.setStatus(LoaderView.Status.LOADING);
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        ContactService.Instance.getServicenoGroups(mAccountId, tempPage != null ? tempPage : page,  PAGE_SIZE,mKeyword,false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult<List<SelectorModel>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subscription=d;
                    }

                    @Override
                    public void onNext(DataResult<List<SelectorModel>> listDataResult) {
                        List<SelectorModel> selectorModels=listDataResult.getR();
                        mMoreLoaderView.setStatus(LoaderView.Status.NORMAL);
                        setSwipeRefreshLoadedState();
                        // Four outcomes. First load with no groups shows the empty view. A page-1
                        // reload with no groups shows the empty view with the no-related-content
                        // text. A load-more with no groups sets the footer to END. Any other
                        // result appends rows; a reload first scrolls to the top, clears the rows
                        // and resets page to 1. Trace: page 1 returns 10 groups, so page becomes 2
                        // and the next footer bind requests page 2.
                        if (tempPage == null && page == 1 && (selectorModels == null || selectorModels.size() <= 0)) {
                            showStatusView(LoaderView.Status.EMPTY);
                        } else if (tempPage != null && tempPage == 1 && (listDataResult == null || selectorModels == null || selectorModels.isEmpty())) {
                            if (!TextUtils.isEmpty(mKeyword)) {
                                showStatusView(LoaderView.Status.EMPTY, UITools.getLocaleTextResource(R.string.no_related_content));
                            }else {//无相关内容
                                showStatusView(LoaderView.Status.EMPTY, UITools.getLocaleTextResource(R.string.no_related_content));
                            }
                        } else if (selectorModels == null || selectorModels.isEmpty()) {//加载更多没有数据
                            // END stops further automatic requests when the footer is bound again.
                            mMoreLoaderView.setStatus(LoaderView.Status.END);
                            notifyDataSetChangedFirst();
                        } else {
                            if (tempPage != null && tempPage == 1) {
                                mRecyclerView.scrollToPosition(0);
                                mYourGroupAdapter.clearData();
                                page = tempPage;
                            }
                            // Advanced only after a non-empty page, so an empty or failed page is
                            // asked for again on retry.
                            page++;
                            showContentView();
                            mYourGroupAdapter.addDataList(selectorModels);
                            notifyDataSetChangedFirst();
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        // RELOAD stops the footer from auto-requesting; the full-screen reload
                        // view is shown only if the loader view is already visible, meaning no
                        // content is on screen.
                        mMoreLoaderView.setStatus(LoaderView.Status.RELOAD);
                        setSwipeRefreshLoadedState();
                        if (mBaseLoaderView.getVisibility() == View.VISIBLE) {
                            showStatusView(LoaderView.Status.RELOAD);
                        }
                        LogPrint.debug("");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Disposing here stops the callbacks from touching views after they are destroyed.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.back_view) {
            finish();
        }
    }

    /**
     * Shows the footer only when the list overflows the screen. If the first row's top is visible
     * and the last position is visible, every row fits, so the footer is hidden and set to END,
     * which stops it from requesting more. Lists with fewer than two items, meaning the footer
     * alone or nothing, are left as they are.
     */
    public void notifyDataSetChangedFirst() {
        if (mYourGroupAdapter.getItemCount() < 2)
            return;
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int lastPosition = layoutManager.findLastVisibleItemPosition();
        if (!(firstPosition == 0 && layoutManager.getChildAt(0).getTop() >= 0 && lastPosition >= mYourGroupAdapter.getItemCount() - 1)) {
            if (mMoreLoaderView.getVisibility() != View.VISIBLE)
                mMoreLoaderView.setVisibility(View.VISIBLE);
        } else {
            if (mMoreLoaderView.getVisibility() != View.INVISIBLE) {
                mMoreLoaderView.setVisibility(View.INVISIBLE);
                mMoreLoaderView.setStatus(LoaderView.Status.END);
            }
        }
    }
    /**
     * Rows are SelectorModel items (type 0) followed by the mMoreLoaderView footer (type 1); any
     * other object gets a blank placeholder view (type 2).
     */
    private class YourGroupAdapter extends RecyclerView.Adapter{
        List<Object> mDataList = new LinkedList();
        /**
         * Maps a model to its checked state. Lookups go by id through isSelected, so a preselected
         * model and a freshly loaded model with the same id count as one selection.
         */
        public HashMap<SelectorModel,Boolean> mSelectedDataList = new HashMap<>();
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType==0){
                return new YourGroupViewAdapter(getBaseActivity());
            }else if(viewType==1){
                return new RecyclerView.ViewHolder(mMoreLoaderView) {
                };
            }
            return new RecyclerView.ViewHolder(new View(getContext())) {
                @Override
                public String toString() {
                    return super.toString();
                }
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding the footer is the load-more trigger: NORMAL starts the next page, and states
            // other than LOADING and RELOAD only recheck the footer's visibility.
            int viewType=getItemViewType(position);
            if(viewType==0){
                YourGroupViewAdapter mYourGroupViewAdapter= (YourGroupViewAdapter) holder;
                mYourGroupViewAdapter.setModel((SelectorModel) mDataList.get(position),isSelected(((SelectorModel)mDataList.get(position)).getId())!=null);
            }else{
                if(mMoreLoaderView.getStatus()==LoaderView.Status.NORMAL){
                    loadData();
                }else if(mMoreLoaderView.getStatus()!=LoaderView.Status.LOADING&&mMoreLoaderView.getStatus()!=LoaderView.Status.RELOAD){
                    notifyDataSetChangedFirst();
                }
            }
        }

        /**
         * 比对id,获取选择对象
         */
        public SelectorModel isSelected(String id){
            // Returns the first model with this id whose entry is true. False entries, null keys
            // and an empty id never match.
            if(mSelectedDataList==null||mSelectedDataList.isEmpty()||TextUtils.isEmpty(id))return null;
            for (SelectorModel selectorModel : mSelectedDataList.keySet()) {
                if(selectorModel==null)continue;
                if(id.equals(selectorModel.getId())&&mSelectedDataList.get(selectorModel)){
                    return selectorModel;
                }
            }
            return null;
        }
        public void clearData(){
            if (mDataList == null)
                return;
            mDataList.clear();
        }
        public void clearSelectedData(){
            if (mSelectedDataList == null||mSelectedDataList.size()<=0)return;
            mSelectedAreaFragment.clear();//清空选择数据
            mSelectedDataList.clear();
            notifyDataSetChanged();
        }
        /**
         * The footer is removed and added back after the new rows so it stays the last item.
         */
        public void addDataList(List<SelectorModel> lists){
            if(lists==null||lists.isEmpty())return;
            if(mDataList==null)mDataList=new LinkedList<>();
            mDataList.remove(mMoreLoaderView);
            for (int i = 0; i < lists.size(); i++) {
                SelectorModel model=lists.get(i);
                model.setTalkWithType(BaseMessageModel.TALK_WITH_TYPE_GROUP);//这里用于区别是好友还是群查询
                mDataList.add(model);
            }
            mDataList.add(mMoreLoaderView);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mDataList==null?0:mDataList.size();
        }

        /**
         * 设置对象的选择状态,并同步已选择区域
         */
        public void resetSelectedStatus(SelectorModel smodel, boolean isSelected){
            if(smodel==null)return;
            // Selecting adds the model only if no model with the same id is already selected, so
            // repeated taps cannot create duplicates in the map or the selected area.
            if(isSelected&&mYourGroupAdapter.isSelected(smodel.getId())==null){//选择一个未选择的内容
                mSelectedDataList.put(smodel,isSelected);
                mSelectedAreaFragment.addChoose(smodel);//添加
            }else if(!isSelected){//移除所有选择的相同smodel
                mSelectedAreaFragment.removeChoose(smodel);
                // Deselecting removes the map entry found by id. If none is found, it looks in the
                // loaded rows for a model with the same id and removes that key from the map
                // instead.
                Boolean is=mSelectedDataList.remove(isSelected(smodel.getId()));
                if(is==null||!is){//找不到匹配值就移除data
                    if(mDataList!=null) {
                        SelectorModel removeModel=null;
                        for (Object obj : mDataList) {
                            if(!(obj instanceof SelectorModel))continue;
                            SelectorModel selectorModel= (SelectorModel) obj;
                            if(selectorModel.getId().equals(smodel.getId())){
                                removeModel=(SelectorModel)obj;
                                break;
                            }
                        }
                        if(removeModel!=null) {
                            mSelectedDataList.remove(removeModel);
                        }
                    }
                }
            }
            // A full refresh redraws every checkbox from the map, since a change by id can affect
            // rows other than the tapped one.
            notifyDataSetChanged();
        }

        public ArrayList<SelectorModel> getSelectorModel(){
            if(mSelectedDataList==null||mSelectedDataList.size()<=0)return null;
            ArrayList<SelectorModel> selectorModels=new ArrayList<>();
            Iterator<SelectorModel> its=mSelectedDataList.keySet().iterator();
            while(its.hasNext()){
                SelectorModel selectorModel=its.next();
                // Only keys whose value is true are returned, in HashMap iteration order, so the
                // order of selection is not kept.
                if(mSelectedDataList.get(selectorModel)){
                    selectorModels.add(selectorModel);
                }
            }

            return selectorModels;
        }


        @Override
        public int getItemViewType(int position) {
            if(mDataList.get(position) instanceof SelectorModel){
                return 0;
            }else if(mDataList.get(position) instanceof LoaderView){
                return 1;
            }else {
                return 2;
            }
        }
    }

    private class YourGroupViewAdapter extends RecyclerView.ViewHolder{
        //ui
        private CheckedTextView mCheckedStatusView;//多选
        private TextView mNameView;//名字
        private TextView mMemoView;//简介
        private SelectorModel mModel;
        public YourGroupViewAdapter(Context context) {
            super(LayoutInflater.from(context).inflate(R.layout.account_your_group_view_holder_layout,null));
            // The row was inflated without a parent, so it may have no layout params; full width
            // with wrap-content height makes the row fill the list.
            if(itemView.getLayoutParams()==null){
                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            init();
        }

        private void init() {
            mCheckedStatusView=(CheckedTextView) itemView.findViewById(R.id.checked_view);
            mNameView=(TextView) itemView.findViewById(R.id.name_view);
            mMemoView=(TextView) itemView.findViewById(R.id.memo_view);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap asks for the opposite of the current checkbox state, and the adapter
                    // then redraws the row from the map.
                    mYourGroupAdapter.resetSelectedStatus(mModel,!mCheckedStatusView.isChecked());
                }
            });
        }

        public void setModel(SelectorModel model,Boolean isCheck) {
            // A null check state is shown as unchecked.
            Boolean b=isCheck==null?false:isCheck;
            mModel=model;
            mNameView.setText(mModel.getName());
            mCheckedStatusView.setChecked(b);
        }
    }
}
