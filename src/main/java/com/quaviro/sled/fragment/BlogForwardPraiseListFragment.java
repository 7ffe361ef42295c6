/*
 * Shows a paged list of the users who forwarded or praised one blog post or comment, chosen by the
 * extras of the launching intent. initViews reads those extras, builds the RecyclerView and its
 * adapter, then asks ForwardPraiseLoader for the first page; pull-to-refresh repeats that
 * first-page request. The loader picks one of four service calls, turns each result item into a
 * ForwardPraiseModel row and hands the rows to ForwardPraiseAdapter. The adapter keeps a spacer
 * view first and one shared footer LoaderView last, and binding that footer is what requests the
 * next page. The footer's status (NORMAL, LOADING, RELOAD, COMPLETE, EMPTY) is the state that the
 * loader and the adapter share.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.http.BlogServiceV1;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.LastQueryTimePagingLoader;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.google.gson.extension.GsonFactory;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BlogForwardPraiseListFragment extends BaseRefreshFragment {
    private static final String TAG = "BlogForwardPraiseListFragment";
    /**
     * Intent extra key for the list kind. createObservable treats any value other than
     * SHOW_BLOG_TYPE as a comment list.
     */
    public static final String BLOG_OR_COMMENT_TYPE_FLAT = "blog_or_comment_type_flat";
    //显示的是转发还是点赞
    public static final int SHOW_TYPE_FORWARD = 1,SHOW_TYPE_PRAISE = 2;
    //显示的是微博的转发与点赞还是评论的转发与点赞
    public static final int SHOW_BLOG_TYPE = 3,SHOW_COMMENT_TYPE = 4;
    /**
     * Intent extra keys for the forward/praise choice, the count first shown in the title, and the
     * id passed to every service call.
     */
    public static final String SHOW_TYPE_FLAT = "show_type_flat";
    public static final String SHOW_NUMBER_FLAT = "show_number_flat";
    public static final String SHOW_BLOG_MODEL_ID_FLAT = "show_blog_model_id_flat";

    protected RecyclerView mRecyclerView;
    /**
     * Spacer, 8dp high, that initDataList always puts at position 0. getItemViewType finds it by
     * identity, so only this instance may be used.
     */
    protected View holdSpaceHeadView;
    /**
     * Single footer instance reused as the last adapter item. Its status decides whether binding
     * it loads more, offers a retry or does nothing.
     */
    protected LoaderView mListLoadMoreView;
    protected ForwardPraiseAdapter mAdapter;
    protected int mType = SHOW_TYPE_FORWARD;
    protected int mListType = SHOW_BLOG_TYPE;
    protected String mBlogModelId;
    protected LinearLayoutManager mLinearLayoutManager;
    protected LastQueryTimePagingLoader mForwardPraiseLoader;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.blog_forward_praise_list_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mListLoadMoreView = new LoaderView(getBaseActivity());
        mListLoadMoreView.setStatus(LoaderView.Status.NORMAL);
        // A colour value of 0 is fully transparent, so the list background shows through the
        // footer.
        mListLoadMoreView.setBackgroundColor(0);

        // The title view must be found before initData runs, because initData calls setTitleCount,
        // which writes into it.
        headBarTitleView = (TextView)findViewById(R.id.head_bar_title_view);
        mRecyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        holdSpaceHeadView = new View(getActivity());
        holdSpaceHeadView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                UnitConverter.dip2px(getActivity(),8)));

        // Order matters: initData creates the loader and initRecyclerView creates mAdapter, and
        // both must exist before loadFirstPage, whose onNext fills mAdapter.
        showStatusView(LoaderView.Status.LOADING);
        initData();
        initRecyclerView();
        mForwardPraiseLoader.loadFirstPage();
        setSwipeRefreshLoadingState();
    }

    private void initData(){
        try{
            // A missing extra gives 0, which matches neither SHOW_TYPE constant. In that case the
            // title uses the praise string and createObservable picks no service call.
            mType = getIntent().getIntExtra(SHOW_TYPE_FLAT,0);
            mListType = getIntent().getIntExtra(BLOG_OR_COMMENT_TYPE_FLAT,SHOW_BLOG_TYPE);
            int blogForwardNum = getIntent().getIntExtra(SHOW_NUMBER_FLAT,0);
            setTitleCount(blogForwardNum);
            mBlogModelId = getIntent().getStringExtra(SHOW_BLOG_MODEL_ID_FLAT);

            // Built only after mType is read, because the loader keeps its own copy of the type.
            mForwardPraiseLoader = new ForwardPraiseLoader(mType);
        }catch (Exception e){
            e.printStackTrace();
            // Any failure while reading the extras closes the screen, leaving mForwardPraiseLoader
            // null.
            finish();
        }
    }

    private void setTitleCount(int count){
        // The count is made a string with "" + count (12 becomes "12") and passed with the forward
        // or praise resource to StringUtil.format.
        headBarTitleView.setText(StringUtil.format(
                mType == SHOW_TYPE_FORWARD?getString2(R.string.n_people_forward):getString2(R.string.n_people_praise)
                ,""+count));
    }

    @Override
    protected void onErrorViewOnClick() {

    }

    @Override
    public void onRefresh() {
        // Guards against the case where initData failed before the loader was created.
        if(mForwardPraiseLoader != null){
            mForwardPraiseLoader.loadFirstPage();
        }
    }

    private void initRecyclerView(){
        mRecyclerView.setLayoutManager(mLinearLayoutManager = new LinearLayoutManager(getBaseActivity()));
        //设置间隔线的颜色画笔
        final Paint whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        // Divider rule, traced with a spacer, three rows and a footer at positions 0 to 4: the
        // footer at 4 (itemCount - 1) gets a full-width line, positions 2 and 3 get a line inset
        // by the padding, and positions 0 and 1 get only the white fill.
        mRecyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(mAdapter,10){
            @Override
            protected void drawLine(Canvas c, int left, int top, int right, int bottom, Paint paint, int position) {
                //先用白色填充间隔区域
                c.drawRect(0,top,right,bottom,whitePaint);
                //底部加载视图的线条从最左侧画起
                if(mAdapter.getDatas().contains(mListLoadMoreView) && position == mAdapter.getItemCount() - 1){
                    super.drawLine(c, 0, top, right, bottom, paint, position);
                }else if(position > 1){
                    super.drawLine(c, left, top, right, bottom, paint, position);
                }
            }
        });
        mAdapter = new ForwardPraiseAdapter();
        // Seeds the list with the spacer and an invisible NORMAL footer before the adapter is
        // attached.
        mAdapter.initDataList();
        mRecyclerView.setAdapter(mAdapter);
        showContentView();
    }

    /**
     * Pages by time cursor: the first request passes "0", which onNext checks to spot the first
     * page. onNext then stores the publish time of the last parsed row in mLastQueryTime for the
     * next request.
     */
    private class ForwardPraiseLoader extends LastQueryTimePagingLoader{
        int type = 0 ;
        public ForwardPraiseLoader(int type){
            // Ten rows per request. onNext compares each response size with this to decide whether
            // more pages exist.
            this.mPageSize = 10 ;
            this.type = type ;
        }

        @Override
        protected void onLoadFirstPage() {
        }

        @Override
        protected void onLoadNextPage(String lastQueryTime) {
            // Only ends the refresh indicator; the request itself is made from createObservable.
            setSwipeRefreshLoadedState();
        }

        @Override
        protected void onStart(String lastQueryTime) {
            // The footer shows its loading state each time a request starts, first page included.
            mListLoadMoreView.setStatus(LoaderView.Status.LOADING);
        }

        @Override
        protected Observable createObservable(String lastQueryTime) {

            Observable observable = null;
            // Mapping: blog list with forward gives getForwardList, blog list with praise gives
            // getPraiseList, and a comment list uses the getComment variants. Every call gets the
            // same id, page size and cursor.
            if(mListType == BlogForwardPraiseListFragment.SHOW_BLOG_TYPE){
                if(type == SHOW_TYPE_FORWARD){
                    observable = BlogServiceV1.Instance.getForwardList(mBlogModelId,mPageSize,lastQueryTime);
                }else if(type == SHOW_TYPE_PRAISE){
                    observable = BlogServiceV1.Instance.getPraiseList(mBlogModelId,mPageSize,lastQueryTime);
                }
            }else{
                if(type == SHOW_TYPE_FORWARD){
                    observable = BlogServiceV1.Instance.getCommentForwardList(mBlogModelId,mPageSize,lastQueryTime);
                }else if(type == SHOW_TYPE_PRAISE){
                    observable = BlogServiceV1.Instance.getCommentPraiseList(mBlogModelId,mPageSize,lastQueryTime);
                }
            }
            return observable;
        }

        @Override
        protected DataResult2 flatMapDataResult(Object data) {
            return super.flatMapDataResult(data);
        }

        @Override
        protected void onNext(String lastQueryTime, DataResult2 model) {
            setSwipeRefreshLoadedState();


            LogPrint.debug(TAG,"model:"+model);

            // A null or unsuccessful result switches the footer to RELOAD with the retry text and
            // leaves the rows that are already loaded untouched.
            if(model == null || !model.isSuccess()){
                mListLoadMoreView.setStatus(LoaderView.Status.RELOAD,
                        UITools.getLocaleTextResource(R.string.load_failed_please_click_retry));
                return;
            }

            try {

                // The title total is refreshed only from the first page's response.
                if ("0".equals(lastQueryTime)) {
                    setTitleCount(model.getTotal());
                }

                // Each element is first parsed by Gson from its toString() text. If that fails, it
                // is cast to a Map and read by the Map constructor. Elements that fail both are
                // dropped.
                ArrayList<Object> dataList = (ArrayList<Object>) model.getData();
                LinkedList<ForwardPraiseModel> forwardPraiseModels = new LinkedList<>();
                for (int i = 0; i < dataList.size(); i++) {
                    ForwardPraiseModel forwardPraiseModel = null;
                    try {
                        forwardPraiseModel = GsonFactory.getGson().fromJson(dataList.get(i).toString(), ForwardPraiseModel.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            forwardPraiseModel = new ForwardPraiseModel((Map<String, Object>) dataList.get(i));
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    if (forwardPraiseModel != null) {
                        forwardPraiseModels.add(forwardPraiseModel);
                    }
                }

                // A first-page response replaces all rows, so a refresh does not append
                // duplicates.
                if ("0".equals(lastQueryTime)) {
                    mAdapter.initDataList();
                }
                //0说明是在第一页，第一页没有数据的话就视为空
                if ("0".equals(lastQueryTime) && dataList.size() <= 0) {
                    mAdapter.initDataList();
                    mListLoadMoreView.setVisibility(View.VISIBLE);
                    mListLoadMoreView.setStatus(LoaderView.Status.EMPTY);
                    mAdapter.notifyDataSetChanged();
                    return;
                } else if ("0".equals(lastQueryTime) && mPageSize>= dataList.size()) {
                    mListLoadMoreView.setVisibility(View.VISIBLE);
                    mListLoadMoreView.setStatus(LoaderView.Status.NORMAL);
                } else if (mPageSize> dataList.size()) {
                    mListLoadMoreView.setStatus(LoaderView.Status.COMPLETE);
                } else {
                    mListLoadMoreView.setStatus(LoaderView.Status.NORMAL);
                }

                if (forwardPraiseModels.size() >= 1) {
                    // The cursor becomes the last parsed row's time as a decimal string, so 1234
                    // becomes "1234". If no row parsed, the previous cursor is kept.
                    long pusblishTime = forwardPraiseModels.get(forwardPraiseModels.size() - 1).getPublishTime();
                    mLastQueryTime = String.valueOf(pusblishTime);
                }

                // Rows go in before the footer so the footer stays last.
                mAdapter.updateDataList(forwardPraiseModels);
            } catch (Exception e) {
                // A failed cast here is only logged; the list and footer keep whatever state they
                // reached.
                e.printStackTrace();
            }


        }

        @Override
        protected void onError(String lastQueryTime, Throwable t) {


            // RELOAD is shown when the first page fails with nothing loaded yet, i.e. the list
            // holds just the spacer and the footer, or when a later page fails; loaded rows stay
            // as they are.
            if ("0".equals(lastQueryTime) && mAdapter.getDatas().contains(mListLoadMoreView) &&
                    mAdapter.getDatas().contains(holdSpaceHeadView) && mAdapter.getDatas().size() <= 2) {
                mListLoadMoreView.setStatus(LoaderView.Status.RELOAD);
                mListLoadMoreView.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            } else if (!"0".equals(lastQueryTime)) {
                mListLoadMoreView.setStatus(LoaderView.Status.RELOAD,
                        UITools.getLocaleTextResource(R.string.load_failed_please_click_retry));
                mAdapter.notifyDataSetChanged();
            }


            // The refresh indicator ends whether or not either branch above ran.
            setSwipeRefreshLoadedState();

        }

        @Override
        protected void onCompleted(String lastQueryTime) {
            setSwipeRefreshLoadedState();
        }
    }

    /**
     * Holds the avatar, name and time views of one row and fills them from a ForwardPraiseModel.
     */
    private class ForwardPraiseViewHolder extends RecyclerView.ViewHolder{
        private ImageView photoView;
        private TextView nameView;
        private TextView publishTimeView;
        public ForwardPraiseViewHolder(View itemView) {
            super(itemView);
            initViews();
        }

        public ForwardPraiseViewHolder(Context context){
            // Inflated with no parent, so the view has no layout params until onCreateViewHolder
            // gives it MATCH_PARENT by WRAP_CONTENT.
            super(LayoutInflater.from(context).inflate(R.layout.blog_forward_praise_list_item,null));
            initViews();
        }

        private void initViews(){
            photoView = (ImageView)itemView.findViewById(R.id.photo_view);
            nameView = (TextView)itemView.findViewById(R.id.name_view);
            publishTimeView = (TextView)itemView.findViewById(R.id.publish_time_view);

            nameView.setText("");
            publishTimeView.setText("");
        }

        public void setModel(final ForwardPraiseModel model){
            nameView.setText(model.getUserName());
            // The publish time is read as milliseconds by the Date constructor.
            publishTimeView.setText(DateUtil.displayTimeNew(new Date(model.getPublishTime())));
            ModuleApiManager.getContactApi().setAvatar(photoView,1,model.getUserId(),model.getUserName());
            // A tap opens the card of that row's user. The listener is replaced on every bind, so
            // a recycled holder always opens its current model.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(
                            getBaseActivity(),model.getUserName(),model.getUserId(),0
                    );
                }
            });
        }
    }


    /**
     * One forward or praise entry. Gson fills its fields by name from JSON, and the Map
     * constructor reads the same three keys.
     */
    private class ForwardPraiseModel{
        private String userId;
        private String userName;
        private long publishTime;

        public ForwardPraiseModel(Map<String,Object> map){
            initData(map);
        }
        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public long getPublishTime() {
            return publishTime;
        }

        public void setPublishTime(long publishTime) {
            this.publishTime = publishTime;
        }

        public void initData(Map<String,Object> map){
            // A null map leaves userId and userName null and publishTime 0.
            if(map == null){
                return;
            }
            this.userId = (String)map.get("userId");
            this.userName = (String)map.get("userName");
            // publishTime must be a Double in the map, and 1234.0 becomes 1234. A missing key or
            // another type throws, and the caller then drops that element.
            this.publishTime = ((Double)map.get("publishTime")).longValue();
        }
    }


    protected class ForwardPraiseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        /**
         * View type ids. getItemViewType returns -1 for any other item, and onCreateViewHolder
         * gives that case an empty plain View.
         */
        private static final int HOLD_SPACE_HEAD_VIEW = 1;
        private static final int LOADER_VIEW = 2;
        private static final int FORWARD_PRAISE_MODEL = 3;

        /**
         * Holds the spacer, then the rows, then the footer. The spacer and footer are views and
         * the rows are ForwardPraiseModel objects.
         */
        protected LinkedList<Object> mDataList = new LinkedList<>();

        public void initDataList(){
            mDataList.clear();
            mDataList.add(holdSpaceHeadView);
            mListLoadMoreView.setStatus(LoaderView.Status.NORMAL);
            mListLoadMoreView.setVisibility(View.INVISIBLE);
            mDataList.add(mListLoadMoreView);
        }

        public void updateDataList(LinkedList<ForwardPraiseModel> dataList){
            // An empty list is reseeded first so new rows still land between the spacer and the
            // footer.
            if(mDataList.isEmpty()){
                initDataList();
            }

            if(mDataList.contains(mListLoadMoreView)){
                // Example: in [spacer, r1, r2, footer] the footer is at index 3, so new rows r3
                // and r4 take indexes 3 and 4 and the footer moves to 5.
                mDataList.addAll(mDataList.indexOf(mListLoadMoreView),dataList);
            }else{
                mDataList.addAll(dataList);
            }

            // Notifies through the outer mAdapter field, which refers to this adapter once
            // initRecyclerView has assigned it.
            if(mAdapter != null){
                mAdapter.notifyDataSetChanged();
            }
        }

        /**
         * 根据列表内容是否超过一屏来显示或隐藏底部加载视图
         */
        public void notifyDataSetChangedFirst(){
            // Fewer than two items means the spacer and footer are not both present, so there is
            // nothing to measure.
            if(mDataList.size() < 2){//只有加载试图,不需要做操作
                return;
            }
            int firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = mLinearLayoutManager.findLastVisibleItemPosition();

            // When the first item is at position 0 with a top of 0 or more, the footer is hidden
            // and set to EMPTY, which stops later footer binds from loading. Otherwise the footer
            // is made visible.
            if(firstVisibleItemPosition == 0 && mLinearLayoutManager.getChildAt(0).getTop() >= 0
                    && lastVisibleItemPosition <= mDataList.size() //说明没超过一屏
                    && mListLoadMoreView.getVisibility() != View.INVISIBLE){
                mListLoadMoreView.setVisibility(View.INVISIBLE);
                mListLoadMoreView.setStatus(LoaderView.Status.EMPTY);
            }else{
                if(mListLoadMoreView.getVisibility() != View.VISIBLE){
                    mListLoadMoreView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Returns the live list, not a copy; the divider decoration and onError read it directly.
         */
        public List<Object> getDatas(){
            return mDataList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder result = null;
            switch (viewType) {
                case HOLD_SPACE_HEAD_VIEW:
                    // The spacer and footer are wrapped as they are, so each exists once in the
                    // layout.
                    result = new RecyclerView.ViewHolder(holdSpaceHeadView) {
                    };
                    break;
                case LOADER_VIEW:
                    result = new RecyclerView.ViewHolder(mListLoadMoreView) {
                    };
                    break;
                case FORWARD_PRAISE_MODEL:
                    result = new ForwardPraiseViewHolder(getBaseActivity());
                    break;
            }

            if (result == null) {
                // Any unknown view type gets an empty View, so a holder is always returned.
                result = new RecyclerView.ViewHolder(new View(getBaseActivity())) {
                };
            }

            // Holders whose view has no layout params, such as freshly inflated rows and the
            // footer, get full width and wrapped height.
            if (result.itemView != null && result.itemView.getLayoutParams() == null) {
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT;
                layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                result.itemView.setLayoutParams(layoutParams);
            }
            return result;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)){
                case FORWARD_PRAISE_MODEL:
                    ForwardPraiseViewHolder forwardPraiseViewHolder = (ForwardPraiseViewHolder)holder;
                    forwardPraiseViewHolder.setModel((ForwardPraiseModel) mDataList.get(position));
                    break;
                case LOADER_VIEW:
                    // Binding a visible, non-EMPTY footer drives paging. NORMAL fetches the next
                    // page as soon as the footer scrolls into view, and RELOAD waits for a tap to
                    // retry. LOADING and COMPLETE re-check whether the footer should be hidden.
                    if (mListLoadMoreView.getVisibility() != View.INVISIBLE && mListLoadMoreView.getStatus() != LoaderView.Status.EMPTY) {
                        if (mListLoadMoreView.getStatus() == LoaderView.Status.NORMAL && mForwardPraiseLoader != null) {
                            mForwardPraiseLoader.loadNextPage();
                        } else if (mListLoadMoreView.getStatus() == LoaderView.Status.RELOAD) {
                            mListLoadMoreView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mForwardPraiseLoader.loadNextPage();
                                }
                            });
                        } else if (mListLoadMoreView.getStatus() != LoaderView.Status.NORMAL) {
                            mAdapter.notifyDataSetChangedFirst();
                        }
                    }
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Counts the spacer and footer as well as the rows.
            return mDataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            Object item = mDataList.get(position);
            // Compared by identity, so only the exact spacer and footer instances get these types.
            if(item == holdSpaceHeadView){
                return HOLD_SPACE_HEAD_VIEW;
            }
            else if(item == mListLoadMoreView){
                return LOADER_VIEW;
            }else if(item instanceof ForwardPraiseModel){
                return FORWARD_PRAISE_MODEL;
            }
            return -1;
        }
    }
}
