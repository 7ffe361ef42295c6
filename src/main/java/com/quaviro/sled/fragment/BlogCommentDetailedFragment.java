/*
 * Shows one blog comment as a header row, followed by its praise and forward row and its replies,
 * in a RecyclerView, and lets the user reply to the comment or to any reply, with @-mentions and
 * expressions in the input. The first load picks one of two paths. With a reply id from the
 * intent, the comment detail and the reply list are fetched together, zipped, and the list scrolls
 * to that reply; otherwise the comment detail is fetched and further replies are paged by the
 * publish time of the last reply held. Both paths feed one adapter list made of the header view,
 * the praise view, reply models and a trailing loader view, and binding that loader row is what
 * asks the paging loader for the next page. A sent reply is added to the list, counted, and
 * announced on the event bus and by local broadcast before the server request goes out; after a
 * successful load, destroying the fragment posts the comment model, carrying up to three replies,
 * on the event bus half a second later.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.quaviro.link.business.MicroblogTweetManager;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.http.BlogServiceV1;
import com.quaviro.sled.http.BlogServiceV1Business;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogCommentModel;
import com.quaviro.sled.model.BlogCommentV2Model;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.BlogReplyModel;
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
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.BGWatermarkView;
import com.quaviro.sled.view.BlogItemView;
import com.quaviro.sled.view.BlogPraiseForwardView;
import com.quaviro.sled.view.ChatEditText;
import com.quaviro.sled.view.CommentItemView;
import com.quaviro.sled.view.CommentReplyItemView;
import com.quaviro.sled.view.ExpressionsLayout;
import com.quaviro.sled.view.KeyboardListenFrameLayout;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.ViewUtil;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
 * 回复内容详细页面
 */
public class BlogCommentDetailedFragment extends BaseRefreshFragment {
    /**
     * Intent extra keys read by initData; a non-empty INTENT_REPLY_ID sends the first load down
     * the load-all-and-scroll path instead of the plain detail load.
     */
    public static final String INTENT_BLOG_ID = "intent_blog_id";
    public static final String INTENT_COMMENT_ID = "intent_comment_id";
    public static final String INTENT_REPLY_ID = "intent_reply_id";
    public static final String INTENT_COMMENT_REPLY_NUM = "intent_comment_reply_num";
    public static final String INTENT_FROM_SHARE = "intent_from_share";
    /**
     * When true, loadBlogDetail opens the reply input shortly after a successful load, unless the
     * loaded blog is marked deleted.
     */
    public static final String INTENT_SHOW_SOFT_INPUT = "intent_show_soft_input";
    public static final String INTENT_BLOG_MODEL = "intent_blog_model";
    /**
     * When true, setView shows the second head bar and finish plays the push_down_out exit
     * animation.
     */
    public static final String INTENT_FINISH_WITH_ADMIN = "intent_finish_with_admin";

    private static final String TAG = "BlogCommentDetailedFragment";

    private BlogCommentDetailAdapter adapter;

    /**
     * Null until a load succeeds; either load path replaces it with the server result, and the
     * send, delete and onDestroy code all read or change its reply count and reply list.
     */
    private BlogCommentV2Model mCommentModel;
    /**
     * Starts as the intent's serialized blog, and each successful load replaces it with the loaded
     * comment's blog info, which can make it null.
     */
    private BlogModelV1 mBlogModel;
    /**
     * mBlogId comes from the intent and is overwritten from the loaded model in loadBlogDetail;
     * mReplyId selects the scroll-to-reply path and the reply to look for.
     */
    private String mBlogId, mCommentId, mReplyId;
    /**
     * Reply count from the intent, used only for the title until a load supplies the real count.
     */
    private int mReplyNum;
    private boolean mFromShare;
    /**
     * Built in code, not found in the layout, because the adapter places this one instance as the
     * fixed first row.
     */
    private CommentItemView mCommentItemView;
    protected BlogPraiseForwardView blogPraiseForwardView;
    /**
     * Trailing adapter row; its status and visibility decide whether binding it fetches another
     * page, shows retry, or hides.
     */
    private LoaderView mListLoaderView;
    private BlogCommentReplyPagingLoader mBlogCommentReplyPagingLoader;
    /**
     * Both title views get the same text from setReplyNum; setView shows one of the two head bar
     * layouts depending on isFinishWithAmin.
     */
    private TextView mHeadBarTitleView1;
    private TextView mHeadBarTitleView2;
    private View headBarLayout1;
    private View headBarLayout2;

    /**
     * Whether the header comment's content is expanded; the expand callback updates it and every
     * bind of row 0 applies it.
     */
    private boolean openContentView = true;
    private boolean showSoftInput = false;
    /**
     * Adapter position of the reply being answered, or -1 for none; set through setFixedPosition
     * and read by scrollToFixedPositionView with its pixel offset.
     */
    protected int fixedPosition = -1;
    protected int fixedPositionOffset = 0;

    /**
     * Set once either load path has a comment model; onDestroy does nothing with the model unless
     * this is true, since mCommentModel is null before then.
     */
    private boolean isLoadSuccess = false;

    protected LinearLayoutManager mLinearLayoutManager;

    /**
     * Handles of the in-flight loads; each is disposed before a new load of the same kind starts
     * and again in onDestroy.
     */
    private Disposable loadDetailSubscription;
    private DisposableObserver<LoadAllReplyEntity> mLoadAllSubscription;
    protected View sendCommentView;
    protected View faceView;
    /**
     * 输入框
     */
    protected ChatEditText inputView;
    /**
     * 输入框（隐藏）
     */
    protected TextView inputViewHide;

    private KeyboardListenFrameLayout keyboardListenFrameLayout;
    protected ExpressionsLayout expressionsLayout;
    protected RecyclerView container;
    protected BGWatermarkView watermarkView;
    protected View inputLayout;

    /**
     * Reply currently being answered; null means a send targets the main comment. Cleared when the
     * keyboard hides outside the expressions panel.
     */
    private BlogReplyModel replyModel;

    /**
     * Set when the header comment is deleted, so onDestroy does not post the deleted comment model
     * back on the event bus.
     */
    private boolean isFinishWithDelete = false;//是否是点击删除按钮返回的

    /**
     * Copy of INTENT_FINISH_WITH_ADMIN, read by setView for the head bar and by finish for the
     * exit animation.
     */
    private boolean isFinishWithAmin = false;

    @Nullable
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        MicroblogTweetManager.reloadBlogConfig();
        // Fills the intent-derived fields that setView and setReplyNum read later.
        initData();
        // Inflated with no parent; this frame layout is the root that reports keyboard show and
        // hide to the listener set in initListeners.
        keyboardListenFrameLayout = (KeyboardListenFrameLayout) inflater.inflate(R.layout.blog_comment_detailed_layout,null);
        return keyboardListenFrameLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setView creates the adapter before any load result can arrive and call into it.
        setView();

        // The refresh action chooses the load path: a reply id from the intent means fetch
        // everything and scroll to that reply, otherwise load the comment detail.
        setSwipeRefreshLoadingState(new Method.Action() {
            @Override
            public void invoke() {
                if (!TextUtils.isEmpty(mReplyId)) {
                    loadAllAndscrollToReply();
                } else {
                    loadBlogDetail();
                }
            }
        });
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Keeps the soft keyboard hidden on every resume; the input code shows it explicitly when
        // the user starts replying.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both loads are disposed first, so their callbacks do not run against a destroyed view.
        if(loadDetailSubscription != null && !loadDetailSubscription.isDisposed()) {
            loadDetailSubscription.dispose();
        }
        if(mLoadAllSubscription != null && !mLoadAllSubscription.isDisposed()) {
            mLoadAllSubscription.dispose();
        }

        // A deleted comment or a comment that never loaded is not posted; in the second case
        // mCommentModel would still be null.
        if (isFinishWithDelete) {
            return;
        }

        if (!isLoadSuccess) {
            return;
        }

        // getReplyModels returns the first three replies in list order, or null when there are
        // none, so the posted model carries at most three replies; e.g. with five replies in the
        // list, only the first three are stored.
        List<BlogReplyModel> replyModels = adapter.getReplyModels();
        mCommentModel.setReplyList(replyModels);

        // The model is posted after a 500 ms delay on the main thread rather than at once.
        Observable.just(1).delay(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        BlogEventBus.getInstance().getEventBus().post(mCommentModel);
                    }
                });
    }

    @Override
    public boolean onBackPressedIntercept() {
        // Always consumes the back press and routes it through finish, so the optional exit
        // animation also plays on back.
        finish();
        return true;
    }

    @Override
    protected void finish() {
        super.finish();
        // The exit animation override is applied only when the intent asked for it.
        if (isFinishWithAmin) {
            getBaseActivity().overridePendingTransition(0, R.anim.push_down_out);
        }
    }

    private void initData() {
        // Missing extras fall back to false, null or 0, so a bare intent gives a blank comment id,
        // and the detail load then stops at its guard.
        Intent intent = getIntent();
        mFromShare = intent.getBooleanExtra(INTENT_FROM_SHARE, false);
        isFinishWithAmin = intent.getBooleanExtra(INTENT_FINISH_WITH_ADMIN, false);
        mBlogModel = (BlogModelV1) intent.getSerializableExtra(INTENT_BLOG_MODEL);
        mBlogId = intent.getStringExtra(INTENT_BLOG_ID);
        mCommentId = intent.getStringExtra(INTENT_COMMENT_ID);
        mReplyId = intent.getStringExtra(INTENT_REPLY_ID);
        mReplyNum = intent.getIntExtra(INTENT_COMMENT_REPLY_NUM, 0);
        showSoftInput = intent.getBooleanExtra(INTENT_SHOW_SOFT_INPUT, false);
    }

    @Override
    protected void initViews() {
        super.initViews();
        container = (RecyclerView) findViewById(R.id.recyclerView);
        // The layout manager is kept in a field because scrolling and notifyDataSetChangedFirst
        // query its visible positions.
        container.setLayoutManager(mLinearLayoutManager = new LinearLayoutManager(getBaseActivity()));
        container.setVerticalScrollBarEnabled(true);

        inputLayout = findViewById(R.id.llyt_input);
        inputView = (ChatEditText) findViewById(R.id.input_view);
        inputViewHide = (TextView) findViewById(R.id.input_view_hide);
        faceView = findViewById(R.id.chat_btn_face);
        sendCommentView = findViewById(R.id.chat_btn_send);
        expressionsLayout = (ExpressionsLayout) findViewById(R.id.expressions_layout);

        // The header is set up without its own comment bar or separator, with content opened to
        // match the initial openContentView value of true.
        mCommentItemView = new CommentItemView(getBaseActivity());
        mCommentItemView.setSeparatorLineVisibility(View.GONE);
        mCommentItemView.setShowCommentLayout(false);
        mCommentItemView.setOpenContentView(true);

        // The praise and forward view is told it is in the comment detail screen; the adapter
        // later refreshes it from mCommentModel.
        blogPraiseForwardView = new BlogPraiseForwardView(baseActivity);
        blogPraiseForwardView.setCommentDetailedFragment(true);


        mListLoaderView = new LoaderView(getBaseActivity());
        // The loader view starts COMPLETE, so no page is requested before a load has set the
        // paging cursor.
        mListLoaderView.setStatus(LoaderView.Status.COMPLETE);
        mBlogCommentReplyPagingLoader = new BlogCommentReplyPagingLoader();
        mHeadBarTitleView1 = (TextView) findViewById(R.id.head_bar_title_view_one);
        mHeadBarTitleView2 = (TextView) findViewById(R.id.head_bar_title_view);
        headBarLayout1 = findViewById(R.id.head_bar_layout);
        headBarLayout2 = findViewById(R.id.head_bar_layout2);
        watermarkView = (BGWatermarkView) findViewById(R.id.watermark_view);
        // INVISIBLE rather than GONE keeps the watermark view's space in the layout when the
        // watermark is switched off.
        watermarkView.setVisibility(SystemConfigModel.isShowBlogWatermark() ? View.VISIBLE : View.INVISIBLE);

        // Shows the count from the intent in the title before the server count arrives.
        setReplyNum(mReplyNum);

    }

    @Override
    protected void initListeners() {
        super.initListeners();
        boolean debug = false;
        if (debug) {
            findViewById(R.id.head_bar_title_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int count = 0;
                    while (count <= 2000) {
                        count++;
                        if (count % 100 == 0)
                            LogPrint.debug(TAG, "count:" + count);
                        inputView
                                .setText("[" + count + "]春江花月夜_百度汉语\n" +

                                        "作者：张若虚\n" +
                                        "春江潮水连海平，海上明月共潮生。\n" +
                                        "滟滟随波千万里，何处春江无月明！\n" +
                                        "江流宛转绕芳甸，月照花林皆似霰；\n" +
                                        "空里流霜不觉飞，汀上白沙看不见。\n" +
                                        "江天一色无纤尘，皎皎空中孤月轮。\n" +
                                        "江畔何人初见月？江月何年初照人？\n" +
                                        "人生代代无穷已，江月年年只相似。\n" +
                                        "不知江月待何人，但见长江送流水。\n" +
                                        "白云一片去悠悠，青枫浦上不胜愁。\n" +
                                        "谁家今夜扁舟子？何处相思明月楼？\n" +
                                        "可怜楼上月徘徊，应照离人妆镜台。\n" +
                                        "玉户帘中卷不去，捣衣砧上拂还来。\n" +
                                        "此时相望不相闻，愿逐月华流照君。\n" +
                                        "鸿雁长飞光不度，鱼龙潜跃水成文。\n" +
                                        "昨夜闲潭梦落花，可怜春半不还家。\n" +
                                        "江水流春去欲尽，江潭落月复西斜。\n" +
                                        "斜月沉沉藏海雾，碣石潇湘无限路。\n" +
                                        "不知乘月几人归，落月摇情满江树。");
                        sendCommentView.performClick();
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        // Header comment callbacks: reply opens the input for the main comment, delete closes the
        // screen, collapse scrolls to the top, and praise rebinds the rows.
        mCommentItemView.setCommentItemViewListener(new CommentItemView.SampleCommentItemViewListener() {
            @Override
            public void onReplyComment(BlogCommentV2Model commentModel, View v) {
                replyMain();
            }

            @Override
            public void onDeleteComment(BlogCommentV2Model commentModel, View v) {
                LogPrint.debug("");
                // Marks the delete before finish so onDestroy skips posting; the event and the
                // local broadcast carry the blog id, comment id and content of the removed
                // comment.
                isFinishWithDelete = true;
                BlogEventBus.getInstance().getEventBus().post(new BlogCommentV2Model.BlogCommentModelDeleteEvent(commentModel));

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("blogId", commentModel.getBlogId());
                    jsonObject.put("commentId", commentModel.getCommentId());
                    jsonObject.put("commentContent", commentModel.getContent());
                    Intent intent = new Intent("delete_reply_blogdetailed2fragment_action");
                    intent.putExtra("delete_reply_blogdetailed2fragment_flag", jsonObject.toString());
                    BaseApplication.Instance.sendLocalBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                finish();
            }

            @Override
            public void onExpandContentView(int status, boolean expand) {
                LogPrint.debug("");
                // On collapse, the state is saved so the next bind keeps the header collapsed, and
                // the list scrolls to the header row so it stays in view.
                if (status == 0 && !expand) {//收起
                    openContentView = false;
                    scrollToPosition(0);
                } else if (status == 0 && expand) {//展开
                    openContentView = true;
                }
            }

            @Override
            public void onPraise(BlogCommentV2Model model) {
                // A full rebind re-runs updatePraiseAndForwardView, which reads the counts and
                // praise list from mCommentModel.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });


        View.OnClickListener finishClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };


        findViewById(R.id.back_view_one).setOnClickListener(finishClickListener);
        findViewById(R.id.back_view).setOnClickListener(finishClickListener);

        // Swaps between the placeholder text and the real input as the keyboard opens and closes,
        // and clears the reply target on close.
        final KeyboardListenFrameLayout.IOnKeyboardStateChangedListener keyboardStateChangedListener = new KeyboardListenFrameLayout.IOnKeyboardStateChangedListener() {
            @Override
            public void onKeyboardStateChanged(final int state) {
                // The branch runs 200 ms after the event, so expressionsLayout.isShown reflects
                // the panel state at that moment, not when the keyboard changed.
                keyboardListenFrameLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(-3 == state
                                && !expressionsLayout.isShown()){//弹出键盘（非表情框）
                            // Brings the reply being answered back into view above the keyboard
                            // when one was tapped.
                            scrollToFixedPositionView();
                            inputViewHide.setVisibility(View.GONE);
                            inputView.setVisibility(View.VISIBLE);
                        }
                        else if(-2 == state
                                && !expressionsLayout.isShown()){//隐藏键盘(非表情框)
                            inputViewHide.setVisibility(View.VISIBLE);
                            inputView.setVisibility(View.GONE);

                            // Closing the keyboard drops the reply target, so the next send goes
                            // to the main comment unless a reply is tapped again.
                            replyModel = null;
                        }
                        else if(-3 == state
                                && expressionsLayout.isShown()){//弹出键盘（表情框）
                            // When the keyboard opens while the expressions panel is up, the panel
                            // is hidden so only one of them sits under the input.
                            expressionsLayout.setVisibility(View.GONE);
                            inputViewHide.setVisibility(View.GONE);
                            inputView.setVisibility(View.VISIBLE);
                        }
                    }
                }, 200);
            }
        };
        keyboardListenFrameLayout.setOnKeyboardStateChangedListener(keyboardStateChangedListener);

        // Tapping the placeholder text starts a reply to the main comment.
        inputViewHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyMain();
            }
        });
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The inserted text is the slice the edit added; a lone "@" with before at 0 is a
                // fresh insertion, e.g. typing "@" at index 5 gives start 5, count 1, before 0,
                // while replacing a selection or pasting "a@" does not match.
                String code = s.toString().substring(start, start + count);
                if (code.equals("@") && before <= 0) {
                    // The keyboard listener is detached before the keyboard is hidden, so that
                    // hide does not reach the branch that swaps the input out and clears
                    // replyModel while the picker is open.
                    keyboardListenFrameLayout.setOnKeyboardStateChangedListener(null);

                    InputMethodManager.hideSoftInputFromWindow();

                    BaseActivity activity = (BaseActivity) getActivity();
                    IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                    paramContext.setDataType(1);
                    paramContext.setIgnoreFileTransfer(true);
                    Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(activity, paramContext, null);
                    intent.putExtra("title", getString2(R.string.choose_at_object));
                    activity.startActivityForResult(intent, Objects.requireNonNull(activity).new ActivityResultAction() {
                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            // The listener is put back before the result code is checked, so a
                            // cancelled picker also restores it.
                            keyboardListenFrameLayout.setOnKeyboardStateChangedListener(keyboardStateChangedListener);
                            if (resultCode != Activity.RESULT_OK) return;

                            KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                            // A synthetic delete key removes the character before the cursor,
                            // which is the typed "@" when the cursor has not moved, because
                            // insertAt writes its own "@" token.
                            inputView.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);

                            //好友
                            if (data.hasExtra("user")) {
                                ArrayList<SelectorModel> userList = (ArrayList<SelectorModel>) data.getSerializableExtra("user");
                                for (SelectorModel selectorModel : userList) {
                                    // Each chosen user or account is inserted as its own mention
                                    // token at the cursor, users with type 0 and accounts with
                                    // type 3.
                                    insertAt(selectorModel.getId(), selectorModel.getName(), 0);
                                }
                            }
                            //公众号
                            if (data.hasExtra("account")) {
                                ArrayList<SelectorModel> accountList = (ArrayList<SelectorModel>) data.getSerializableExtra("account");
                                for (SelectorModel selectorModel : accountList) {
                                    insertAt(selectorModel.getId(), selectorModel.getName(), 3);
                                }
                            }


                            //输入框获得焦点
                            //注册监听输入框意愿弹出键盘事件并成功后弹出
                            keyboardListenFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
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
                // The send button is shown only when the trimmed text is non-empty; e.g. text of
                // spaces alone hides it.
                sendCommentView.setVisibility(TextUtils.isEmpty(inputView.getText().toString().trim()) ? View.GONE : View.VISIBLE);
            }
        });
        sendCommentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = inputView.getText().toString();
                // Length is measured by BlogHelper.getBlogTextLength rather than String.length;
                // too long or too short shows a toast and returns with the text left in the input.
                if (BlogHelper.getBlogTextLength(content, true) > MicroblogTweetManager.MAX_COMMENT_CONTENT_LENGTH){
                    Toast.makeText(baseActivity, StringUtil.format(getString2(R.string.no_more_than_n_character),
                            "" + MicroblogTweetManager.MAX_COMMENT_CONTENT_LENGTH), Toast.LENGTH_LONG).show();
                    return;
                }

                if (BlogHelper.getBlogTextLength(content, true) < MicroblogTweetManager.MIN_COMMENT_CONTENT_LENGTH){
                    Toast.makeText(baseActivity, StringUtil.format(getString2(R.string.no_less_than_n_character),
                            "" + MicroblogTweetManager.MIN_COMMENT_CONTENT_LENGTH), Toast.LENGTH_LONG).show();
                    return;
                }

                // The text was already copied into content, so the input is cleared and the panels
                // closed before the reply model is built.
                inputView.setText("");
                expressionsLayout.setVisibility(View.GONE);
                InputMethodManager.hideSoftInputFromWindow();

                BlogCommentModel commentModel = new BlogCommentModel();
                // The local reply gets a random client-side id; the same model is shown in the
                // list and passed to BlogHelper.comment.
                commentModel.setCommentId(UUID.randomUUID().toString());
                commentModel.setUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                commentModel.setUserName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
                commentModel.setContent(content);
                // For a reply to the main comment, the blog id field of the new model holds the
                // main comment's id.
                if (replyModel == null) {
                    commentModel.setBlogId(mCommentModel.getCommentId());
                }

                // replyId defaults to the main comment's id and is replaced by the target reply's
                // id when answering a reply; it is the id handed to BlogHelper.comment.
                String replyId = mCommentModel.getCommentId();//做评论请求接口时取的id
                // REPLY COMMENT
                BlogCommentModel commentReplyInfo = new BlogCommentModel();//存储被回复者人信息uid
                if (replyModel != null) {
                    replyId = replyModel.getCommentId();
                    commentModel.setReplyCommentId(replyId);

                    commentModel.setRepliedUserId(replyModel.getUserId());//点击回复时存储下用户信息uid
                    commentModel.setRepliedUserName(replyModel.getUserName());//点击回复时存储下用户信息UserName

                    {
                        commentReplyInfo.setRepliedUserId(replyModel.getUserId());//点击回复时存储下用户信息uid
                        commentReplyInfo.setRepliedUserName(replyModel.getUserName());//点击回复时存储下用户信息UserName
                    }

                } else {
                    {
                        commentReplyInfo.setRepliedUserId(mCommentModel.getUserId());
                        commentReplyInfo.setRepliedUserName(mCommentModel.getUserName());
                    }

                }
                commentModel.setSrcCommentId(mCommentModel.getCommentId());

                // Keeps the new reply after every shown reply even when their times run ahead of
                // the device clock; e.g. a list maximum of 1,000,500 with now at 1,000,000 gives
                // 1,000,501, otherwise the current time is used.
                commentModel.setPublishTime(adapter.getMaxPublishTime() > System.currentTimeMillis() ? (adapter.getMaxPublishTime() + 1) : System.currentTimeMillis());

                // 前台先行添加评论，同时向后台发送请求
                BlogEventBus.getInstance().getEventBus().post(new BlogItemView.UpdateAddReplyModel(mBlogId, commentModel, commentReplyInfo));
                adapter.updateDataList(BlogCommentV2Model.parseToReplyBean(commentModel));
                // The count is bumped locally and the title redrawn with it, e.g. 4 becomes 5 and
                // the title shows 5.
                mCommentModel.setReplyCount(mCommentModel.getReplyCount() + 1);
                setReplyNum(mCommentModel.getReplyCount());

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("blogId", mBlogId);
                    jsonObject.put("commentId", commentModel.getCommentId());
                    jsonObject.put("replyId", commentModel.getReplyCommentId());
                    jsonObject.put("commentContent", commentModel.getContent());
                    // The broadcast JSON carries blog id, new comment id, replied comment id (null
                    // for a reply to the main comment) and content.
                    Intent intent = new Intent(CommonStatic.WEEX_SEND_BLOG_COMMENT_OR_REPLY_SUCCESS_ACTION);
                    intent.putExtra(CommonStatic.WEEX_SEND_BLOG_COMMENT_OR_REPLY_SUCCESS_FLAG, jsonObject.toString());
                    BaseApplication.Instance.sendLocalBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The result callback does nothing, so the list keeps the locally added reply
                // whatever the server returns.
                BlogHelper.comment(mCommentModel.getBlogId(), commentModel, replyId, new Method.Action1<String>() {
                    @Override
                    public void invoke(String s) {

                    }
                });
            }


        });
        // Any scroll state change closes the keyboard and expressions panel and shows the
        // placeholder in place of the input.
        container.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                InputMethodManager.hideSoftInputFromWindow();
                if(inputViewHide.getVisibility() == View.GONE){
                    inputViewHide.setVisibility(View.VISIBLE);//TextView
                }
                if(inputView.getVisibility() == View.VISIBLE){//ChatEditText
                    inputView.setVisibility(View.GONE);
                }
                if(expressionsLayout.getVisibility() == View.VISIBLE){
                    expressionsLayout.setVisibility(View.GONE);
                }
            }
        });
        // Toggles between the expressions panel and the keyboard; the input stays visible in both
        // states and the placeholder stays hidden.
        faceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expressionsLayout.getVisibility() != View.VISIBLE) {
                    InputMethodManager.hideSoftInputFromWindow();
                    expressionsLayout.setVisibility(View.VISIBLE);
                    inputView.setVisibility(View.VISIBLE);
                    inputViewHide.setVisibility(View.GONE);
                    // The scroll waits 200 ms so the list height used by scrollToFixedPositionView
                    // is read after the panel is shown.
                    inputView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToFixedPositionView();
                        }
                    }, 200);
                } else {
                    expressionsLayout.setVisibility(View.GONE);
                    inputView.setVisibility(View.VISIBLE);
                    inputViewHide.setVisibility(View.GONE);
                    inputView.requestFocus();
                    initInputHint();
                    InputMethodManager.showSoftInput(inputView);
                }
            }
        });

        expressionsLayout.setOnFaceClickListener(new ExpressionsLayout.OnFaceClickListener() {

            @Override
            public void faceClick(String name) {
                // An empty or null face name does nothing; "delete" sends a delete key, any other
                // name is inserted at the cursor, and the whole text is re-parsed into expression
                // spans.
                if (name != null && !name.equals("")) {
                    int index = inputView.getSelectionEnd();
                    String newStr = inputView.getText().toString();
                    int oldLength = newStr.length();
                    if (name.equals("delete")) {
                        KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                        inputView.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
                        newStr = inputView.getText().toString();
                    } else {
                        // Inserts the face name at the selection end, e.g. text "ab" with the
                        // cursor at 1 and name "[x]" gives "a[x]b".
                        newStr = newStr.substring(0, inputView.getSelectionEnd()) + name
                                + newStr.substring(inputView.getSelectionEnd(), newStr.length());
                    }
                    SpannableStringBuilder expressionsSpan = ExpressionsFactory.getInstance().parseExpressionsOfContent(newStr);
                    // If parsing returns null the input is left unchanged, so the insertion is
                    // dropped.
                    if (expressionsSpan != null) {
                        int newLength = newStr.length();
                        // The cursor moves by the change in length, e.g. from 1 by +3 to 4 after
                        // the insertion above, or back by the removed count after a delete.
                        index += newLength - oldLength;
                        inputView.setText(expressionsSpan);
                        inputView.setSelection(index);
                    }
                }

            }
        });

        // Gives the watermark the list to follow as it scrolls.
        watermarkView.attachRecyclerView(container);

    }

    /**
     * 将定位的位置view显示在视图最上面
     */
    protected void scrollToFixedPositionView(){
        // Places the row after the tapped reply at the bottom edge of the list, so the tapped
        // reply ends just above it; e.g. a 1200 px list, position 4 and offset 0 puts row 5's top
        // at 1200 px.
        if(fixedPosition != -1){
            LogPrint.debug("scrollToFixedPositionView",
                    "fixedPosition:" + fixedPosition + "\tcontainer.getHeight:"
                    + container.getHeight() + "\tfixedPositionOffset:" + fixedPositionOffset);
            ((LinearLayoutManager) container.getLayoutManager())
                    .scrollToPositionWithOffset(fixedPosition + 1,
                            container.getHeight() + fixedPositionOffset);
        }
    }

    protected void setFixedPosition(int position, int fixedPositionOffset){
        // The pair is read only by scrollToFixedPositionView; reply taps pass the tapped view's
        // adapter position and an offset of 0.
        fixedPosition = position;
        this.fixedPositionOffset = fixedPositionOffset;
    }

    protected void insertAt(final String id, String name, int type) {
        try {
            // ASCII braces in the name become fullwidth braces, so the only ASCII braces in the
            // token come from the JSON object.
            if (!TextUtils.isEmpty(name)) {
                name = name.replace("{", "｛").replace("}", "｝");
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            jsonObject.put("name", name);
            jsonObject.put("type", type);

            // The token is "@" plus the JSON of id, name and type plus a space; findSsb covers it
            // with a mention image span before it is inserted at the cursor. Any exception drops
            // the mention.
            Spannable span = findSsb("@" + jsonObject.toString() + " ");
            ViewUtil.insertText(inputView, span);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SpannableStringBuilder findSsb(String text) {

        // Expressions are parsed at 0.8 scale first, then each match of the mention pattern is
        // covered by an AtSpan drawing the JSON name.
        SpannableStringBuilder ssb = ExpressionsFactory.getInstance().parseExpressionsOfContent(text, 0.8f);
        Matcher matcher = PatternUtil.LINK_AT_PATTERN.matcher(ssb);
        while (matcher.find()) {
            String name = "";
            MatchResult matchResult = matcher.toMatchResult();
            int spanStart = matchResult.start();
            int spanEnd = matchResult.end();
            try {
                // Group 1 of the pattern is the JSON text; a match whose JSON does not parse or
                // has no name is left as plain text.
                String json = matcher.group(1);
                JSONObject jsonObject = new JSONObject(json);
                name = jsonObject.getString("name");
                ssb.setSpan(new AtSpan(name), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each topic range found in the text gets a fixed foreground color; the range is inclusive
        // at both ends, so text typed at its edges takes the color too.
        BlogHelper.findTopic(ssb.toString(), new Method.Action3<Integer, Integer, String>() {
            @Override
            public void invoke(Integer startIndex, Integer stopIndex, String statContent) {
                ssb.setSpan(new ForegroundColorSpan(0xFF576B95), startIndex, stopIndex,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        });
        return ssb;
    }

    // 回复主页面的内容
    private void replyMain() {
        // Shows the real input with the generic comment hint and the keyboard; replyModel is left
        // as it is.
        LogPrint.debug("");
        //隐藏掉外壳的view
        inputViewHide.setVisibility(View.GONE);
        inputView.setVisibility(View.VISIBLE);
        inputView.requestFocus();
        inputView.setHint(UITools.getLocaleTextResource(R.string.input_comment));

        InputMethodManager.showSoftInput(inputView);
    }

    /**
     * 初始化输入框提示
     */
    private void initInputHint(){
        inputView.setHint(UITools.getLocaleTextResource(R.string.input_comment));
    }

    protected void setView() {
        // Only one of the two head bars is visible, chosen by the exit-animation flag.
        if (isFinishWithAmin) {
            headBarLayout1.setVisibility(View.GONE);
            headBarLayout2.setVisibility(View.VISIBLE);
        } else {
            headBarLayout1.setVisibility(View.VISIBLE);
            headBarLayout2.setVisibility(View.GONE);
        }

        // The adapter constructor fills the fixed rows and initDataList resets them again; the
        // list and header stay hidden until a load succeeds.
        container.setAdapter(adapter = new BlogCommentDetailAdapter());
        adapter.initDataList();
        container.setVisibility(View.GONE);
        mCommentItemView.setVisibility(View.GONE);

        blogPraiseForwardView.setVisibility(View.GONE);

        mListLoaderView.setVisibility(View.INVISIBLE);
        setReplyNum(mReplyNum);
        // Sets the expressions panel height before it can first be opened.
        initExpressionsLayout();

    }

    /**
     * Called when a swipe gesture triggers a refresh.
     */
    @Override
    public void onRefresh(){
        // A swipe refresh always reloads through the detail path, even when the screen was opened
        // for a specific reply.
        loadBlogDetail();
    }

    private void loadBlogDetail() {
        // A blank comment id or no network ends the refresh without a request.
        if (StringUtil.isNullOrWhiteSpace(mCommentId)) {
            setSwipeRefreshLoadedState();
            return;
        }
        if (!NetworkUtil.checkNetwork(getBaseActivity())) {
            BaseApplication.Instance.postToast(R.string.problem_with_network_please_check_and_retry, Toast.LENGTH_SHORT);
            setSwipeRefreshLoadedState();
            return;
        }

        // Disposing the previous request keeps an older result from landing after the new one.
        if (loadDetailSubscription != null && !loadDetailSubscription.isDisposed()) {
            loadDetailSubscription.dispose();
        }

        loadDetailSubscription = BlogServiceV1Business.getCommentDetail(mCommentId, true, new Method.Action1<BlogCommentV2Model>() {
            @Override
            public void invoke(BlogCommentV2Model model) {
                setSwipeRefreshLoadedState();
                // A null model is treated as a failure: toast, then the list is hidden and
                // isLoadSuccess stays false.
                if (null == model) {
                    Toast.makeText(baseActivity, R.string.load_failed, Toast.LENGTH_SHORT).show();
                    container.setVisibility(View.GONE);
                    blogPraiseForwardView.setVisibility(View.INVISIBLE);
                    mListLoaderView.setVisibility(View.INVISIBLE);
                    return;
                }

                isLoadSuccess = true;
                mBlogId = model.getBlogId();
                mBlogModel = model.getBlogInfo() != null ? model.getBlogInfo().toBlogModel() : null;
                setReplyNum(model.getReplyCount());
                container.setVisibility(View.VISIBLE);

                LogPrint.debug("");
                //渲染blog全部内容
                mCommentModel = model;

                // The input bar appears only when the blog is unknown or not deleted.
                if (mBlogModel == null || !mBlogModel.isDeleted()) {
                    inputLayout.setVisibility(View.VISIBLE);
                }
                inputView.setVisibility(View.GONE);
                inputViewHide.setVisibility(View.VISIBLE);

                List<BlogReplyModel>  replyListBeans = model.getReplyList();
                // With no replies in the detail, the loader stays hidden and COMPLETE, so no page
                // is fetched.
                if (null == replyListBeans || replyListBeans.isEmpty()) {
                    mListLoaderView.setVisibility(View.INVISIBLE);
                    mListLoaderView.setStatus(LoaderView.Status.COMPLETE);
                } else {//被评论
                    // The last reply's publish time becomes the paging cursor, and the next page
                    // is requested at once after the detail replies are added.
                    BlogReplyModel bean = replyListBeans.get(replyListBeans.size() - 1);
                    String publishTime = String.valueOf(bean.getPublishTime());
                    adapter.updateDataList(model.getReplyList());
                    mListLoaderView.setStatus(LoaderView.Status.LOADING);
                    mBlogCommentReplyPagingLoader.setLastQueryTime(publishTime);
                    mBlogCommentReplyPagingLoader.loadNextPage();
                }
                // The reply input opens 100 ms later, only when the intent asked for it and the
                // blog is not marked deleted.
                if (showSoftInput && (mBlogModel == null || !mBlogModel.isDeleted())) {
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            replyMain();
                        }
                    }, 100);
                }


            }
        }, new Method.Action2<Boolean, String>() {
            @Override
            public void invoke(Boolean isBlogDeleted, String errorMessage) {
                // The error path ends the refresh, toasts any message, and reports the comment as
                // deleted when the blog was deleted.
                setSwipeRefreshLoadedState();
                LogPrint.debug("");
                if (errorMessage != null)
                    BaseApplication.Instance.postToast(errorMessage, Toast.LENGTH_SHORT);

                if (isBlogDeleted) {
                    doBlogMessageDelete(mCommentId, null);
                }
            }
        });
    }

    private void setReplyNum(int replyNum) {
        // A count above 0 is formatted into the count title; 0 or a negative count shows the plain
        // reply detail title. Both title views get the same text.
        if (replyNum > 0) {
            mHeadBarTitleView1.setText(String.format(UITools.getLocaleTextResource(R.string.comments_count), replyNum));
            mHeadBarTitleView2.setText(String.format(UITools.getLocaleTextResource(R.string.comments_count), replyNum));
        } else {
            mHeadBarTitleView1.setText(UITools.getLocaleTextResource(R.string.reply_detail));
            mHeadBarTitleView2.setText(UITools.getLocaleTextResource(R.string.reply_detail));
        }
    }

    private void scrollToPosition(int position) {
        // Scrolls just far enough to show the row; unlike scrollToFixedPositionView it sets no
        // offset.
        container.getLayoutManager().scrollToPosition(position);
    }

    /**
     *
     * 显示一个评论框，输入框
     */
    protected void showInputWithFixedPositioonView(){
        // With a reply target the hint names that reply's author; without one the hint is generic
        // and the text color is reset.
        if(null != replyModel){
            String format = UITools.getLocaleTextResource(R.string.reply_some_one);
            String text = StringUtil.format(format, replyModel.getUserName());
            inputView.setHint(text);
        }else{
            inputView.setTextColor(getResources2().getColor(R.color.input_view));
            inputView.setHint(UITools.getLocaleTextResource(R.string.input_comment));
        }
        // After 50 ms, closes the expressions panel if shown, then shows the input bar and input,
        // focuses it and opens the keyboard.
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

    /**
     * 初始化表情
     */
    protected void initExpressionsLayout() {

        // The panel height comes from the chat bottom menu dimension.
        int height = (int) (getResources2().getDimension(R.dimen.chat_bottom_menu_height));
        expressionsLayout.setExpressionHeight(height);

    }

    /**
     * Result of zipping the detail and reply list requests: errorDataStr is set when the detail
     * failed, commentV2Model when it succeeded, and dataResult is null when the reply list failed.
     */
    private class LoadAllReplyEntity {
        public BlogCommentV2Model commentV2Model;
        public DataResult2<List<BlogReplyModel>> dataResult;
        public String errorDataStr;
    }
    private void loadAllAndscrollToReply() {
        // Same blank-id and network guards as loadBlogDetail.
        if (StringUtil.isNullOrWhiteSpace(mCommentId)) {
            setSwipeRefreshLoadedState();
            return;
        }
        if (!NetworkUtil.checkNetwork(getBaseActivity())) {
            BaseApplication.Instance.postToast(R.string.problem_with_network_please_check_and_retry, Toast.LENGTH_SHORT);
            setSwipeRefreshLoadedState();
            return;
        }

        //获取评论详细
        Observable<Object> loadBlogObservable = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> emitter) throws Exception {
                BlogServiceV1Business.getCommentDetail(mCommentId, false, new Method.Action1<BlogCommentV2Model>() {
                    @Override
                    public void invoke(BlogCommentV2Model model) {
                        emitter.onNext(model);
                    }
                }, new Method.Action2<Boolean, String>() {
                    @Override
                    public void invoke(Boolean isBlogDeleted, String errorMsg) {
                        if (isBlogDeleted) {
                            doBlogMessageDelete(mCommentId, null);
                        }
                        emitter.onNext(errorMsg);
                    }
                });
            }
        }).subscribeOn(Schedulers.io());

        //获取评论回复
        Observable<DataResult2<List<Object>>> getReplyListObservable = BlogServiceV1.Instance.getReplyList(mCommentId, 0L, null)
                .subscribeOn(Schedulers.io());


        if (mLoadAllSubscription != null && !mLoadAllSubscription.isDisposed()) {
            mLoadAllSubscription.dispose();
        }

        // Zip pairs the first emission of each source; the combiner turns the raw reply list into
        // BlogReplyModel objects and checks whether the target reply is among them.
        Observable.zip(loadBlogObservable, getReplyListObservable, new BiFunction<Object, DataResult2<List<Object>>, LoadAllReplyEntity>() {
            @Override
            public LoadAllReplyEntity apply(Object o, DataResult2<List<Object>> listDataResult2) throws Exception {
                LoadAllReplyEntity loadAllReplyEntity = new LoadAllReplyEntity();
                if (o instanceof String) {
                    loadAllReplyEntity.errorDataStr = (String) o;
                } else {
                    if (o instanceof BlogCommentV2Model) {
                        loadAllReplyEntity.commentV2Model = (BlogCommentV2Model) o;
                    }
                }

                if (listDataResult2 != null && listDataResult2.isSuccess() && listDataResult2.getData() instanceof List) {
                    List<Object> data = listDataResult2.getData();
                    List<BlogReplyModel> replyModels = new ArrayList<>();
                    boolean isReplyDeleted = true;
                    for(int i = 0; i < data.size(); i++){
                        Object object = data.get(i);

                        // Each raw item is converted by a JSON round trip through Gson into a
                        // BlogReplyModel.
                        String objectStr = new Gson().toJson(object);
                        BlogReplyModel replyModel = new Gson().fromJson(objectStr, BlogReplyModel.class);
                        replyModels.add(replyModel);
                        if (!TextUtils.isEmpty(mReplyId)
                                && mReplyId.equals(replyModel.getCommentId())) {
                            isReplyDeleted = false;
                        }

                    }

                    // When a reply id was given and no returned reply has it, that reply is
                    // reported deleted under the current comment.
                    if (isReplyDeleted && !TextUtils.isEmpty(mReplyId)) {
                        doBlogMessageDelete(mReplyId, mCommentId);
                    }

                    // Successful lists are rewrapped with code 200 so the observer reads typed
                    // reply models.
                    DataResult2<List<BlogReplyModel>> dataResult = new DataResult2<>();
                    dataResult.setData(replyModels);
                    dataResult.setCode(200);
                    loadAllReplyEntity.dataResult = dataResult;

                } else {
                    loadAllReplyEntity.dataResult = null;
                }

                return loadAllReplyEntity;
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(mLoadAllSubscription = new DisposableObserver<LoadAllReplyEntity>() {
                    @Override
                    public void onComplete() {
                        LogPrint.debug("");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A stream error ends the refresh and shows the load failed toast.
                        LogPrint.debug("");
                        setSwipeRefreshLoadedState();
                        BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.load_failed), Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onNext(LoadAllReplyEntity loadAllReplyEntity) {
                        LogPrint.debug("");
                        setSwipeRefreshLoadedState();
                        //先取出错误内容
                        if (!TextUtils.isEmpty(loadAllReplyEntity.errorDataStr)) {
                            BaseApplication.Instance.postToast(loadAllReplyEntity.errorDataStr, Toast.LENGTH_SHORT);
                        } else {
                            if (loadAllReplyEntity.commentV2Model != null) {
                                List<BlogReplyModel> replyModels = null;
                                if (loadAllReplyEntity.dataResult != null
                                        && loadAllReplyEntity.dataResult.getData() != null) {
                                     replyModels =  loadAllReplyEntity.dataResult.getData();
                                }
                                BlogCommentV2Model commentModel = loadAllReplyEntity.commentV2Model;
                                mCommentModel = commentModel;
                                setReplyNum(commentModel == null ? 0 : commentModel.getReplyCount());
                                mBlogModel = commentModel.getBlogInfo() != null ? commentModel.getBlogInfo().toBlogModel() : null;

                                mCommentItemView.setVisibility(View.VISIBLE);
                                blogPraiseForwardView.setVisibility(View.VISIBLE);
                                container.setVisibility(View.VISIBLE);
                                isLoadSuccess = true;

                                // With no replies, the header model is set directly and the list
                                // is reset to its fixed rows.
                                if (replyModels == null || replyModels.isEmpty()) {
                                    mListLoaderView.setVisibility(View.INVISIBLE);
                                    mCommentItemView.setModel(commentModel, mBlogModel);

                                    adapter.initDataList();
                                    adapter.notifyDataSetChanged();

                                } else {
                                    BlogReplyModel lastComment = replyModels.get(replyModels.size() - 1);
                                    String  publisTime = String.valueOf(lastComment.getPublishTime());

                                    mListLoaderView.setStatus(LoaderView.Status.COMPLETE);
                                    adapter.initDataList();

                                    // The loader row is shown only when the list is at least one
                                    // full paging size, e.g. a paging size of 10 with 10 replies
                                    // shows it and 6 hides it; its status is COMPLETE either way.
                                    if (replyModels != null && replyModels.size() >= MicroblogTweetManager.BLOG_COMMENT_PAGING_SIZE) {
                                        mListLoaderView.setVisibility(View.VISIBLE);
                                    } else {
                                        mListLoaderView.setVisibility(View.INVISIBLE);
                                    }

                                    adapter.updateDataList(replyModels);

                                    // Sets the cursor to the last reply's publish time for any
                                    // later page request.
                                    mBlogCommentReplyPagingLoader.setLastQueryTime(publisTime);

                                    // Searches the adapter list, not the server list, so the index
                                    // includes the two fixed rows before the replies.
                                    final AtomicInteger position = new AtomicInteger(-1);
                                    if (adapter.getDatas() != null) {
                                        for(int i = 0; i < adapter.getDatas().size(); i++){
                                            Object positionObject = adapter.getDatas().get(i);
                                            if (positionObject instanceof BlogReplyModel
                                                    && mReplyId.equals(((BlogReplyModel) positionObject).getCommentId())){
                                                position.set(i);
                                                break;
                                            }
                                        }
                                    }
                                    if (position.get() != -1) {
                                        // The scroll waits 500 ms and then hides the loader row.
                                        rootView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollToPosition(position.get());
                                                mListLoaderView.setVisibility(View.INVISIBLE);
                                            }
                                        }, 500);

                                    } else {//被删除
                                        // When the target reply is not in the list, its deletion
                                        // is announced and handled as in doBlogMessageDelete.
                                        BlogMessageFragment.BlogDelete blogDelete = new BlogMessageFragment.BlogDelete(mBlogId,
                                                mReplyId, mCommentId);
                                        BlogEventBus.getInstance().getEventBus().post(blogDelete);
                                        BlogMessageFragment.doBlogDelete(blogDelete);

                                    }

                                }
                            } else {

                                BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.load_failed), Toast.LENGTH_SHORT);
                            }
                        }

                    }
                });

    }

    /**
     * Announces a deletion on the event bus and runs BlogMessageFragment.doBlogDelete: of the
     * comment commentId, or, with a parentCommentId, of the reply commentId under that comment.
     */
    private void doBlogMessageDelete(String commentId, String parentCommentId) {
        BlogMessageFragment.BlogDelete blogDelete = new BlogMessageFragment.BlogDelete(mBlogId,
                commentId, parentCommentId);
        BlogEventBus.getInstance().getEventBus().post(blogDelete);
        BlogMessageFragment.doBlogDelete(blogDelete);

    }


    /**
     * Pages replies by publish time: the cursor is the publish time of the last reply held, kept
     * as a string.
     */
    protected class BlogCommentReplyPagingLoader extends LastQueryTimePagingLoader {

        public BlogCommentReplyPagingLoader() {
            // Ten replies per page; onNext compares each page's size against this.
            mPageSize = 10;
        }

        @Override
        protected void onLoadFirstPage() {
            LogPrint.debug("");
        }

        @Override
        protected void onLoadNextPage(String lastTime) {

            LogPrint.debug("");

        }

        @Override
        protected Observable createObservable(String lastTime) {
            // The cursor string is parsed as a long, so it must hold a number; the page size of 10
            // is passed with it.
            return BlogServiceV1.Instance.getReplyList(mCommentId, Long.parseLong(lastTime), 10);
        }

        @Override
        protected void onStart(String lastTime) {
            // Each request marks the loader row as loading.
            mListLoaderView.setStatus(LoaderView.Status.LOADING);
        }

        @Override
        protected void onNext(String lastTime, DataResult2 dataResult) {

            LogPrint.debug("");
            if (null != dataResult && dataResult.isSuccess()) {
                try {
                    if (!(dataResult.getData() instanceof List)) {
                        return;
                    }
                    List<Object> objectList = (List<Object>) dataResult.getData();

                    mListLoaderView.setVisibility(View.VISIBLE);
                    // Cursor "0" marks a first page; an empty first page resets the list to its
                    // fixed rows with the loader hidden and COMPLETE.
                    if ("0".equals(lastTime) && objectList.size() <= 0) {
                        adapter.initDataList();
                        mListLoaderView.setVisibility(View.INVISIBLE);
                        mListLoaderView.setStatus(LoaderView.Status.COMPLETE);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    // A short page means nothing follows: COMPLETE. A full page sets NORMAL, so
                    // binding the loader row fetches the next one; e.g. 4 of 10 gives COMPLETE, 10
                    // of 10 gives NORMAL.
                    if ("0".equals(lastTime) && mPageSize > objectList.size()) {
                        mListLoaderView.setVisibility(View.VISIBLE);
                        mListLoaderView.setStatus(LoaderView.Status.COMPLETE);
                    } else if (mPageSize > objectList.size()) {
                        mListLoaderView.setStatus(LoaderView.Status.COMPLETE);
                    } else {
                        mListLoaderView.setStatus(LoaderView.Status.NORMAL);
                    }

                    List<BlogReplyModel> beanList = new ArrayList<>();
                    for(int i = 0; i < objectList.size(); i++){
                        Object object = objectList.get(i);
                        String json = new Gson().toJson(object);
                        BlogReplyModel bean = new Gson().fromJson(json, BlogReplyModel.class);
                        beanList.add(bean);
                    }

                    // The cursor advances to the last reply of this page, e.g. a page whose 10th
                    // reply has time 1,000,900 sets the cursor to "1000900".
                    if (beanList.size() >= 1) {
                        BlogReplyModel bean = beanList.get(beanList.size() - 1);
                        setLastQueryTime(String.valueOf(bean.getPublishTime()));
                    }
                    // A first page replaces the list rather than adding to it.
                    if ("0".equals(lastTime)) {
                        adapter.initDataList();
                        if (beanList.size() > 0) {
                            mListLoaderView.setVisibility(View.VISIBLE);
                        } else {
                            mListLoaderView.setVisibility(View.INVISIBLE);
                        }
                    }

                    // New replies go through the merge that drops old rows with the same comment
                    // id.
                    adapter.updateDataList(beanList);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // A failed result or a stream error sets RELOAD with the retry text; the next bind
                // of the loader row wires a click that retries.
                mListLoaderView.setStatus(LoaderView.Status.RELOAD, getString2(R.string.load_failed_please_click_retry));
            }
        }

        @Override
        protected void onError(String lastTime, Throwable e) {
            LogPrint.debug("");
            mListLoaderView.setStatus(LoaderView.Status.RELOAD, getString2(R.string.load_failed_please_click_retry));
        }

        @Override
        protected void onCompleted(String lastTime) {
            LogPrint.debug("");
        }
    }

    /**
     * Single list holding the header view, the praise view, reply models and the loader view; rows
     * 0 and 1 are the fixed views and the loader normally ends the list.
     */
    private class BlogCommentDetailAdapter extends  RecyclerView.Adapter {
        protected LinkedList<Object> mDataList = new LinkedList<Object>();//CommentItemView, BlogPraiseForwardView, BlogReplyModel or LoaderView

        public BlogCommentDetailAdapter() {

            initDataList();
        }

        public LinkedList<Object> getDatas() {
            return mDataList;
        }

        public void initDataList() {
            // Resets to the three fixed rows and sets the loader to NORMAL, so replies must be
            // added again afterwards.
            mDataList.clear();
            mListLoaderView.setStatus(LoaderView.Status.NORMAL);
            mDataList.add(mCommentItemView);
            mDataList.add(blogPraiseForwardView);

                mDataList.add(mListLoaderView);


            notifyDataSetChanged();
        }
        public ArrayList<BlogReplyModel> getReplyModels() {
            // Returns the first three replies in list order, or null for an empty list or a list
            // with no replies.
            if (mDataList.isEmpty()) {
                return null;
            }
            ArrayList<BlogReplyModel> replyModels = new ArrayList<>();
            for(int i = 0; i < mDataList.size(); i++){
                Object object = mDataList.get(i);
                if (object instanceof BlogReplyModel) {
                    replyModels.add((BlogReplyModel) object);
                }
                if (replyModels.size() >= 3) {
                    break;
                }
            }
            if (replyModels.isEmpty()) {
                return null;
            }
            return replyModels;
        }

        public void updateDataList(BlogReplyModel replyListBean) {
            // A null reply is ignored; otherwise it is merged through the list version.
            if(null == replyListBean) return;

            {
                List<BlogReplyModel> replyListBeans = new ArrayList<>();
                replyListBeans.add(replyListBean);
                updateDataList(replyListBeans);
            }


        }
        public void updateDataList(final List<BlogReplyModel> replyListBeans) {

            // An empty list is rebuilt with its fixed rows before merging.
            if (null == mDataList || mDataList.isEmpty()) {
                initDataList();
            }
            if (replyListBeans != null && !replyListBeans.isEmpty()) {
                List<BlogReplyModel> willRemveList = new ArrayList<>();
                for(int i = 0; i < replyListBeans.size(); i++){
                    BlogReplyModel replyListBean = replyListBeans.get(i);

                    // Any row whose comment id matches an incoming reply is removed, so an
                    // incoming copy replaces an old one instead of duplicating it; old rows with a
                    // null id are never removed.
                    for(int j = 0; j < mDataList.size(); j++){
                        Object object = mDataList.get(j);
                        if (object instanceof BlogReplyModel ) {
                            BlogReplyModel replyListBeanOld = (BlogReplyModel) object;

                            if(replyListBeanOld.getCommentId() != null && replyListBeanOld.getCommentId().equals(replyListBean.getCommentId())){
                                willRemveList.add(replyListBeanOld);
                            }
                        }
                    }

                }

                mDataList.removeAll(willRemveList);
            }
            // New replies go in just before the loader row, or at the end when the list has no
            // loader; e.g. [header, praise, r1, loader] plus [r2] becomes [header, praise, r1, r2,
            // loader].
            if (mDataList.contains(mListLoaderView)) {
                mDataList.addAll(mDataList.indexOf(mListLoaderView), replyListBeans);
            } else {
                mDataList.addAll(replyListBeans);
            }
            // The comparator ranks only reply pairs, by ascending publish time, and treats every
            // other pair as equal.
            Collections.sort(mDataList, new Comparator<Object>() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    if(lhs instanceof BlogReplyModel && rhs instanceof BlogReplyModel){
                        BlogReplyModel lhsModel = (BlogReplyModel)lhs;
                        BlogReplyModel rhsModel = (BlogReplyModel)rhs;
                        if(lhsModel.getPublishTime() > rhsModel.getPublishTime()) return 1;
                        else if(lhsModel.getPublishTime() < rhsModel.getPublishTime()) return -1;
                        else return 0;
                    }
                    return 0;
                }
            });

            notifyDataSetChanged();

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            // Types 0, 1 and 3 wrap the single shared views, type 2 gets a new reply view, and any
            // other type gets a blank view.
            switch (viewType) {

                case 0:
                    viewHolder = new RecyclerView.ViewHolder(mCommentItemView) {
                    };
                    break;
                case 1:
                    viewHolder = new RecyclerView.ViewHolder(blogPraiseForwardView) {
                    };
                    break;
                case 2:
                    viewHolder = new RecyclerView.ViewHolder(new CommentReplyItemView(getBaseActivity())) {
                    };
                    break;
                case 3:
                    viewHolder = new RecyclerView.ViewHolder(mListLoaderView) {
                    };
                    break;
                case 4:
                    break;
                default:
                    viewHolder = new RecyclerView.ViewHolder(new View(getBaseActivity())) {
                    };
                    break;
            }
            // Rows without layout params get full width and wrapped height.
            if(null != viewHolder && null == viewHolder.itemView.getLayoutParams()){
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            int type = getItemViewType(position);
            switch (type) {
                case 0:
                    // The header stays hidden until a comment model exists, then it is bound with
                    // the current expand state.
                    if (mCommentModel == null) {
                        mCommentItemView.setVisibility(View.GONE);
                    } else {
                        mCommentItemView.setVisibility(View.VISIBLE);
                        mCommentItemView.setOpenContentView(openContentView);
                        mCommentItemView.setModel(mCommentModel, mBlogModel, mFromShare);
                    }
                    break;

                case 1:
                        updatePraiseAndForwardView();
                    break;
                // Reply rows are bound from mDataList at this position, with a new listener on
                // each bind.
                case 2:
                    CommentReplyItemView commentReplyItemView = (CommentReplyItemView) holder.itemView;
                    commentReplyItemView.setModel((BlogReplyModel) mDataList.get(position), mCommentModel, mBlogModel);
                    commentReplyItemView.setCommentItemViewListener(new CommentReplyItemView.SampleCommentReplyItemViewListener() {
                        @Override
                        public void onExpandContentView(int status, boolean expand) {
                            super.onExpandContentView(status, expand);
                            if (status == 0 && !expand) {//收起
                                // On collapse, the list scrolls back to this row's bind-time
                                // position.
                                scrollToPosition(position);
                            }

                        }

                        @Override
                        public void onReplyComment(BlogReplyModel replyModel, View v) {
                            // A tap on reply is ignored while the keyboard is already up;
                            // otherwise the tapped reply becomes the target and its position is
                            // fixed for scrolling.
                            if (keyboardListenFrameLayout != null
                                    && keyboardListenFrameLayout.hasKeyboard()) {
                                return;
                            }
                            BlogCommentDetailedFragment.this.replyModel = replyModel;
                            setFixedPosition(container.getChildAdapterPosition(v), 0);
                            showInputWithFixedPositioonView();

                        }

                        @Override
                        public void onDeleteComment(BlogReplyModel replyModel, View v) {
                            // Deletion is local: the count is decremented, the row removed, the
                            // title redrawn, then the removal is announced on the event bus and by
                            // broadcast.
                            mCommentModel.setReplyCount(mCommentModel.getReplyCount() - 1);
                            mDataList.remove(replyModel);
                            setReplyNum(mCommentModel.getReplyCount());
                            BlogCommentDetailAdapter.this.notifyDataSetChanged();

                            BlogEventBus.getInstance().getEventBus().post(new BlogItemView.UpdateDeleteReplyModel(replyModel.getCommentId(), mBlogId));

                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("blogId", mBlogId);
                                jsonObject.put("commentId", replyModel.getCommentId());
                                jsonObject.put("commentContent", replyModel.getContent());
                                jsonObject.put("replyCommentId", replyModel.getReplyCommentId());
                                Intent intent = new Intent("delete_reply_blogdetailed2fragment_action");
                                intent.putExtra("delete_reply_blogdetailed2fragment_flag", jsonObject.toString());
                                BaseApplication.Instance.sendLocalBroadcast(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }



                        }



                    });
                    break;

                case 3:
                    LogPrint.debug("");
                    // The loader row drives paging: a hidden loader stays hidden, NORMAL starts
                    // the next page, RELOAD wires a retry click, and COMPLETE hides it.
                    if (mListLoaderView.getVisibility() == View.GONE || mListLoaderView.getVisibility() == View.INVISIBLE) {
                        mListLoaderView.setVisibility(View.INVISIBLE);
                        adapter.notifyDataSetChangedFirst();
                    } else {
                        if (mListLoaderView.getStatus() == LoaderView.Status.NORMAL && mBlogCommentReplyPagingLoader != null) {
                            mListLoaderView.setVisibility(View.VISIBLE);
                            mListLoaderView.setStatus(LoaderView.Status.LOADING);
                            mBlogCommentReplyPagingLoader.loadNextPage();

                        } else if (mListLoaderView.getStatus() == LoaderView.Status.RELOAD) {
                            mListLoaderView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mBlogCommentReplyPagingLoader.loadNextPage();
                                }
                            });

                        } else if (mListLoaderView.getStatus() == LoaderView.Status.COMPLETE) {
                            mListLoaderView.setVisibility(View.INVISIBLE);
                            adapter.notifyDataSetChangedFirst();
                        }
                    }


                    break;
            }


        }
        private void updatePraiseAndForwardView() {
            boolean showSeparatorView;
            // A separator is shown when any of the reply, forward or praise counts is above 0.
            if (mCommentModel.getReplyCount() > 0
                    || mCommentModel.getForwardCount() > 0
                    || mCommentModel.getPraiseCount() > 0
                    )
                showSeparatorView = true;
            else
                showSeparatorView = false;


            {
                blogPraiseForwardView.refrehsView(mCommentModel.isPraise()
                        , 4
                        , mCommentModel.getCommentId()

                        , mCommentModel.getPraiseList()
                        , mCommentModel.getPraiseCount()

                        , mCommentModel.getForwardList(), mCommentModel.getForwardCount()

                        , showSeparatorView);
            }

            // When visible, the row wraps its content; otherwise it is set GONE with zero height
            // so it takes no space in the list.
            if (blogPraiseForwardView != null && blogPraiseForwardView.getVisibility() == View.VISIBLE)
                blogPraiseForwardView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            else {
                blogPraiseForwardView.setVisibility(View.GONE);
                blogPraiseForwardView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0));
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Maps each list entry by its class to the view type used by onCreateViewHolder and
            // onBindViewHolder; unknown entries get 5.
            Object object = mDataList.get(position);
            if (object instanceof CommentItemView) {
                return 0;
            } else if(object instanceof BlogPraiseForwardView){
                return 1;
            } else if(object instanceof BlogReplyModel){
                return 2;
            } else if(object instanceof LoaderView){
                return 3;
            } else{
                return 5;
            }
        }

        private boolean hasReply(){
            if(mDataList == null || mDataList.isEmpty()){
                return false;
            }
            for(Object o:mDataList){
                if(o instanceof BlogReplyModel){
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getItemCount() {
            return mDataList == null ? 0 : mDataList.size();
        }

        public void notifyDataSetChangedFirst() {

            // Nothing is done for fewer than two rows.
            if (mDataList.size() < 2) {
                return;
            }
            int firstVisiblePosition = mLinearLayoutManager.findFirstVisibleItemPosition();
            int lastVisiblePosition = mLinearLayoutManager.findLastVisibleItemPosition();

            // When the first row is fully at the top and the loader is COMPLETE but not invisible,
            // the loader is hidden.
            if (firstVisiblePosition == 0
                    && mLinearLayoutManager.getChildAt(0).getTop() >= 0
                    && lastVisiblePosition <= mDataList.size()) {
                if (mListLoaderView.getVisibility() != View.INVISIBLE
                        && mListLoaderView.getStatus() == LoaderView.Status.COMPLETE) {
                    mListLoaderView.setVisibility(View.INVISIBLE);
                    mListLoaderView.setStatus(LoaderView.Status.COMPLETE);
                }
                return;

            }
            // Once the first row has scrolled off, a hidden loader row is made visible again.
            if (firstVisiblePosition > 0
                    && mListLoaderView.getVisibility() != View.VISIBLE) {
                mListLoaderView.setVisibility(View.VISIBLE);
            }
        }

        public long getMaxPublishTime() {
            // Returns the largest reply publish time, 0 for a non-empty list with no replies, and
            // the current time for an empty list.
            if (null != mDataList && mDataList.size() > 0) {
                long  maxPublishTime = 0;
                for (int i = 0; i < mDataList.size(); i++) {
                    if (mDataList.get(i) instanceof  BlogReplyModel) {
                        long tempTime = ((BlogReplyModel) mDataList.get(i)).getPublishTime();
                        if (tempTime > maxPublishTime) {
                            maxPublishTime = tempTime;
                        }
                    }
                }
                return maxPublishTime;
            }

            return System.currentTimeMillis();

        }

    }

    /**
     * Image span that draws the mention text as a drawable sized to the input's text size, so the
     * whole token shows as one picture.
     */
    protected class AtSpan extends ImageSpan {
         public AtSpan(String text) {
            super(com.quaviro.sled.util.AtSpan.createAtDrawable(getActivity(), text, inputView.getTextSize()));
        }
    }
}
