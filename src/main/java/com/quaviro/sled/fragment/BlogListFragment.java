/*
 * Shows blog posts in a RecyclerView with pull-to-refresh, paging, pinned posts, an optional
 * header view and an inline comment bar with expressions and @-mentions. loadData clears the
 * paging cursor and calls loadDataMore. On an io thread, loadDataMore may first bind the cached
 * first page, then fetches a page through loadDataing and passes the result to loadDataAfter and
 * bindView on the UI thread. dataList is the single model behind the adapter and mixes the header
 * view, pinned rows, blog models and a trailing loader row. Binding that loader row is what
 * requests the next page. loadCount stamps every load so that results from a superseded load are
 * dropped.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.link.business.MicroblogBusiness;
import com.quaviro.link.business.MicroblogTweetManager;
import com.quaviro.link.model.BlogFilterModel;
import com.quaviro.link.model.BlogProjectCategoryModel;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.blog.BlogNewChecker;
import com.quaviro.sled.dao.MicroblogOperateApi;
import com.quaviro.sled.entity.TopBlogModel;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.BlogServiceV1;
import com.quaviro.sled.http.BlogServiceV1Business;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogCommentModel;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.DBlogLabelModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.BlogEventBus;
import com.quaviro.sled.util.CompatibleUtil;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.NotifyUtil;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.RichTextInputHelper;
import com.quaviro.sled.util.SharedPreferencesManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.BGWatermarkView;
import com.quaviro.sled.view.BlogHorizontalTopRecyclerView;
import com.quaviro.sled.view.BlogItemView;
import com.quaviro.sled.view.BlogSwipeRefreshLayout;
import com.quaviro.sled.view.BlogTopItemView;
import com.quaviro.sled.view.ChatEditText;
import com.quaviro.sled.view.ExpressionsLayout;
import com.quaviro.sled.view.KeyboardListenFrameLayout;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.ScrollTopRefreshView;
import com.quaviro.sled.view.ViewUtil;
import com.quaviro.sled.view.interfaces.IBlogItemAction;
import com.google.common.eventbus.Subscribe;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * Registers itself as the swipe layout's refresh listener, so a pull gesture and the go-top button
 * both end up in onRefresh or loadData. The optional OnBlogListFragmentListener can change request
 * parameters, item clicks and loading. It can also take over loading completely.
 */
public class BlogListFragment extends CMBaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "BlogListFragment";
    /**
     * bindView stores the publish time of the newest blog on the first page under this key. The
     * shared-preferences file is named after the current user's id.
     */
    public static final String LAST_PUBLISH_TIME_KEY = "LastPublish";

    /**
     * deleteModel(JSONObject) acts only when an event carries both this key and the id key below.
     * The id key's value is the blog id to remove.
     */
    public static final String DELETE_BLOG_EVENT_BUS_FLAG = "delete_blog_event_bus_flag";
    public static final String DELETE_BLOG_ID_EVENT_BUS_FLAG = "delete_blog_id_event_bus_flag";

    protected KeyboardListenFrameLayout keyboardListenFrameLayout;
    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter adapter;
    protected LinearLayoutManager layoutManager;

    protected BlogSwipeRefreshLayout refreshView;
    protected DUserModel authorModel;
    protected View mGoTopView;

    protected View inputLayout;
    protected ChatEditText inputView;
    protected View sendCommentView;
    protected View faceView;
    protected ExpressionsLayout expressionsLayout;

    protected View headView;
    protected LoaderView loader;

    protected BGWatermarkView watermarkView;

    /**
     * Row that must stay visible above the keyboard while a comment is typed; -1 means none.
     * fixedPositionOffset is the extra distance in pixels from the tapped comment's bottom to the
     * bottom of its row, and scrollToFixedPositionView uses it.
     */
    protected int fixedPosition = -1;
    protected int fixedPositionOffset = 0;
    /**
     * Backs the adapter. It holds, in order: the optional headView, level-one pinned blogs, one
     * List holding the level-two pinned blogs, the loaded blogs, and the loader view as the last
     * entry. getItemViewType tells them apart by identity and by type.
     */
    protected ArrayList<Object> dataList = new ArrayList<Object>();
    /**
     * Generation counter. Each loadDataMore increments it and captures the new value. Every
     * asynchronous step compares its captured value with the current one and stops when they
     * differ, so only the newest load can touch the UI.
     */
    protected int loadCount = 0;
    protected int pageSize = 10;
    /**
     * Page number sent as "offset". loadDataing resets it to 1 when lastQueryTime is null, and
     * loadDataAfter increments it after each page that loads.
     */
    protected int mPage = 1;
    protected Disposable mSubscription;
    /**
     * Null means the next request is a first page, which resets dataList. Otherwise it holds the
     * publish time of the last blog bound, and loadDataing sends it as "cursor".
     */
    protected Long lastQueryTime = null;
    protected MicroblogBusiness.DisplayTypeV1 displayTypeV1;
    protected BlogFilterModel blogFilterModel;
    /**
     * The blog and row that the next comment will be attached to. The comment, reply and
     * item-click handlers in onBindViewHolder set these fields, and the send button reads them.
     */
    protected BlogModelV1<BlogCommentModel> currBlogModel;
    protected BlogItemView currBlogItem;
    protected OnBlogListListener listener;
    protected OnBlogListFragmentListener onBlogListFragmentListener;
    protected boolean hasTopBlog;
    protected boolean enableCache;
    protected BlogItemView.OnBlogItemListener onBlogItemListener;

    /**
     * Comment being replied to. Null means the next comment goes to the blog itself, and
     * showInputWithFixedPositioonView picks the hint text from this field.
     */
    protected BlogCommentModel replyModel;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The event bus registration lets the @Subscribe deleteModel receive delete events, and
        // onDestroy undoes it. The logged-in user is cached in authorModel for the ownership and
        // praise checks.
        MicroblogTweetManager.reloadBlogConfig();
        BlogEventBus.getInstance().registerEventBus(this);
        authorModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        keyboardListenFrameLayout = (KeyboardListenFrameLayout)inflater.inflate(R.layout.blog_list_fragment, null);
        return keyboardListenFrameLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshBlogGetCommentCount();
    }

    @Override
    public void onDestroy() {
        BlogEventBus.getInstance().unregisterEventBus(this);
        InputMethodManager.hideSoftInputFromWindow();
        super.onDestroy();
    }

    /**
     * Copies the BLOG_COMMENT_NUM system setting into the static comment page size that
     * loadDataing sends as "commentNum". A missing or empty value leaves the size unchanged. A
     * value that does not parse throws, and the exception is caught, so the previous size stays.
     */
    private void refreshBlogGetCommentCount() {
        try {
            SystemConfigModel systemConfigModel = SystemConfigModel.getByCode("BLOG_COMMENT_NUM");
            if (systemConfigModel != null) {
                String value = systemConfigModel.getValue();
                if (!TextUtils.isEmpty(value)) {
                    MicroblogTweetManager.BLOG_COMMENT_PAGING_SIZE = Integer.parseInt(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so a change to the watermark setting shows up when the user
        // returns to the list.
        if(SystemConfigModel.isShowBlogWatermark()){
            watermarkView.setVisibility(View.VISIBLE);
        }else{
            watermarkView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        refreshView = (BlogSwipeRefreshLayout) findViewById(R.id.refresh_view);
        ViewUtil.initSwipeRefreshLayoutStyle(refreshView);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The custom swipe layout is told which child scrolls, so its pull gesture is decided by
        // the RecyclerView's scroll position.
        refreshView.setMyTargetView(recyclerView);
        recyclerView.setVerticalScrollBarEnabled(true);
        mGoTopView = findViewById(R.id.list_top_view);

        inputLayout = findViewById(R.id.llyt_input);
        inputView = (ChatEditText) findViewById(R.id.input_view);
        watermarkView = (BGWatermarkView) findViewById(R.id.watermark_view);
        // The helper's @ and topic handling is turned off. Typing @ is handled instead by the
        // TextWatcher set up in initListeners, which opens the contact selector.
        RichTextInputHelper.crateInstance(getBaseActivity()).enableAt(false).enableTopic(false).setIgnoreFileTransfer(true).setEditText(inputView);
        sendCommentView = findViewById(R.id.chat_btn_send);
        faceView = findViewById(R.id.chat_btn_face);
        expressionsLayout = (ExpressionsLayout) findViewById(R.id.expressions_layout);
        // The expressions panel takes the same height as the chat bottom menu dimension.
        int height = (int) getResources2().getDimension(R.dimen.chat_bottom_menu_height);
        expressionsLayout.setExpressionHeight(height);
        // One LoaderView instance is reused as the last row of the list. A tap retries
        // loadDataMore only while the loader shows RELOAD, the state that loadDataAfter sets after
        // a failed page.
        loader = new LoaderView(getActivity());
        loader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(loader.getStatus() == LoaderView.Status.RELOAD)
                    loadDataMore();
            }
        });

    }

    /**
     * Clearing the tag also stops the keyboard-hidden branch of keyboardStateChangedListener from
     * showing the button again, because that branch restores it only when the tag is a String.
     */
    public void hideGoTopView() {
        if(mGoTopView != null && mGoTopView.getVisibility() == View.VISIBLE){
            mGoTopView.setVisibility(View.GONE);
            mGoTopView.setTag(null);
        }
    }

    /**
     * Lets a caller change the display type and the pinned-blog flag before the refresh. Both
     * fields are read later by loadDataMore and loadDataing.
     */
    public void onRefresh(MicroblogBusiness.DisplayTypeV1 displayTypeV1, boolean hasTopBlog){
        this.displayTypeV1 = displayTypeV1;
        this.hasTopBlog = hasTopBlog;
        onRefresh();
    }

    @Override
    public void onRefresh() {
        if(onBlogListFragmentListener != null){
            onBlogListFragmentListener.onRefresh();
        }
        // Posted to the view's message queue, so the reload runs on the UI thread after the
        // current event finishes. It re-reads the comment page size, hides the go-top button and
        // clears its "hide" tag before starting a first-page load.
        mGoTopView.post(new Runnable() {
            @Override
            public void run() {
                refreshBlogGetCommentCount();
                mGoTopView.setVisibility(View.GONE);
                mGoTopView.setTag(null);
                loadData();
            }
        });
    }
    @Override
    protected void initListeners() {
        super.initListeners();
        keyboardListenFrameLayout.setOnKeyboardStateChangedListener(keyboardStateChangedListener);
        mGoTopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the first row without animation and reloads from the first page, since
                // loadData clears lastQueryTime.
                recyclerView.getLayoutManager().scrollToPosition(0);
                mGoTopView.setVisibility(View.GONE);
                loadData();
            }
        });
        refreshView.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A drag closes the comment bar, the expressions panel and the keyboard, so
                // nothing covers the list while it scrolls.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    LogPrint.debug("RecyclerViewState", "SCROLL_STATE_DRAGGING");
                    inputLayout.setVisibility(View.GONE);
                    expressionsLayout.setVisibility(View.GONE);
                    InputMethodManager.hideSoftInputFromWindow();
                    refreshGoTopView(recyclerView);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LogPrint.debug("RecyclerViewState", "SCROLL_STATE_IDLE");
                    refreshGoTopView(recyclerView);
                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    LogPrint.debug("RecyclerViewState", "SCROLL_STATE_SETTLING");
                    refreshGoTopView(recyclerView);
                }
            }

            // The go-top button appears once the last visible adapter position is above 5. For
            // example, a last visible position of 6 shows it and 5 hides it.
            private void refreshGoTopView(RecyclerView recyclerView) {
                int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                LogPrint.debug("RecyclerViewState", "lastItemPosition:" + lastItemPosition);
                if (lastItemPosition > 5) {
                    mGoTopView.setVisibility(View.VISIBLE);
                } else {
                    mGoTopView.setVisibility(View.GONE);
                }
            }
        });
        inputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the keyboard and closing the expressions panel keeps the two from being
                // shown together.
                InputMethodManager.showSoftInput(inputView);
                if (expressionsLayout.isShown()) {
					expressionsLayout.setVisibility(View.GONE);
                }
            }
        });
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Reacts only when exactly "@" was inserted with nothing replaced. For example, typing
            // @ after "hi" gives start 2, count 1, before 0, and the substring from 2 to 3 is "@".
            // Pasting "a@" gives "a@", which does not match.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //@
                if (s.toString().substring(start, start + count).equals("@") && before <= 0) {
                    // The keyboard listener is detached before the keyboard is hidden. Otherwise
                    // its hidden-keyboard branch would close the input bar and clear the fixed
                    // position while the selector is open. It is reattached half a second after a
                    // selection result is handled.
                    keyboardListenFrameLayout.setOnKeyboardStateChangedListener(null);
                    InputMethodManager.hideSoftInputFromWindow();
					BaseActivity activity = (BaseActivity) BlogListFragment.this.getActivity();
					IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
					paramContext.setDataType(1);
					paramContext.setIgnoreFileTransfer(true);
					Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(activity, paramContext, null);
					intent.putExtra("title", UITools.getLocaleTextResource(R.string.choose_at_object));
					activity.startActivityForResult(intent, Objects.requireNonNull(activity).new ActivityResultAction() {
						@Override
						public void run(Integer requestCode, Integer resultCode, Intent data) {
							if (resultCode != Activity.RESULT_OK)
								return;
							// A simulated delete key press removes the typed "@". insertAt writes
							// its own "@" prefix for every chosen contact, so the typed one would
							// be doubled.
							KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
							inputView.onKeyDown(KeyEvent.KEYCODE_DEL, keyDown);
							// Users are inserted with type 0 and accounts with type 3. That type
							// goes into the mention's JSON, and one mention is added for each
							// selected entry, in list order.
							if (data.hasExtra("user")) {
								ArrayList<SelectorModel> users = (ArrayList<SelectorModel>)data.getSerializableExtra("user");
								for (SelectorModel model : users) {
									insertAt(model.getId(), model.getName(), 0);
								}
							}
							if (data.hasExtra("account")) {
								ArrayList<SelectorModel> accounts = (ArrayList<SelectorModel>)data.getSerializableExtra("account");
								for (SelectorModel model : accounts) {
									insertAt(model.getId(), model.getName(), 3);
								}
							}
							// One-shot layout listener: it removes itself on the first layout
							// after returning from the selector, then gives focus back to the
							// input and shows the keyboard on the next message.
							keyboardListenFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
                                    CompatibleUtil.removeOnGlobalLayoutListener(keyboardListenFrameLayout.getViewTreeObserver(),this);
									keyboardListenFrameLayout.postDelayed(new Runnable() {
										@Override
										public void run() {
											inputView.requestFocus();
											InputMethodManager.showSoftInput(inputView);
										}
									},1);
								}
							});
							keyboardListenFrameLayout.postDelayed(new Runnable() {
								@Override
								public void run() {
									keyboardListenFrameLayout.setOnKeyboardStateChangedListener(keyboardStateChangedListener);
								}
							}, 500);
						}
					});
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is shown only when the text is non-empty after trimming, so
                // whitespace alone can't be sent.
                sendCommentView.setVisibility(TextUtils.isEmpty(inputView.getText().toString().trim()) ? View.GONE : View.VISIBLE);
            }
        });

        inputView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When the keyboard show request succeeds, the expressions panel is hidden so both
                // don't stack. Returning false lets the EditText handle the touch normally.
                boolean b = InputMethodManager.getInputMethodManager().showSoftInput(v, 2);
                if(b) {
                    expressionsLayout.setVisibility(View.GONE);
                }
                return false;
            }
        });

        faceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the expressions panel and the keyboard. When the panel opens,
                // the commented row is re-scrolled after 200 ms, once the panel has taken its
                // space. When it closes, focus and the keyboard come back.
                if(!expressionsLayout.isShown()){
                    InputMethodManager.hideSoftInputFromWindow();
                    expressionsLayout.setVisibility(View.VISIBLE);
                    inputView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToFixedPositionView();
                        }
                    }, 200);
                } else {
                    expressionsLayout.setVisibility(View.GONE);
                    inputView.requestFocus();
                    InputMethodManager.showSoftInput(inputView);
                }
            }
        });

        expressionsLayout.setOnFaceClickListener(new ExpressionsLayout.OnFaceClickListener() {
            @Override
            public void faceClick(String face) {
                LogPrint.debug("Face: " + face);
                if(inputView.getVisibility() == View.GONE || inputView.getVisibility() == View.INVISIBLE) {
                    inputView.setVisibility(View.VISIBLE);
                    inputView.requestFocus();
                }
                // The callback receives the text rebuilt after the face is inserted and re-marks
                // every @ mention in it. Without that, mentions would show as their raw JSON
                // markup.
                inputView.addFace(face, new Method.Func1<SpannableStringBuilder, SpannableStringBuilder>() {
                    @Override
                    public SpannableStringBuilder invoke(SpannableStringBuilder spannableStringBuilder) {
                        findAt(spannableStringBuilder);
                        return spannableStringBuilder;
                    }

                    // Each LINK_AT_PATTERN match has its first group parsed as JSON. The "name"
                    // becomes a drawn chip, and that image span covers the whole match, so the
                    // markup reads as one token. A match whose JSON fails to parse is left as
                    // plain text.
                    protected void findAt(SpannableStringBuilder ssb){
                        Matcher matcher = PatternUtil.LINK_AT_PATTERN.matcher(ssb.toString());
                        while (matcher.find()) {
                            MatchResult matchResult = matcher.toMatchResult();
                            int start = matchResult.start();
                            int end = matchResult.end();
                            try {
                                String json = matchResult.group(1);
                                JSONObject object = new JSONObject(json);
                                String name = object.getString("name");

                                Drawable atDrawable = com.quaviro.sled.util.AtSpan.createAtDrawable(getContext(), name, -11103811, inputView.getTextSize());
                                ImageSpan imageSpan = new ImageSpan(atDrawable);
                                ssb.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

        sendCommentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = inputView.getText().toString().trim();
                // The limits are measured with BlogHelper.getBlogTextLength, not String.length.
                // Too long or too short shows a toast and keeps the typed text, so the user can
                // edit it.
                if(BlogHelper.getBlogTextLength(content, true) >  MicroblogTweetManager.MAX_COMMENT_CONTENT_LENGTH){
                    String msg = StringUtil.format(getString2(R.string.no_more_than_n_character),MicroblogTweetManager.MAX_COMMENT_CONTENT_LENGTH + "");
                    Toast.makeText(baseActivity, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                if(BlogHelper.getBlogTextLength(content, true) <  MicroblogTweetManager.MIN_COMMENT_CONTENT_LENGTH){
                    String msg = StringUtil.format(getString2(R.string.no_less_than_n_character),MicroblogTweetManager.MIN_COMMENT_CONTENT_LENGTH + "");
                    Toast.makeText(baseActivity, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                // The bar, panel, keyboard and fixed row are cleared before the request is sent.
                // The comment is shown right away, without waiting for the server.
                inputView.setText("");
                inputLayout.setVisibility(View.GONE);
                setFixedPosition(-1, 0);
                expressionsLayout.setVisibility(View.GONE);
                InputMethodManager.hideSoftInputFromWindow();

                // The comment is built locally with a random UUID id and the current user's id and
                // name. When a reply target is set, its user is recorded as the replied user.
                final BlogCommentModel commentModel = new BlogCommentModel();
                commentModel.setCommentId(UUID.randomUUID().toString());
                authorModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
                commentModel.setUserId(authorModel.getUserId());
                commentModel.setUserName(authorModel.getName());
                commentModel.setContent(content);
                commentModel.setBlogId(currBlogModel.getBlogId());
                if(replyModel != null){
                    commentModel.setRepliedUserId(replyModel.getUserId());
                    commentModel.setRepliedUserName(replyModel.getUserName());
                }
                BlogModelV1<BlogCommentModel> operateModel = currBlogModel;
                final BlogItemView oprateBlogItem = currBlogItem;
                // The new comment is appended only when the loaded list already holds every
                // comment, that is, when its size is at least the count. For example, 3 loaded of
                // 10 leaves the list as it is and only the count becomes 11. 10 of 10 appends the
                // comment and the count becomes 11.
                if(operateModel.getCommentList().size() >= operateModel.getCommentCount()){
                    operateModel.getCommentList().add(commentModel);
                }
                currBlogModel.setCommentCount(currBlogModel.getCommentCount() + 1);
                oprateBlogItem.refreshComment();
                // The server call runs through BlogHelper.doTask. Its result callback does
                // nothing, so the count and list changes made above stay as they are whatever the
                // outcome.
                BlogHelper.doTask(baseActivity, null, new Method.Func<Boolean>() {
                    @Override
                    public Boolean invoke() {
                        BlogHelper.comment((currBlogModel != null ? currBlogModel.getBlogId() : null), commentModel, (replyModel != null ? replyModel.getCommentId() : null), new Method.Action1<String>() {
                            @Override
                            public void invoke(String s) {
                            }
                        });
                        return true;
                    }
                }, null);
            }
        });
        // Lets the watermark view follow the list's scrolling.
        watermarkView.attachRecyclerView(recyclerView);
    }

    /**
     * Creates the layout manager and the anonymous adapter over dataList. bindView calls this
     * lazily, the first time data arrives.
     */
    protected void setAdapter() {
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder;
                switch (viewType) {
                    case 0:
                        viewHolder = new RecyclerView.ViewHolder(headView) {};
                        break;
                    case 1: {
                        BlogItemView blogItemView = new BlogItemView(getActivity());
                        viewHolder = new RecyclerView.ViewHolder(blogItemView) {};
                    }
                    break;
                    case 2:
                        viewHolder = new RecyclerView.ViewHolder(loader) {};
                        break;
                    case 3: {
                        BlogHorizontalTopRecyclerView blogHorizontalTopRecyclerView = new BlogHorizontalTopRecyclerView(getContext());
                        viewHolder = new RecyclerView.ViewHolder(blogHorizontalTopRecyclerView) {};
                    }
                    break;
                    case 4: {
                        BlogTopItemView blogTopItemView = new BlogTopItemView(getActivity());
                        viewHolder = new RecyclerView.ViewHolder(blogTopItemView) {};
                    }
                    break;
                    default:{
                        TextView textView = new TextView(getContext());
                        textView.setVisibility(View.GONE);
                        viewHolder = new RecyclerView.ViewHolder(textView) {};
                    } break;
                }
                // Views built in code carry no layout params. Rows get full width and wrap-content
                // height.
                if(viewHolder != null && viewHolder.itemView != null && viewHolder.itemView.getLayoutParams() == null){
                    // Only views without layout params get them here. A header view that already
                    // has params keeps them.
                    viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,RecyclerView.LayoutParams.WRAP_CONTENT));
                }
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                int viewType = holder.getItemViewType();
                switch (viewType){
                    case 0: {
                        // fixedPosition is an empty hook in this class and is called whenever the
                        // header row binds. Subclasses can use it to adjust views that depend on
                        // the list top.
                        fixedPosition();
                    }

                    break;
                    case 1:
                    case 4: {
                        // Normal and pinned blog rows share this binding. The hook runs only for
                        // normal rows that are currently visible. A view that doesn't implement
                        // IBlogItemAction is hidden and gets no listeners.
                        if(viewType == 1 && holder.itemView.getVisibility() == View.VISIBLE) {
                            fixedPosition();
                        }
                        final BlogModelV1 blogModel = (BlogModelV1) dataList.get(position);
                        final View view = holder.itemView;
                        final IBlogItemAction blogItemAction = (view instanceof IBlogItemAction) ? (IBlogItemAction) view : null;
                        if(blogItemAction == null) {
                            holder.itemView.setVisibility(View.GONE);
                            break;
                        }
                        holder.itemView.setVisibility(View.VISIBLE);

                        blogItemAction.setModel(blogModel);

                        if(blogModel != null){
                            view.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(final View v) {
                                    if(blogModel.isDeleted()) {
                                        return true;
                                    }
                                    // The delete option is offered when the current user wrote the
                                    // blog. It is also offered when the blog's account type is 3
                                    // and the user has a microblog account. A deleted blog gets no
                                    // menu at all, since the long press returns early.
                                    final boolean isShowDeleteView = (ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(blogModel.getAccountId()) || (blogModel.getAccountType() == 3 && MicroblogOperateApi.getMicroblogAccountByUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId()) != null)) && (!blogModel.isDeleted());
                                    MicroblogBusiness.showBlogLongClickOperations(getContext(), view, blogItemAction, isShowDeleteView, blogModel, new Method.Action2<String, Boolean>() {
                                        @Override
                                        public void invoke(String name, Boolean isSucceed) {
                                            // The menu reports which action ran by its localized
                                            // label. Delete removes the entry with level 0. Cancel
                                            // favorite clears the flag and forwards to
                                            // onBlogItemListener. Cancel top passes the model's
                                            // level, so deleteModel with level 1 removes only the
                                            // pinned copy.
                                            if(getString2(R.string.delete_blog).equals(name) && isSucceed) {
                                                BlogModelV1 blogModel = blogItemAction.getModel();
                                                if(blogModel != null) {
                                                    deleteModel(blogModel.getBlogId(), 0);
                                                }
                                            }else if(getString2(R.string.cancel_favorite).equals(name) && isSucceed){
                                                if(onBlogItemListener != null){
                                                    blogModel.setFavor(false);
                                                    onBlogItemListener.onFavorBlog(blogModel);
                                                }
                                            }else if(getString2(R.string.cancel_the_top).equals(name) && isSucceed){
                                                BlogModelV1 blogModel = blogItemAction.getModel();
                                                if(blogModel != null) {
                                                    deleteModel(blogModel.getBlogId(), blogModel.getLevel());
                                                }
                                            }

                                        }
                                    });
                                    return true;
                                }
                            });
                        }

                        // Item clicks are wired only when canClickItem allows them. A click also
                        // makes this row the comment target, but currBlogItem is set only for
                        // BlogItemView rows.
                        if (canClickItem()) {
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    blogItemAction.handleBlogItemClick();
                                    BlogModelV1 _blogModel = blogItemAction.getModel();
                                    currBlogModel = _blogModel;
                                    if (view instanceof BlogItemView) {
                                        currBlogItem = (BlogItemView) view;
                                    }
                                }
                            });
                        }

                        if(view instanceof BlogItemView){
                            final BlogItemView tempBlogItemView = (BlogItemView) view;
                            tempBlogItemView.setOnBlogItemListener(new BlogItemView.SimpleOnBlogItemListener() {
                                @Override
                                public void onPraiseClick() {
                                    BlogModelV1<BlogCommentModel> blogModel = blogItemAction.getModel();
                                    final boolean isPraised = blogModel.isPraise();
                                    if(!isPraised) {
                                        blogModel.setPraise(true);
                                        tempBlogItemView.addParse(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel());
                                    } else {
                                        blogModel.setPraise(false);
                                        tempBlogItemView.removeParise(authorModel.getUserId());
                                    }
                                    tempBlogItemView.refreshPraise();
                                    BlogHelper.praise(!isPraised, blogModel.getBlogId(), new Method.Action1<Boolean>() {
                                        @Override
                                        public void invoke(Boolean aBoolean) {
                                            tempBlogItemView.refreshPraise();
                                            tempBlogItemView.refreshExtendLayout();
                                            blogModel.setPraise(!isPraised);
                                        }
                                    });
                                }

                                @Override
                                public void onForwardClick() {
                                    BlogHelper.startForwardActivity(baseActivity,tempBlogItemView.getModel());
                                }

                                @Override
                                public void onCommentClick() {
                                    // A new comment on the blog itself clears any reply target.
                                    // The row is pinned with offset 0, so its bottom is aligned to
                                    // the bottom of the list once the keyboard opens.
                                    replyModel = null;
                                    currBlogModel = tempBlogItemView.getModel();
                                    currBlogItem = tempBlogItemView;
                                    showInputWithFixedPositioonView();
                                    setFixedPosition(position, 0);
                                }

                                @Override
                                public void onReplyCommentClick(BlogCommentModel model, View _view) {
                                    // Tapping one of your own comments does not start a reply.
                                    if(authorModel.getUserId().equals(model.getUserId())) {
                                        return;
                                    }
                                    replyModel = model;
                                    currBlogModel = tempBlogItemView.getModel();
                                    currBlogItem = tempBlogItemView;

                                    showInputWithFixedPositioonView();
                                    // dy is the distance from the tapped comment's bottom to the
                                    // row's bottom. For example, a 600 px row with the comment 400
                                    // px below its top and 40 px tall gives dy = 600 - 400 - 40 =
                                    // 160. scrollToFixedPositionView uses that to line up the
                                    // comment, not the row, with the list bottom.
                                    int[] locations = new int[2];
                                    _view.getLocationInWindow(locations);

                                    int[] viewLocations = new int[2];
                                    tempBlogItemView.getLocationInWindow(viewLocations);

                                    int postionY = locations[1] - viewLocations[1];
                                    int dy = tempBlogItemView.getHeight() - postionY - _view.getHeight();
                                    setFixedPosition(position, dy);
                                }

                                @Override
                                public void onDeleteClick() {
                                    MicroblogBusiness.deleteBlog(baseActivity, tempBlogItemView.getModel().getBlogId(), new Method.Action2<Boolean, String>() {
                                        @Override
                                        public void invoke(Boolean isSucceed, String blogId) {
                                            if(isSucceed) {
                                                BlogModelV1 blogModel = tempBlogItemView.getModel();
                                                if(blogModel != null) {
                                                    deleteModel(blogModel.getBlogId(), 0);
                                                }
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onShared() {
                                    BlogHelper.shareBlogToChat(getBaseActivity(), tempBlogItemView.getModel());
                                }

                                @Override
                                public void onFavorBlog() {
                                    // In the favorites list, a blog that is no longer favored is
                                    // removed at once. If nothing is left, or only a single View
                                    // entry remains, the list reloads from the first page.
                                    if(blogModel != null && !blogModel.isFavor() && displayTypeV1 == MicroblogBusiness.DisplayTypeV1.FAVOR) {
                                        dataList.remove(blogModel);
                                        adapter.notifyDataSetChanged();
                                        if(dataList.isEmpty() || (dataList.size() == 1 && dataList.get(0) instanceof View)) {
                                            loadData();
                                        }
                                    }
                                }

                                @Override
                                public void onExpandContentView(int status, boolean isShowAll) {
                                    // getY needs API 11. When status 0 (animation start) comes with
                                    // the content collapsed and the row's top is above the list edge,
                                    // the list scrolls to bring that row back into view.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        if (status == 0 && !isShowAll) {
                                            if (recyclerView.getChildViewHolder(tempBlogItemView).itemView.getY() < 0) {
                                                recyclerView.getLayoutManager().scrollToPosition(recyclerView.getChildAdapterPosition(tempBlogItemView));
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onLabelClick(DBlogLabelModel labelModel) {
                                    if(onBlogItemListener != null){
                                        onBlogItemListener.onLabelClick(labelModel);
                                    }
                                }
                            });
                        }
                    }
                    break;
                    // Binding the loader row decides whether it becomes visible. If the loader is
                    // NORMAL, the next page is requested. loadDataMore sets LOADING at once, so
                    // repeated binds don't start more loads until bindView sets NORMAL again.
                    case 2: {
                        notifyDataSetChangedFirst();
                        if(loader.getStatus() == LoaderView.Status.NORMAL) {
                            refreshView.setRefreshing(false);
                            refreshView.setEnabled(true);
                            loadDataMore();
                        }
                    }
                    break;
                    case 3:
                        // The type 3 entry is the List of level-two pinned blogs itself.
                        // Cancelling the pin drops that whole entry from dataList, and the strip
                        // is hidden when the list is empty.
                        final List<BlogModelV1<BlogCommentModel>> topBlogModels = (List<BlogModelV1<BlogCommentModel>>) dataList.get(position);
                        final BlogHorizontalTopRecyclerView topRecyclerView = (BlogHorizontalTopRecyclerView) holder.itemView;
                        topRecyclerView.setCancelTopAction(new Method.Action() {
                            @Override
                            public void invoke() {
                                dataList.remove(topBlogModels);
                                notifyDataSetChanged();
                            }
                        });
                        if(topBlogModels != null && !topBlogModels.isEmpty()){
                            holder.itemView.setVisibility(View.VISIBLE);
                        } else {
                            holder.itemView.setVisibility(View.GONE);
                        }
                        topRecyclerView.setData(topBlogModels);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                // The header and the loader are matched by identity. A blog model is 4 when pinned
                // and 1 otherwise. A List is 3 only when it has at least one element. Anything
                // else, including an empty List, is -1.
                Object item = dataList.get(position);
                if(item == headView) {
                    return 0;
                }else if(item instanceof BlogModelV1){
                    BlogModelV1 blogModel = (BlogModelV1) item;
                    if(blogModel.isTop()) {
                        return 4;
                    }
                    return 1;
                }else if(item == loader){
                    return 2;
                }else if(item instanceof List){
                    List topBlogModels = (List) item;
                    if(topBlogModels.size() >= 1){
                        return 3;
                    }
                }
                return -1;
            }

        });
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter,0));
    }

    /**
     * Empty hook called after header and visible blog rows bind, and after a deletion that leaves
     * the list at the top. Subclasses override it.
     */
    protected void fixedPosition() {}

    /**
     * Event bus entry point for deletions made elsewhere. The event must carry both flag keys. The
     * id is removed with level 0, and a missing key or a read error changes nothing.
     */
    @Subscribe
    public void deleteModel(JSONObject object){
        if(object == null) {
            return;
        }
        if(object.has(DELETE_BLOG_EVENT_BUS_FLAG) && object.has(DELETE_BLOG_ID_EVENT_BUS_FLAG)) {
            try {
                deleteModel(object.getString(DELETE_BLOG_ID_EVENT_BUS_FLAG), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return;
        }
    }

    /**
     * Searches dataList for a blog with this id. With level 1, it keeps only the first match whose
     * level is 1 and clears any other candidate. With any other level, it ends on the last match
     * in the list. Removal is skipped while the RecyclerView is computing a layout. Otherwise it
     * runs 100 ms later and then notifies onBlogDeleted.
     */
    protected void deleteModel(String blogid, int toplevel) {
        if(TextUtils.isEmpty(blogid)){
            return;
        }
        BlogModelV1 deleteModel = null;
        if(dataList != null) {
            for (Object model : dataList) {
                if (model instanceof BlogModelV1) {
                    if (blogid.equals(((BlogModelV1) model).getBlogId())) {
                        deleteModel = (BlogModelV1) model;
                        if(toplevel == 1){
                            if(deleteModel.getLevel() == 1) {
                                break;
                            }
                            deleteModel = null;
                        }
                    }
                }
            }
        }
        if(!recyclerView.isComputingLayout() && deleteModel != null) {
            final BlogModelV1 finalDeleteModel = deleteModel;
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dataList.remove(finalDeleteModel);
                    adapter.notifyDataSetChanged();
                    onBlogDeleted();
                    // After the adapter has been notified, the fixedPosition hook runs again if
                    // the first row is still visible.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (layoutManager.findFirstVisibleItemPosition() == 0) {
                                fixedPosition();
                            }
                        }
                    });
                }
            }, 100);
        }
    }

    /**
     * Decides when the loader row may appear. Near the top with a header, it is shown only if the
     * top row (the header, or child 1 when the header is hidden) is at or above the top edge and
     * the last child reaches the list bottom. In other words, only when the content fills the
     * screen. Once the first visible position is past the header, it is shown directly.
     */
    public void notifyDataSetChangedFirst() {
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        layoutManager.findLastVisibleItemPosition();
        if(headView != null && dataList.contains(headView) && firstVisiblePosition <= 1) {
            int visiblePos = headView.getVisibility() == View.VISIBLE ? 0 : 1;
            View lastView = layoutManager.getChildAt(layoutManager.getChildCount() - 1);

            if (lastView != null &&
                    ((visiblePos == 0 && headView.getTop() <= 0) || (visiblePos == 1 && layoutManager.getChildAt(1).getTop() <= 0)) &&
                    lastView.getBottom() >= recyclerView.getBottom()) {
                if(loader.getVisibility() != View.VISIBLE) {
                    loader.setVisibility(View.VISIBLE);
                }
            }
        }else if(firstVisiblePosition >= 1 && loader.getVisibility() != View.VISIBLE) {
            loader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scrolls so the row after the fixed one starts fixedPositionOffset below the list's bottom
     * edge. For example, a list 800 px high with an offset of 160 puts that next row's top at 960.
     * The fixed row then ends there, and the tapped comment's bottom sits at 800.
     */
    protected void scrollToFixedPositionView(){
        if(fixedPosition != -1) {
            layoutManager.scrollToPositionWithOffset(fixedPosition + 1, recyclerView.getHeight() + fixedPositionOffset);
        }
    }

    protected KeyboardListenFrameLayout.IOnKeyboardStateChangedListener keyboardStateChangedListener = new KeyboardListenFrameLayout.IOnKeyboardStateChangedListener() {
        @Override
        public void onKeyboardStateChanged(final int state) {
            // state -3: keyboard shown, -2: keyboard hidden; handled after a short delay
            keyboardListenFrameLayout.postDelayed(new Runnable() {
                // The handler runs on the next message, after the layout change that comes with
                // the keyboard.
                @Override
                public void run() {
                    // Keyboard shown with no panel: re-scroll to the commented row and hide the
                    // go-top button, tagging it "hide" so it can come back. Keyboard hidden with
                    // no panel: close the bar, clear the fixed row and restore a button hidden
                    // that way. Keyboard shown while the panel is open: hide the keyboard again.
                    if(-3 == state && !expressionsLayout.isShown()) {
                        scrollToFixedPositionView();
                        if(mGoTopView.getVisibility() == View.VISIBLE) {
                            mGoTopView.setVisibility(View.GONE);
                            mGoTopView.setTag("hide");
                        }
                    } else if(-2 == state && !expressionsLayout.isShown()) {
                        inputLayout.setVisibility(View.GONE);
                        setFixedPosition(-1, 0);
                        if(mGoTopView != null && mGoTopView.getVisibility() == View.GONE && mGoTopView.getTag() instanceof String) {
                            mGoTopView.setVisibility(View.VISIBLE);
                            mGoTopView.setTag(null);
                        }
                    }else if(-3 == state && expressionsLayout.isShown()){
                        InputMethodManager.hideSoftInputFromWindow();
                    }
                }
            }, 1);
        }
    };

    /**
     * Writes a mention as "@" plus a JSON object with id, name and type, followed by a space.
     * Braces in the name are replaced with full-width ones so they can't be mistaken for the
     * object's own braces. The text then goes through findSsb so it shows as a chip.
     */
    protected void insertAt(String id, String name, int type){
        try {
            if(!TextUtils.isEmpty(name)) {
                name = name.replace("{", "｛").replace("}", "｝");
            }
            JSONObject object = new JSONObject();
            object.put("id", id);
            object.put("name", name);
            object.put("type", type);
            SpannableStringBuilder ssb = findSsb("@" + object.toString() + " ");
            ViewUtil.insertText(inputView, ssb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses expressions at a 0.8 scale, then covers each @ mention match with an AtSpan built
     * from its JSON name. Each topic range that BlogHelper.findTopic reports gets a color span. A
     * match whose JSON fails to parse stays plain text.
     */
    private SpannableStringBuilder findSsb(String str){
        final SpannableStringBuilder ssb = ExpressionsFactory.getInstance().parseExpressionsOfContent(str, 0.8f);
        Matcher matcher0 = PatternUtil.LINK_AT_PATTERN.matcher(ssb);
        while (matcher0.find()) {
            MatchResult matchResult = matcher0.toMatchResult();
            int start = matchResult.start();
            int end = matchResult.end();
            try {
                String json = matcher0.group(1);
                JSONObject object = new JSONObject(json);
                String name = object.getString("name");
                AtSpan atSpan = new AtSpan(name);
                ssb.setSpan(atSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BlogHelper.findTopic(ssb.toString(), new Method.Action3<Integer, Integer, String>() {
            @Override
            public void invoke(Integer start, Integer end, String word) {
                ssb.setSpan(new ForegroundColorSpan(-11048043), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        });
        return ssb;
    }

    /**
     * Image span for a mention inserted through insertAt. The chip is drawn at the input's text
     * size from the util AtSpan factory, without the color argument that findAt passes.
     */
    protected class AtSpan extends ImageSpan {

        public AtSpan(String name) {
            super(com.quaviro.sled.util.AtSpan.createAtDrawable(getActivity(), name, inputView.getTextSize()));
        }
    }

    /**
     * The hint names the reply target when there is one. Otherwise the comment hint and input
     * color are set. The bar is shown and the keyboard opened 50 ms later, after the expressions
     * panel has been hidden.
     */
    protected void showInputWithFixedPositioonView(){
        if(replyModel != null){
            inputView.setHint(StringUtil.format(getString2(R.string.reply_some_one),replyModel.getUserName()));
        } else {
            inputView.setTextColor(getResources2().getColor(R.color.input_view));
            inputView.setHint(com.quaviro.sled.util.UITools.getLocaleTextResource(R.string.input_comment));
        }
        inputView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(expressionsLayout.isShown()) {
                    expressionsLayout.setVisibility(View.GONE);
                }
                inputView.requestFocus();
                inputLayout.setVisibility(View.VISIBLE);
                InputMethodManager.showSoftInput(inputView);
            }
        }, 50);
    }

    /**
     * Pass -1 to clear. The keyboard listener and scrollToFixedPositionView read these values.
     */
    protected void setFixedPosition(int fixedPosition, int dy) {
        this.fixedPosition = fixedPosition;
        this.fixedPositionOffset = dy;
    }

    @Override
    public boolean onBackPressedIntercept() {
        // Back first closes the comment bar, then the expressions panel. The fragment base class
        // handles it only when both are already hidden.
        if (inputLayout.getVisibility() == View.VISIBLE) {
            inputLayout.setVisibility(View.GONE);
            return true;
        } else if(expressionsLayout.getVisibility() == View.VISIBLE) {
            expressionsLayout.setVisibility(View.GONE);
            return true;
        }
        return super.onBackPressedIntercept();
    }

    /**
     * The header is put at index 0 of dataList. resetDataList keeps it across reloads, and
     * getItemViewType finds it by identity.
     */
    public void setHeadView(View view){
        headView = view;
        if(headView != null) {
            dataList.add(0, headView);
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setDisplayType(MicroblogBusiness.DisplayTypeV1 type){
        setDisplayType(type, null);
    }

    /**
     * Changing the type or the filter clears every loaded row except the header. The adapter is
     * notified if it already exists. The next load sends the new type's request and filter
     * parameters.
     */
    public void setDisplayType(MicroblogBusiness.DisplayTypeV1 type, BlogFilterModel blogFilterModel){
        displayTypeV1 = type;
        this.blogFilterModel = blogFilterModel;
        // reset data
        resetDataList();

        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    protected void setDisable(){
        if(refreshView != null) {
            refreshView.setEnabled(false);
        }
        if(dataList != null){
            dataList.clear();
        }
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A listener that returns true from loadData takes over loading completely. Nothing happens
     * before the root view exists. Clearing lastQueryTime makes the request a first page that
     * replaces dataList. The loader is padded 140 dp and hidden until notifyDataSetChangedFirst
     * shows it.
     */
    public void loadData(){
        if(onBlogListFragmentListener != null && onBlogListFragmentListener.loadData()) {
            return;
        }
        if(rootView == null){
            return;
        }
        lastQueryTime = null;
        recyclerView.setEnabled(true);
        refreshView.setRefreshing(true);
        loader.setTopPadding(UnitConverter.dip2px(getActivity(),140));
        loader.setVisibility(View.INVISIBLE);
        loadDataMore();
    }

    public void loadDataMore(){
        // The counter is incremented before the display-type check. So even a call that returns
        // early invalidates any load still in flight.
        loadCount ++;
        loader.setStatus(LoaderView.Status.LOADING);
        loadDataBefore();
        final int loadId = loadCount;
        if(displayTypeV1 == null){
            return;
        }
        // Only one request subscription is kept. A new page load disposes of the previous one.
        if(mSubscription != null && !mSubscription.isDisposed()){
            mSubscription.dispose();
        }

        // The observable never emits. All the work runs inside subscribe on the io scheduler, and
        // results go to the UI thread through runOnUiThread.
        mSubscription = Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter e) throws Exception {
                // Every posted UI block checks the generation again, and also the login, because
                // time passes between the check on the io thread and the UI run.
                if (loadId != loadCount)
                    return;
                // The cache is shown only for an initial load that has no blog rows yet, no cursor
                // and no filter.
                if (getBlogCount() <= 0 && lastQueryTime == null && blogFilterModel == null) {
                    try {
                        // 优先读取缓存信息；设置过滤条件时不读取缓存信息。
                        final List<BlogModelV1<BlogCommentModel>> tmpData = loadCache();
                        // The cached page is bound at once with the cached pinned blogs. The
                        // network page that follows also has a null lastQueryTime when it binds,
                        // so bindView clears the cached rows and replaces them.
                        if (tmpData != null && tmpData.size() > 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!ModuleApiManager.getAuthApi().isLogin())
                                        return;
                                    if (loadId != loadCount)
                                        return;
                                    LoadDataResult loadDataResult = new LoadDataResult();
                                    loadDataResult.blogModelList = tmpData;
                                    loadDataResult.levelOneData = loadTop1Cache();
                                    loadDataResult.levelSecondData = loadTop2Cache();
                                    bindView(loadDataResult);
                                }
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                final LoadDataResult[] loadDataResults = new LoadDataResult[]{null};
                final OObject<Exception> exObject = new OObject<Exception>();
                try {
                    if (loadId != loadCount)
                        return;
                    // Without a network, a plain RuntimeException is recorded. The UI then shows
                    // the generic network message for a first page, and loadDataAfter shows a
                    // retry loader.
                    if (!NetworkUtil.checkNetwork(baseActivity)) {
                        throw new RuntimeException();
                    }
                    loadDataResults[0] = loadDataing(loadId);
                } catch (Exception ex) {
                    exObject.set(ex);
                    ex.printStackTrace();
                }
                if (loadId != loadCount)
                    return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ModuleApiManager.getAuthApi().isLogin())
                            return;
                        if (loadId != loadCount)
                            return;
                        // Errors are reported by toast only for a first page. A first page that
                        // loads in the ALL view also clears the dynamic text through NotifyUtil.
                        if (lastQueryTime == null && exObject.get() != null) {
                            com.quaviro.sled.BaseApplication.Instance.postToast(CustomException.formatMessage(exObject.get(), getString2(R.string.problem_with_network_please_check_and_retry)), Toast.LENGTH_SHORT);
                        }else if (lastQueryTime == null && exObject.get() == null) {
                            if(displayTypeV1 == MicroblogBusiness.DisplayTypeV1.ALL) {
                                NotifyUtil.refreshDcDynamicText("");
                            }
                        }
                        if (listener != null) {
                            listener.onLoadDataAfter();
                        }
                        loadDataAfter(loadDataResults[0], exObject.get());
                    }
                });
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    protected void loadDataBefore() {}

    /**
     * Returns the listener's id when it gives a non-empty one, otherwise the logged-in user's id.
     */
    protected String whosList(){
        if(onBlogListFragmentListener != null && !TextUtils.isEmpty(onBlogListFragmentListener.whosList())){
            return onBlogListFragmentListener.whosList();
        }
        return authorModel.getUserId();
    }

    /**
     * Builds the request parameters: listener-supplied ones first, then limit, offset, preview
     * counts, cursor and the filter fields. "offset" resets mPage to 1 for a first page. For
     * example, with lastQueryTime null it sends 1. After two pages have loaded it sends 3 together
     * with the last blog's publish time as cursor.
     */
    protected LoadDataResult loadDataing(final int loadId) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        initParams(params);
        params.put("limit", pageSize);
        params.put("offset", lastQueryTime == null ? (mPage = 1) : mPage);
        params.put("commentNum", String.valueOf(MicroblogTweetManager.BLOG_COMMENT_PAGING_SIZE));
        params.put("forwardNum", String.valueOf(MicroblogTweetManager.BLOG_FORWARD_PAGING_SIZE));
        params.put("praiseNum", String.valueOf(MicroblogTweetManager.BLOG_PRAISE_PAGING_SIZE));

        if(lastQueryTime != null) {
            params.put("cursor", lastQueryTime);
        }

        if(blogFilterModel != null) {
            if(!TextUtils.isEmpty(blogFilterModel.getKeyword())) {
                params.put("keyword", blogFilterModel.getKeyword());
            }
            if(blogFilterModel.getStartTime() != null) {
                params.put("startTime", DateUtil.dateToString(blogFilterModel.getStartTime()));
            }
            if(blogFilterModel.getEndTime() != null) {
                params.put("endTime", DateUtil.dateToString(blogFilterModel.getEndTime()));
            }
            // The source module is sent only for a specific category. BlogProjectCategoryModel.ALL
            // means no module filter.
            if(blogFilterModel.getProjectCategoryModel() != null && !blogFilterModel.getProjectCategoryModel().equals(BlogProjectCategoryModel.ALL)) {
                params.put("sourceModule", blogFilterModel.getProjectCategoryModel().getEntityName());
            }
        }

        if (loadId != loadCount)
            return null;
        // The request's callbacks fill these references, and they are read right after subscribe
        // returns. This works only for results the observable delivers before subscribe returns,
        // on this io thread.
        final AtomicReference<DataResult2<List<BlogModelV1<BlogCommentModel>>>> dataResult2AtomicReference = new AtomicReference<>();
        final AtomicReference<String> msgAtomicReference = new AtomicReference<>();
        displayTypeV1.getObservable(params).subscribe(new DisposableObserver<DataResult2<List<JsonObject>>>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                msgAtomicReference.set(CustomException.formatMessage(e, UITools.getLocaleTextResource(R.string.request_failed_try_again)));
            }

            @Override
            public void onNext(DataResult2<List<JsonObject>> o) {
                DataResult2<List<BlogModelV1<BlogCommentModel>>> dataResult2 = new DataResult2<>();
                dataResult2.setCode(o.getCode());
                dataResult2.setMessage(o.getMessage());
                dataResult2.setTotal(o.getTotal());
                dataResult2.setData(BlogHelper.jsonToBlogModel(o.getData()));
                // A successful response with no data becomes an empty list. loadDataAfter then
                // treats it as "no more posts", not as a failure.
                if (dataResult2.isSuccess() && dataResult2.getData() == null){
                    dataResult2.setData(new ArrayList<BlogModelV1<BlogCommentModel>>());
                }
                dataResult2AtomicReference.set(dataResult2);
            }
        });

        DataResult2<List<BlogModelV1<BlogCommentModel>>> dataResult = dataResult2AtomicReference.get();
        // A failed response throws its server message. With no response at all, the error
        // callback's message is thrown. loadDataMore catches both and records them.
        if(dataResult != null && !dataResult.isSuccess()){
            throw new CustomException(dataResult.getMessage());
        }
        if(dataResult == null && !TextUtils.isEmpty(msgAtomicReference.get())) {
            throw new CustomException(msgAtomicReference.get());
        }
        LoadDataResult loadDataResult = new LoadDataResult();
        if(lastQueryTime == null) {
            // 获取个人账户信息
            BlogHelper.getBlogAccountModel(ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), new Method.Action1<BlogAccountModel>() {
                // Side effects of a first page: the user's own blog account is saved with isSelf
                // 1, and the label metadata is fetched.
                @Override
                public void invoke(BlogAccountModel blogAccountModel) {
                    if (blogAccountModel != null) {
                        blogAccountModel.setIsSelf(1);
                        blogAccountModel.save();
                    }
                }
            }, null);
            // 获取微博标签元数据
            BlogServiceV1Business.getSettingBlogLabel(getContext(), null);

            // Pinned blogs are fetched only when hasTopBlog is set. They are split into level one,
            // shown as single rows, and level two, shown as one horizontal strip. Both go into the
            // result and into the per-type cache. A failure is only logged, and the page still
            // loads without pins.
            if(hasTopBlog) {
                //获取置顶数据
                BlogServiceV1.Instance.getTopBlogList().subscribe(new Consumer<DataResult2<List<TopBlogModel>>>() {
                    @Override
                    public void accept(DataResult2<List<TopBlogModel>> topBlogResult) throws Exception {
                        if(!topBlogResult.isSuccess()) {
                            return;
                        }
                        List<BlogModelV1> levelOneData = TopBlogModel.getLevel(1, topBlogResult);
                        List<BlogModelV1> levelSecondData = TopBlogModel.getLevel(2, topBlogResult);
                        loadDataResult.levelOneData = levelOneData;
                        loadDataResult.levelSecondData = levelSecondData;
                        saveTop1Cache(levelOneData);
                        saveTop2Cache(levelSecondData);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LogPrint.debug(TAG, "throwable:" + throwable);
                    }
                });
            }
        }
        List<BlogModelV1<BlogCommentModel>> data = dataResult.getData();
        // Only the first page is cached, and only when caching is enabled, so the cache always
        // holds the newest page for this display type.
        if (lastQueryTime == null && isEnableCache()) {
            saveCache(data);
        }
        loadDataResult.blogModelList = data;
        return loadDataResult;
    }

    protected void initParams(Map<String, Object> params) throws Exception {
        if(onBlogListFragmentListener != null) {
            onBlogListFragmentListener.initParams(params);
        }
    }

    protected void gotoSendBlog(){
        if(onBlogListFragmentListener != null && onBlogListFragmentListener.gotoSendBlog()) {
            return;
        }
        BlogHelper.startTweetActivity(baseActivity);
    }

    protected Method.Func1<String, Boolean> startCardCheckr(){
        if(onBlogListFragmentListener != null) {
            return onBlogListFragmentListener.startCardCheckr();
        }
        return null;
    }

    /**
     * An empty first page with no error shows a "no related content" toast while the fragment is
     * active. Missing data sets the loader to RELOAD with the server message or a default.
     * Otherwise the page is bound, the cursor moves to the last new blog's publish time, and mPage
     * advances.
     */
    protected void loadDataAfter(LoadDataResult loadDataResult, Exception ex) {
        List<BlogModelV1<BlogCommentModel>> data = null;
        if (loadDataResult != null) {
            data = loadDataResult.blogModelList;
        }
        if (mPage == 1 && (data == null || data.isEmpty()) && isActive && ex == null) {
            com.quaviro.sled.BaseApplication.Instance.postToast(com.quaviro.sled.util.UITools.getLocaleTextResource(R.string.no_related_content), Toast.LENGTH_SHORT);
        }
        if (data == null) {
            String errorMsg = getString2(R.string.load_failed_please_click_retry);
            if (ex != null && ex instanceof CustomException) {
                errorMsg = ex.getMessage();
            }
            loader.setStatus(LoaderView.Status.RELOAD, errorMsg);
        } else {
            List<BlogModelV1<BlogCommentModel>> realDataList = bindView(loadDataResult);
            if(realDataList.size() > 0){
                lastQueryTime = realDataList.get(realDataList.size() - 1).getPublishTime();
            }
            mPage++;
        }
        refreshView.setRefreshing(false);
        refreshView.setEnabled(true);
    }

    /**
     * True when dataList holds no blog model. The header, pinned-strip list and loader entries
     * don't count.
     */
    protected boolean isEmpty() {
        for (Object o : dataList) {
            if (o instanceof BlogModelV1)
                return false;
        }
        return true;
    }

    /**
     * Counts only blog model entries in dataList. loadDataMore uses the result to decide whether
     * cached data may be shown.
     */
    private int getBlogCount() {
        if (dataList == null || dataList.isEmpty())
            return 1;
        int count = 0;
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i) instanceof BlogModelV1)
                count++;
        }
        return count;
    }

    /**
     * Clears dataList and puts back only the header, if one is set.
     */
    protected void resetDataList(){
        dataList.clear();
        if (headView != null) {
            dataList.add(headView);
        }
    }

    /**
     * On a first page, the list is reset to the header. Blogs whose id is already in dataList are
     * skipped. The newest publish time is saved under LAST_PUBLISH_TIME_KEY. Level-one pins follow
     * the header, then the level-two strip. For example, header at 0 and two level-one pins give
     * pins at 1 and 2, the strip at 3, then the blogs. The loader is always re-added last.
     */
    protected List<BlogModelV1<BlogCommentModel>> bindView(LoadDataResult data){
        List<BlogModelV1<BlogCommentModel>> lastList = null;
        if (data != null) {
            lastList = data.blogModelList;
        }
        if(lastQueryTime == null) {
            resetDataList();
        }
        final List<BlogModelV1<BlogCommentModel>> blogModelList = new ArrayList<BlogModelV1<BlogCommentModel>>();
        for (BlogModelV1<BlogCommentModel> tmpModel : lastList) {
            if (null == tmpModel)
                continue;
            if (!checkDuplicate(tmpModel.getBlogId())) {
                blogModelList.add(tmpModel);
            }
        }
        if (lastQueryTime == null && blogModelList.size() > 0) {

            BlogModelV1<BlogCommentModel> blogModelV1 = blogModelList.get(0);
            CMBaseApplication.Instance.getSharedPreferences("" + authorModel.getUserId(), Context.MODE_PRIVATE)
                    .edit()
                    .putLong(LAST_PUBLISH_TIME_KEY, blogModelV1.getPublishTime())
                    .commit();
        }
        dataList.remove(loader);
        // No new blogs means EMPTY when the list has no blog at all, and END when earlier pages
        // are already shown. Either way the loader stops requesting more pages.
        if (blogModelList.size() == 0) {
            if (isEmpty()) {
                loader.setStatus(LoaderView.Status.EMPTY, getString2(R.string.no_related_content));
            } else {
                loader.setStatus(LoaderView.Status.END);
            }
        } else {
            if(lastQueryTime == null) {
                int topIndex = dataList.indexOf(headView) + 1;
                if(data != null && data.levelOneData != null) {
                    dataList.addAll(topIndex < 0 ? 0 : topIndex, data.levelOneData);
                }
                if(data != null && data.levelSecondData != null && !data.levelSecondData.isEmpty()) {
                    if(data != null && data.levelOneData != null && !data.levelOneData.isEmpty()) {
                        topIndex += data.levelOneData.size();
                    }
                    dataList.add(topIndex, data.levelSecondData);
                }
            }
            dataList.addAll(blogModelList);
            if (blogModelList.size() <= 0) {
                loader.setStatus(LoaderView.Status.END);
            } else {
                loader.setStatus(LoaderView.Status.NORMAL);
            }
        }
        // An empty first page keeps the loader pushed 140 dp down, where it shows the empty
        // message. Otherwise it sits right after the last row.
        if(lastQueryTime == null && blogModelList.isEmpty()) {
            loader.setTopPadding(UnitConverter.dip2px(getActivity(),140));
        } else {
            loader.setTopPadding(UnitConverter.dip2px(getActivity(),0));
        }
        if(adapter == null) {
            setAdapter();
        }
        dataList.add(loader);
        adapter.notifyDataSetChanged();
        return blogModelList;
    }

    protected void onBlogDeleted() {
        if(onBlogListFragmentListener != null) {
            onBlogListFragmentListener.onBlogDeleted();
        }
    }

    /**
     * An empty id is never counted as a duplicate. Only blog model entries already in dataList are
     * compared, not blogs from the same batch.
     */
    protected boolean checkDuplicate(String blogId) {
        if (TextUtils.isEmpty(blogId))
            return false;
        for (Object o : dataList) {
            if (o instanceof BlogModelV1) {
                BlogModelV1 blogModel = (BlogModelV1) o;
                if (blogId.equals(blogModel.getBlogId()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Item clicks are allowed by default. A listener can turn them off.
     */
    protected boolean canClickItem() {
        if(onBlogListFragmentListener != null) {
            return onBlogListFragmentListener.canClickItem();
        }
        return true;
    }

    public void setListener(OnBlogListListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the host screen. This class only calls onLoadDataAfter, after each load result
     * reaches the UI thread.
     */
    public interface OnBlogListListener extends ScrollTopRefreshView.OnScrollTopRefreshListener {
        void onScrollAway(boolean isOut);
        void onLoadDataAfter();
        void onScrollTop(int pos);
        void onRelease();
    }

    public boolean isEnableCache() {
        return enableCache;
    }

    public void setEnableCache(boolean enableCache) {
        this.enableCache = enableCache;
    }

    /**
     * Result of one load: the page's blogs, the level-one pinned blogs shown as rows, and the
     * level-two pinned blogs shown as one horizontal strip.
     */
    private static class LoadDataResult{
        List<BlogModelV1<BlogCommentModel>> blogModelList;
        List<BlogModelV1> levelOneData;
        List<BlogModelV1> levelSecondData;
    }

    /**
     * Hook object with default behaviour. Returning true from loadData or gotoSendBlog means the
     * listener has handled the action. The methods are package-private, so they can only be
     * overridden from this package.
     */
    public static class OnBlogListFragmentListener {
        boolean canClickItem() { return true; }
        String whosList() { return null; }
        void initParams(Map<String, Object> params) throws Exception {}
        boolean gotoSendBlog(){ return false; }
        void onBlogDeleted(){}
        Method.Func1<String, Boolean> startCardCheckr(){ return null; }
        boolean loadData(){ return false; }
        void onRefresh() { }
    }

    /**
     * The pinned and list caches are keyed by a prefix plus the user id. Each entry inside is
     * keyed by the display type's label id, so every user and every view type keep separate data.
     * Nothing is stored while no display type is set.
     */
    private void saveTop1Cache(List<BlogModelV1> data) {
        if(displayTypeV1 == null) {
            return;
        }
        String key = "blogTop1ListCacheV3_" + ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        SharedPreferencesManager.writeCompositeObject(BaseApplication.Instance,
                key,
                displayTypeV1.getLabelId(),
                data);
    }

    private void saveTop2Cache(List<BlogModelV1> data) {
        if(displayTypeV1 == null) {
            return;
        }
        String key = "blogTop2ListCacheV3_" + ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        SharedPreferencesManager.writeCompositeObject(BaseApplication.Instance,
                key,
                displayTypeV1.getLabelId(),
                data);
    }

    /**
     * Returns null when no display type is set or the read fails. A failure is logged, and the
     * list then binds without cached pins.
     */
    protected List<BlogModelV1> loadTop1Cache() {
        try {
            if(displayTypeV1 == null) {
                return null;
            }
            String key = "blogTop1ListCacheV3_" + ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
            return (List<BlogModelV1>) SharedPreferencesManager.readCompositeObject(BaseApplication.Instance,
                    key,
                    displayTypeV1.getLabelId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected List<BlogModelV1> loadTop2Cache() {
        try {
            if(displayTypeV1 == null) {
                return null;
            }
            String key = "blogTop2ListCacheV3_" + ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
            return (List<BlogModelV1>) SharedPreferencesManager.readCompositeObject(BaseApplication.Instance,
                    key,
                    displayTypeV1.getLabelId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void saveCache(List<BlogModelV1<BlogCommentModel>> data) {
        if(displayTypeV1 == null) {
            return;
        }
        String key = "blogListCacheV3_" + ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        SharedPreferencesManager.writeCompositeObject(BaseApplication.Instance,
                key,
                displayTypeV1.getLabelId(),
                data);
    }

    /**
     * Returns null when no display type is set or the read fails, so loadDataMore simply skips
     * showing cached data.
     */
    protected List<BlogModelV1<BlogCommentModel>> loadCache() {
        try {
            if(displayTypeV1 == null) {
                return null;
            }
            String key = "blogListCacheV3_" + ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
            return (List<BlogModelV1<BlogCommentModel>>) SharedPreferencesManager.readCompositeObject(BaseApplication.Instance,
                    key,
                    displayTypeV1.getLabelId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When rows exist, no refresh is running and BlogNewChecker reports newer posts, it jumps to
     * the top and refreshes. Otherwise the first tap scrolls to the top, and a tap made while
     * already at the top refreshes.
     */
    protected void goListTop(){
        try{
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if(!(layoutManager instanceof LinearLayoutManager)){
                return;
            }
            if(recyclerView != null && recyclerView.getChildCount() > 0 && refreshView != null && !refreshView.isRefreshing() && BlogNewChecker.getInstance().hasNewest()){
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.getLayoutManager().scrollToPosition(0);
                        refreshView.setRefreshing(true);
                        onRefresh();
                    }
                });
            } else {
                final LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
                linearManager.findLastVisibleItemPosition();
                int first = linearManager.findFirstVisibleItemPosition();
                mGoTopView.setVisibility(View.GONE);

                // 处理headView不可见，但所在位置为第1位置
                if (first == 1 && (recyclerView.getChildAt(0) == null || recyclerView.getChildAt(0).getVisibility() == View.GONE
                        || recyclerView.getChildAt(0).getVisibility() == View.INVISIBLE || recyclerView.getChildAt(0).getHeight() <= 0)) {
                    // A hidden or zero-height header still takes position 0. A first visible
                    // position of 1 with such a header therefore counts as being at the top.
                    first = 0;
                }

                // For example, first 0 with the top child at -20 scrolls to the top, while first 0
                // with its top at 0 starts a refresh.
                if (first > 0 || recyclerView.getChildAt(first) == null || recyclerView.getChildAt(first).getTop() < 0) {
                    recyclerView.getLayoutManager().scrollToPosition(0);
                } else {
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshView.setRefreshing(true);
                            onRefresh();
                        }
                    });
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    public BlogItemView.OnBlogItemListener getOnBlogItemListener() {
        return onBlogItemListener;
    }

    public void setOnBlogItemListener(BlogItemView.OnBlogItemListener onBlogItemListener) {
        this.onBlogItemListener = onBlogItemListener;
    }

    /**
     * The hook object is read on every load, click and deletion, so it can be set or replaced at
     * any time.
     */
    public void setOnBlogListFragmentListener(OnBlogListFragmentListener onBlogListFragmentListener) {
        this.onBlogListFragmentListener = onBlogListFragmentListener;
    }

    /**
     * Read by loadDataing on each first-page load to decide whether pinned blogs are requested.
     */
    public void setHasTopBlog(boolean hasTopBlog) {
        this.hasTopBlog = hasTopBlog;
    }

    public void setHasHeadTipsView(boolean hasTopBlog) {
        this.hasTopBlog = hasTopBlog;
    }
}
