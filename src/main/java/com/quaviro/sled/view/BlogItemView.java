/*
 * Renders one microblog post as a list row: author header, body text collapsing past six lines,
 * resources, media, location, time, visibility scope, label tags, and praise, forward and comment
 * summaries. setModel stores the post in blogModel and calls the init methods in turn, each
 * rebuilding its section, with refreshExtendLayout setting separators from the resulting
 * visibilities. Taps go out through OnBlogItemListener or start activities directly. Bound rows
 * register on BlogEventBus and unregister on detach; most subscribers only edit blogModel and set
 * a dirty flag, which an UpdateAllDataCheck for the same blog id applies.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.BGLinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quaviro.link.business.MicroblogTweetManager;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.animate.AnimHelper;
import com.quaviro.sled.animate.PulseAnimator;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.dao.MicroblogOperateApi;
import com.quaviro.sled.empty.listener.EmptyAnimatorListener;
import com.quaviro.sled.fragment.BlogForwardPraiseListFragment;
import com.quaviro.sled.fragment.BlogSecuritiesFragment;
import com.quaviro.sled.fragment.BlogSelectVisibleRangeFragment;
import com.quaviro.sled.fragment.DiskFileOpenFragment;
import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogCommentModel;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.BlogPraiseModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.DBlogLabelModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.collection.FileCollectionContent;
import com.quaviro.sled.model.collection.HrefCollectionContent;
import com.quaviro.sled.model.collection.ImageCollectionContent;
import com.quaviro.sled.model.collection.VideoCollectionContent;
import com.quaviro.sled.module.IBlogItemView;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.BlogEventBus;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.TextSizeChangeUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.interfaces.IBlogItemAction;
import com.google.common.eventbus.Subscribe;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.nineoldandroids.animation.Animator;
import com.noober.menu.FloatMenu;
import com.noober.menu.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.extension.BGImageLoader;
import com.nostra13.universalimageloader.extension.ImageLoaderExtraHelper;
import com.nostra13.universalimageloader.extension.ThumbObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * One instance may be rebound to many posts, so every section is cleared and rebuilt on each
 * setModel. Many click handlers read the blogModel field when they fire rather than when they were
 * built, so they always act on the post bound at tap time.
 */
public class BlogItemView extends LinearLayout implements IBlogItemView, IBlogItemAction {
    private static final String TAG = "LINKBlogItemView";
    /**
     * Side of each grid thumbnail in pixels: 80 dp converted once, at class load, with the
     * application's display metrics. At a density of 3.0 this is 240 px. It also scales the bounds
     * held by FitSizeImageLoadingListener.
     */
    protected final static int IMAGE_SIZE = (int)UnitConverter.applyDimension(BaseApplication.Instance, TypedValue.COMPLEX_UNIT_DIP, 80);
    /**
     * Collapsed bodies show this many lines: the wrapper height is cut to
     * getLineBottom(MAX_CONTENT_LINE_COUNT - 1), the bottom of the sixth line, both here and in
     * the collapse animation.
     */
    protected final static int MAX_CONTENT_LINE_COUNT = 6;
    /**
     * Vertical and horizontal comment padding, 2 dp and 8 dp converted to pixels once at class
     * load.
     */
    protected final static int COMMENT_PADDING_TB = (int)UnitConverter.applyDimension(BaseApplication.Instance
            , TypedValue.COMPLEX_UNIT_DIP, 2);
    protected final static int COMMENT_PADDING_LR = (int)UnitConverter.applyDimension(BaseApplication.Instance
            , TypedValue.COMPLEX_UNIT_DIP, 8);
    /**
     * May be null: every callback site in this class checks it first, and getOnBlogItemListener
     * hands out an empty SimpleOnBlogItemListener rather than null.
     */
    protected OnBlogItemListener listener;
    /**
     * Null until setModel succeeds. Most methods below dereference it without a check, so they
     * must not run before a model is bound.
     */
    protected BlogModelV1<BlogCommentModel> blogModel;
    protected View contentWrapperView;
    protected TextView collapseView;
    protected View operateView;
    protected ViewGroup resLayout;
    protected ViewGroup mediaLayout;
    protected TextView locationView;
    protected TextView publishTimeView;
    protected View praiseLayout;
    protected TextView praiseView;
    protected View praiseForwardSplit, forwardCommentSplit;
    protected BlogTextView contentView;
    protected ImageView userImageView;
    protected TextView usernameView;
    protected TextView projectNameView;
    /**
     * Shown instead of usernameView when the post has no source name, giving a single-line header.
     */
    protected TextView onlyUserNameView;//一行显示名称
    protected ViewGroup commentLayout;
    protected ViewGroup mForwardLayout;
    protected TextView mForwardView;
    protected View deleteView;
    protected View extendLayout;
    protected TagCloudView mTagCloudView;
    protected TextView userOrgView;
    protected TextView userOrgNoProjectView;
    protected TextView visibleRangeView;
    /**
     * When true, calcCollapseViewLayout keeps the body at full height and shows the collapse
     * button only as "pack up" for bodies longer than six lines. It is read only during the layout
     * calculation, so set it before setModel.
     */
    protected boolean mOpenContentView=false;//控制内容是否直接全部显示
    /**
     * Held so a listener still pending from an earlier binding can be removed before setModel adds
     * a new one; it clears itself after its first callback.
     */
    protected View.OnLayoutChangeListener mOnLayoutChangeListener;//内容控件布局完成后再计算是否显示全文按钮
    /**
     * Both point into the popup built by getOperatePopupWindowInfo and stay null until it is first
     * built. praiseTextView also tells TextSizeChangeUtil whether the cached popup needs
     * rebuilding.
     */
    protected ImageView praiseImageView=null;
    protected TextView praiseTextView=null;
    /**
     * Two-slot cache: slot 0 is a Rect holding the popup's measured width and height, slot 1 is
     * the PopupWindow itself. The operate button reads both to place the popup.
     */
    protected Object[] operatePopupWindowInfo;
    /**
     * True while the body is meant to show at full height; flipped by the collapse button and
     * reset by calcCollapseViewLayout.
     */
    boolean isExpand;
    /**
     * Set on detach so onVisibilityChanged knows to register on the event bus again when the row
     * becomes visible.
     */
    boolean isDetachedFromWindow=false;
    /**
     * Set once labels arrive from the event bus, so each later UpdateAllDataCheck for this blog
     * rebuilds the tag cloud again.
     */
    private boolean refreshTagCloudView = false;



    /**
     * Both constructors build the whole child tree through initialize, so a row is usable right
     * after construction.
     */
    public BlogItemView(Context context) {
        super(context);
        initialize();
    }

    public BlogItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Order matters: the layout must be inflated before initViews can look up its children, and
     * initListeners dereferences those fields.
     */
    protected void initialize() {
        setOrientation(VERTICAL);
        // Passing this as the root attaches the layout's children directly under this vertical
        // LinearLayout.
        inflate(getContext(), R.layout.blog_item_view, this);
        initViews();
        initListeners();
    }

    protected void initViews() {
        ModuleApiManager.getMicroblogApi().syncBlogLabelsAfterupgrade();
        // A lookup for an id missing from blog_item_view returns null, and the cast of null still
        // succeeds, so such a gap fails only when the field is first used.
        mTagCloudView = (TagCloudView)findViewById(R.id.tag_cloud_view);
        visibleRangeView = (TextView)findViewById(R.id.visible_range_view);
        usernameView = (TextView)findViewById(R.id.username_view);
        onlyUserNameView=(TextView)findViewById(R.id.username_view_only);
        userImageView = (ImageView)findViewById(R.id.user_image);
        projectNameView = (TextView)findViewById(R.id.project_name_view);
        contentWrapperView = findViewById(R.id.content_wrapper_view);
        contentView = (BlogTextView)findViewById(R.id.content_view);
        collapseView = (TextView)findViewById(R.id.collapse_view);
        operateView = findViewById(R.id.operate_view);
        resLayout = (ViewGroup)findViewById(R.id.res_layout);
        mediaLayout = (ViewGroup)findViewById(R.id.media_layout);
        locationView = (TextView)findViewById(R.id.location_view);
        publishTimeView = (TextView)findViewById(R.id.publish_time_view);
        praiseLayout = findViewById(R.id.praise_layout);
        praiseView = (TextView)findViewById(R.id.praise_view);
        praiseForwardSplit = findViewById(R.id.praise_forward_split);
        forwardCommentSplit = findViewById(R.id.forward_comment_split);
        commentLayout = (ViewGroup)findViewById(R.id.comment_layout);
        mForwardLayout = (ViewGroup)findViewById(R.id.forward_layout);
        mForwardView = (TextView)findViewById(R.id.forward_view);
        deleteView = findViewById(R.id.tv_delete);
        extendLayout = findViewById(R.id.llyt_blog_extend);
        userOrgView = (TextView)findViewById(R.id.tv_user_org_name_blog_item);
        userOrgNoProjectView = (TextView)findViewById(R.id.tv_user_org_name_no_project_blog_item);
    }

    protected void initListeners() {
        // Animates the body wrapper between six visible lines and the full text height, driven by
        // the wrapper's layout params rather than a scale.
        collapseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipped first so the branch below computes the target height and button text for
                // the new state.
                isExpand =!isExpand;
                contentWrapperView.clearAnimation();
                // Starts from the currently rendered height, and clearAnimation stops any running
                // animation, so tapping again mid-animation reverses from where the wrapper is.
                final int startValue = contentWrapperView.getHeight();
                final int durationMillis = 350;
                Layout layout = contentView.getLayout();
                final int delta;
                if (isExpand) {
                    // Expanding: delta is the full text layout height minus the current height.
                    // With a 480 px layout collapsed at 300 px, delta is 180.
                    delta = layout.getHeight() - startValue;
                    collapseView.setText(UITools.getLocaleTextResource(R.string.pack_up));
                } else {
                    // Collapsing: the target is the bottom of the sixth line, so delta is negative
                    // when shrinking from full height.
                    delta = layout.getLineBottom(MAX_CONTENT_LINE_COUNT - 1) - startValue;
                    collapseView.setText(UITools.getLocaleTextResource(R.string.str_microblog_full_text_blog_item));
                }

                // Each frame sets height = start + delta * interpolatedTime; in the 300 px / +180
                // example the wrapper is 390 px halfway through.
                Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        ViewGroup.LayoutParams vlp = contentWrapperView.getLayoutParams();
                        vlp.height = (int)(startValue + delta * interpolatedTime);
                        contentWrapperView.setLayoutParams(vlp);
                    }
                };
                // Reports 0 at start, 1 at end and 2 on repeat. The expanded flag is found by
                // comparing the button text with the "pack up" string, which was already changed
                // above, so it reports the target state.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (listener != null) {
                            listener.onExpandContentView(0, UITools.getLocaleTextResource(R.string.pack_up).equals(collapseView.getText()));
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (listener != null) {
                            listener.onExpandContentView(1, UITools.getLocaleTextResource(R.string.pack_up).equals(collapseView.getText()));
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        if (listener != null) {
                            listener.onExpandContentView(2, UITools.getLocaleTextResource(R.string.pack_up).equals(collapseView.getText()));
                        }
                    }
                });
                // 350 ms for both directions; the distance does not change the duration.
                animation.setDuration(durationMillis);
                contentWrapperView.startAnimation(animation);
            }
        });

        operateView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (blogModel.isDeleted()) return;//微博已删除，直接返回

                // The cached popup and its measured size; getOperatePopupWindowInfo also refreshes
                // the praise icon and label for the current post.
                Object[] info = getOperatePopupWindowInfo();
                Rect rect = (Rect)info[0];
                final PopupWindow popupWindow = (PopupWindow)info[1];

                // The same button toggles: a second tap while the popup shows dismisses it.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    int [] location = new int[2];
                    operateView.getLocationOnScreen(location);
                    // Places the popup's right edge at the button's left edge: x is the button's
                    // screen x minus the popup width.
                    int x = location[0] - rect.width();
                    // Centres the popup vertically on the button. Button top 1000, popup height
                    // 120, button height 60: y = 1000 - (120 - 60) / 2 = 970.
                    int y = location[1] -(rect.height() - operateView.getHeight()) / 2;
                    popupWindow.showAtLocation(operateView, Gravity.LEFT | Gravity.TOP, x, y);
                }
            }
        });


        // Reads the blogModel field at tap time, so the location shown is always that of the post
        // now bound.
        locationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BlogHelper.startLocationActivity(getContext(), blogModel);
            }
        });
    }

    /**
     * Besides this row and the body text, the listener is handed to ViewUtil with a list of ids to
     * ignore: the extend, media and resource containers, whose children get their own long-press
     * menus from createCollectionLongListener.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        contentView.setOnLongClickListener(l);
        ArrayList<Integer> ignoreViewIds = new ArrayList<Integer>();
        ignoreViewIds.add(R.id.llyt_blog_extend);
        ignoreViewIds.add(R.id.media_layout);
        ignoreViewIds.add(R.id.res_layout);
        ViewUtil.setAllChildViewListener(this, l, ignoreViewIds);
    }

    /**
     * Same spreading as the long-click override, with the same three containers passed as ids to
     * ignore.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        contentView.setOnClickListener(l);
        ArrayList<Integer> ignoreViewIds = new ArrayList<Integer>();
        ignoreViewIds.add(R.id.llyt_blog_extend);
        ignoreViewIds.add(R.id.media_layout);
        ignoreViewIds.add(R.id.res_layout);
        ViewUtil.setAllChildViewOnClickListener(this, l, ignoreViewIds);
    }

    /**
     * Does nothing before a model is bound; otherwise passes the blog id and its action string to
     * BlogItemUtil.
     */
    @Override
    public void handleBlogItemClick()
    {
        if (blogModel == null) return;
        String blogAction = blogModel.getBlogAction();
        String blogId = blogModel.getBlogId();
        BlogItemUtil.handleBlogItemClick(getContext(), blogId, blogAction);
    }

    /**
     * Builds the popup lazily and rebuilds it when TextSizeChangeUtil reports that
     * praiseTextView's text size is stale. On the first call praiseTextView is still null, but the
     * cache null check short-circuits the || so needChangeTextSize is not called then.
     */
    protected Object[] getOperatePopupWindowInfo() {
        if (operatePopupWindowInfo == null || TextSizeChangeUtil.needChangeTextSize(praiseTextView)) {
            // Inflated with no parent because it becomes a PopupWindow's content, not part of this
            // row.
            View popupView = inflate(getContext(), R.layout.blog_item_operate_view, null);
            TextSizeChangeUtil.changeTextSize(popupView);
            final PopupWindow operatePopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A non-null background together with focusable and outside-touchable lets touches
            // outside the popup dismiss it.
            operatePopupWindow.setBackgroundDrawable(new BitmapDrawable());
            operatePopupWindow.setFocusable(true);
            operatePopupWindow.setOutsideTouchable(true);
            operatePopupWindow.setAnimationStyle(R.style.PopLeft_Center);
            final View praiseView = popupView.findViewById(R.id.praise_view);
            View forwardView = popupView.findViewById(R.id.forward_view);
            View commentView = popupView.findViewById(R.id.comment_view);
            View sharedView=popupView.findViewById(R.id.shared_view);
            praiseImageView=(ImageView) popupView.findViewById(R.id.img_praise);
            praiseTextView=(TextView)popupView.findViewById(R.id.tv_praise);

            // The popup never changes blogModel itself: it updates only its own icon and label and
            // leaves the praise change to the listener's onPraiseClick.
            praiseView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled until the chosen path finishes, so a second tap cannot start
                    // another pulse or send a second onPraiseClick.
                    praiseView.setEnabled(false);
                    // Read before anything changes, so the branch follows the state the user saw
                    // when tapping.
                    final boolean isPraised=blogModel.isPraise();
                    // Praising: the label flips to "cancel" at once, the icon pulses for 1000 ms,
                    // and only at the end does the filled icon appear, the popup close and the
                    // listener hear of it, about one second after the tap.
                    if(!isPraised){
                        praiseTextView.setText(UITools.getLocaleTextResource(R.string.cancel));
                        AnimHelper.with(new PulseAnimator()).withListener(new EmptyAnimatorListener(){
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                praiseImageView.setImageResource(R.drawable.blog_icon_praise_p);
                                operatePopupWindow.dismiss();
                                praiseView.setEnabled(true);
                                if(listener != null)
                                {
                                    listener.onPraiseClick();
                                }
                            }
                        }).duration(1000).playOn(praiseImageView);
                    }else{
                        praiseImageView.setImageResource(R.drawable.blog_item_operate_ic_praise);
                        praiseTextView.setText(UITools.getLocaleTextResource(R.string.praise));
                        operatePopupWindow.dismiss();
                        praiseView.setEnabled(true);
                        if(listener != null)
                        {
                            listener.onPraiseClick();
                            praiseView.setEnabled(true);
                        }
                    }

                }
            });

            // Forward, comment and share all close the popup before notifying, so a screen the
            // listener opens is not covered by it.
            forwardView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    operatePopupWindow.dismiss();
                    if(listener != null)
                    {
                        listener.onForwardClick();
                    }
                }
            });

            commentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    operatePopupWindow.dismiss();
                    if(listener != null)
                    {
                        listener.onCommentClick();
                    }
                }
            });
            sharedView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    operatePopupWindow.dismiss();
                    if(listener!=null){
                        listener.onShared();
                    }
                }
            });
            // measure(0, 0) is an UNSPECIFIED spec of size 0, so the popup reports its natural
            // wrap-content size; that size is what the operate button uses to place it.
            popupView.measure(0, 0);
            operatePopupWindowInfo = new Object[2];
            operatePopupWindowInfo[0] = new Rect(0,0, popupView.getMeasuredWidth(), popupView.getMeasuredHeight());
            operatePopupWindowInfo[1] = operatePopupWindow;
        }

        // Runs on every call, not only on build, because one cached popup serves whatever post is
        // bound now and must show that post's praise state.
        if(blogModel.isPraise()){
            praiseImageView.setImageResource(R.drawable.blog_icon_praise_p);
            praiseTextView.setText(UITools.getLocaleTextResource(R.string.cancel));

        }else{
            praiseImageView.setImageResource(R.drawable.blog_item_operate_ic_praise);
            praiseTextView.setText(UITools.getLocaleTextResource(R.string.praise));

        }
        return operatePopupWindowInfo;
    }
    /**
     * Account type 0 is passed for every praise, forward and comment name in this class.
     */
    protected void startBlogCardWithId(int accountType, String accountId){
        BlogHelper.onClickBlogNameOrIcon(getContext(), accountType, accountId);
    }

    /**
     * Event bus subscriber: any BlogModelV1 whose blog id equals the bound one rebinds the whole
     * row. It goes through setModel(model), so any func1 name-tap filter from an earlier binding
     * is dropped.
     */
    @Subscribe
    public void onBlogModelChange(BlogModelV1 changedBlogModel){
        if (changedBlogModel != null && changedBlogModel.getBlogId() != null && blogModel != null &&
                changedBlogModel.getBlogId().equals(blogModel.getBlogId())) {
            setModel(changedBlogModel);
        }
    }
    /**
     * Registers again only after a detach, and only when a model is bound; together with
     * onDetachedFromWindow this keeps rows that return to the screen receiving events.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        if(isDetachedFromWindow && visibility == VISIBLE)
        {
            isDetachedFromWindow = false;
            if(blogModel != null)
                BlogEventBus.getInstance().registerEventBus(this);
        }
    }
    /**
     * Off-screen rows stop receiving event bus updates; the flag lets onVisibilityChanged register
     * again later.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        BlogEventBus.getInstance().unregisterEventBus(this);
        this.isDetachedFromWindow = true;
    }
    /**
     * Parse failures of any kind are caught and printed, leaving the previous binding on screen; a
     * null result from parseJsonToBlog is ignored by setModel.
     */
    @Override
    public void setModelByJsonString(String jsonString)
    {
        try {
            JSONObject json = new JSONObject(jsonString);
            BlogModelV1 blogModel = BlogHelper.parseJsonToBlog(json);
            setModel(blogModel);
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
    /**
     * Binds with no name-tap filter, so tapping the author always opens the profile.
     */
    @Override
    public void setModel(BlogModelV1<BlogCommentModel> blogModel) {
        setModel(blogModel, null);
    }
    @Override
    public BlogModelV1 getModel() {
        return blogModel;
    }
    /**
     * func1, when given, receives the author's account id on a name or avatar tap and the profile
     * opens only if it returns true; null means always open. A null model leaves the row
     * untouched. Registration precedes the field update, so events for this post can reach the row
     * from this call on.
     */
    public void setModel(final BlogModelV1 blogModel, final Method.Func1<String, Boolean> func1) {
        if (blogModel == null) return;
        BlogEventBus.getInstance().registerEventBus(this);
        this.blogModel = blogModel;

        // Applied to the whole tree before texts are set; sections built later call it again on
        // the views they create.
        TextSizeChangeUtil.changeTextSize(this);

        usernameView.setText(blogModel.getAccountName());
        onlyUserNameView.setText(blogModel.getAccountName());

        // Cleared first because a reused row may still carry the previous post's organisation
        // text, and they are set below only when there is text to show.
        userOrgNoProjectView.setText(null);
        userOrgView.setText(null);

        // Viewer and author in the same enterprise code with an organisation name: the
        // organisation is shown. Otherwise the enterprise is shown. Viewer code "A", author "A"
        // with organisation "Sales" gives "Sales"; author code "B" gives the enterprise name.
        String eCode = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getECode();
        String userOrgText = null;
        if(eCode != null && eCode.equals(blogModel.getAccountEcode()) && !TextUtils.isEmpty(blogModel.getAccountOrgName())){
            userOrgText = blogModel.getAccountOrgName();
        }else{
            userOrgText = blogModel.getAccountEnterprise();
        }

        if(!TextUtils.isEmpty(userOrgText))
        {
            userOrgNoProjectView.setText(userOrgText);
            userOrgView.setText(userOrgText);
        }


        // No source name: single-line header with the name in onlyUserNameView and userOrgView
        // beside it. With a source name: two rows, usernameView plus the bracketed source, and
        // userOrgNoProjectView. initTagCloudView may override these visibilities later.
        if (TextUtils.isEmpty(blogModel.getSourceName())) {
            userOrgView.setVisibility(TextUtils.isEmpty(userOrgView.getText()) ? View.GONE : View.VISIBLE);
            userOrgNoProjectView.setVisibility(View.GONE);
            projectNameView.setVisibility(View.GONE);
            projectNameView.setText(null);
            onlyUserNameView.setVisibility(View.VISIBLE);
            usernameView.setVisibility(View.GONE);
            findViewById(R.id.project_name_parent_view).setVisibility(View.GONE);
        } else {
            userOrgView.setVisibility(View.GONE);
            userOrgNoProjectView.setVisibility(TextUtils.isEmpty(userOrgNoProjectView.getText()) ? View.GONE:View.VISIBLE);
            onlyUserNameView.setVisibility(View.GONE);
            usernameView.setVisibility(View.VISIBLE);
            projectNameView.setVisibility(View.VISIBLE);
            findViewById(R.id.project_name_parent_view).setVisibility(View.VISIBLE);
            // The source name is wrapped in 《 and 》 title brackets.
            projectNameView.setText("《" + blogModel.getSourceName() +"》");
            // Clickable only when the post carries action params. The other branch disables the
            // view and resets background and text colour; the listener from an earlier binding
            // stays attached but a disabled view does not fire clicks.
            if (!TextUtils.isEmpty(blogModel.getActionParams())) {
                projectNameView.setEnabled(true);
                projectNameView.setBackgroundResource(R.drawable.select_project_bg_blog);
                projectNameView.setTextColor(usernameView.getTextColors());

                projectNameView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BlogItemUtil.handleSourceNameClick(getContext(), blogModel);
                    }
                });
            } else {
                projectNameView.setBackgroundColor(Color.TRANSPARENT);
                projectNameView.setTextColor(Color.parseColor("#808080"));
                projectNameView.setEnabled(false);
            }
        }

        ModuleApiManager.getContactApi().setAvatar(userImageView,
                CommonStatic.accountTypeToTalkWithType(blogModel.getAccountType()), blogModel.getAccountId(), blogModel.getAccountName());

        // An empty body hides the whole wrapper, including the collapse button area.
        if (!TextUtils.isEmpty(blogModel.getContent())) {
            contentWrapperView.setVisibility(View.VISIBLE);
        } else {
            contentWrapperView.setVisibility(View.GONE);
        }

        // Removes a layout listener still waiting from a previous binding so listeners do not pile
        // up on the reused text view.
        if (mOnLayoutChangeListener != null) {
            contentView.removeOnLayoutChangeListener(mOnLayoutChangeListener);
        }
        // The button text is reset to "full text" on each binding; calcCollapseViewLayout changes
        // it only when the body starts expanded.
        contentView.clear();
        contentView.setBlogText(blogModel.getContent());
        collapseView.setText(UITools.getLocaleTextResource(R.string.str_microblog_full_text_blog_item));
        // Three paths: the layout already exists, so measure now; the view has width, so
        // calcCollapseViewLayout can force a layout through onPreDraw; or nothing is measured yet,
        // so wait for the first layout change. Below Honeycomb the third path schedules nothing
        // and the button stays hidden.
        Layout contentLayout = contentView.getLayout();
        if (contentLayout != null) {//因为是自定义控件，有可能已经计算了布局
            calcCollapseViewLayout();
        } else {
            // Hidden until the line count is known, so a short body never shows the button
            // briefly.
            collapseView.setVisibility(View.GONE);
            if (contentView.getMeasuredWidth() > 0) {
                calcCollapseViewLayout();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    //控件布局完成后再计算是否显示全文按钮
                    mOnLayoutChangeListener = new OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // One-shot: it removes itself and clears the field so a later setModel
                            // has nothing stale to remove.
                            contentView.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                            mOnLayoutChangeListener = null;
                            // Posted so the height change in calcCollapseViewLayout runs after the
                            // current layout pass instead of inside its callback.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    calcCollapseViewLayout();
                                }
                            }, 1);
                        }
                    };
                    contentView.addOnLayoutChangeListener(mOnLayoutChangeListener);
                }
            }
        }
        // Links in the body to disk files and videos open through the listener fields below, which
        // read the blogModel field when invoked.
        contentView.setOnDiskListener(onDiskListener);
        contentView.setOnVideoListener(onVideoListener);

        // Shared by the name views and the avatar, so all three behave the same and honour func1.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(func1 == null || func1.invoke(blogModel.getAccountId())) {
                    BlogHelper.onClickBlogNameOrIcon(getContext(), blogModel.getAccountType(), blogModel.getAccountId());
                }
            }
        };
        usernameView.setOnClickListener(clickListener);
        onlyUserNameView.setOnClickListener(clickListener);
        userImageView.setOnClickListener(clickListener);

        // A null location hides the row. If reading the address throws, the exception is printed
        // and the row stays visible with whatever text it held.
        if (blogModel.getLocation() == null) {
            locationView.setVisibility(View.GONE);
        } else {
            locationView.setVisibility(View.VISIBLE);
            try {
                BlogModelV1.BlogLocation l = blogModel.getLocation();
                locationView.setText(l.getAddr());
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }


        // The publish time is treated as milliseconds since the epoch, as Date requires.
        Date datePublishTime= new Date(blogModel.getPublishTime());
        publishTimeView.setText(DateUtil.displayTimeNew(datePublishTime));

        // The scope label shows only for non-public posts written by the logged-in user; other
        // readers never see it.
        if(blogModel.getBlogScopeType()!= BlogModelV1.BLOG_SCOPE_TYPE_PUBLIC && ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(this.blogModel.getAccountId())){
            visibleRangeView.setVisibility(View.VISIBLE);
            visibleRangeView.setText(BlogSelectVisibleRangeFragment.BlogSecuritiesManagers.getDisplayName2(blogModel.getBlogScopeType()));
            initVisibleRangeView(blogModel);
        }else{
            visibleRangeView.setVisibility(View.GONE);
        }
        // Forward names are rebuilt only through refreshForward. initPraiseLayout and
        // initCommentLayout each end in refreshExtendLayout, so separators settle once the comment
        // section is built.
        initTagCloudView();
        initResLayout();
        initMediaLayout();
        initPraiseLayout();
        initCommentLayout();
        // INVISIBLE rather than GONE, so the header keeps its layout on deleted posts.
        operateView.setVisibility(blogModel.isDeleted() ? View.INVISIBLE : View.VISIBLE);

        // The viewer may delete when they wrote the post, or when the author's account type is 3
        // and MicroblogOperateApi finds a microblog account for the viewer's user id.
        final boolean isCurrUser = ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(blogModel.getAccountId())
                || (blogModel.getAccountType() == 3 && MicroblogOperateApi.getMicroblogAccountByUserId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId()) != null);
        deleteView.setVisibility(isCurrUser && !blogModel.isDeleted() ? View.VISIBLE : View.GONE);
        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive button goes on; the delete request itself is left to the
                // listener's onDeleteClick.
                new CommonDialog2.Builder(getContext()).setTitle(UITools.getLocaleTextResource(R.string.reminder))
                        .setMessage(UITools.getLocaleTextResource(R.string.sure_to_delete_the_dynamic))
                        .setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, View view, int which) {
                                if (which != DialogInterface.BUTTON_POSITIVE)
                                    return;

                                if(listener != null)
                                {

                                    listener.onDeleteClick();
                                }
                            }
                        }).create().show();
            }
        });
    }

    /**
     * Custom scopes get link styling and open BlogSecuritiesFragment with the blog id under
     * "blog_id_flag". Every other scope resets colour, background and click listener, which a
     * reused row needs after showing a custom scope.
     */
    @SuppressWarnings("deprecation")
    private void initVisibleRangeView(final BlogModelV1 blogModel){
        if(blogModel.getBlogScopeType() == BlogModelV1.BLOG_SCOPE_TYPE_CUSTOM){
            visibleRangeView.setBackgroundResource(R.drawable.select_project_bg_blog);
            visibleRangeView.setTextColor(usernameView.getTextColors());
            visibleRangeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = NormalFragmentActivity.makeIntent(getContext(), BlogSecuritiesFragment.class);
                    intent.putExtra("blog_id_flag", blogModel.getBlogId());
                    getContext().startActivity(intent);
                }
            });
        }else{
            visibleRangeView.setTextColor(publishTimeView.getTextColors());
            visibleRangeView.setBackgroundColor(Color.TRANSPARENT);
            visibleRangeView.setOnClickListener(null);
        }
    }

    /**
     * Event bus subscriber for label lists. It ignores null lists, lists for other blogs and
     * comment labels, and expects a bound model. The event's list is sorted in place and then
     * stored in the model.
     */
    @Subscribe
    public void initTagCloudView(DBlogLabelModel.BlogLabelModelList labelModels)
    {
        if(labelModels==null||labelModels.getBlogLabelModels() == null)
            return;
        if(!blogModel.getBlogId().equals(labelModels.getBlogId())) {
            return;
        }
        if(labelModels.isComment())
            return;
        // Sort key: label order ascending, then name descending (e2 is compared with e1), then
        // style ascending. Two labels with order 1 named "a" and "b" come out as "b", "a".
        Collections.sort(labelModels.getBlogLabelModels(), new Comparator<DBlogLabelModel>() {
            @Override
            public int compare(DBlogLabelModel e1, DBlogLabelModel e2) {
                int e = e1.getLabelOrder() - e2.getLabelOrder();
                if(e == 0)
                    e = e2.getName().compareTo(e1.getName());
                if(e == 0)
                    e = e1.getStyle() - e2.getStyle();
                return e;
            }
        });
        blogModel.setLabelList(labelModels.getBlogLabelModels());
        initTagCloudView();
        // Kept true so each later UpdateAllDataCheck for this blog rebuilds the cloud from the
        // stored labels.
        refreshTagCloudView = true;
    }

    /**
     * With labels present the tag cloud takes over the header. When the post has no source name,
     * the name row is hidden and a copy of the user name becomes tag 0, so the name and tags flow
     * in one wrapped line. Without labels the name row returns and the cloud is hidden.
     */
    private void initTagCloudView()
    {
        if(blogModel.getLabelList() != null && blogModel.getLabelList().size() > 0) {
            mTagCloudView.setVisibility(View.VISIBLE);
            final List<DBlogLabelModel> tags = new ArrayList<DBlogLabelModel>();
            final boolean isNoProjectName = TextUtils.isEmpty(blogModel.getSourceName());
            if(isNoProjectName){
                findViewById(R.id.ll_blog_name_projedt_root_view).setVisibility(View.GONE);
                userOrgView.setVisibility(View.GONE);
                userOrgNoProjectView.setVisibility(View.VISIBLE);
                // An empty label model holds position 0 for the user name; getView draws that
                // position from usernameView, not from the model.
                tags.add(new DBlogLabelModel());
            }else{
                userOrgView.setVisibility(View.VISIBLE);
                userOrgNoProjectView.setVisibility(View.GONE);
                findViewById(R.id.ll_blog_name_projedt_root_view).setVisibility(View.VISIBLE);
            }
            tags.addAll(blogModel.getLabelList());
            // Two UNSPECIFIED specs measure usernameView at its natural height; that height is
            // then forced on every tag so name and tags line up in each row.
            final int w = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
            final int h = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
            usernameView.measure(w,h);
            usernameView.setPadding(0, 0, UnitConverter.dip2px(getContext(),3), 0);
            final int height = usernameView.getMeasuredHeight();
            TagCloudView.TagAdapter<DBlogLabelModel> tagAdapter = new TagCloudView.TagAdapter<DBlogLabelModel>(tags) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View rootView;
                    // Tag 0 copies the user name's text, colours and pixel size, and forwards taps
                    // through performClick so it acts exactly like tapping the name.
                    if(position == 0 && isNoProjectName){
                        TextView tempTextView = new TextView(BlogItemView.this.getContext());
                        tempTextView.setText(usernameView.getText());
                        tempTextView.setTextColor(usernameView.getTextColors());
                        tempTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, usernameView.getTextSize());
                        tempTextView.setBackgroundColor(Color.TRANSPARENT);
                        tempTextView.setPadding(0, 0, UnitConverter.dip2px(BlogItemView.this.getContext(),3), 0);
                        rootView = tempTextView;
                        rootView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                usernameView.performClick();
                            }
                        });
                    }else {
                        // Each label shows its own name; getStyleColor returns text colour at
                        // index 0 and background tint at index 1.
                        rootView = LayoutInflater.from(BlogItemView.this.getContext()).inflate(R.layout.item_tag_cloud, null);
                        TextView textView = (TextView) rootView.findViewById(R.id.tv_tag_cloud_name);
                        TextSizeChangeUtil.changeTextSize(textView);
                        textView.setText(getItem(position).getName());
                        final int[] colors = DBlogLabelModel.getStyleColor(getItem(position).getStyle());
                        // mutate() gives this tag its own drawable state, so the colour filter
                        // does not tint other tags that load the same resource.
                        StateListDrawable drawable = (StateListDrawable) BlogItemView.this.getContext().getResources().getDrawable(R.drawable.tag_cloud_background).mutate();
                        drawable.setColorFilter(colors[1], PorterDuff.Mode.SRC_IN);
                        textView.setTextColor(colors[0]);
                        textView.setBackground(drawable);
                        rootView.setBackgroundColor(Color.TRANSPARENT);
                        // The disabled state also decides which state of the StateListDrawable
                        // background is drawn.
                        textView.setEnabled(false);
                    }
                    ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.height = height;
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    rootView.setLayoutParams(lp);
                    return rootView;
                }
            };
            tagAdapter.setTags(tags);
            mTagCloudView.setAdapter(tagAdapter);
        } else {
            findViewById(R.id.ll_blog_name_projedt_root_view).setVisibility(View.VISIBLE);
            mTagCloudView.setVisibility(View.GONE);
        }
    }

    /**
     * Decides whether the body is cut at six lines and how the collapse button looks. It needs a
     * layout, forcing one through onPreDraw when none exists yet.
     */
    protected void calcCollapseViewLayout() {
        int lineCount = -1;
        Layout layout = contentView.getLayout();
        if (layout == null) {//getLayout为空时需先执行onPreDraw
            contentView.onPreDraw();
            layout = contentView.getLayout();
        }
        // When the text matches PatternUtil.LINK_AT_PATTERN, the line count comes from
        // getTextViewLineCount on the text BlogHelper.getBlogText derives from the raw content,
        // not from the current layout.
        if (!TextUtils.isEmpty(contentView.getText()) && PatternUtil.LINK_AT_PATTERN.matcher(contentView.getText()).find()) {
            lineCount = contentView.getTextViewLineCount(BlogHelper.getBlogText(blogModel.getContent()));
        }
        if (lineCount <= -1) {
            lineCount = layout.getLineCount();//未能按链接文本计算行数时，使用布局的行数
        }
        // Collapsed case: the wrapper is cut to the bottom of line six. Ten lines at 50 px each
        // give a 300 px wrapper, and the button keeps its "full text" label.
        if (!mOpenContentView && lineCount > MAX_CONTENT_LINE_COUNT) {
            if (lineCount > MAX_CONTENT_LINE_COUNT) {
                ViewGroup.LayoutParams vlp = contentWrapperView.getLayoutParams();
                vlp.height = layout.getLineBottom(MAX_CONTENT_LINE_COUNT - 1);
                contentWrapperView.setLayoutParams(vlp);
                collapseView.setVisibility(View.VISIBLE);
            isExpand = false;
            }
        } else {
            // Full-height case: wrap content. The button appears as "pack up" only for bodies
            // longer than six lines, which happens here only when mOpenContentView is true;
            // shorter bodies hide it.
            ViewGroup.LayoutParams vlp = contentWrapperView.getLayoutParams();
            vlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            contentWrapperView.setLayoutParams(vlp);
            if (lineCount > MAX_CONTENT_LINE_COUNT) {
                collapseView.setText(UITools.getLocaleTextResource(R.string.pack_up));
                collapseView.setVisibility(View.VISIBLE);
                isExpand =true;
            } else {
                collapseView.setVisibility(View.GONE);
                isExpand =false;
            }
        }
    }

    /**
     * Rebuilt from scratch on each binding: the forwarded original post first, then URL and file
     * items in list order, with action items moved to the front.
     */
    protected void initResLayout() {
        resLayout.removeAllViews();
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // One LayoutParams with a 10 dp top margin is passed for every item added here.
        llp.topMargin = UnitConverter.dip2px(getContext(), 10);
        // A forwarded post shows its original as the first resource card, wired to the same disk
        // and video listeners as the body.
        if (blogModel.getBaseBlog() != null) {
            BlogModelV1.BaseBlogModel baseBlogModel = blogModel.getBaseBlog();
            BlogResourceItemView resItemView = BlogResourceItemUtil.createForwardResItemView(getContext(), baseBlogModel, onDiskListener, onVideoListener);
            if (resItemView != null) {
                resLayout.addView(resItemView, llp);
            }

        }
        if (blogModel.getResourceList() != null) {
            // URL and file cards get the adjusted text size and a long-press favourite menu;
            // action cards get neither menu.
            for(BlogResourceModel resourceModel : blogModel.getResourceList()) {
                if(resourceModel.getResourceType() == BlogResourceModel.MICROBLOG_RESOURCE_TYPE_URL) {
                    BlogResourceItemView resItemView = BlogResourceItemUtil.createUrlResItemView(getContext(), blogModel, resourceModel);
                    if (resItemView != null) {
                        resLayout.addView(resItemView, llp);
                        TextSizeChangeUtil.changeTextSize(resItemView);
                        createCollectionLongListener(resItemView, blogModel, resourceModel);
                    }
                }else if(resourceModel.getResourceType() == BlogResourceModel.MICROBLOG_RESOURCE_TYPE_FILE) {
                    BlogResourceItemView resItemView = BlogResourceItemUtil.createFileResItemView(getContext(), blogModel, resourceModel);
                    if(resItemView != null){
                        resLayout.addView(resItemView, llp);
                        TextSizeChangeUtil.changeTextSize(resItemView);
                        createCollectionLongListener(resItemView, blogModel, resourceModel);
                    }
                }else if(resourceModel.getResourceType() == BlogResourceModel.MICROBLOG_RESOURCE_TYPE_ACTION || resourceModel.getResourceType() == BlogResourceModel.MICROBLOG_RESOURCE_TYPE_ACTION_MULTI) {
                    BlogResourceItemView resItemView = BlogResourceItemUtil.createActionResItemView(getContext(), resourceModel);
                    if (resItemView != null) {
                        TextSizeChangeUtil.changeTextSize(resItemView);
                        // Inserted at index 0, so action cards come before the forward card and
                        // each other in reverse order: actions A then B end up as B, A.
                        resLayout.addView(resItemView, 0, llp);
                    }
                }
            }
        }
        // With no cards the container is hidden so it takes no space.
        resLayout.setVisibility(resLayout.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Only image and video resources with a non-empty URL are shown here. A single item is drawn
     * large; several become IMAGE_SIZE squares sharing one browsing list.
     */
    protected void initMediaLayout() {
        mediaLayout.removeAllViews();
        if (blogModel.getResourceList() != null) {
            final List<BlogResourceModel> mediaResModelList = new ArrayList<BlogResourceModel>();
            for(BlogResourceModel resourceModel : blogModel.getResourceList()) {
                if(resourceModel.getResourceType() == BlogResourceModel.MICROBLOG_RESOURCE_TYPE_IMG
                        || (resourceModel.getResourceType() == BlogResourceModel.MICROBLOG_RESOURCE_TYPE_VIDEO)) {
                    if(!TextUtils.isEmpty(resourceModel.getResourceUrl())) {
                        mediaResModelList.add(resourceModel);
                    }
                }
            }

            // One item: an image goes through handleOneImage, a video is drawn at 200 x 150 dp
            // with its own one-item browsing list.
            if(mediaResModelList.size() == 1) {//只有一项时
                final BlogResourceModel blogResourceModel = mediaResModelList.get(0);
                if(blogResourceModel.getResourceType() == BlogResourceModel.MICROBLOG_RESOURCE_TYPE_IMG){
                    handleOneImage(blogResourceModel);
                }else if(blogResourceModel.getResourceType() == BlogResourceModel.MICROBLOG_RESOURCE_TYPE_VIDEO) {
                    addVideoView(blogResourceModel, new FileModel(), null, UnitConverter.dip2px(getContext(), 200), UnitConverter.dip2px(getContext(), 150), R.drawable.blog_video_resource_deleted_large);
                }
            } else {//多项时
                // Images and videos are appended to this list in display order, so the image
                // browser can page across both.
                final ArrayList<FileModel> fileData = new ArrayList<FileModel>();
                int len = mediaResModelList.size();
                for(int i=0; i<len; i++){
                    BlogResourceModel blogResourceModel = mediaResModelList.get(i);
                    final FileModel fileModel = new FileModel();
                    if(blogResourceModel.getResourceType() == BlogResourceModel.MICROBLOG_RESOURCE_TYPE_IMG) {
                        // A deleted image gets a placeholder tile and no entry in fileData, so
                        // browser indices skip it: for [image, deleted, image] the third tile
                        // opens index 1.
                        if(blogResourceModel.isDeleted())
                            addImageVideoDeleted(0, IMAGE_SIZE, IMAGE_SIZE, R.drawable.blog_image_resource_deleted_small);
                        else{
                            final ImageView imageView = BlogResourceItemUtil.createImgItem(getContext(), blogResourceModel, IMAGE_SIZE, IMAGE_SIZE);
                            if (imageView != null) {
                                imageView.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The index is looked up at tap time, after the loop has
                                        // filled the shared list.
                                        final int index = fileData.indexOf(fileModel);
                                        if (index != -1) {
                                            BlogHelper.startImageBrowserActivity((Activity) getContext(), null, true, index, fileData, true);
                                        }
                                    }
                                });
                            }

                            String url = blogResourceModel.getResourceUrl();
                            fileModel.setDiskId(url);
                            fileModel.setFilePath(url);
                            fileModel.setFilename(FileUtil.getFileName(url));
                            fileModel.setExtension(FileUtil.getFileExtentions(url));
                            fileModel.setSourceType(CommonStatic.accountTypeToTalkWithType(blogModel.getAccountType()));
                            fileModel.setSourceId(blogModel.getAccountId());
                            fileModel.setSourceName(blogModel.getAccountName());
                            fileModel.setFileSize(FileUtil.resolveFileSize(blogResourceModel.getResourceSize()));
                            fileData.add(fileModel);
                            createCollectionLongListener(imageView, blogModel, blogResourceModel);
                            mediaLayout.addView(imageView);
                        }
                    } else if(blogResourceModel.getResourceType() == BlogResourceModel.MICROBLOG_RESOURCE_TYPE_VIDEO) {
                        addVideoView(blogResourceModel, fileModel, fileData, IMAGE_SIZE, IMAGE_SIZE, R.drawable.blog_video_resource_deleted_small);
                    }
                }
            }
        }
        // The container is hidden when nothing was added, including when the resource list is
        // null.
        mediaLayout.setVisibility(mediaLayout.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * A deleted video adds only a placeholder tile and no browsing entry. Otherwise fileModel is
     * filled as a remote video, appended to the given list or to a new one-item list when null,
     * and the tile opens the browser at its index.
     */
    private void addVideoView(final BlogResourceModel blogResourceModel, final FileModel fileModel, ArrayList<FileModel> fileDataList, int width, int height, int drawableId){
        if(blogResourceModel.isDeleted()){
            addImageVideoDeleted(0, width, height, drawableId);
            return;
        }
        fileModel.setDiskId(blogResourceModel.getResourceUrl());
        // The extension is fixed to "mp4" for every video.
        fileModel.setExtension("mp4");
        fileModel.setFileType(FileModel.FILE_TYPE_VIDEO);
        fileModel.setThumbPath(blogResourceModel.getResourceThumb());
        fileModel.setFileSize(FileUtil.resolveFileSize(blogResourceModel.getResourceSize()));
        fileModel.setLocatedType(FileModel.LOCATED_TYPE_REMOTE);
        View itemView = BlogResourceItemUtil.createVideoItem(getContext(), blogResourceModel, width, height);
        if(fileDataList == null){
            fileDataList = new ArrayList<FileModel>();
        }
        fileDataList.add(fileModel);
        final ArrayList<FileModel> finalFileDataList = fileDataList;
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = finalFileDataList.indexOf(fileModel);
                if (index != -1) {
                    BlogHelper.startImageBrowserActivity((Activity) getContext(), null, true, index, finalFileDataList, true);
                }
            }
        });
        mediaLayout.addView(itemView);
        createCollectionLongListener(itemView, blogModel, blogResourceModel);
    }
    /**
     * Draws a lone image at its natural size inside the min and max bounds from BlogHelper, then
     * FitSizeImageLoadingListener may widen it once the bitmap is known. A deleted image becomes a
     * 200 x 150 dp placeholder.
     */
    private void handleOneImage(final BlogResourceModel blogResourceModel){
        if(blogResourceModel == null)return;
        if(blogResourceModel.isDeleted()){
            addImageVideoDeleted(0, UnitConverter.dip2px(getContext(), 200), UnitConverter.dip2px(getContext(), 150), R.drawable.blog_image_resource_deleted_large);
            return;
        }
        final ArrayList<FileModel> fileData = new ArrayList<FileModel>();
        final ImageView imageView = new ImageView(getContext());

        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A solid background fills the area while the bitmap loads.
        imageView.setBackgroundColor(0xffd9d9d9);
        imageView.setMaxWidth(BlogHelper.BLOG_IMAGE_MAX_IMAGE_WIDTH);
        imageView.setMaxHeight(BlogHelper.BLOG_IMAGE_MAX_IMAGE_HEIGHT);
        imageView.setMinimumWidth(BlogHelper.BLOG_IMAGE_MIN_IMAGE_WIDTH);
        imageView.setMinimumHeight(BlogHelper.BLOG_IMAGE_MIN_IMAGE_HEIGHT);
        ViewGroup.LayoutParams this_lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(this_lp);
        mediaLayout.addView(imageView);
        final FileModel fileModel = new FileModel();

        // Falls back to the loader's default options when BlogHelper gives none, then clones them
        // adding a ThumbObject(0, 360) as the extra passed to the downloader.
        DisplayImageOptions displayImageOptions =BlogHelper.createDisplayImageOptions(blogModel);

        if (displayImageOptions == null) {
            displayImageOptions = ImageLoaderExtraHelper.createDisplayImageOption(null);
        }
        final String url =blogResourceModel.getResourceUrl();
        displayImageOptions = new DisplayImageOptions.Builder().cloneFrom(displayImageOptions).extraForDownloader(new ThumbObject(0,360)).build();

        final  DisplayImageOptions finalDisplayImageOptions = displayImageOptions;
        // Loads through BGImageLoader. If the most recent request fails, it retries once with the
        // plain ImageLoader using the same options; lastImageUri keeps a failure of an older
        // request on this view from starting that retry.
        BGImageLoader.getInstance().displayImage(blogResourceModel.getResourceUrl(), imageView, displayImageOptions,
                new BlogItemView.FitSizeImageLoadingListener() {
            String lastImageUri;
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);
                lastImageUri = imageUri;
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                if(imageUri.equals(lastImageUri))
                    ImageLoader.getInstance().displayImage(url, imageView, finalDisplayImageOptions
                        );

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The call to super is what applies FitSizeImageLoadingListener's resizing.
                super.onLoadingComplete(imageUri, view, loadedImage);
            }
        });
        fileModel.setDiskId(url);
        fileModel.setFilename(FileUtil.getFileName(url));
        fileModel.setExtension(FileUtil.getFileExtentions(url));
        fileModel.setFilePath(url);
        fileModel.setSourceType(CommonStatic.accountTypeToTalkWithType(blogModel.getAccountType()));
        fileModel.setSourceId(blogModel.getAccountId());
        fileModel.setSourceName(blogModel.getAccountName());
        fileModel.setFileSize(FileUtil.resolveFileSize(blogResourceModel.getResourceSize()));
        fileData.add(fileModel);

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(blogResourceModel.isDeleted())
                    return;
                // Opens the browser at index 0 of a list holding only this image.
                BlogHelper.startImageBrowserActivity((Activity) getContext(), null, true, 0, fileData, true);
            }
        });
        createCollectionLongListener(imageView, blogModel, blogResourceModel);
    }

    /**
     * Placeholder tile for a deleted image or video; every caller here passes type 0. A null
     * result from BlogResourceItemUtil adds nothing.
     */
    private void addImageVideoDeleted(int type, int width, int height, int drawableId){
        ImageView imageView = BlogResourceItemUtil.createDeletedImgOrVideoItem(getContext(), type, width, height, drawableId);
        if(imageView != null){
            mediaLayout.addView(imageView);
        }
    }

    /**
     * Called by owners after changing praise data, since addParse and removeParise only edit the
     * model.
     */
    public void refreshPraise(){
        initPraiseLayout();
    }
    /**
     * Ignores a null user or one without an id. An entry built from the user is appended only when
     * that user is not already listed and the list is below BLOG_PRAISE_PAGING_SIZE. The row is
     * not redrawn here.
     */
    public void addParse(DUserModel userModel){
        if(userModel==null||TextUtils.isEmpty(userModel.getUserId()))
        {
            return;
        }
        if(blogModel.getPraiseList()==null){
            blogModel.setPraiseList(new ArrayList<BlogPraiseModel>());
        }
        boolean isAdd=true;
        for(BlogPraiseModel blogPraiseModel:blogModel.getPraiseList()){
            if(blogPraiseModel.getUserId().equals(userModel.getUserId())){
                isAdd=false;
            }
        }
        if(isAdd&&blogModel.getPraiseList().size() < MicroblogTweetManager.BLOG_PRAISE_PAGING_SIZE){
            BlogPraiseModel praiseModel=BlogPraiseModel.loadfromUserModel(userModel);
            List<BlogPraiseModel> praiseModelList=blogModel.getPraiseList();
            praiseModelList.add(praiseModel);
        }
        // The count is raised whether or not an entry was appended, so a full list still shows the
        // total through the "and n people" suffix.
        blogModel.setPraiseCount(blogModel.getPraiseCount() + 1);
    }
    /**
     * Removes every entry for the user, collected first and removed together so the loop's list is
     * not changed while iterating. Once the list is non-empty, the count drops by one whether or
     * not a match was found.
     */
    public void removeParise(String userId){
        if(TextUtils.isEmpty(userId))
        {
            return;
        }
        if(blogModel.getPraiseList()==null||blogModel.getPraiseList().isEmpty()){
            return;
        }
        List<BlogPraiseModel> tempPraiseList=new ArrayList<BlogPraiseModel>();
        for(BlogPraiseModel blogPraiseModel:blogModel.getPraiseList()){
            if(userId.equals(blogPraiseModel.getUserId())){
                tempPraiseList.add(blogPraiseModel);
            }
        }
        if(!tempPraiseList.isEmpty()){
            blogModel.getPraiseList().removeAll(tempPraiseList);
        }
        blogModel.setPraiseCount(blogModel.getPraiseCount() - 1);
    }
    /**
     * Builds one line of clickable praiser names separated by " , ", then shows or hides the
     * section and fixes its icon once the text is laid out.
     */
    protected void initPraiseLayout() {

        praiseView.setText("");
        TextSizeChangeUtil.changeTextSize(praiseView);
        // The logged-in user's id, used to drop their own entry when the model says they no longer
        // praise the post.
        String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId();
        BlogPraiseModel removeItem = null;

        List<BlogPraiseModel> praiseModelList = blogModel.getPraiseList();
        if(praiseModelList != null) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();

            for (int i = 0; i < praiseModelList.size(); i++) {
                final BlogPraiseModel praiseModel =praiseModelList.get(i);

                ClickableSpan cs = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Marks that a name span took the tap. The section's own click listener,
                        // fired by the same tap, sees the tag, clears it and returns, so one tap
                        // opens only the profile and not the list.
                        praiseLayout.setTag("1");
                        startBlogCardWithId(0, praiseModel.getUserId());
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(0xFF576b95);
                    }
                };

                // The viewer's entry on a post they do not praise is left out of the text and
                // removed from the list after the loop, keeping model and display in step.
                if(userId.equals(praiseModel.getUserId()) && !blogModel.isPraise()){
                    removeItem = praiseModel;
                } else if (!StringUtil.isNullOrWhiteSpace(praiseModel.getUserName())) {
                    if (ssb.length() > 0) ssb.append(" , ");
                    int index = ssb.length();
                    ssb.append(praiseModel.getUserName());
                    // Colour and click span cover exactly the name just appended. For "Ann" then
                    // "Bo", " , " is appended first, so "Bo" spans indices 6 to 8.
                    ssb.setSpan(new ForegroundColorSpan(0xFF576b95), index, index + praiseModel.getUserName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(cs, index, index + praiseModel.getUserName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // After the last entry, when the list is shorter than the praise count, the
                    // formatted "and n people" suffix with the total is appended. This runs only
                    // when that last entry has a name.
                    if (i == praiseModelList.size() - 1 && praiseModelList.size() < blogModel.getPraiseCount()) {
                    String moreStr = StringUtil.format(UITools.getLocaleTextResource(R.string.and_n_people), blogModel.getPraiseCount()+"");
                    ssb.append(moreStr);
                        break;
                }
                }
            }
            praiseView.setText(ssb);
            // A link movement method is what lets the ClickableSpans receive touches.
            praiseView.setMovementMethod(BGLinkMovementMethod.getInstance());
        }

        // Removed after the loop so the index-based loop above is not disturbed.
        if(removeItem != null){
            praiseModelList.remove(removeItem);
        }

        praiseLayout.setVisibility(TextUtils.isEmpty(praiseView.getText()) ? View.GONE : View.VISIBLE);
        if (praiseLayout.getVisibility() == View.VISIBLE) {
            // Posted because getLineCount reflects the new text only after praiseView lays it out.
            // Several lines use the top-aligned icon and one line the vertically centred one; the
            // visible icon is selected when the viewer praises the post.
            praiseView.post(new Runnable() {
                @Override
                public void run() {
                    final ImageView praiseIconView = (ImageView) praiseLayout.findViewById(R.id.iv_praise_blog_item_view);
                    final ImageView praiseIconCenterView = (ImageView) praiseLayout.findViewById(R.id.iv_praise_blog_item_view_centerVertical);
                    praiseIconView.setSelected(true);
                    if (praiseView.getLineCount() > 1) {
                        praiseIconView.setVisibility(View.VISIBLE);
                        praiseIconCenterView.setVisibility(View.INVISIBLE);
                        praiseIconCenterView.setSelected(false);
                        if(blogModel.isPraise()){
                            praiseIconView.setSelected(true);
                        }else{
                            praiseIconView.setSelected(false);
                        }
                    } else {
                        praiseIconView.setVisibility(View.INVISIBLE);
                        praiseIconCenterView.setVisibility(View.VISIBLE);
                        praiseIconView.setSelected(false);
                        if(blogModel.isPraise()){
                            praiseIconCenterView.setSelected(true);
                        }else{
                            praiseIconCenterView.setSelected(false);
                        }
                    }

                }
            });
            // Opens the full list with type 2 and the praise count, unless a name span just took
            // the tap.
            OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(praiseLayout.getTag() != null){
                        praiseLayout.setTag(null);
                        return;
                    }
                    goBlogForwardOrPraiseListFragment(2, blogModel.getPraiseCount());
                }
            };
            praiseLayout.setOnClickListener(clickListener);
            praiseView.setOnClickListener(clickListener);
        }

        refreshExtendLayout();
    }

    /**
     * Starts BlogForwardPraiseListFragment; callers pass 1 for forwards and 2 for praises, with
     * the matching count. The blog id is sent under two keys.
     */
    private void goBlogForwardOrPraiseListFragment(int typeFlag, int number){
        Intent intent = NormalFragmentActivity.makeIntent(getContext(), BlogForwardPraiseListFragment.class);
        intent.putExtra("blogId", blogModel.getBlogId());
        intent.putExtra("show_type_flat", typeFlag);
        intent.putExtra("show_number_flat", number);
        intent.putExtra("show_blog_model_id_flat", blogModel.getBlogId());
        getContext().startActivity(intent);
    }


    /**
     * Only entry point that rebuilds the forward section; setModel does not call it.
     */
    public void refreshForward(){
        initForwardLayout();
    }
    /**
     * Same scheme as initPraiseLayout with a "，" separator and no removal of the viewer's own
     * entry. The "and n people" suffix is coloured but not clickable, and it is added only when
     * the last entry has a name.
     */
    protected void initForwardLayout() {
        mForwardView.setText("");
        TextSizeChangeUtil.changeTextSize(mForwardView);

        List<BlogPraiseModel> forwardList = blogModel.getForwardList();
        if(forwardList != null) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();

            for (int i = 0; i < forwardList.size(); i++) {
                final BlogPraiseModel forwardModel =forwardList.get(i);

                ClickableSpan cs = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        mForwardLayout.setTag("1");
                        startBlogCardWithId(0, forwardModel.getUserId());
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(0xFF576b95);
                    }
                };


                if (!TextUtils.isEmpty(forwardModel.getUserName())) {
                    if (ssb.length() > 0) ssb.append("，");
                    int index = ssb.length();
                    ssb.append(forwardModel.getUserName());
                    ssb.setSpan(new ForegroundColorSpan(0xFF576b95), index, index + forwardModel.getUserName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(cs, index, index + forwardModel.getUserName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (i == forwardList.size() - 1) {
                        if (forwardList.size() < blogModel.getForwardCount()) {
                            String moreStr = StringUtil.format(UITools.getLocaleTextResource(R.string.and_n_people), blogModel.getForwardCount()+"");
                            ssb.append(moreStr);
                            ssb.setSpan(new ForegroundColorSpan(0xFF576b95), ssb.length() - moreStr.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        break;
                    }
                }
            }
            mForwardView.setText(ssb);
            mForwardView.setMovementMethod(BGLinkMovementMethod.getInstance());
        }

        mForwardLayout.setVisibility(TextUtils.isEmpty(mForwardView.getText()) ? View.GONE : View.VISIBLE);
        if (mForwardLayout.getVisibility() == View.VISIBLE) {
            mForwardLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (mForwardView.getLineCount() > 1) {
                        mForwardLayout.findViewById(R.id.iv_forward_blog_item_view).setVisibility(View.VISIBLE);
                        mForwardLayout.findViewById(R.id.iv_forward_blog_item_view_centerVertical).setVisibility(View.INVISIBLE);
                    } else {
                        mForwardLayout.findViewById(R.id.iv_forward_blog_item_view).setVisibility(View.INVISIBLE);
                        mForwardLayout.findViewById(R.id.iv_forward_blog_item_view_centerVertical).setVisibility(View.VISIBLE);
                    }

                }
            });
            // Opens the full list with type 1 and the forward count, unless a name span just took
            // the tap.
            OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mForwardLayout.getTag() != null){
                        mForwardLayout.setTag(null);
                        return;
                    }
                    goBlogForwardOrPraiseListFragment(1, blogModel.getForwardCount());
                }
            };
            mForwardView.setOnClickListener(clickListener);
            mForwardLayout.setOnClickListener(clickListener);
        }
        refreshExtendLayout();
    }

    public void refreshComment() {
        initCommentLayout();
    }

    /**
     * Rebuilds at most BLOG_COMMENT_PAGING_SIZE comment rows, each a clickable name header plus
     * parsed content, then adds an "all comments" footer when more exist than are shown.
     */
    protected void initCommentLayout() {
        commentLayout.removeAllViews();


        if (blogModel.getCommentList() != null && blogModel.getCommentList().size() > 0) {
            for (int i = 0; i<blogModel.getCommentList().size() &&i<MicroblogTweetManager.BLOG_COMMENT_PAGING_SIZE; i++) {
                final BlogCommentModel commentModel =blogModel.getCommentList().get(i);

                SpannableStringBuilder ssbName = new SpannableStringBuilder();
                SpannableStringBuilder ssbContent=new SpannableStringBuilder();
                View commentRootView=LayoutInflater.from(getContext()).inflate(R.layout.blog_item_comment_layout,null);
                TextView tvName=(TextView)commentRootView.findViewById(R.id.tv_name_blog_item_comment);
                TextSizeChangeUtil.changeTextSize(tvName);
                BlogTextView tvContent=(BlogTextView)commentRootView.findViewById(R.id.tv_content_blog_item_comment);
                TextSizeChangeUtil.changeTextSize(tvContent);

                if(StringUtil.isNullOrWhiteSpace(commentModel.getUserName()) && !StringUtil.isNullOrWhiteSpace(commentModel.getUserName())){
                        commentModel.setUserName(commentModel.getUserName());
                }

                if (!StringUtil.isNullOrWhiteSpace(commentModel.getUserName())) {
                    ssbName.append(commentModel.getUserName());
                    ClickableSpan cs = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            startBlogCardWithId(0, commentModel.getUserId());
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);//去掉下划线
                            ds.setColor(0xFF576b95);//设置字体蓝色
                        }
                    };

                    ssbName.setSpan(new ForegroundColorSpan(0xFF576b95), 0, commentModel.getUserName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssbName.setSpan(cs, 0, commentModel.getUserName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //传入开始下标与结束下标
                }

                //回复
                if(!TextUtils.isEmpty(commentModel.getRepliedUserName())) {
                    ClickableSpan cs = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            startBlogCardWithId(0, commentModel.getRepliedUserId());
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);//去掉下划线
                            ds.setColor(0xFF576b95);//设置字体蓝色
                        }
                    };
                    // A reply header reads the commenter, the localised reply word, then the
                    // replied user, with both names clickable; for "Ann" replying to "Bo" it
                    // becomes "Ann", the reply word, "Bo", then " : ".
                    ssbName.append(" " + UITools.getLocaleTextResource(R.string.reply_with_two_space)+ " ");
                    int index = ssbName.length();
                    String text = commentModel.getRepliedUserName();
                    ssbName.append(text);
                    int length = text.length();
                    ssbName.setSpan(new ForegroundColorSpan(0xFF576b95), index, index + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssbName.setSpan(cs, index, index + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssbName.append(" : ");
                }else {
                    ssbName.append(" : ");
                }



                // Taps on the name view outside the spans also open the commenter's profile.
                tvName.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startBlogCardWithId(0, commentModel.getUserId());
                    }
                });

                tvName.setText(ssbName);
                tvName.setMovementMethod(BGLinkMovementMethod.getInstance());
                // Each row is added before its content text is set; the content is parsed by
                // BlogTextView so links inside comments are recognised.
                commentLayout.addView(commentRootView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                /** 解析tvContent内容*/
                SpannableStringBuilder parsedContent = tvContent.initSpannableStringBuilder(ssbContent.toString() + commentModel.getContent());

                tvContent.setText(parsedContent );//传入解析后的spannableStringBuilder

                // Tapping a comment's body or row opens the post's detail screen.
                OnClickListener blogDetailListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ModuleApiManager.getMicroblogApi().startBlogDetail(getContext(), blogModel.getBlogId());
                    }
                };
                OnLongClickListener blogDetailOnLongListener = new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ModuleApiManager.getMicroblogApi().startBlogDetail(getContext(), blogModel.getBlogId());
                        return true;
                    }
                };
                tvContent.setOnClickListener(blogDetailListener);
                commentRootView.setOnClickListener(blogDetailListener);
                tvContent.setOnLongClickListener(null);
                commentRootView.setOnLongClickListener(null);
            }
        }
        // Footer shows when the list is shorter than the comment count or longer than the paging
        // size, with the total count in its text; tapping it opens the detail screen.
        if(blogModel.getCommentList() != null && (blogModel.getCommentList().size() < blogModel.getCommentCount() || blogModel.getCommentList().size() > MicroblogTweetManager.BLOG_COMMENT_PAGING_SIZE)){
            TextView tv = new TextView(getContext());
            tv.setTextColor(0xff000000);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            tv.setTextColor(0xff808080);
            TextSizeChangeUtil.changeTextSize(tv);
            String str = StringUtil.format(UITools.getLocaleTextResource(R.string.show_all_comment), blogModel.getCommentCount()+"");
            tv.setText(str);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ModuleApiManager.getMicroblogApi().startBlogDetail(getContext(), blogModel.getBlogId());
                }
            });
            commentLayout.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        commentLayout.setVisibility(commentLayout.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        // Rows are added and removed without new layout params on the parent, so layout and redraw
        // are requested explicitly.
        commentLayout.requestLayout();
        commentLayout.invalidate();
        refreshExtendLayout();
    }


    /**
     * Separators depend on which of praise, forward and comment sections are visible.
     * praiseForwardSplit shows when praise and forward both show, or when either shows with
     * comments; forwardCommentSplit only when all three show. Praise plus comments gives the first
     * split only.
     */
    public void refreshExtendLayout() {
        if(praiseLayout.getVisibility() == View.VISIBLE && mForwardLayout.getVisibility() == View.VISIBLE){
            praiseForwardSplit.setVisibility(View.VISIBLE);
        } else {
            praiseForwardSplit.setVisibility(View.GONE);
        }

        if(praiseForwardSplit.getVisibility() == View.GONE){
            if((praiseLayout.getVisibility() == View.VISIBLE || mForwardLayout.getVisibility() == View.VISIBLE)
                    && commentLayout.getVisibility() == View.VISIBLE)
                praiseForwardSplit.setVisibility(View.VISIBLE);
        }


        if(praiseLayout.getVisibility() == View.VISIBLE && mForwardLayout.getVisibility() == View.VISIBLE && commentLayout.getVisibility() == View.VISIBLE){
            forwardCommentSplit.setVisibility(View.VISIBLE);
        }else{
            forwardCommentSplit.setVisibility(View.GONE);
        }

        // The outer area is judged by the texts and comment row count, not by section visibility;
        // it hides only when all three are empty.
        if (TextUtils.isEmpty(praiseView.getText()) && TextUtils.isEmpty(mForwardView.getText()) && commentLayout.getChildCount() == 0) {
            extendLayout.setVisibility(View.GONE);
        } else {
            extendLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setOnBlogItemListener(OnBlogItemListener l) {
        listener = l;
    }

    /**
     * Never returns null, so callers can invoke callbacks without a check; without a listener set,
     * a fresh empty one is returned each call.
     */
    @Override
    public OnBlogItemListener getOnBlogItemListener() {
        if (listener == null) {
            return new SimpleOnBlogItemListener();
        }
        return listener;
    }

    public boolean isOpenContentView() {
        return mOpenContentView;
    }

    /**
     * Takes effect at the next setModel, when calcCollapseViewLayout reads it.
     */
    public void setOpenContentView(boolean openByDefault) {
        this.mOpenContentView = openByDefault;
    }

    /**
     * Widens a lone image once its bitmap is known; the size limits come from BlogHelper. The
     * fields hold three and 2.25 thumbnail sides, 720 and 540 px with a 240 px IMAGE_SIZE.
     */
    class FitSizeImageLoadingListener extends EmptyImageLoadingListener {
        int maxWidth = IMAGE_SIZE*3;
        int maxHeight = IMAGE_SIZE*9/4;
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Case 1: a bitmap under both limits whose height scaled to the max width stays under
            // the max height is shown at max width. With a 600 px width and 800 px height limit,
            // 300 x 200 becomes 600 x 400. Integer division truncates.
            if(loadedImage != null
                    && loadedImage.getWidth() < BlogHelper.BLOG_IMAGE_MAX_IMAGE_WIDTH
                    && loadedImage.getHeight() < BlogHelper.BLOG_IMAGE_MAX_IMAGE_HEIGHT
                    && loadedImage.getHeight() * BlogHelper.BLOG_IMAGE_MAX_IMAGE_WIDTH/loadedImage.getWidth()
                    <  BlogHelper.BLOG_IMAGE_MAX_IMAGE_HEIGHT){
                ViewGroup.LayoutParams vlp = view.getLayoutParams();
                vlp.width = BlogHelper.BLOG_IMAGE_MAX_IMAGE_WIDTH;
                vlp.height = loadedImage.getHeight()* BlogHelper.BLOG_IMAGE_MAX_IMAGE_WIDTH/loadedImage.getWidth();
                view.setLayoutParams(vlp);
            }else if (loadedImage != null
                    && loadedImage.getWidth() > BlogHelper.BLOG_IMAGE_MAX_IMAGE_WIDTH * 2
                    && loadedImage.getHeight() * 2 * BlogHelper.BLOG_IMAGE_MAX_IMAGE_WIDTH/loadedImage.getWidth()
                    <  BlogHelper.BLOG_IMAGE_MAX_IMAGE_HEIGHT) {
                ViewGroup.LayoutParams vlp = view.getLayoutParams();
                vlp.width = BlogHelper.BLOG_IMAGE_MAX_IMAGE_WIDTH * 2;
                vlp.height = loadedImage.getHeight() * 2 * BlogHelper.BLOG_IMAGE_MAX_IMAGE_WIDTH / loadedImage.getWidth();
                view.setLayoutParams(vlp);
            }
        }
    }



    /**
     * The value is JSON with diskUrl, name and size; bad JSON or a missing key is printed and
     * nothing opens. The group id comes from the bound post.
     */
    protected Method.Action2<BlogTextView, String> onDiskListener = new Method.Action2<BlogTextView, String>() {
        @Override
        public void invoke(BlogTextView blogTextView, String value) {
            try {
                JSONObject jsonObject = new JSONObject(value);
                Intent intent = NormalFragmentActivity.makeIntent(getContext(), DiskFileOpenFragment.class);
                intent.putExtra("url", jsonObject.getString("diskUrl"));
                intent.putExtra("fileName", jsonObject.getString("name"));
                intent.putExtra("size", jsonObject.getLong("size"));
                intent.putExtra("groupId", BlogHelper.getDiskGroupId(blogModel));
                getContext().startActivity(intent);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

        }
    };
    /**
     * Opens the same disk file screen with only the URL and the post's group id.
     */
    protected Method.Action2<BlogTextView, String> onAudioListener = new Method.Action2<BlogTextView, String>() {
        @Override
        public void invoke(BlogTextView blogTextView, String url) {
            Intent intent = NormalFragmentActivity.makeIntent(getContext(), DiskFileOpenFragment.class);
            intent.putExtra("url", url);
            intent.putExtra("groupId", BlogHelper.getDiskGroupId(blogModel));
            getContext().startActivity(intent);
        }
    };
    /**
     * Wired into the body text in setModel and into forwarded resource cards in initResLayout.
     */
    protected Method.Action2<BlogTextView, String> onVideoListener = new Method.Action2<BlogTextView, String>() {
        @Override
        public void invoke(BlogTextView blogTextView, String url) {
            Intent intent = NormalFragmentActivity.makeIntent(getContext(), DiskFileOpenFragment.class);
            intent.putExtra("url", url);
            intent.putExtra("groupId", BlogHelper.getDiskGroupId(blogModel));
            getContext().startActivity(intent);
        }
    };
    /**
     * Callbacks for row actions; onExpandContentView gets 0, 1 or 2 for start, end and repeat of
     * the collapse animation, plus whether the body is expanding.
     */
    public static interface OnBlogItemListener {
        void onPraiseClick();
        void onForwardClick();
        void onCommentClick();
        void onReplyCommentClick(BlogCommentModel model, View commentView);
        void onDeleteClick();
        void onShared();
        void onFavorBlog();
        void onFavorBlog(BlogModelV1 model);
        void onSetEssential();
        void onExpandContentView(int status, boolean expanded);
        void onLabelClick(DBlogLabelModel model);
    }

    /**
     * Every method is empty, so subclasses override only the callbacks they need.
     */
    public static class SimpleOnBlogItemListener implements OnBlogItemListener {

        @Override
        public void onPraiseClick() {

        }

        @Override
        public void onForwardClick() {

        }

        @Override
        public void onCommentClick() {

        }

        @Override
        public void onReplyCommentClick(BlogCommentModel model, View commentView) {

        }

        @Override
        public void onDeleteClick() {

        }
        @Override
        public void onShared() {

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
        public void onExpandContentView(int status, boolean expanded) {

        }

        @Override
        public void onLabelClick(DBlogLabelModel model) {

        }
    }

    /**
     * Replaces any earlier long-click listener on the view with a one-item favourite menu anchored
     * to it. The long press is consumed, and choosing the item favourites this resource.
     */
    protected void createCollectionLongListener(View v, final BlogModelV1 blogModel, final BlogResourceModel blogResourceModel){
        final FloatMenu floatMenu = new FloatMenu(getContext(), v);
        List<MenuItem> itemList = new ArrayList<MenuItem>();
        MenuItem menuItem = new MenuItem();
        menuItem.setItem(UITools.getString(R.string.blog_menu_favorite));
        itemList.add(menuItem);
        floatMenu.items(itemList);

        floatMenu.setOnItemClickListener(new FloatMenu.OnItemClickListener(){
            @Override
            public void onClick(View view, int position) {
                collectionBlogRes(blogModel, blogResourceModel);
            }
        });

        v.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                floatMenu.show();
                return true;
            }
        });
    }

    /**
     * Fills a collection entry with the post author's source fields, then a content type and
     * content per resource type. Each cast relies on getCollectionContent returning the subclass
     * matching the type just set. Other resource types are sent with only the source fields.
     */
    protected void collectionBlogRes(BlogModelV1 blogModel, BlogResourceModel blogResourceModel){
        UnityCollectionModel collectionModel = new UnityCollectionModel();
        collectionModel.setSourceType(CommonStatic.accountTypeToTalkWithType(blogModel.getAccountType()));
        collectionModel.setSourceId(blogModel.getAccountId());
        collectionModel.setSourceName(blogModel.getAccountName());
        switch (blogResourceModel.getResourceType()){
            case BlogResourceModel.MICROBLOG_RESOURCE_TYPE_IMG:
                collectionModel.setContentType(3);
                ImageCollectionContent imageCollectionContent = (ImageCollectionContent)collectionModel.getCollectionContent();
                imageCollectionContent.setDownloadUrl(blogResourceModel.getResourceUrl());
                imageCollectionContent.setSize(FileUtil.resolveFileSize(blogResourceModel.getResourceSize()));
                break;
            case BlogResourceModel.MICROBLOG_RESOURCE_TYPE_VIDEO:
                collectionModel.setContentType(4);
                VideoCollectionContent videoCollectionContent = (VideoCollectionContent)collectionModel.getCollectionContent();
                videoCollectionContent.setThumbnail(blogResourceModel.getResourceThumb());
                videoCollectionContent.setDownloadUrl(blogResourceModel.getResourceUrl());
                videoCollectionContent.setSize(FileUtil.resolveFileSize(blogResourceModel.getResourceSize()));
                break;
            case BlogResourceModel.MICROBLOG_RESOURCE_TYPE_FILE:
                collectionModel.setContentType(6);
                FileCollectionContent fileCollectionContent = (FileCollectionContent)collectionModel.getCollectionContent();
                fileCollectionContent.setDownloadUrl(blogResourceModel.getResourceUrl());
                fileCollectionContent.setFileName(blogResourceModel.getResourceDescription());
                fileCollectionContent.setSize(FileUtil.resolveFileSize(blogResourceModel.getResourceSize()));
                break;
            case BlogResourceModel.MICROBLOG_RESOURCE_TYPE_URL:
                collectionModel.setContentType(5);
                HrefCollectionContent hrefCollectionContent= (HrefCollectionContent)collectionModel.getCollectionContent();
                hrefCollectionContent.setUrl(blogResourceModel.getResourceUrl());
                hrefCollectionContent.setBrief(blogResourceModel.getResourceDescription());
                break;
            default:
                break;
        }
        if(collectionModel != null){
            UamApiService.addUnityCollection(collectionModel);
        }
    }

    /**
     * Sets both the combined and the comment count to the event's value and marks comments for
     * rebuild; nothing redraws until UpdateAllDataCheck.
     */
    @Subscribe
    public void updateCommentAndReplyCount(UpdateCommentAndReplyCountModel commentAndReplyCountModel){
        if(commentAndReplyCountModel==null)
        {
            return;
        }
        String blogId=commentAndReplyCountModel.getBlogId();
        if(blogModel==null||TextUtils.isEmpty(blogId)||!blogId.equals(blogModel.getBlogId()))
        {
            return;
        }
        blogModel.setCommentAndReplyCount(commentAndReplyCountModel.getCommentAndReplyCount());
        blogModel.setCommentCount(commentAndReplyCountModel.getCommentAndReplyCount());
        refreshCommentLayout=true;
    }
    /**
     * Removes the matching reply from the loaded list and lowers the comment count by one, then
     * marks comments for rebuild.
     */
    @Subscribe
    public void  updateDeleteReplyModel(UpdateDeleteReplyModel updateDeleteReplyModel){
        if(updateDeleteReplyModel==null||updateDeleteReplyModel.getBlogId()==null||updateDeleteReplyModel.getCommentId()==null||!updateDeleteReplyModel.getBlogId().equals(blogModel.getBlogId()))
        {
            return;
        }
        List<BlogCommentModel> blogCommentModels=blogModel.getCommentList();
        if(blogCommentModels==null||blogCommentModels.isEmpty()){
            return;
        }
        for(int i=0;i<blogCommentModels.size();i++){
            BlogCommentModel commentModel=blogCommentModels.get(i);
            if(commentModel.getCommentId().equals(updateDeleteReplyModel.getCommentId())){
                blogCommentModels.remove(commentModel);
            }
        }
        blogModel.setCommentCount(blogModel.getCommentCount()-1);
        refreshCommentLayout=true;
    }
    /**
     * Removes the comment and every loaded entry whose source comment id is that comment,
     * collecting them first so the loop is undisturbed. The count drops by the reply count plus
     * one: 10 with three replies becomes 6.
     */
    @Subscribe
    public void updateDeleteCommentModel(UpdateDeleteCommentModel updateDeleteCommentModel)
    {
        if(updateDeleteCommentModel==null||updateDeleteCommentModel.getBlogId()==null||updateDeleteCommentModel.getCommentId()==null||!updateDeleteCommentModel.getBlogId().equals(blogModel.getBlogId()))
        {
            return;
        }
        List<BlogCommentModel> blogCommentModels=blogModel.getCommentList();
        if(blogCommentModels==null||blogCommentModels.isEmpty()){
            return;
        }
        List<BlogCommentModel> willRemoveModels=new ArrayList<BlogCommentModel>();
        for (int i = 0; i < blogCommentModels.size(); i++) {
            BlogCommentModel commentModel=blogCommentModels.get(i);
            if(commentModel.getCommentId()!=null&&commentModel.getCommentId().equals(updateDeleteCommentModel.getCommentId())||(commentModel.getSrcCommentId()!=null&&commentModel.getSrcCommentId().equals(updateDeleteCommentModel.getCommentId())))
            {
                willRemoveModels.add(commentModel);
            }
        }
        blogCommentModels.removeAll(willRemoveModels);
        blogModel.setCommentCount(blogModel.getCommentCount()-updateDeleteCommentModel.getReplyCount()-1);
        refreshCommentLayout=true;
    }
    /**
     * Appends the new reply to the loaded comments and marks the section for rebuild.
     */
    @Subscribe
    public void updateAddReplyModel(UpdateAddReplyModel updateAddReplyModel)
    {
        if(updateAddReplyModel==null||updateAddReplyModel.getBlogId()==null||updateAddReplyModel.getBlogCommentModel()==null||!updateAddReplyModel.getBlogId().equals(blogModel.getBlogId()))
        {
            return;
        }
        List<BlogCommentModel> blogCommentModels=blogModel.getCommentList();
        if(blogCommentModels==null)
        {
            blogCommentModels=new ArrayList<BlogCommentModel>();
        }
        blogCommentModels.add(updateAddReplyModel.getBlogCommentModel());
        refreshCommentLayout=true;
    }
    /**
     * Appends the new comment to the loaded comments and marks the section for rebuild.
     */
    @Subscribe
    public void updateAddCommentModel(UpdateAddCommentModel updateAddCommentModel){
        if(updateAddCommentModel==null||updateAddCommentModel.getBlogId()==null||updateAddCommentModel.getBlogCommentModel()==null||!updateAddCommentModel.getBlogId().equals(blogModel.getBlogId()))
        {
            return;
        }
        List<BlogCommentModel> blogCommentModels=blogModel.getCommentList();
        if(blogCommentModels==null)
        {
            blogCommentModels=new ArrayList<BlogCommentModel>();
        }
        blogCommentModels.add(updateAddCommentModel.getBlogCommentModel());
        refreshCommentLayout=true;
    }
    /**
     * Carries praise and forward state for one blog; the handler below applies only the praise
     * fields.
     */
    public static class UpdateTagPraiseForwardModel{
        String blogId;

        public UpdateTagPraiseForwardModel(String blogId) {
            this.blogId=blogId;
        }

        public void setBlogId(String blogId) {
            this.blogId = blogId;
        }

        public void setPraise(boolean praise) {
            isPraise = praise;
        }

        public void setPraiseCount(int praiseCount) {
            this.praiseCount = praiseCount;
        }

        public void setForwardCount(int forwardCount) {
            this.forwardCount = forwardCount;
        }

        public void setPraiseModels(List<BlogPraiseModel> praiseModels) {
            this.praiseModels = praiseModels;
        }

        public void setForwardModels(List<BlogPraiseModel> forwardModels) {
            this.forwardModels = forwardModels;
        }

        boolean isPraise;
        int praiseCount;
        int forwardCount;
        List<BlogPraiseModel> praiseModels;
        List<BlogPraiseModel> forwardModels;
        public String getBlogId() {
            return blogId;
        }

        public boolean isPraise() {
            return isPraise;
        }

        public int getPraiseCount() {
            return praiseCount;
        }

        public int getForwardCount() {
            return forwardCount;
        }

        public List<BlogPraiseModel> getPraiseModels() {
            return praiseModels;
        }

        public List<BlogPraiseModel> getForwardModels() {
            return forwardModels;
        }
    }
    /**
     * Replaces the praise flag, count and list with the event's values and marks praise for
     * rebuild on the next UpdateAllDataCheck.
     */
    @Subscribe
    public void updateTagPraiseForward(UpdateTagPraiseForwardModel updateTagPraiseForward)
    {
        if(updateTagPraiseForward==null||updateTagPraiseForward.getBlogId()==null||!updateTagPraiseForward.getBlogId().equals(blogModel.getBlogId()))
        {
            return;
        }
        blogModel.setPraise(updateTagPraiseForward.isPraise);
        blogModel.setPraiseCount(updateTagPraiseForward.getPraiseCount());
        blogModel.setPraiseList(updateTagPraiseForward.getPraiseModels());
        refreshPraise=true;
    }
    /**
     * Dirty flags set by the event handlers above and read by updateAllDataCheck.
     */
    private boolean refreshCommentLayout =false;
    private boolean refreshPraise =false;
    /**
     * Event asking rows for this blog id to apply the rebuilds marked by earlier events.
     */
    public static class UpdateAllDataCheck{
        String blogId;
        public UpdateAllDataCheck(String blogId)
        {
            this.blogId=blogId;
        }

        public String getBlogId() {
            return blogId;
        }

        public void setBlogId(String blogId) {
            this.blogId = blogId;
        }
    }
    /**
     * Rebuilds tags, then praise, then comments, each only if flagged; the rest of the row is left
     * as it is.
     */
    @Subscribe
    public void updateAllDataCheck(UpdateAllDataCheck updateAllDataCheck){
        if(updateAllDataCheck==null||updateAllDataCheck.getBlogId()==null||!updateAllDataCheck.getBlogId().equals(blogModel.getBlogId()))
        {
            return;
        }
        if(refreshTagCloudView){
            initTagCloudView();
        }
        if(refreshPraise){
            refreshPraise();
        }
        if(refreshCommentLayout){
            refreshComment();
        }
    }



    /**
     * Immutable pair of blog id and the new combined comment-and-reply count.
     */
    public static class UpdateCommentAndReplyCountModel{
        String blogId;
        int commentAndReplyCount;

        public UpdateCommentAndReplyCountModel(String blogId, int commentAndReplyCount) {
            this.blogId = blogId;
            this.commentAndReplyCount = commentAndReplyCount;
        }

        public String getBlogId() {
            return blogId;
        }

        public int getCommentAndReplyCount() {
            return commentAndReplyCount;
        }
    }
    /**
     * The constructor takes the comment id first and the blog id second.
     */
    public static class UpdateDeleteReplyModel{
        String commentId;
        String blogId;

        public UpdateDeleteReplyModel(String commentId, String blogId) {
            this.commentId = commentId;
            this.blogId = blogId;
        }

        public String getCommentId() {
            return commentId;
        }

        public String getBlogId() {
            return blogId;
        }
    }
    /**
     * replyCount is how many replies vanish with the comment; the handler subtracts it plus one.
     */
    public static class UpdateDeleteCommentModel{
        String commentId;
        String blogId;
        int replyCount;

        public UpdateDeleteCommentModel(String commentId, String blogId, int replyCount) {
            this.commentId = commentId;
            this.blogId = blogId;
            this.replyCount = replyCount;
        }

        public String getCommentId() {
            return commentId;
        }

        public String getBlogId() {
            return blogId;
        }

        public int getReplyCount() {
            return replyCount;
        }
    }
    /**
     * When commentReplyInfo is given, the constructor copies its replied user name and id into
     * blogCommentModel, changing the passed object, which must then be non-null.
     */
    public static class UpdateAddReplyModel{
        String blogId;
        BlogCommentModel blogCommentModel;

        public UpdateAddReplyModel(String blogId, BlogCommentModel blogCommentModel,BlogCommentModel commentReplyInfo) {
            this.blogId = blogId;
            this.blogCommentModel = blogCommentModel;
            if(commentReplyInfo!=null)
            {
                this.blogCommentModel.setRepliedUserName(commentReplyInfo.getRepliedUserName());
                this.blogCommentModel.setRepliedUserId(commentReplyInfo.getRepliedUserId());
            }
        }

        public String getBlogId() {
            return blogId;
        }

        public BlogCommentModel getBlogCommentModel() {
            return blogCommentModel;
        }
    }
    /**
     * Blog id and the comment to append to that blog's loaded list.
     */
    public static class UpdateAddCommentModel{
        String blogId;
        BlogCommentModel blogCommentModel;

        public UpdateAddCommentModel(String blogId, BlogCommentModel blogCommentModel) {
            this.blogId = blogId;
            this.blogCommentModel = blogCommentModel;
        }

        public String getBlogId() {
            return blogId;
        }

        public BlogCommentModel getBlogCommentModel() {
            return blogCommentModel;
        }
    }

    /**
     * Stores the new scope in the post's blog info. The label shows only when the event's account
     * id is the viewer and the scope is not public; its text is the event's name, not
     * getDisplayName2.
     */
    @Subscribe
    public void updateVisible(UpdateVisible updateVisible){
        if(updateVisible==null||updateVisible.getBlogId()==null||!updateVisible.getBlogId().equals(blogModel.getBlogId()))
        {
            return;
        }
        int scopes=updateVisible.getScopes();
        blogModel.getBlogInfo().setBlogScopeType(scopes);
        if(updateVisible.getAccountId() != null
                && updateVisible.getAccountId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())){
            if(scopes == BlogModelV1.BLOG_SCOPE_TYPE_PUBLIC){
                if(visibleRangeView!=null)
                    visibleRangeView.setVisibility(View.GONE);
            }else{
                visibleRangeView.setVisibility(View.VISIBLE);
                initVisibleRangeView(blogModel);
                visibleRangeView.setText(updateVisible.getName());
            }
        }else {
            visibleRangeView.setVisibility(View.GONE);
        }
    }
    /**
     * Mutable event carrying the new scope, its display name and the account whose post changed.
     */
    public static class UpdateVisible{
        String blogId;
        int scopes;
        String name;
        String accountId;

        public UpdateVisible(String blogId, int scopes, String name, String accountId) {
            this.blogId = blogId;
            this.scopes = scopes;
            this.name = name;
            this.accountId = accountId;
        }

        public String getBlogId() {
            return blogId;
        }

        public void setBlogId(String blogId) {
            this.blogId = blogId;
        }

        public int getScopes() {
            return scopes;
        }

        public void setScopes(int scopes) {
            this.scopes = scopes;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAccountId() {
            return accountId;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }
    }
}
