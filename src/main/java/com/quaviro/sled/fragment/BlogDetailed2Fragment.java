package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.link.business.MicroblogBusiness;
import com.quaviro.link.business.MicroblogTweetManager;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.dao.MicroblogOperateApi;
import com.quaviro.sled.http.BlogServiceV1;
import com.quaviro.sled.http.BlogServiceV1Business;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogCommentModel;
import com.quaviro.sled.model.BlogCommentV2Model;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.BlogPraiseModel;
import com.quaviro.sled.model.DBlogLabelModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.BlogEventBus;
import com.quaviro.sled.util.CompatibleUtil;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LastQueryTimePagingLoader;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.RichTextInputHelper;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.TextSizeChangeUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.BGWatermarkView;
import com.quaviro.sled.view.BlogItemView;
import com.quaviro.sled.view.BlogPraiseForwardView;
import com.quaviro.sled.view.ChatEditText;
import com.quaviro.sled.view.CommentItemView;
import com.quaviro.sled.view.ExpressionsLayout;
import com.quaviro.sled.view.KeyboardListenFrameLayout;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.ViewUtil;
import com.google.common.eventbus.Subscribe;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.extension.GsonFactory;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * 动态详情页
 */
public class BlogDetailed2Fragment extends BaseRefreshFragment implements BlogItemView.OnBlogItemListener {
    private static final String TAG = "BlogDetailedFragment";

    /**
     * Intent extra key for the blog to show; initData reads it into blogId, and both load paths
     * end the refresh at once when it is blank.
     */
    public final static String INTENT_BLOG_ID = "intent_blog_id";
    /**
     * Intent extra key for a comment to jump to; when it is set, the first refresh loads the post
     * and every comment together and scrolls to that comment instead of paging.
     */
    public final static String INTENT_COMMENT_ID = "intent_comment_id";

    /**
     * Marker entry that heads the "all comments" section; getItemViewType maps it to type 5, which
     * binds the shared mAllCommentView, so at most one copy may be in the list.
     */
    private final String ALL_COMMENTS_FLAG ="all_comments_flag";
    /**
     * Marker entry that heads the hot comments section; getItemViewType maps it to type 4, which
     * inflates a fresh header each time.
     */
    private final String HOT_COMMENTS_FLAG ="hot_comments_flag";
    /**
     * Hot comments from the latest detail load; initDataList re-adds them under HOT_COMMENTS_FLAG
     * each time the list is rebuilt.
     */
    private List<BlogCommentV2Model> mHotCommentList;

    /**
     * Insertion modes for updateDataList: this one puts the new rows just before the loader row,
     * so later pages land at the bottom.
     */
    private int LOAD_MORE_ADD_TYPE =1;
    /**
     * Insertion mode that puts rows just after ALL_COMMENTS_FLAG, so a new comment shows at the
     * head of the all-comments section.
     */
    private int SEND_COMMEND_ADD_TYPE =2;
    /**
     * Same placement as SEND_COMMEND_ADD_TYPE; when the marker is not yet in the list it falls
     * back to just before the loader row.
     */
    private int LOAD_BLOG_DETAIL_ADD_TYPE = 3;


    protected RecyclerView container;
    /**
     * Pager for the all-comments list; it holds the publish-time cursor and the load-all switch
     * used by the bottom button.
     */
    private BlogDetailCommentPagingLoader mLastQueryTimePagingLoader;
    protected ExpressionsLayout expressionsLayout;
    /**
     * One shared view for the post itself; onCreateViewHolder wraps it directly, so the list may
     * hold it only once.
     */
    protected BlogDetailItemView blogItemView;
    protected BlogPraiseForwardView blogPraiseForwardView;

    /**
     * Null until a load succeeds; the bind code, the send handler and onDestroy read it, and
     * onDestroy returns early while it is still null.
     */
    protected BlogModelV1<BlogCommentV2Model> blogModel;
    protected ChatEditText inputView;
    protected TextView inputViewHide;
    protected View inputLayout;
    protected View mListBottomView;
    protected View mListTopView;
    protected View sendCommentView;
    protected View faceView;
    protected View fixedPositionView;
    /**
     * Index of the row to keep in view above the keyboard; -1 turns scrollToFixedPositionView into
     * a no-op.
     */
    protected int fixedPosition = -1;
    protected int fixedPositionOffset = 0;
    protected LoaderView mListLoaderView;
    protected KeyboardListenFrameLayout keyboardListenFrameLayout;
    protected DUserModel currUserModel;
    /**
     * Set only after a successful load; gates the count and praise events posted from onDestroy.
     */
    private boolean mLoadDetailSuccess = false;
    /**
     * Comment id from the intent; decides which load the initial refresh runs and which row
     * loadAllAndscrollToPosition scrolls to.
     */
    private String mCommentId = null;
    protected LinearLayoutManager mLinearLayoutManager;

    private View backView;
    private boolean isFirstTimeLoad = true;
    protected BlogDetailedAdapter mBlogDetailedAdapter;

    protected BGWatermarkView watermarkView;

    /**
     * Single shared instance; type 5 rows wrap it directly, so it must never be in the list twice.
     */
    protected View mAllCommentView;//全部评论低下的条目
    protected TextView mAllCommentNumView;//全部评论有几条回复（包括评论在内）

    protected String blogId;
    /**
     * 开关是否打开图片查看
     */
    private boolean openContentView = true;

    /**
     * When replyModel is non-null the send handler treats the text as a reply to it, and
     * replyCommentItemView is redrawn afterwards; both are cleared when the keyboard closes and by
     * onCommentClick.
     */
    private CommentItemView replyCommentItemView;
    private BlogCommentV2Model replyModel;
    /**
     * Time and comment id of the last combined-count change; a change for the same id within 100
     * ms is dropped, so a reply count reported both by a CommentItemView and by the event bus is
     * added only once.
     */
    private long mLastUpdateCountTime;
    private String mLastUpdateCountCommentId = null;
    /**
     * Kept so the contact-selector flow can detach the keyboard listener while the selector is
     * open and put the same instance back afterwards.
     */
    private KeyboardListenFrameLayout.IOnKeyboardStateChangedListener mKeyboardStateListener;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MicroblogTweetManager.reloadBlogConfig();
        // Must run before the receiver is registered, since the receiver filters incoming JSON by
        // blogId.
        initData();
        // Registers this fragment for the @Subscribe methods below; onDestroy unregisters it.
        BlogEventBus.getInstance().registerEventBus(this);
        // Inflated without a parent; the returned root is also the view that reports keyboard
        // state changes.
        keyboardListenFrameLayout =(KeyboardListenFrameLayout) inflater
                .inflate(R.layout.blog_detailed_fragment2, null);

        // One receiver handles both actions; it is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CommonStatic.WEEX_SEND_BLOG_COMMENT_OR_REPLY_SUCCESS_ACTION);
        intentFilter.addAction(DELETE_REPLY_BLOGDETAILED2FRAGMENT_ACTION);
        registerReceiver(sendBlogOrDeleteCommentReceiver, intentFilter);

        return keyboardListenFrameLayout;
    }

    /**
     * Action and extra key for other screens to report a deleted reply for this blog; the extra
     * carries a JSON string.
     */
    public static final String DELETE_REPLY_BLOGDETAILED2FRAGMENT_ACTION =  "delete_reply_blogdetailed2fragment_action";
    public static final String DELETE_REPLY_BLOGDETAILED2FRAGMENT_FLAG =  "delete_reply_blogdetailed2fragment_flag";
    /**
     * JSON strings of comments sent or deleted for this blog; returned to the caller as the
     * "sendBlogComment" and "deletedBlogComment" extras by the back button and by
     * onBackPressedIntercept.
     */
    private ArrayList<String> sendBlogList = new ArrayList<String>();
    private ArrayList<String> deleteCommentList = new ArrayList<String>();
    /**
     * Collects matching broadcasts without touching the list; the caller gets them through the
     * result extras.
     */
    private BroadcastReceiver sendBlogOrDeleteCommentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(CommonStatic.WEEX_SEND_BLOG_COMMENT_OR_REPLY_SUCCESS_ACTION.equals(action)) {
                String blogContent = intent.getStringExtra(CommonStatic.WEEX_SEND_BLOG_COMMENT_OR_REPLY_SUCCESS_FLAG);
                if(!TextUtils.isEmpty(blogContent)) {
                    // Matches by plain text search rather than by parsing, so the JSON must hold
                    // the key and value with no space after the colon, for example
                    // {"blogId":"b7","commentId":"c1"} is kept when blogId is b7.
                    if(blogContent.contains("\"blogId\":\"" + blogId)) {
                        sendBlogList.add(blogContent);
                    }
                }
            } else if(DELETE_REPLY_BLOGDETAILED2FRAGMENT_ACTION.equals(action)) {
                String blogContent = intent.getStringExtra(DELETE_REPLY_BLOGDETAILED2FRAGMENT_FLAG);
                if(!TextUtils.isEmpty(blogContent)) {
                    // Same text match as above, applied to reported deletions.
                    if(blogContent.contains("\"blogId\":\"" + blogId)) {
                        deleteCommentList.add(blogContent);
                    }
                }
            }
        }
    };
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Builds the adapter before the refresh action below can fill it.
        setView();
        // The action chooses the load path: with a target comment id it loads everything and
        // scrolls; otherwise it runs the normal paged detail load.
        setSwipeRefreshLoadingState(new Method.Action() {
            @Override
            public void invoke() {
                if (!TextUtils.isEmpty(mCommentId)) {
                    loadAllAndscrollToPosition();
                } else {
                    loadBlogDetail();
                }
            }
        });
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        // Keeps the soft keyboard closed each time the fragment comes back to the front; the input
        // opens it only on an explicit tap.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private int count = 0;
    /**
     * Handle of the running detail request; loadBlogDetail disposes the previous one before
     * starting another, and onDestroy disposes the last.
     */
    private Disposable loadDetailSubscription;
    private DisposableObserver<Long> testPressureSubscription;
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(testPressureSubscription != null && !testPressureSubscription.isDisposed()) {
            testPressureSubscription.dispose();
        }
        BlogEventBus.getInstance().unregisterEventBus(this);
        unregisterReceiver(sendBlogOrDeleteCommentReceiver);

        if (mSubscription != null && !mSubscription.isDisposed()) {
            mSubscription.dispose();
        }
        if (loadDetailSubscription != null && !loadDetailSubscription.isDisposed()) {
            loadDetailSubscription.dispose();
        }
        // Without a loaded post blogModel may be null, so nothing is posted.
        if (!mLoadDetailSuccess) return;
        BlogEventBus.getInstance().getEventBus().post(
                new BlogItemView.UpdateCommentAndReplyCountModel(blogModel.getBlogId(),
                        blogModel.getCommentAndReplyCount()));

        // Carries praise flag, count and list so other lists can redraw the praise row without
        // reloading.
        BlogItemView.UpdateTagPraiseForwardModel updateTagPraiseForwardModel = new BlogItemView.UpdateTagPraiseForwardModel(blogModel.getBlogId());
        updateTagPraiseForwardModel.setPraise(blogModel.isPraise());
        updateTagPraiseForwardModel.setPraiseCount(blogModel.getPraiseCount());
        updateTagPraiseForwardModel.setPraiseModels(blogModel.getPraiseList());
        BlogEventBus.getInstance().getEventBus().post(updateTagPraiseForwardModel);

        // Sent 300 ms later on the main thread and not tracked by any disposable, so it fires
        // after the fragment is gone; it asks other views to recheck the post with this blogId.
        Observable.just(1).delay(300, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        BlogEventBus.getInstance().getEventBus().post(new BlogItemView.UpdateAllDataCheck(BlogDetailed2Fragment.this.blogModel.getBlogId()));
                    }
                });
    }

    /**
     * Event-bus path for a deletion made elsewhere; the adapter removes every copy of the comment
     * and adjusts counts.
     */
    @Subscribe
    public void onDeleteComment(BlogCommentV2Model.BlogCommentModelDeleteEvent event){
        mBlogDetailedAdapter.deleteComment(event.getCommentId());
    }
    /**
     * The list is ordered: post view, praise/forward view, optional HOT_COMMENTS_FLAG with hot
     * comments, optional ALL_COMMENTS_FLAG with all comments, and the loader view last; insert
     * positions below rely on this order.
     */
    private class BlogDetailedAdapter extends RecyclerView.Adapter {
        protected LinkedList<Object> mDataList;

        /**
         * Returns the live list, not a copy; callers that change it must notify the adapter
         * themselves.
         */
        public LinkedList<Object> getDatas() {
            return mDataList;
        }

        /**
         * Calls initDataList at once, so the shared views from initViews must already exist.
         */
        public BlogDetailedAdapter() {
            mDataList = new LinkedList<>();
            initDataList();
        }

        /**
         * Removes every row with this comment id, since a hot comment can also appear in the
         * all-comments section, and keeps counts and markers in step. Example: combined count 5,
         * deleted comment with 2 replies gives 5 - 2 - 1 = 2.
         */
        public void deleteComment(String commentId){
            if (TextUtils.isEmpty(commentId)){
                return;
            }

            if (mDataList==null||mDataList.isEmpty()){
                return;
            }
            boolean hasHotComment=false;
            boolean isNeedNotify = false;

            List<BlogCommentV2Model> v2CommentList=new ArrayList<>();

            // One pass collects the rows to delete and notes whether any other hot comment will
            // remain.
            for(int i = 0; i < mDataList.size(); i++) {
                Object object = mDataList.get(i);
                if (object instanceof BlogCommentV2Model){
                    BlogCommentV2Model v2Model = (BlogCommentV2Model) object;
                    // getCommentId is called on every comment row without a null check.
                    if (v2Model.getCommentId().equals(commentId)){
                        v2CommentList.add(v2Model);
                        isNeedNotify = true;
                    }else if (v2Model.isHotComment()){
                        hasHotComment=true;
                    }
                }
            }

            // Also true when there were never hot comments; removing an absent marker changes
            // nothing, but a refresh is still requested.
            if (!hasHotComment){
                mDataList.remove(HOT_COMMENTS_FLAG);
                isNeedNotify = true;
            }
            if (!v2CommentList.isEmpty()){
                // The comment count drops by one even when two copies were removed, because both
                // copies are the same comment.
                blogModel.getCommentList().removeAll(v2CommentList);
                blogModel.setCommentCount(blogModel.getCommentCount()-1);
                mBlogDetailedAdapter.getDatas().removeAll(v2CommentList);
                // Uses the first copy's reply count; one copy stands for the comment and its
                // replies.
                blogModel.setCommentAndReplyCount(blogModel.getCommentAndReplyCount()-v2CommentList.get(0).getReplyCount()-1);

            }
            boolean hasComment=blogModel.getCommentAndReplyCount() > 0;
            // With no comments or replies left, the "all comments" header row is dropped too.
            if (!hasComment){
                mDataList.remove(ALL_COMMENTS_FLAG);
                isNeedNotify = true;
            }
            if (isNeedNotify){

                notifyDataSetChanged();

            }

        }

        /**
         * Resets the list to the header rows plus hot comments and the loader; the all-comments
         * marker and its comments are not re-added, so callers append them with updateDataList.
         */
        public void initDataList() {
            mDataList.clear();
            // NORMAL means that the next time the loader row is bound it asks the pager for
            // another page.
            mListLoaderView.setStatus(LoaderView.Status.NORMAL);

            mDataList.add(blogItemView);
            mDataList.add(blogPraiseForwardView);

            // Existing comment below marks the hot section; mHotCommentList comes from the last
            // detail load.
            if (mHotCommentList != null && !mHotCommentList.isEmpty()){
                // 加评论热度标识
                mDataList.add(HOT_COMMENTS_FLAG);
                mDataList.addAll(mHotCommentList);
            }
            mDataList.add(mListLoaderView);
        }

        /**
         * Adds one comment just after ALL_COMMENTS_FLAG, so it appears first in the section. When
         * a String marker is passed and the list lacks it, the marker is put in front of the
         * comment in the same batch.
         */
        public void updateDataList(BlogCommentV2Model model,Object object){
            if (model==null){
                return;
            }
            List<Object> list=new LinkedList<>();
            // The instanceof test also excludes null, so a null marker means "insert the comment
            // only".
            if (object!=null&&object instanceof String){//说明要添加全部评论
                if (mDataList!=null&&!mDataList.isEmpty()){
                    boolean isAdd=true;
                    // Checks for an existing copy so the marker is never added twice, which would
                    // put one shared view into two rows.
                    for(int i=0;i<mDataList.size();i++){
                        Object item=mDataList.get(i);
                        if (item instanceof String&&item.equals(object)){
                            isAdd=false;
                            break;
                        }
                    }

                    if (isAdd){
                        list.add(object);
                    }
                }
            }
            list.add(model);
            // Reuses the batch path so the comment also passes the duplicate filter.
            updateDataList(list,LOAD_BLOG_DETAIL_ADD_TYPE);

        }

        public void removeModel(BlogCommentV2Model model){
            if (model==null){
                return;
            }
            mDataList.remove(model);
        }

        /**
         * Highest publish time among comment rows. A list with no comment rows gives 0, and only a
         * null or empty list gives the current time.
         */
        public long getMaxPublishTime() {
            if (mDataList != null && mDataList.size() > 0) {
                long maxPublishTime = 0;

                for (int i = 0; i < mDataList.size(); i++) {
                    if (mDataList.get(i) instanceof BlogCommentV2Model){
                        long tempTime = ((BlogCommentV2Model) mDataList.get(i)).getPublishTime();
                        if (tempTime > maxPublishTime) {
                            maxPublishTime = tempTime;
                        }
                    }
                }

                return maxPublishTime;
            } else {
                return System.currentTimeMillis();
            }
        }

        /**
         * Before inserting, removes existing non-hot rows whose id matches a non-hot comment in
         * the batch, so a reloaded page replaces its old rows instead of doubling them; hot rows
         * are never removed by this filter.
         */
        public void updateDataList(List<Object> list, int type) {
            // A list emptied elsewhere is rebuilt first so the header rows and loader are in place
            // for the index lookups.
            if (mDataList.isEmpty()) {
                initDataList();
            }

            //筛选掉和全部评论里有重复不包括热门评论
            if(list!=null&&list.isEmpty()==false){
                //收集全部评论
                List<BlogCommentV2Model> willRemveList=new ArrayList<>();
                for(int i=0;i<list.size();i++){
                    Object o=list.get(i);
                    if(o instanceof BlogCommentV2Model){
                        BlogCommentV2Model commentV2Model=(BlogCommentV2Model)o;
                        // Nested scan, so cost grows with batch size times list size.
                        for(int j=0;j<mDataList.size();j++){
                            Object object=mDataList.get(j);
                            if(object instanceof BlogCommentV2Model){
                                BlogCommentV2Model commentV2Model2=(BlogCommentV2Model)object;
                                if(commentV2Model.isHotComment()==false&&commentV2Model2.isHotComment()==false&&commentV2Model2.getCommentId()!=null&&commentV2Model2.getCommentId().equals(commentV2Model.getCommentId())){
                                    willRemveList.add(commentV2Model2);
                                }
                            }
                        }
                    }
                }
                //移除全部评论
                mDataList.removeAll(willRemveList);
            }
            // Detail loads go right after the "all comments" marker when it is already there; a
            // batch that brings its own marker goes before the loader, for example [ALL, c1, c2]
            // gives post, praise, ALL, c1, c2, loader.
            if (LOAD_BLOG_DETAIL_ADD_TYPE == type) {
                try {
                    if(mDataList.contains(ALL_COMMENTS_FLAG)) {
                        mDataList.addAll(mDataList.indexOf(ALL_COMMENTS_FLAG) + 1, list);
                    } else if(mDataList.contains(mListLoaderView)) {
                        mDataList.addAll(mDataList.indexOf(mListLoaderView), list);
                    } else {
                        mDataList.addAll(list);
                    }
                } catch (Exception e) {
                    // A failing addAll is printed and skipped; the list is still refreshed below.
                    ThrowableExtension.printStackTrace(e);
                }

            } else if (LOAD_MORE_ADD_TYPE == type) {
                try {
                    // Keeps the loader row last, so later pages appear above it.
                    if(mDataList.contains(mListLoaderView)) {
                        mDataList.addAll(mDataList.indexOf(mListLoaderView), list);
                    } else {
                        mDataList.addAll(list);
                    }
                } catch(Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else if(SEND_COMMEND_ADD_TYPE == type) {
                try {
                    // A sent comment goes to the head of the all-comments section, which is why
                    // its publish time is forced above all others.
                    if(mDataList.contains(ALL_COMMENTS_FLAG)) {
                        mDataList.addAll(mDataList.indexOf(ALL_COMMENTS_FLAG) + 1, list);
                    } else if(mDataList.contains(mListLoaderView)) {
                        mDataList.addAll(mDataList.indexOf(mListLoaderView), list);
                    } else {
                        mDataList.addAll(list);
                    }
                } catch(Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }

            // Full refresh with no per-row animations; mBlogDetailedAdapter refers to this same
            // adapter.
            mBlogDetailedAdapter.notifyDataSetChanged();

        }

        /**
         * Despite the name, only adjusts the loader row's visibility: when the list is scrolled
         * fully to the top and loading is COMPLETE it hides the loader, and once the first item
         * has scrolled away it shows it again.
         */
        public void notifyDataSetChangedFirst() {
            // Fewer than two entries means there is no row above the loader to measure against.
            if (mDataList.size() < 2) return;
            int firstVisibleItemPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = mLinearLayoutManager.findLastVisibleItemPosition();
            // getChildAt(0).getTop() >= 0 means the first row is not scrolled up at all.
            if (firstVisibleItemPosition==0&&mLinearLayoutManager.getChildAt(0).getTop() >= 0 && lastVisibleItemPosition <= mDataList.size()) {
                if (mListLoaderView.getVisibility() != View.INVISIBLE) {
                    if(mListLoaderView.getStatus() == LoaderView.Status.COMPLETE) {
                        mListLoaderView.setVisibility(View.INVISIBLE);
                        mListLoaderView.setStatus(LoaderView.Status.COMPLETE);
                    }
                }
            } else if (firstVisibleItemPosition > 0) {
                if (mListLoaderView.getVisibility() != View.VISIBLE) {
                    mListLoaderView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case 0:
                    viewHolder = new RecyclerView.ViewHolder(blogItemView) {
                    };
                    break;
                case 1:
                    viewHolder = new RecyclerView.ViewHolder(new CommentItemView(getBaseActivity())) {
                    };
                    break;
                case 2:
                    viewHolder = new RecyclerView.ViewHolder(mListLoaderView) {
                    };
                    break;
                case 3:
                    viewHolder = new RecyclerView.ViewHolder(blogPraiseForwardView) {
                    };
                    break;
                case 4:{
                    View commentHeaderView = LayoutInflater.from(getBaseActivity()).inflate(R.layout.top_comment_layout,null);
                    viewHolder = new RecyclerView.ViewHolder(commentHeaderView) {
                    };
                    break;
                }
                case 5:{
                    viewHolder = new RecyclerView.ViewHolder(mAllCommentView) {
                    };
                    break;
                }
                default: {
                    viewHolder = new RecyclerView.ViewHolder(new View(getBaseActivity())) {
                    };
                    break;
                }
            }
            // Views inflated or built without a parent have no layout params; full width and wrap
            // height are set only when none exist, so params set elsewhere are kept.
            if (viewHolder != null && viewHolder.itemView.getLayoutParams() == null) {
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            LogPrint.debug("onBindViewHolder", "position:" + position);
            // Text size is applied on each bind, so a size change takes effect as rows are
            // rebound.
            TextSizeChangeUtil.changeTextSize(holder.itemView);
            switch (getItemViewType(position)) {
                case 0:
                    // Before the first load the post row shows nothing.
                    if (blogModel != null) {
                        container.setVisibility(View.VISIBLE);
                        blogItemView.setModel(blogModel);
                        blogItemView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {

                                boolean isShowDeleteView = false;
                                // Delete is offered only when the logged-in user wrote the post,
                                // or when the post's account type is 3 and a microblog account
                                // exists for that user, and then only if the post is not already
                                // deleted.
                                if(ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(blogModel.getAccountId()) || (blogModel.getAccountType() == 3 && MicroblogOperateApi.getMicroblogAccountByUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId()) != null)) {
                                    if(blogModel.isDeleted() == false) {
                                        isShowDeleteView = true;
                                    } else {
                                        isShowDeleteView = false;
                                    }
                                } else {
                                    isShowDeleteView = false;
                                }
                                // Only the delete result is handled: success returns "deleteBlog"
                                // true and closes the screen, failure shows a toast; other
                                // operations need nothing here.
                                MicroblogBusiness.showBlogLongClickOperations(BlogDetailed2Fragment.this.getContext(), blogItemView, blogItemView, isShowDeleteView, blogModel, new Method.Action2<String, Boolean>() {
                                    @Override
                                    public void invoke(String operate, Boolean result) {
                                        if(BlogDetailed2Fragment.this.getString2(R.string.delete_blog).equals(operate)) {
                                            if(result) {
                                                Intent intent = new Intent();
                                                intent.putExtra("deleteBlog", true);
                                                setResult(Activity.RESULT_OK, intent);
                                                finish();
                                            } else {
                                                Toast.makeText(BaseApplication.Instance, UITools.getLocaleTextResource(R.string.delete_fail), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                                return true;
                            }
                        });
                    }
                    break;
                case 1:
                    CommentItemView commentItemView = (CommentItemView) holder.itemView;
                    // The listener below is recreated on each bind so it closes over this row's
                    // current position.
                    commentItemView.setModel((BlogCommentV2Model) mBlogDetailedAdapter.getDatas().get(position), blogModel);
                    commentItemView.setCommentItemViewListener(new CommentItemView.SampleCommentItemViewListener() {
                        @Override
                        public void onReplyComment(BlogCommentV2Model commentModel, View v) {
                            BlogDetailed2Fragment.this.onReplyCommentClick(commentModel, v);

                        }

                        @Override
                        public void onDeleteComment(BlogCommentV2Model commentModel, View v) {
                            // Removes the row and fixes counts, then records
                            // {"blogId":...,"commentId":...} in deleteCommentList for the caller.
                            if (commentModel!=null){
                                mBlogDetailedAdapter.deleteComment(commentModel.getCommentId());
                            }
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("blogId", commentModel.getBlogId());
                                jsonObject.put("commentId", commentModel.getCommentId());
                                deleteCommentList.add(jsonObject.toString());
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }

                        @Override
                        public void onExpandContentView(int status, boolean expand) {
                            // Collapsing a long comment (status 0 and expand false) scrolls back
                            // to its row so the user is not left further down.
                            if(status == 0 && !expand) {
                                BlogDetailed2Fragment.this.scrollToPosition(position);
                            }
                        }

                        @Override
                        public synchronized void onCommentReplyCountChange(String commentId, int oldReplyCount, int newReplyCount) {

                            if(commentId!=null&&commentId.equals(mLastUpdateCountCommentId)&&System.currentTimeMillis()-mLastUpdateCountTime<100){
                                return;
                            }

                            mLastUpdateCountTime=System.currentTimeMillis();
                            mLastUpdateCountCommentId=commentId;

                            blogModel.setCommentAndReplyCount(blogModel.getCommentAndReplyCount() + (newReplyCount - oldReplyCount));
                            setCommentAndReplyCountView(blogModel.getCommentAndReplyCount());
                        }
                    });
                    break;
                case 2:
                    // A hidden loader means no more pages; the bottom button is hidden and loader
                    // visibility is rechecked.
                    if (mListLoaderView.getVisibility() == View.GONE || mListLoaderView.getVisibility() == View.INVISIBLE) {
                        mListBottomView.setVisibility(View.INVISIBLE);
                        mBlogDetailedAdapter.notifyDataSetChangedFirst();
                        break;
                    }

                    // Binding the loader row is what drives paging: NORMAL switches to LOADING and
                    // fetches the next page, RELOAD waits for a tap to retry, and the other states
                    // do nothing.
                    if (mListLoaderView.getStatus() == LoaderView.Status.EMPTY) {
                    } else if (mListLoaderView.getStatus() == LoaderView.Status.NORMAL &&
                            mLastQueryTimePagingLoader != null) {
                        mListLoaderView.setVisibility(View.VISIBLE);
                        mListLoaderView.setStatus(LoaderView.Status.LOADING);
                        // Status is set to LOADING first so a second bind before the reply does
                        // not start another request.
                        mLastQueryTimePagingLoader.loadNextPage();
                    } else if (mListLoaderView.getStatus() == LoaderView.Status.RELOAD) {
                        mListLoaderView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mListLoaderView.setVisibility(View.VISIBLE);
                                mListLoaderView.setStatus(LoaderView.Status.LOADING);
                                mLastQueryTimePagingLoader.loadNextPage();
                            }
                        });
                    } else if (mListLoaderView.getStatus() == LoaderView.Status.LOADING) {
                    } else if (mListLoaderView.getStatus() == LoaderView.Status.COMPLETE) {
                    }
                    // Posted so the visibility check runs after this layout pass, when the layout
                    // manager reports current positions.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            mBlogDetailedAdapter.notifyDataSetChangedFirst();
                        }
                    });
                    break;
                case 3:
                    updatePraiseAndForwardView();
                    LogPrint.debug("");


                    break;
                case 4:
                    String label = UITools.getLocaleTextResource(R.string.top_comments);
                    TextView textView = (TextView) holder.itemView.findViewById(R.id.tv_top_comment_name);
                    textView.setText(label);
                    break;
                case 5:
                    // Header text and visibility both follow the combined comment and reply count.
                    int allReplyCount = blogModel.getCommentAndReplyCount();
                    setCommentAndReplyCountView(allReplyCount);
                    break;

                default:
                    break;
            }
        }

        /**
         * The separator under the praise strip shows when any comment section exists or when there
         * are praises or forwards; a hidden strip gets zero height so it takes no room in the
         * list.
         */
        private void updatePraiseAndForwardView() {
            boolean showSeparatorView;
            if((this.getDatas() != null && (this.getDatas().contains(ALL_COMMENTS_FLAG)||this.getDatas().contains(HOT_COMMENTS_FLAG)))
                    || blogModel.getPraiseCount() > 0 || blogModel.getForwardCount() > 0) {
                showSeparatorView = true;
            } else {
                showSeparatorView = false;
            }
            // The literal 3 is passed through as given.
            blogPraiseForwardView.refrehsView(blogModel.isPraise(), 3, blogModel.getBlogId(), blogModel.getPraiseList(), blogModel.getPraiseCount(), blogModel.getForwardList(), blogModel.getForwardCount(),
                    showSeparatorView);
            if(blogPraiseForwardView.getVisibility() == View.VISIBLE) {
                blogPraiseForwardView.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
            } else {
                blogPraiseForwardView.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, 0));
            }
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            Object object = mDataList.get(position);
            if (object instanceof BlogDetailItemView) {
                return 0;
            } else if (object instanceof BlogCommentV2Model) {
                return 1;
            } else if (object instanceof LoaderView) {
                return 2;
            } else if (object instanceof BlogPraiseForwardView) {
                return 3;
            }else if (object instanceof String){
                if(object.equals(HOT_COMMENTS_FLAG)){
                    return 4;
                }else if (object.equals(ALL_COMMENTS_FLAG)){
                    return 5;
                }
            }

            // Any other entry, including an unknown String, maps to -1 and gets a blank view.
            return -1;
        }
    }


    private void initData() {
        // Reads the intent before any load or receiver filter uses blogId or mCommentId.
        Intent intent = this.getIntent();
        blogId = intent.getStringExtra(INTENT_BLOG_ID);
        mCommentId = intent.getStringExtra(INTENT_COMMENT_ID);
        // currUserModel supplies the author fields of sent comments and the id used to remove the
        // user's praise.
        currUserModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
    }

    @Override
    protected void initViews() {
        super.initViews();
        mListBottomView = this.findViewById(R.id.list_bottom_view);
        mListTopView = this.findViewById(R.id.list_top_view);

        mListLoaderView = new LoaderView(this.getBaseActivity());
        // Starts as COMPLETE so binding the loader row before a load starts no paging.
        mListLoaderView.setStatus(LoaderView.Status.COMPLETE);

        backView = findViewById(R.id.back_view);
        // blogItemView and blogPraiseForwardView are created once and reused as rows for the whole
        // screen.
        blogItemView = new BlogDetailItemView(baseActivity);
        blogItemView.setOpenContentView(true);
        blogPraiseForwardView = new BlogPraiseForwardView(baseActivity);

        // Built from the same layout as the hot header but kept as one instance whose text
        // setCommentAndReplyCountView updates.
        mAllCommentView =  LayoutInflater.from(getBaseActivity()).inflate(R.layout.top_comment_layout,null);
        mAllCommentNumView = (TextView) mAllCommentView.findViewById(R.id.tv_top_comment_name);

        container = (RecyclerView) this.findViewById(R.id.recyclerView);
        // The manager is kept in a field because the top/bottom buttons and loader logic read
        // visible positions from it.
        container.setLayoutManager(mLinearLayoutManager = new LinearLayoutManager(this.getBaseActivity()));
        container.setVerticalScrollBarEnabled(true);

        inputLayout = findViewById(R.id.llyt_input);
        inputView = (ChatEditText) this.findViewById(R.id.input_view);
        inputViewHide = (TextView) this.findViewById(R.id.input_view_hide);

        RichTextInputHelper.crateInstance(getBaseActivity())
                .enableAt(false)
                .enableTopic(false)
                .setIgnoreFileTransfer(true)
                .setEditText(inputView);

        sendCommentView=findViewById(R.id.chat_btn_send);
        faceView = this.findViewById(R.id.chat_btn_face);
        expressionsLayout = (ExpressionsLayout) this.findViewById(R.id.expressions_layout);
        watermarkView = (BGWatermarkView) findViewById(R.id.watermark_view);
        // The watermark layer is shown only when the system config turns it on.
        watermarkView.setVisibility(
                SystemConfigModel.isShowBlogWatermark() ? View.VISIBLE : View.INVISIBLE);

        // The expressions panel takes the same height as the bottom menu dimension.
        int defaultInputHeight = (int) this.getResources2().getDimension(R.dimen.chat_bottom_menu_height);
        expressionsLayout.setExpressionHeight(defaultInputHeight);

        mLastQueryTimePagingLoader  = new BlogDetailCommentPagingLoader();
    }

    @Override
    public void onRefresh() {
        loadBlogDetail();
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        boolean debug = false;
        if(debug){
            findViewById(R.id.head_bar_title_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(testPressureSubscription != null && !testPressureSubscription.isDisposed()) {
                        testPressureSubscription.dispose();
                    }
                    Observable.interval(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(testPressureSubscription = new DisposableObserver<Long>() {
                                @Override
                                public void onComplete() {

                                }

                                @Override
                                public void onError(Throwable e) {

                                }

                                @Override
                                public void onNext(Long aLong) {
                                    count++;
                                    if(count % 100 == 0) {
                                        LogPrint.debug(TAG, "count:" + count);
                                    }
                                    inputView.setText("[" + count
                                            + "]春江花月夜_百度汉语\n" + "作者：张若虚\n" + "春江潮水连海平，海上明月共潮生。\n" +
                                            "滟滟随波千万里，何处春江无月明！\n" + "江流宛转绕芳甸，月照花林皆似霰；\n" +
                                            "空里流霜不觉飞，汀上白沙看不见。\n" + "江天一色无纤尘，皎皎空中孤月轮。\n" +
                                            "江畔何人初见月？江月何年初照人？\n" + "人生代代无穷已，江月年年只相似。\n" +
                                            "不知江月待何人，但见长江送流水。\n" + "白云一片去悠悠，青枫浦上不胜愁。\n" +
                                            "谁家今夜扁舟子？何处相思明月楼？\n" + "可怜楼上月徘徊，应照离人妆镜台。\n" +
                                            "玉户帘中卷不去，捣衣砧上拂还来。\n" + "此时相望不相闻，愿逐月华流照君。\n" +
                                            "鸿雁长飞光不度，鱼龙潜跃水成文。\n" + "昨夜闲潭梦落花，可怜春半不还家。\n" +
                                            "江水流春去欲尽，江潭落月复西斜。\n" + "斜月沉沉藏海雾，碣石潇湘无限路。\n" +
                                            "不知乘月几人归，落月摇情满江树。");
                                    sendCommentView.performClick();
                                }
                            });
                }
            });
        }

        // Returns the sent and deleted comment lists as extras before closing, like the system
        // back key.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("sendBlogComment", sendBlogList);
                intent.putExtra("deletedBlogComment", deleteCommentList);
                BlogDetailed2Fragment.this.setResult(Activity.RESULT_OK, intent);
                BlogDetailed2Fragment.this.finish();
            }
        });

        mListBottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing to page through until the adapter and a loaded post exist.
                if (mBlogDetailedAdapter == null ||
                        blogModel == null) return;
                // Estimates loaded comments as row count minus the post row and, if present, the
                // loader row; for example 12 rows with the loader gives 10. When the post reports
                // more, all comments are fetched in one request.
                int totalCommentCount = mBlogDetailedAdapter.getItemCount();
                if (mBlogDetailedAdapter.getDatas()!=null&&mBlogDetailedAdapter.getDatas().contains(mListLoaderView))
                    totalCommentCount -= 2;//评论总数要减去上面的模型view 还有下面的底部loaderview
                else
                    totalCommentCount--;//上面还有一个头部的模型view
                if (blogModel.getCommentCount() > totalCommentCount) {
                    // Load-all mode makes the pager request with no cursor or size and show a
                    // progress dialog.
                    mLastQueryTimePagingLoader.setIsLoadAll(true);
                    mLastQueryTimePagingLoader.loadFirstPage();
                } else {
                    // Everything is loaded, so the button simply jumps to the last row and offers
                    // the way back up.
                    scrollToPosition(mBlogDetailedAdapter.getItemCount() - 1);
                    mListTopView.setVisibility(View.VISIBLE);
                }
            }
        });
        mListTopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (container == null) return;
                scrollToPosition(0);
            }
        });

        // This fragment handles the post row's praise, comment, reply, delete, share and expand
        // callbacks.
        blogItemView.setOnBlogItemListener(this);

        // The 200 ms delay lets the layout settle so expressionsLayout.isShown() reflects the
        // final state. Keyboard shown without the panel: keep the fixed row in view and show the
        // real input. Keyboard hidden without the panel: show the placeholder and drop any reply
        // target. Keyboard shown while the panel is open: close the panel.
        keyboardListenFrameLayout.setOnKeyboardStateChangedListener(mKeyboardStateListener = new KeyboardListenFrameLayout.IOnKeyboardStateChangedListener() {
            @Override
            public void onKeyboardStateChanged(final int state) {
                keyboardListenFrameLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // -3：软键盘弹出；-2：软键盘收起
                        if (-3 == state && !expressionsLayout.isShown()) {
                            scrollToFixedPositionView();
                            inputViewHide.setVisibility(View.GONE);
                            inputView.setVisibility(View.VISIBLE);
                        } else if (-2 == state && !expressionsLayout.isShown()) {
                            inputViewHide.setVisibility(View.VISIBLE);
                            inputView.setVisibility(View.GONE);
                            replyModel = null; // 恢复默认值
                            replyCommentItemView =null;

                        } else if (-3 == state && expressionsLayout.isShown()) {
                            expressionsLayout.setVisibility(View.GONE);
                            inputViewHide.setVisibility(View.GONE);
                            inputView.setVisibility(View.VISIBLE);
                        }
                    }
                }, 200);
            }
        });

        // Any scroll state change closes the keyboard, the expressions panel and the real input,
        // then updates the top and bottom buttons.
        container.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                InputMethodManager.hideSoftInputFromWindow();
                if (inputViewHide.getVisibility() == View.GONE)
                    inputViewHide.setVisibility(View.VISIBLE);
                if (inputView.getVisibility() == View.VISIBLE)
                    inputView.setVisibility(View.GONE);
                if (expressionsLayout.getVisibility() == View.VISIBLE)
                    expressionsLayout.setVisibility(View.GONE);


                updateRightTopBottomView();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });
        // The placeholder stands in for the input while the keyboard is closed; tapping it swaps
        // in the real input and opens the keyboard.
        inputViewHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputView.setVisibility(View.VISIBLE);
                inputViewHide.setVisibility(View.GONE);
                inputView.setHint(UITools.getLocaleTextResource(R.string.input_comment));
                inputView.requestFocus();
                InputMethodManager.showSoftInput(inputView);
            }
        });

        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 输入@时弹出联系人选择器
                if (s.toString().substring(start, start + count).equals("@") && before <= 0) {
                    keyboardListenFrameLayout.setOnKeyboardStateChangedListener(null);
                    InputMethodManager.hideSoftInputFromWindow();
                    final BaseActivity activity = (BaseActivity) getActivity();
                    // The selector is opened through the contact module, and the result comes back
                    // in the callback below.
                    IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                    paramContext.setDataType(1); //默认选择的类型为人员
                    paramContext.setIgnoreFileTransfer(true);
                    Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(activity, paramContext, null);
                    intent.putExtra("title", BlogDetailed2Fragment.this.getString2(R.string.choose_at_object));
                    activity.startActivityForResult(intent,Objects.requireNonNull(activity).new ActivityResultAction() {
                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            // Puts the keyboard listener back whatever the result, so cancelling
                            // leaves the input working as before.
                            keyboardListenFrameLayout.setOnKeyboardStateChangedListener(mKeyboardStateListener);
                            if (resultCode != Activity.RESULT_OK) {
                                return;
                            }
                            // Simulates one delete key press to remove the typed "@", which the at
                            // tokens inserted below replace.
                            KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                            inputView.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
                            // Selected people are inserted with type 0 and selected accounts with
                            // type 3, one token each, in selector order.
                            if(data.hasExtra("user")) {
                                ArrayList<SelectorModel> userList = (ArrayList<SelectorModel>)data.getSerializableExtra("user");
                                for (SelectorModel selectorModel : userList) {
                                    insertAt(selectorModel.getId(), selectorModel.getName(), 0);
                                }
                            }
                            if(data.hasExtra("account")) {
                                ArrayList<SelectorModel> accountList = (ArrayList<SelectorModel>)data.getSerializableExtra("account");
                                for (SelectorModel selectorModel : accountList) {
                                    insertAt(selectorModel.getId(), selectorModel.getName(), 3);
                                }
                            }

                            // Reopens the keyboard once, 100 ms after the next layout, so focus is
                            // not lost while the selector screen closes.
                            keyboardListenFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // 保证onGlobalLayout只会执行一次
                                    CompatibleUtil.removeOnGlobalLayoutListener(keyboardListenFrameLayout.getViewTreeObserver(), this);
                                    keyboardListenFrameLayout.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            inputView.requestFocus();
                                            InputMethodManager.showSoftInput(inputView);
                                        }
                                    }, 100);
                                }
                            });
                        }

                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button shows only when the text has something besides whitespace; for
                // example "  " hides it.
                sendCommentView.setVisibility(TextUtils.isEmpty(inputView.getText().toString().trim()) ? View.GONE : View.VISIBLE);
            }
        });

        faceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the panel hides the keyboard but keeps the real input visible. Closing
                // it keeps the real input visible and raises the keyboard.
                if(expressionsLayout.getVisibility() != View.VISIBLE) {
                    setInputViewHint();
                    InputMethodManager.hideSoftInputFromWindow();
                    expressionsLayout.setVisibility(View.VISIBLE);
                    inputView.setVisibility(View.VISIBLE);
                    inputViewHide.setVisibility(View.GONE);
                    // The scroll waits 200 ms so the panel has taken its height before the fixed
                    // row is positioned.
                    inputView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToFixedPositionView();
                        }
                    }, 200);
                }else {
                    expressionsLayout.setVisibility(View.GONE);
                    inputView.setVisibility(View.VISIBLE);
                    inputViewHide.setVisibility(View.GONE);
                    inputView.requestFocus();
                    InputMethodManager.showSoftInput(inputView);
                }
            }
        });

        expressionsLayout.setOnFaceClickListener(new ExpressionsLayout.OnFaceClickListener() {
            @Override
            public void faceClick(String face) {
                LogPrint.debug("Face: " + face);
                // A face tapped while the real input is hidden first shows and focuses it so the
                // face goes into the field the user will send.
                if(inputView.getVisibility() == View.GONE || inputView.getVisibility() == View.INVISIBLE) {
                    inputView.setVisibility(View.VISIBLE);
                    inputView.requestFocus();
                }
                inputView.addFace(face);
            }
        });

        sendCommentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The text is read before the input is cleared below.
                final String content = inputView.getText().toString();
                // Length is measured by BlogHelper.getBlogTextLength, not String.length, and must
                // lie between the MIN and MAX comment lengths; otherwise a toast shows the limit
                // and nothing is sent.
                if (BlogHelper.getBlogTextLength(content,true) > MicroblogTweetManager.MAX_COMMENT_CONTENT_LENGTH) {
                    Toast.makeText(baseActivity, StringUtil.format(getString2(R.string.no_more_than_n_character), "" + MicroblogTweetManager.MAX_COMMENT_CONTENT_LENGTH), Toast.LENGTH_LONG).show();
                    return;
                } else if (BlogHelper.getBlogTextLength(content, true) < MicroblogTweetManager.MIN_COMMENT_CONTENT_LENGTH) {
                    Toast.makeText(baseActivity, StringUtil.format(getString2(R.string.no_less_than_n_character), "" + MicroblogTweetManager.MIN_COMMENT_CONTENT_LENGTH), Toast.LENGTH_LONG).show();
                    return;
                }

                inputView.setText("");
                expressionsLayout.setVisibility(View.GONE);
                InputMethodManager.hideSoftInputFromWindow();

                // The comment is built and shown locally at once; the random UUID is its id in the
                // list, in the broadcast and in the request.
                final BlogCommentModel commentModel = new BlogCommentModel();
                commentModel.setCommentId(UUID.randomUUID().toString());
                commentModel.setUserId(currUserModel.getUserId());
                commentModel.setUserName(currUserModel.getName());
                commentModel.setContent(content);
                // For a reply the blog id field holds the parent comment's id.
                if(replyModel == null)
                    commentModel.setBlogId(blogModel.getBlogId());
                else
                    commentModel.setBlogId(replyModel.getCommentId());
                // Keeps the new comment newest even when list times are ahead of the device clock.
                // Example: newest listed 5000, now 4000, new time 5001.
                commentModel.setPublishTime(mBlogDetailedAdapter.getMaxPublishTime() > System.currentTimeMillis() ?
                        mBlogDetailedAdapter.getMaxPublishTime() + 1 : System.currentTimeMillis());

                if (replyModel == null) {
                    // With no comments yet the list has no "all comments" header, so the marker is
                    // passed to be inserted with the comment.
                    if (blogModel.getCommentCount() <= 0) {
                        mBlogDetailedAdapter.updateDataList(BlogCommentV2Model.parseToV2CommentModel(commentModel),ALL_COMMENTS_FLAG);
                    } else {
                        mBlogDetailedAdapter.updateDataList(BlogCommentV2Model.parseToV2CommentModel(commentModel),null);
                    }
                    blogModel.setCommentCount(blogModel.getCommentCount() + 1);
                    blogModel.setCommentAndReplyCount(blogModel.getCommentAndReplyCount()+1);
                    setCommentAndReplyCountView(blogModel.getCommentAndReplyCount());
                    // Lets other blog lists add the comment to their copy of this post.
                    BlogEventBus.getInstance().getEventBus().post(
                            new BlogItemView.UpdateAddCommentModel(blogModel.getBlogId(), commentModel));
                }else {
                    // Appends to the visible reply list only when that list already holds every
                    // reply; for example with 3 of 5 replies shown only the count rises to 6.
                    if (replyModel.getReplyList().size()>= replyModel.getReplyCount()) {
                        replyModel.getReplyList().add(BlogCommentV2Model.parseToReplyBean(commentModel));
                    }
                    replyModel.setReplyCount(replyModel.getReplyCount() + 1);
                    blogModel.setCommentAndReplyCount(blogModel.getCommentAndReplyCount()+1);
                    if (replyCommentItemView!=null)
                        replyCommentItemView.refreshCommentLayout(replyModel);
                    setCommentAndReplyCountView(blogModel.getCommentAndReplyCount());
                }

                // Broadcasts {"blogId","commentId","commentContent"} so other screens can reflect
                // the new comment; JSON errors are printed and skipped.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("blogId", commentModel.getBlogId());
                    jsonObject.put("commentId", commentModel.getCommentId());
                    jsonObject.put("commentContent", commentModel.getContent());
                    Intent intent = new Intent(CommonStatic.WEEX_SEND_BLOG_COMMENT_OR_REPLY_SUCCESS_ACTION);
                    intent.putExtra(CommonStatic.WEEX_SEND_BLOG_COMMENT_OR_REPLY_SUCCESS_FLAG, jsonObject.toString());
                    BaseApplication.Instance.sendLocalBroadcast(intent);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                // The request goes out after the screen is already updated; its callback is empty,
                // so the id it returns is not used here.
                BlogHelper.comment(blogModel != null ? blogModel.getBlogId() : null, commentModel, null,
                        new Method.Action1<String>() {
                            @Override
                            public void invoke(String replyCommentId) {

                            }
                        });
            }
        });
        // Lets the watermark follow the list as it scrolls.
        watermarkView.attachRecyclerView(container);

    }
    /**
     * Rows visible at the first measurement; -1 until updateRightTopBottomView first runs, then
     * fixed for the fragment's life.
     */
    int interval = -1;
    /**
     * The top button shows once the first visible row index exceeds interval. The bottom button
     * hides at the last row and shows past 2*interval - 1; between those it keeps its state.
     * Example: first measured rows 0 to 4 give interval 4, so the top button appears from row 5
     * and the bottom from last row 8.
     */
    private void updateRightTopBottomView() {


            int lastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
            int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

            if(interval == -1){
                interval = lastVisibleItem - firstVisibleItem;
            }
        if(firstVisibleItem > interval){
            mListTopView.setVisibility(View.VISIBLE);
        }else {

            mListTopView.setVisibility(View.INVISIBLE);
        }

        if (lastVisibleItem >= mBlogDetailedAdapter.getItemCount() - 1) {
            mListBottomView.setVisibility(View.INVISIBLE);
        } else if (lastVisibleItem > interval*2  - 1) {
            mListBottomView.setVisibility(View.VISIBLE);

        }

    }

    private void hideInputLayout() {
        inputLayout.setVisibility(View.GONE);
        fixedPositionView = null;
        setFixedPosition(-1, 0);
    }

    /**
     * Writes an at token "@{"id":...,"name":...,"type":...} " into the input, turned into spans by
     * findSsb, where it is inserted by ViewUtil.insertText. Example: name a{b} becomes a｛b｝ inside
     * the JSON.
     */
    protected void insertAt(String id, String name, int type) {
        try {
            // 名字中存在{}时对at json解析有影响，所以将{}替换成全角字符
            if (!TextUtils.isEmpty(name)) {
                name = name.replace("{", "｛").replace("}", "｝");
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            jsonObject.put("name", name);
            jsonObject.put("type", type);
            SpannableStringBuilder span = findSsb("@" + jsonObject.toString() + " ");
            ViewUtil.insertText(inputView, span);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
    private SpannableStringBuilder findSsb(String content) {
        // Expressions are turned into image spans first, drawn at 0.8 scale, and the at and topic
        // matches below are applied to that same builder.
        final SpannableStringBuilder ssb = ExpressionsFactory.getInstance().parseExpressionsOfContent(content,0.8f);
        //查找@字符串
        Matcher matcher = PatternUtil.LINK_AT_PATTERN.matcher(ssb);
        while (matcher.find()) {
            MatchResult m = matcher.toMatchResult();
            int start = m.start();
            int end = m.end();
            try {
                // Group 1 of the match is taken as the token's JSON; its name is drawn as an image
                // over the whole token, and a token that does not parse stays plain text.
                String json = matcher.group(1);
                JSONObject object = new JSONObject(json);
                String name = object.getString("name");
                ssb.setSpan(new AtSpan(name), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        //查找##话题
        BlogHelper.findTopic(ssb.toString(), new Method.Action3<Integer, Integer, String>() {
            @Override
            public void invoke(Integer start, Integer end, String s) {
                // Topic ranges get a fixed foreground colour; the inclusive flags let the colour
                // grow with text typed at either edge.
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(0xFF576B95);
                ssb.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        });
        return ssb;
    }

    protected void setView() {

        // The adapter's constructor already fills the list, so the extra initDataList only resets
        // it again.
        container.setAdapter(mBlogDetailedAdapter = new BlogDetailedAdapter());
        mBlogDetailedAdapter.initDataList();
        // The list and its shared views start hidden and are shown once a post is loaded; after a
        // fresh create blogModel is still null here.
        container.setVisibility(View.GONE);
        blogItemView.setVisibility(View.GONE);
        blogPraiseForwardView.setVisibility(View.GONE);
        mListLoaderView.setVisibility(View.INVISIBLE);
        if(blogModel != null) {
            container.setVisibility(View.VISIBLE);
            blogItemView.setVisibility(View.VISIBLE);
            blogPraiseForwardView.setVisibility(View.VISIBLE);
            blogItemView.setModel(blogModel);
        }
    }


    private void loadBlogDetail() {
        // A blank id or no network ends the refresh spinner at once so the screen is not stuck
        // loading.
        if (StringUtil.isNullOrWhiteSpace(blogId)) {
          setSwipeRefreshLoadedState();
            return;
        }

        if (!NetworkUtil.checkNetwork(getBaseActivity())) {
            BaseApplication.Instance.postToast(R.string.problem_with_network_please_check_and_retry, Toast.LENGTH_SHORT);
           setSwipeRefreshLoadedState();
            return;
        }
        // Disposes any earlier request so an older reply cannot overwrite a newer one.
        if(loadDetailSubscription != null && !loadDetailSubscription.isDisposed()) {
            loadDetailSubscription.dispose();
        }
        loadDetailSubscription = BlogServiceV1Business.getBlogDetailV2(blogId, new Method.Action3<BlogModelV1,List<BlogCommentV2Model>, List<BlogCommentV2Model>>() {
            @Override
            public void invoke(BlogModelV1 model, List<BlogCommentV2Model> hotCommentList,List<BlogCommentV2Model> blogCommentList) {
                LogPrint.debug("");
                // The spinner stops before anything else so failures below still end it.
                setSwipeRefreshLoadedState();
                // A null model means the load failed: a toast shows and the list is hidden.
                if(model == null){
                    Toast.makeText(baseActivity,R.string.load_failed, Toast.LENGTH_SHORT).show();
                    container.setVisibility(View.INVISIBLE);
                    setSwipeRefreshLoadedState();
                    return;
                }
                blogModel = model;
                mLoadDetailSuccess = true;
                blogItemView.setVisibility(View.VISIBLE);
                blogPraiseForwardView.setVisibility(View.VISIBLE);

                container.setVisibility(View.VISIBLE);
                // The comment input is offered only for posts that are not deleted.
                if(!blogModel.isDeleted()) {
                    inputLayout.setVisibility(View.VISIBLE);
                }

                mHotCommentList = hotCommentList;

                //加载全部评论逻辑
                if (blogCommentList != null && !blogCommentList.isEmpty() && blogModel.getCommentCount()>0) {
                    mListLoaderView.setStatus(LoaderView.Status.LOADING);
                    BlogCommentV2Model lastComment = blogCommentList.get(blogCommentList.size() - 1);
                    String lastQueryTime = String.valueOf(lastComment.getPublishTime());
                    List<Object> modelList = new ArrayList<>();
                    // 加热门标识
                    if (mHotCommentList != null &&
                            !mHotCommentList.isEmpty() &&
                            mBlogDetailedAdapter.getDatas() != null &&
                            !mBlogDetailedAdapter.getDatas().contains(HOT_COMMENTS_FLAG)) {
                        modelList.add(HOT_COMMENTS_FLAG);
                        modelList.addAll(mHotCommentList);
                    }
                    // 加全部评论标识
                    if (!mBlogDetailedAdapter.getDatas().contains(ALL_COMMENTS_FLAG))
                        modelList.add(ALL_COMMENTS_FLAG);
                    // 加全部评论列表
                    modelList.addAll(blogCommentList);
                    mBlogDetailedAdapter.updateDataList(modelList, LOAD_BLOG_DETAIL_ADD_TYPE);

                    // A full first page means more may follow, so the next page is fetched at once
                    // from the cursor; a shorter page marks loading COMPLETE and hides the loader.
                    if (blogCommentList.size() >= MicroblogTweetManager.BLOG_COMMENT_PAGING_SIZE) {
                        mListLoaderView.setVisibility(View.VISIBLE);
                        mLastQueryTimePagingLoader.setLastQueryTime(lastQueryTime);
                        mLastQueryTimePagingLoader.loadNextPage();
                    } else {
                        mListLoaderView.setVisibility(View.INVISIBLE);
                        mListLoaderView.setStatus(LoaderView.Status.COMPLETE);
                    }
                } else {
                    // No comments: the list is rebuilt to the header rows only.
                    mListLoaderView.setVisibility(View.INVISIBLE);
                    blogItemView.setModel(model);
                    mBlogDetailedAdapter.initDataList();
                    mBlogDetailedAdapter.notifyDataSetChanged();

                }
            }
        }, new Method.Action2<Boolean, String>() {
            @Override
            public void invoke(Boolean isDeleted, String errorMessage) {
                LogPrint.debug("");
                // Failure: shows any server message, and if the post was deleted tells other
                // screens through the event bus and BlogMessageFragment.doBlogDelete.
                if(!TextUtils.isEmpty(errorMessage)) {
                    BaseApplication.Instance.postToast(errorMessage, Toast.LENGTH_LONG);
                }
                if(isDeleted) {
                    BlogMessageFragment.BlogDelete blogDelete = new BlogMessageFragment.BlogDelete(blogId, null, null);
                    BlogEventBus.getInstance().getEventBus().post(blogDelete);
                    BlogMessageFragment.doBlogDelete(blogDelete);
                }
                setSwipeRefreshLoadedState();
            }
        });
    }



    @Override
    public void onLabelClick(DBlogLabelModel labelModel) {
    }

    @Override
    public void onPraiseClick() {
        // Toggles praise on screen first, on both blogModel and the post view's model, then sends
        // the request; the callback is empty, so a failed request does not undo the change.
        boolean isAdd = !blogModel.isPraise();
        if(isAdd) {
            blogItemView.addParse(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel());
            blogModel.setPraise(true);

            blogItemView.getModel().setPraise(true);
        }else {

            blogModel.setPraise(false);
            blogItemView.getModel().setPraise(false);
            // Removal uses the id cached at creation, while adding reads the current login's user
            // model.
            blogItemView.removeParise(currUserModel.getUserId());
        }

        // The last argument shows the separator only when the post has comments or replies.
        blogPraiseForwardView.refrehsView(blogModel.isPraise(), 3,
                blogModel.getBlogId(), blogModel.getPraiseList(), blogModel.getPraiseCount(),
                blogModel.getForwardList(), blogModel.getForwardCount(), blogModel.getCommentAndReplyCount() > 0);

        mBlogDetailedAdapter.notifyDataSetChanged();

        BlogHelper.praise(isAdd, blogId,new Method.Action1<Boolean>() {

            @Override
            public void invoke(Boolean param) {

            }
        });
    }

    @Override
    public void onForwardClick() {
        BlogHelper.startForwardActivity(baseActivity, blogModel, new Method.Action1<String>() {
            @Override
            public void invoke(String blogTag) {
                if (true) return;

                if (TextUtils.isEmpty(blogTag)) return;
                Observable.create(new ObservableOnSubscribe<Object>() {
                    @Override
                    public void subscribe(final ObservableEmitter<Object> forwardEmitter) throws Exception {
                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe();
            }

            private void handleForward() {
                try {
                    if (blogModel != null) {
                        List<BlogPraiseModel> forwardList = blogModel.getForwardList();
                        if (forwardList == null)
                            forwardList = new ArrayList<>();
                        boolean add = true;
                        DUserModel currUserModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
                        for (int i = 0; i < forwardList.size(); i++) {
                            BlogPraiseModel model = forwardList.get(i);
                            if (model.getUserId().equals(currUserModel.getUserId())) {
                                add = false;
                                break;
                            }
                        }
                        if (add) {
                            BlogPraiseModel bpm = new BlogPraiseModel();
                            bpm.setUserId(currUserModel.getUserId());
                            bpm.setUserName(currUserModel.getName());
                            forwardList.add(bpm);
                            blogModel.setForwardList(forwardList);
                            blogModel.setForwardCount(blogModel.getForwardCount() + 1);
                        }
                    }
                    if (blogItemView != null) {
                        blogPraiseForwardView.refrehsView(blogModel.isPraise(), 3,
                                blogModel.getBlogId(), blogModel.getPraiseList(), blogModel.getPraiseCount(),
                                blogModel.getForwardList(), blogModel.getForwardCount(), blogModel.getCommentAndReplyCount() > 0);
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        });
    }
    @Override
    public void onCommentClick() {
        // A top-level comment: the reply target and the fixed row are cleared before the input
        // opens.
        replyModel = null;
        replyCommentItemView =null;
        setFixedPosition(-1,0);
        showInputWithFixedPositioonView();
    }


    /**
     * Opens the comment detail screen with the blog model, comment id and reply count; the
     * keyboard opens there only when the click did not come from a CommentItemView.
     */
    public void onReplyCommentClick(BlogCommentV2Model commentModel,View v) {
        Intent intent = NormalFragmentActivity.makeIntent(this.getBaseActivity(), BlogCommentDetailedFragment.class);
        intent.putExtra("intent_finish_with_admin", true);
        intent.putExtra("intent_comment_id", commentModel.getCommentId());
        intent.putExtra("intent_blog_model", blogModel);
        intent.putExtra("intent_comment_reply_num", commentModel.getReplyCount());

        if (v instanceof  CommentItemView){
            intent.putExtra("intent_show_soft_input",false);
        }else {
            intent.putExtra("intent_show_soft_input",true);
        }
        startActivity(intent);
        ((Activity)getContext()).overridePendingTransition(R.anim.push_up_in, R.anim.abc_fade_out);
    }

    @Override
    public void onReplyCommentClick(BlogCommentModel commentModel,View v) {

    }

    @Override
    public void onDeleteClick() {
        // On success returns "deleteBlog" true so the caller can drop the post; failure leaves the
        // screen as is.
        MicroblogBusiness.deleteBlog(baseActivity, blogId, new Method.Action2<Boolean, String>() {
            @Override
            public void invoke(Boolean success, String errorMessage) {
                if(success) {
                    Intent intent = new Intent();
                    intent.putExtra("deleteBlog", true);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    finish();
                }
            }
        });
    }

    @Override
    public void onShared() {
        BlogHelper.shareBlogToChat(getBaseActivity(), blogModel);
    }

    @Override
    public void onFavorBlog() {
    }

    @Override
    public void onFavorBlog(BlogModelV1 model) {
    }

    @Override
    public void onSetEssential() {
    }

    @Override
    public void onExpandContentView(int status, boolean expand) {
        if(status == 0 && !expand) {
            openContentView = false;
            scrollToPosition(0);
        } else if(status == 0 && expand){
            openContentView = true;
        }
    }

    protected void showInputWithFixedPositioonView(){
        setInputViewHint();
        // The 50 ms delay lets the hint and panel changes apply before the input is shown and
        // focused.
        inputView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (expressionsLayout.isShown()) {
                    expressionsLayout.setVisibility(View.GONE);
                }
                inputLayout.setVisibility(View.VISIBLE);
                inputView.setVisibility(View.VISIBLE);
                inputViewHide.setVisibility(View.GONE);
                inputView.requestFocus();
                InputMethodManager.showSoftInput(inputView);
            }
        }, 50);
    }

    private void setInputViewHint(){
        // Both branches set the same hint; only the top-level branch also resets the text colour.
        if (replyModel!=null){
            String str = UITools.getLocaleTextResource(R.string.input_comment);
            inputView.setHint(str);
        }else {
            inputView.setTextColor(getResources2().getColor(R.color.input_view));
            inputView.setHint(UITools.getLocaleTextResource(R.string.input_comment));
        }
    }

    /**
     * 滚动列表，使吸底项永远在可见区域
     */
    protected void scrollToFixedPositionView() {
        // 无效位置
        if(fixedPosition != -1) {
            // Places the row after fixedPosition at container height plus the offset from the top,
            // so the fixed row itself ends at the list's bottom edge just above the input.
            LogPrint.debug("scrollToFixedPositionView", "fixedPosition:" + fixedPosition
                    + "\tcontainer.getHeight:" + container.getHeight() + "\tfixedPositionOffset:" + fixedPositionOffset);
            ((LinearLayoutManager) container.getLayoutManager()).scrollToPositionWithOffset(fixedPosition + 1, container.getHeight() + fixedPositionOffset);
        }
    }

    /**
     * 设置坐顶的位置
     *
     * @param position 吸底项的绝对位置
     * @param fixedPositionOffset 吸底项滚动至头部需要多滚动的高度
     */
    protected void setFixedPosition(int position, int fixedPositionOffset) {
        // A position of -1 turns scrollToFixedPositionView off.
        this.fixedPosition = position;
        this.fixedPositionOffset = fixedPositionOffset;
    }

    @Override
    public boolean onBackPressedIntercept() {
        // The first back press only closes the expressions panel and is consumed; the next one
        // sets the result with both comment lists and lets the base class handle it.
        if (expressionsLayout.getVisibility() == View.VISIBLE) {
            expressionsLayout.setVisibility(View.GONE);
            InputMethodManager.hideSoftInputFromWindow();
            return true;
        }
        Intent intent = new Intent();
        intent.putExtra("sendBlogComment", sendBlogList);
        intent.putExtra("deletedBlogComment", deleteCommentList);
        setResult(Activity.RESULT_OK, intent);
        return super.onBackPressedIntercept();
    }

    private void setCommentAndReplyCountView(int commentAndReplyCount) {
        // The count is passed as text into the localized format; for example 7 yields that string
        // with "7" in it.
        mAllCommentNumView.setText(StringUtil.format(UITools.getLocaleTextResource(R.string.latest_comments), "" + commentAndReplyCount));
        if(commentAndReplyCount <= 0) {
            // 无评论时不显示评论列表head
            mAllCommentView.setVisibility(View.GONE);
        } else {
            mAllCommentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 将评论接口返回的数据转换为BlogCommentV2Model列表，发布时间缺失时使用当前时间
     * @param o
     * @return
     */
    @Nullable
    private DataResult2 flatMap4BlogComment(Object o) {

        DataResult2 dataResult2 = null;
        try {
            // A Gson round trip turns whatever the request returned into a DataResult2; a failure
            // leaves it null, which callers must handle.
            JSONObject jsonObject = new JSONObject(GsonFactory.getGson().toJson(o));
            dataResult2 = GsonFactory.getGson().fromJson(jsonObject.toString(), DataResult2.class);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        try {
            // Each list item is converted into a BlogCommentV2Model in the same way; an empty
            // result keeps the original data, and an exception midway leaves the data unconverted.
            if (dataResult2 != null && dataResult2.getData() instanceof List) {
                List<Object> object = (List<Object>) dataResult2.getData();
                final LinkedList<BlogCommentV2Model> blogCommentModels = new LinkedList<>();
                for (int i = 0; i < object.size(); ++i) {
                    Object commentTemp = object.get(i);
                    JSONObject jsonObject = new JSONObject(GsonFactory.getGson().toJson(commentTemp));
                    BlogCommentV2Model commentModel = GsonFactory.getGson().fromJson(jsonObject.toString(), BlogCommentV2Model.class);
                    long publistTime = commentModel.getPublishTime();
                    if (publistTime <= 0) publistTime = new Date().getTime();
                    commentModel.setPublishTime(publistTime);
                    blogCommentModels.add(commentModel);
                }
                if (!blogCommentModels.isEmpty()) {
                    dataResult2.setData(blogCommentModels);
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return dataResult2;
    }


    /**
     * Loads all comments a page at a time, using the publish time of the last comment as the
     * cursor. Load-all mode does one uncapped request behind a progress dialog and then goes back
     * to pages of 10.
     */
    protected class BlogDetailCommentPagingLoader extends LastQueryTimePagingLoader {
        private boolean mIsLoadAll = false;
        ProgressDialog mProgressDialog;

        public BlogDetailCommentPagingLoader() {
            super();
            // The page size here is also what onNext compares each page against to decide whether
            // more remain.
            mPageSize = 10;
        }

        public boolean isLoadAll() {
            return mIsLoadAll;
        }

        public void setIsLoadAll(boolean isLoadAll) {
            mIsLoadAll = isLoadAll;
        }

        @Override
        protected void onLoadFirstPage() {

        }

        @Override
        protected void onLoadNextPage(String lastQueryTime) {

        }

        @Override
        protected void onStart(String lastQueryTime) {
            // The dialog cannot be cancelled, so the user waits for the one big request to end.
            if (mIsLoadAll) {
                mProgressDialog = new ProgressDialog(BlogDetailed2Fragment.this.getContext());
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(UITools.getLocaleTextResource(R.string.please_wait));
                mProgressDialog.show();
            }
            mListLoaderView.setStatus(LoaderView.Status.LOADING);
        }

        @Override
        protected void onNext(String lastQueryTime, DataResult2 dataResult) {
            LogPrint.debug(TAG,"dataResult:" + dataResult);
            setSwipeRefreshLoadedState();
            // A failed reply turns the loader into a retry row; in load-all mode the mode is reset
            // and the dialog shows an error.
            if (dataResult == null || !dataResult.isSuccess()) {
                mListLoaderView.setStatus(LoaderView.Status.RELOAD, getString2(R.string.load_failed_please_click_retry));
                if (mIsLoadAll) {
                    mIsLoadAll = false;
                    mPageSize = 10;
                    if (mProgressDialog != null) {
                        mProgressDialog.error(UITools.getLocaleTextResource(R.string.load_failed), null);
                    }
                }
                return;
            }

            try {
                if (dataResult.getData() instanceof List) {
                    List<BlogCommentV2Model> dataResultList = (List<BlogCommentV2Model>) dataResult.getData();
                    mListLoaderView.setVisibility(View.VISIBLE);
                    // Cursor "0" marks the first page; an empty first page rebuilds the list to
                    // the header rows and hides the loader.
                    if ("0".equals(lastQueryTime) && dataResultList.size() <= 0) {
                        mBlogDetailedAdapter.initDataList();
                        mListLoaderView.setVisibility(View.INVISIBLE);
                        mListLoaderView.setStatus(LoaderView.Status.COMPLETE);
                        mBlogDetailedAdapter.notifyDataSetChanged();
                        return;
                    } else if ("0".equals(lastQueryTime) && mPageSize > dataResultList.size()) {
                        mListLoaderView.setVisibility(View.VISIBLE);
                        mListLoaderView.setStatus(LoaderView.Status.COMPLETE);
                    } else if (mPageSize > dataResultList.size()) {
                        mListLoaderView.setStatus(LoaderView.Status.COMPLETE);
                    } else {
                        mListLoaderView.setStatus(LoaderView.Status.NORMAL);
                    }
                    if (dataResultList.size() >= 1) {
                        // The last row's publish time becomes the next cursor, which relies on
                        // rows arriving in publish-time order.
                        long publishTime = dataResultList.get(dataResultList.size() - 1).getPublishTime();
                        mLastQueryTime = String.valueOf(publishTime);
                    }
                    // The first page replaces earlier comments: the list is rebuilt and the "all
                    // comments" marker is added before the rows.
                    if ("0".equals(lastQueryTime)) {
                        mBlogDetailedAdapter.initDataList();
                        if (dataResultList.size() > 0)
                            mListLoaderView.setVisibility(View.VISIBLE);
                        else
                            mListLoaderView.setVisibility(View.INVISIBLE);
                    }

                    List<Object> modelList = new ArrayList<>();
                    // 加全部评论标识
                    if ("0".equals(lastQueryTime))
                        modelList.add(ALL_COMMENTS_FLAG);
                    // 加全部评论列表
                    modelList.addAll(dataResultList);

                    // Rows go in above the loader, and the duplicate filter in updateDataList
                    // drops older copies of the same comments.
                    mBlogDetailedAdapter.updateDataList(modelList, LOAD_MORE_ADD_TYPE);

                    // After a load-all the mode and page size are reset, and the dialog's success
                    // callback scrolls to the last row.
                    if (mIsLoadAll) {
                        mIsLoadAll = false;
                        mPageSize = 10;
                        mListLoaderView.setStatus(LoaderView.Status.COMPLETE);
                        mListLoaderView.setVisibility(View.VISIBLE);
                        if (mProgressDialog != null) {
                            mProgressDialog.success(UITools.getLocaleTextResource(R.string.loader_complete), new Method.Action() {
                                @Override
                                public void invoke() {
                                    scrollToPosition(mBlogDetailedAdapter.getItemCount() - 1);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        protected void onError(String lastQueryTime, Throwable throwable) {
            setSwipeRefreshLoadedState();
            // Shows a retry row only for a first page when the list holds little besides the
            // loader; failures on later pages leave the list as it is.
            if ("0".equals(lastQueryTime) && (mBlogDetailedAdapter.getDatas().contains(mListLoaderView)&&mBlogDetailedAdapter.getDatas().size()<=2)) {
                mListLoaderView.setStatus(LoaderView.Status.RELOAD);
                mListLoaderView.setVisibility(View.VISIBLE);
                mBlogDetailedAdapter.notifyDataSetChanged();
            }
            if (mIsLoadAll) {
                mIsLoadAll = false;
                mPageSize = 10;
                if (mProgressDialog != null) {
                    mProgressDialog.error(UITools.getLocaleTextResource(R.string.load_failed), null);
                }
            }
        }

        @Override
        protected void onCompleted(String lastQueryTime) {
            setSwipeRefreshLoadedState();
        }

        @Override
        protected Observable createObservable(final String lastQueryTime) {
            // Parses the cursor as a long, so it must be numeric text such as "0" or a publish
            // time.
            return BlogServiceV1.Instance.getCommentListV2(blogId,
                    isLoadAll() ? null : Long.parseLong(lastQueryTime),
                    isLoadAll() ? null : mPageSize);    // null为获取所有数据
        }

        @Override
        protected DataResult2 flatMapDataResult(Object o) {
            // Same conversion as loadAllAndscrollToPosition, so both paths get BlogCommentV2Model
            // rows with a positive publish time.
            return flatMap4BlogComment(o);
        }
    }

    protected class AtSpan extends ImageSpan {
        public AtSpan(String name) {
            // Draws the name as an image at the input's text size, so the token reads as one unit
            // in the field.
            super(com.quaviro.sled.util.AtSpan.createAtDrawable(getActivity(), name, inputView.getTextSize()));
        }
    }

    /**
     * The post row used on this screen: comment, praise and forward sections inside the item are
     * hidden because this page shows them as separate rows, and the root gets 12 dp of top
     * padding.
     */
    class BlogDetailItemView extends BlogItemView {
        public BlogDetailItemView(Context context) {
            super(context);
        }

        @Override
        protected void initViews() {
            super.initViews();
            // Converted for the screen density; for example a density of 2.0 gives 24 px.
            int dip12 = UnitConverter.dip2px(BlogDetailed2Fragment.this.getBaseActivity(), 12);
            findViewById(R.id.ll_root_view_blog_item_view).setPadding(0, dip12, 0, 0);
        }

        @Override
        protected void initCommentLayout() {
            commentLayout.setVisibility(View.GONE);
        }

        @Override
        protected void initPraiseLayout() {
            praiseLayout.setVisibility(View.GONE);
        }

        @Override
        protected void initForwardLayout() {
            mForwardLayout.setVisibility(View.GONE);
        }

        @Override
        public void setModel(BlogModelV1 model) {
            // Applied before super.setModel so the content is drawn in the state last chosen in
            // onExpandContentView.
            setOpenContentView(BlogDetailed2Fragment.this.openContentView);
            super.setModel(model);
        }
    }

    /**
     * One result of the combined load: blogModel on success, errorDataStr on a failure with a
     * message, and neither when the failure had no message.
     */
    private class LoadAllEntity {
        /**
         * 动态信息
         */
        public BlogModelV1 blogModel;
        /**
         * 这个是评论及其点赞的信息
         */
        public DataResult2 dataResult;
        /**
         * 加载异常的内容
         */
        public String errorDataStr;
    }

    /**
     * The combined load's observer; disposed before a new combined load and in onDestroy.
     */
    private DisposableObserver<LoadAllEntity> mSubscription;

    /**
     * 同时加载动态详情和全部评论，并滚动到指定的评论
     */
    private void loadAllAndscrollToPosition() {
        if (StringUtil.isNullOrWhiteSpace(blogId)) {
            setSwipeRefreshLoadedState();
            return;
        }
        if (!NetworkUtil.checkNetwork(getBaseActivity())) {
            BaseApplication.Instance.postToast(R.string.problem_with_network_please_check_and_retry, Toast.LENGTH_SHORT);
            setSwipeRefreshLoadedState();
            return;
        }

        // Wraps the callback API: it emits the model on success or the error message on failure,
        // and calls no completion; hot comments and the first page are ignored because the second
        // request fetches every comment.
        Observable<Object> loadBlogObservable = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> emitter) throws Exception {
                BlogServiceV1Business.getBlogDetailV2(blogId, new Method.Action3<BlogModelV1, List<BlogCommentV2Model>, List<BlogCommentV2Model>>() {
                    @Override
                    public void invoke(BlogModelV1 model, List<BlogCommentV2Model> hotCommentList, List<BlogCommentV2Model> blogCommentList) {
                        emitter.onNext(model);
                    }
                }, new Method.Action2<Boolean, String>() {
                    @Override
                    public void invoke(Boolean isDeleted, String errorMessage) {
                        if(isDeleted) {
                            BlogMessageFragment.BlogDelete blogDelete = new BlogMessageFragment.BlogDelete(blogId, null, null);
                            BlogEventBus.getInstance().getEventBus().post(blogDelete);
                            BlogMessageFragment.doBlogDelete(blogDelete);
                        }
                        emitter.onNext(errorMessage);
                    }
                });
            }
        }).subscribeOn(Schedulers.io());

        // Fetches every comment in one request (no cursor, no size) and converts it with
        // flatMap4BlogComment.
        Observable CommentObservable = BlogServiceV1.Instance.getCommentListV2(blogId, null, null)
                .flatMap(new Function<Object, Observable<DataResult2>>() {
                    @Override
                    public Observable<DataResult2> apply(Object o) throws Exception {
                        return Observable.just(flatMap4BlogComment(o));
                    }
                }).subscribeOn(Schedulers.io());

        if (mSubscription != null && !mSubscription.isDisposed()) {
            mSubscription.dispose();
        }

        // zip pairs the first item of each request, so the list is filled only after both the post
        // and the comments have arrived.
        Observable.zip(loadBlogObservable, CommentObservable
                , new BiFunction<Object, DataResult2, LoadAllEntity>() {


                    @Override
                    public LoadAllEntity apply(Object blogModel, DataResult2 dataResult) throws Exception {
                        LoadAllEntity loadAllEntity = new LoadAllEntity();
                        if (blogModel instanceof String) {
                            loadAllEntity.errorDataStr = (String) blogModel;
                        } else if (blogModel instanceof BlogModelV1) {
                            loadAllEntity.blogModel = (BlogModelV1) blogModel;
                        }
                        loadAllEntity.dataResult = dataResult;
                        return loadAllEntity;
                    }

                }).observeOn(AndroidSchedulers.mainThread()).subscribe(mSubscription = new DisposableObserver<LoadAllEntity>() {

            @Override
            public void onComplete() {
                LogPrint.debug(TAG, "onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                LogPrint.debug(TAG, "onError:e->" + e);
                setSwipeRefreshLoadedState();
                // A retry row is shown only when the list holds little besides the loader.
                if (mBlogDetailedAdapter.getDatas().contains(mListLoaderView)&&mBlogDetailedAdapter.getDatas().size()<=2) {
                    mListLoaderView.setStatus(LoaderView.Status.RELOAD);
                    mListLoaderView.setVisibility(View.VISIBLE);
                    mBlogDetailedAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNext(LoadAllEntity loadAllEntity) {
                LogPrint.debug(TAG, "onNext:o->" + loadAllEntity);
                setSwipeRefreshLoadedState();
                List<BlogCommentV2Model> blogCommentModels = null;
                if (loadAllEntity != null && loadAllEntity.dataResult != null && loadAllEntity.dataResult.getData() != null)
                    blogCommentModels = (List<BlogCommentV2Model>) loadAllEntity.dataResult.getData();

                if (loadAllEntity.blogModel != null) {
                    blogModel = loadAllEntity.blogModel;
                    mLoadDetailSuccess = true;

                    blogItemView.setVisibility(View.VISIBLE);
                    blogPraiseForwardView.setVisibility(View.VISIBLE);
                    container.setVisibility(View.VISIBLE);

                    // All comments are already here, so loading is COMPLETE; the loader row stays
                    // visible only when the count reaches the paging size.
                    if (blogCommentModels != null && !blogCommentModels.isEmpty()) {
                        BlogCommentV2Model lastComment = blogCommentModels.get(blogCommentModels.size() - 1);
                        String lastQueryTime = String.valueOf(lastComment.getPublishTime());
                        mListLoaderView.setStatus(LoaderView.Status.COMPLETE);
                        // init datalist
                        mBlogDetailedAdapter.initDataList();

                        if (blogCommentModels.size() >= MicroblogTweetManager.BLOG_COMMENT_PAGING_SIZE) {
                            mListLoaderView.setVisibility(View.VISIBLE);
                        } else {
                            mListLoaderView.setVisibility(View.INVISIBLE);
                        }

                        List<Object> modelList = new ArrayList<>();

                        // The hot section comes from the model's own hot list here, not from
                        // mHotCommentList.
                        if (loadAllEntity.blogModel.getHostCommentList() != null && loadAllEntity.blogModel.getHostCommentList().isEmpty() == false) {
                            // 加热门标识
                            modelList.add(HOT_COMMENTS_FLAG);
                            // 添加热门评论
                            modelList.addAll(loadAllEntity.blogModel.getHostCommentList());
                        }

                        // 加全部评论标识
                        modelList.add(ALL_COMMENTS_FLAG);
                        // 加全部评论列表
                        modelList.addAll(blogCommentModels);
                        mBlogDetailedAdapter.updateDataList(modelList, LOAD_BLOG_DETAIL_ADD_TYPE);


                        // Sets the cursor past the last comment in case paging is used later on
                        // this screen.
                        mLastQueryTimePagingLoader.setLastQueryTime(lastQueryTime);

                        // 查找需要定位的评论位置
                        final AtomicInteger position = new AtomicInteger(-1);
                        if (mBlogDetailedAdapter.getDatas() != null) {
                            for (int i = 0; i < mBlogDetailedAdapter.getDatas().size(); i++) {
                                Object object = mBlogDetailedAdapter.getDatas().get(i);
                                if (object instanceof BlogCommentV2Model && mCommentId.equals(((BlogCommentV2Model) object).getCommentId())) {
                                    position.set(i);
                                    break;
                                }
                            }
                        }
                        if (position.get() != -1) {
                            // The 300 ms delay lets the refreshed list lay out before scrolling;
                            // then the bottom button hides and the top button shows.
                            blogItemView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scrollToPosition(position.get());
                                    mListBottomView.setVisibility(View.INVISIBLE);
                                    mListTopView.setVisibility(View.VISIBLE);
                                }
                            }, 300);
                        }
                    } else {
                        mListLoaderView.setVisibility(View.INVISIBLE);
                        blogItemView.setModel(blogModel);
                        mBlogDetailedAdapter.initDataList();
                        mBlogDetailedAdapter.notifyDataSetChanged();

                    }
                } else if (!TextUtils.isEmpty(loadAllEntity.errorDataStr)) {
                    Toast.makeText(baseActivity, loadAllEntity.errorDataStr, Toast.LENGTH_SHORT).show();
                    container.setVisibility(View.INVISIBLE);
                    setSwipeRefreshLoadedState();
                } else {
                    Toast.makeText(baseActivity, R.string.dynamic_deleted, Toast.LENGTH_SHORT).show();
                    container.setVisibility(View.INVISIBLE);
                    setSwipeRefreshLoadedState();
                }
            }
        });
    }
    private void scrollToPosition(int index) {
        // The buttons are refreshed 50 ms later, after the scroll has moved the rows, so visible
        // positions are current.
        container.getLayoutManager().scrollToPosition(index);
        // 滚动后刷新置顶/置底按钮
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateRightTopBottomView();
            }
        }, 50);
    }
    @Subscribe
    public synchronized void LinkageWithCommentDetailed(com.quaviro.sled.model.BlogCommentV2Model commentModel) {
        if (commentModel==null||commentModel.getCommentId()==null){
            return;
        }
        if(mBlogDetailedAdapter != null && mBlogDetailedAdapter.getDatas() != null && !mBlogDetailedAdapter.getDatas().isEmpty()) {
            int changedCount = 0;
            for (int i = 0; i < mBlogDetailedAdapter.getDatas().size(); i++) {
                Object o = mBlogDetailedAdapter.getDatas().get(i);
                if (o instanceof com.quaviro.sled.model.BlogCommentV2Model) {
                    com.quaviro.sled.model.BlogCommentV2Model blogComment = (com.quaviro.sled.model.BlogCommentV2Model) o;
                    if (blogComment != null && commentModel.getCommentId().equals(blogComment.getCommentId())) {
                        if(blogComment.getReplyCount() != commentModel.getReplyCount() && changedCount == 0) {
                            changedCount = commentModel.getReplyCount() - blogComment.getReplyCount();
                        }
                        blogComment.setPraise(commentModel.isPraise());
                        blogComment.setPraiseCount(commentModel.getPraiseCount());
                        blogComment.setLabelList(commentModel.getLabelList());
                        blogComment.setReplyCount(commentModel.getReplyCount());
                        blogComment.setReplyList(commentModel.getReplyList());
                    }
                }
            }
            if(changedCount != 0) {
                // Same 100 ms de-duplication as onCommentReplyCountChange, so one change reported
                // by both paths is counted once.
                if (commentModel==null||commentModel.getCommentId()==null||(commentModel.getCommentId().equals(mLastUpdateCountCommentId)&&System.currentTimeMillis()-mLastUpdateCountTime<100)){
                    return;
                }
                mLastUpdateCountTime=System.currentTimeMillis();
                mLastUpdateCountCommentId=commentModel.getCommentId();
                blogModel.setCommentAndReplyCount(blogModel.getCommentAndReplyCount() + changedCount);
                setCommentAndReplyCountView(blogModel.getCommentAndReplyCount());
            }
        }
    }
}
