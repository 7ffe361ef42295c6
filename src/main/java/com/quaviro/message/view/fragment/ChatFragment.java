package com.quaviro.message.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.message.view.ChatGridMenu;
import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.message.view.ChatVoicePromptLayout;
import com.quaviro.message.view.ChatVoiceRecorderView;
import com.quaviro.message.view.viewholder.NewDiskShareMessageViewHolder;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.LocationShare.SingleLocationShareService;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.activity.VideoSelectorActivity;
import com.quaviro.sled.analytic.Event;
import com.quaviro.sled.analytic.EventLogHelper;
import com.quaviro.sled.animate.AnimationUtil;
import com.quaviro.sled.apns.APNSMessageProcessor;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.empty.listener.EmptyAnimatorListener;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.fragment.MessageCenterFragment;
import com.quaviro.sled.fragment.PhotographFragment;
import com.quaviro.sled.fragment.UnityCollectionFragment;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DChatConversationTagModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMessageModel_Table;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.LinkExtendModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.NewAccountMenuModel;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.model.TopMessageModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.collection.DiskCollectionContent;
import com.quaviro.sled.model.collection.FileCollectionContent;
import com.quaviro.sled.model.collection.HrefCollectionContent;
import com.quaviro.sled.model.collection.ImageCollectionContent;
import com.quaviro.sled.model.collection.VideoCollectionContent;
import com.quaviro.sled.model.message.Common1MessageContent;
import com.quaviro.sled.model.message.FileMessageContent;
import com.quaviro.sled.model.message.FileStorageMessageContent;
import com.quaviro.sled.model.message.ImageMessageContent;
import com.quaviro.sled.model.message.LocationMessageContent;
import com.quaviro.sled.model.message.MessageContent;
import com.quaviro.sled.model.message.NewDiskShareMessageContent;
import com.quaviro.sled.model.message.RemoteVideoMessageContent;
import com.quaviro.sled.model.message.ShareMessageContent;
import com.quaviro.sled.model.message.TextMessageContent;
import com.quaviro.sled.model.message.VideoMessageContent;
import com.quaviro.sled.model.message.VoiceMessageContent;
import com.quaviro.sled.module.ContactSelectorSimpleExtraView;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.msgctr.MessageHelper;
import com.quaviro.sled.plugin.ChatRtcPlugin;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.ui.ChatAccountMenuView;
import com.quaviro.sled.ui.ChatEditText;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.AtSpan;
import com.quaviro.sled.util.AutoAnswerManager;
import com.quaviro.sled.util.CommonEventBus;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.PermissionDetector;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.VerticalSpan;
import com.quaviro.sled.utils.ChatActionTipSharedPref;
import com.quaviro.sled.utils.ChatVoicePlayer;
import com.quaviro.sled.view.AbstractTopMessagesView;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.BGWatermarkView;
import com.quaviro.sled.view.ChatMenuItemView;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.CommonDialog2;
import com.quaviro.sled.view.CommonPopupWindow;
import com.quaviro.sled.view.DurationToast;
import com.quaviro.sled.view.ExpressionsLayout;
import com.quaviro.sled.view.KeyboardListenFrameLayout;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.TopMessagesView;
import com.quaviro.sled.view.TopMessagesView2;
import com.quaviro.sled.view.ViewUtil;
import com.google.common.eventbus.Subscribe;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.qihoo360.replugin.RePlugin;
import com.raizlabs.android.dbflow.sql.language.Where;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.landatro.library.statusbar.StatusBarHelper;

import org.apaches.commons.lang.ArrayUtils;
import org.json.JSONObject;

/**
 * Registers itself as the ChatRecycleView listener in initListeners. The list then calls back into
 * methods here such as loadComplete, onChangedSelectMode, showFullTxt, onReceiveMessages,
 * onBelowNewMsg, onAvatarLongClick, onScrolled, onVoicePlayStart and onReplyMsgClick.
 */
public class ChatFragment extends CMBaseFragment implements ChatRecycleView.ChatRecycleListener{

    /**
     * Identifier of the conversation partner (a user, group, organization or account id), read
     * from the "talkWithId" intent extra. It keys the draft, the unread counts, the receivers'
     * filters and the outgoing messages. It must be present, because onViewCreated calls equals on
     * it.
     */
    protected String talkWithId;
    /**
     * Display name of the partner. For groups it falls back to the local group record when the
     * extra is empty, and setTalkWithName keeps the header and the list in step when
     * groupChangedReceiver reports a rename.
     */
    protected String talkWithName;
    /**
     * Company code passed to each created message. initWhileUser replaces it with the loaded
     * user's ECode, and the call methods check it with LoginInfo.isSameCompany before starting a
     * private call.
     */
    protected String talkWithCompany;
    /**
     * One of the BaseMessageModel.TALK_WITH_TYPE_* values, defaulting to private when the extra is
     * absent. It picks the init branch, the grid menu items, the card screen, the @ picker, the
     * call flows and the branch taken in checkCanChat.
     */
    protected int talkWithType;

    /**
     * Bracketed localized label, built once when the instance is created and so in the locale
     * current at that moment. The read-receipt grid item puts it at the start of the input, and
     * onTextSendClick strips it off again and flags the message as needing a read receipt.
     */
    protected String recReceiptMessagePrefix = "[" + UITools.getLocaleTextResource(R.string.rec_receipt_message) + "]";
    /**
     * Counterpart of recReceiptMessagePrefix for the delete-after-read grid item. Text that starts
     * with it is sent with the delete-after-read flag and without the prefix.
     */
    protected String deleteAfterReadMessagePrefix = "[" + UITools.getLocaleTextResource(R.string.delete_after_read_message) + "]";

    /**
     * Root of the inflated layout. Its hasKeyboard state lets actionAfterHideSoftInput wait for
     * the soft keyboard to close before opening a bottom panel.
     */
    protected KeyboardListenFrameLayout rootView;

    /**
     * Pull-to-refresh wrapper. It is styled in initViews and handed to chatRecycleView.init
     * together with the conversation identity.
     */
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected View backView;
    protected TextView headBarTitleView;
    protected View icNoDisturbingView;
    protected ImageView chatCardView;

    /**
     * Badge with the unread total of all other conversations, filled by setUnreadCount. Its layout
     * is hidden for the whole screen when the showUnreadCount extra is false.
     */
    protected TextView unreadCountView;
    /**
     * Header action button. initWhileGroup shows it only for groups whose record has action params
     * (and only while the unread badge is enabled); its click passes those params to the discovery
     * API.
     */
    protected View chatActionView;
    protected View unreadCountLayout;

    /**
     * Whole bottom area with the input bar or account menu. It is hidden in select mode and, for
     * accounts that neither allow replies nor have a menu, for the life of the screen.
     */
    protected View chatBottomBarLayout;
    /**
     * Text input. Its text may carry ChatAtSpan spans for @ targets and a VerticalSpan drawn over
     * a read-receipt or delete-after-read prefix; both sending and the draft code read these
     * spans.
     */
    protected ChatEditText chatEditText;
    /**
     * The send button and the grid-menu button swap visibility in afterTextChanged: the send
     * button shows exactly when the trimmed text is non-empty.
     */
    protected View chatBtnSendView;
    /**
     * Switches between text and voice input. It shows a keyboard image while the recorder is
     * visible and a voice image otherwise.
     */
    protected ImageView chatBtnToggleVoiceToggle;
    protected View chatBtnToggleGridMenuView;
    protected View chatBtnToggleFaceView;
    protected View chatBtnToggleButtonMenuView;
    /**
     * Container of the grid menu and the expressions panel. It is VISIBLE while one of them is
     * open, and onBackPressedIntercept checks it so back closes the panel before anything else.
     */
    protected View chatToggleLayout;
    protected ImageView customChatBgView;   //自定义背景

    /**
     * Dot and text for the per-conversation action tip stored in ChatActionTipSharedPref.
     * setActionTipFirst shows only the dot; a change broadcast for this conversation then switches
     * to showing the text.
     */
    protected View chatActionTipDotView;
    protected TextView chatActionTipTextView;

    /**
     * Grid of attachment actions filled in initGridMenu. Each item carries checkCanChatFunc, so a
     * refused chat is reported before the item's action.
     */
    protected ChatGridMenu chatGridMenu;
    protected ExpressionsLayout chatExpressionsLayout;

    /**
     * Overlay that shows voice recording begin, level, cancel and error states.
     * chatVoiceRecorderListener and micRealTimeListener drive it.
     */
    protected ChatVoicePromptLayout chatVoicePromptLayout;

    /**
     * Message list. It loads, selects, deletes and scrolls messages and reports back through the
     * ChatRecycleListener methods of this class.
     */
    protected ChatRecycleView chatRecycleView;

    /**
     * While shown, its tag holds lastReadTime as a Long. loadComplete hides it once an older page
     * reaches that time or the local data ends.
     */
    protected TextView newUnreadCountView;  //未读消息
    /**
     * While shown, its tag holds firstAtTime. loadComplete hides it by the same rule as
     * newUnreadCountView.
     */
    protected TextView newAtMeView;         //@我

    /**
     * Button menu of an account conversation. initButtonMenu shows it in place of the input bar
     * when the account has a menu.
     */
    protected ChatAccountMenuView accountMenuView;

    /**
     * Pinned-message strip. initWhileUser or initTopMessageView creates it, and it stays null
     * before that or for file transfer. For that reason bulletinReceiver, onResume and onPause
     * check it for null.
     */
    protected AbstractTopMessagesView topMessagesView;
    protected ViewGroup topMessagesLayout;

    protected View chatInputBarLayout;
    /**
     * Hold-to-talk recorder. It takes the place of chatEditText while voice mode is on.
     */
    protected ChatVoiceRecorderView chatVoiceRecorderView;

    /**
     * Set to true around edits made by this class so the TextWatcher ignores them. Without it,
     * inserting the closing quote would be seen as a typed quote and insert yet another one, and a
     * restored draft would be examined as if typed.
     */
    protected boolean skipTextChanged;

    /**
     * Bottom bar with the delete and forward actions. onChangedSelectMode shows it in select mode.
     */
    protected View moreLayout;
    protected View deleteSelectedView;
    protected View forwardSelectedView;

    /**
     * Overlay that shows a message's full text. showFullTxt animates it out of the tapped view,
     * and a tap on it animates it back and hides it.
     */
    protected View chatTxtFullScreenLayout;
    protected TextView chatTxtFullScreenView;
    /**
     * Animator now running on the overlay. It is kept so that a new opening or closing can cancel
     * it before starting.
     */
    protected ViewPropertyAnimator txtFullScreenAnimator;

    /**
     * Reply bar with a brief of the quoted message and a cancel button.
     */
    protected View msgReplyLayout;
    protected TextView msgReplyBriefView;
    protected View msgReplyCancelView;

    /**
     * Message being replied to. It is set while the reply bar is shown, its id goes onto the next
     * text message, and closeReplyLayout clears it.
     */
    protected DMessageModel replyMsg;
    /**
     * Watermark drawn over the message list. It is made visible when
     * SystemConfigModel.isShowChatWatermark is true.
     */
    protected BGWatermarkView watermarkView;

    /**
     * True when talkWithId equals the logged-in user's id. Such a conversation gets the
     * file-transfer title, no card icon, no per-type init and fewer grid items.
     */
    protected boolean isFileTransfer;

    /**
     * Partner records loaded from the local database by precheck. Each stays null until a record
     * exists, which is why the init methods sync in the background and then re-enter.
     */
    protected  DUserModel targetUser;
    /**
     * Time in ms of the last precheck that did its work. precheck returns early within 3000 ms of
     * it.
     */
    protected long lastCheckTime;
    /**
     * Send-time cutoff in ms, computed in loadComplete. Visible messages sent after it count as
     * new for the jump button.
     */
    protected long lastReadTime;
    /**
     * Send time in ms of the first @ tag of this conversation. 0 means there is no @ jump to
     * offer.
     */
    protected long firstAtTime;

    /**
     * Groups overwrite it from isEnableFaceMsg. When it is false, onTextSendClick rejects text
     * that is only expressions once @ spans are removed.
     */
    protected boolean isEnablePureExpression = true;   //是否允许发送纯表情消息
    protected DGroupModel targetGroup;
    protected DOrganizationModel targetOrganization;
    protected DAccountModel targetAccount;
    /**
     * From the showUnreadCount extra. False hides the unread badge and the group action button,
     * and setUnreadCount then returns at once.
     */
    protected boolean isShowUnreadCount = true;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No parent is passed, so the inflater does not apply the root element's layout parameters
        // against a container.
        rootView = (KeyboardListenFrameLayout) inflater.inflate(R.layout.chat_fragment,null);
        CommonEventBus.getInstance().registerEventBus(this);
        return rootView;
    }

    /**
     * Binds the view fields. It must run before initListeners and onViewCreated, which use these
     * fields without null checks.
     */
    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        unreadCountLayout = findViewById(R.id.unread_count_layout);
        unreadCountView = (TextView) findViewById(R.id.unread_count_view);
        chatActionView = findViewById(R.id.chat_action_view);
        chatActionTipDotView = findViewById(R.id.chat_action_tip_dot_view);
        chatActionTipTextView = (TextView) findViewById(R.id.chat_action_tip_text_view);
        chatCardView = (ImageView) findViewById(R.id.chat_card_view);
        moreCancelView = findViewById(R.id.more_cancel_view);
        headBarTitleView = (TextView) findViewById(R.id.head_bar_title_view);
        icNoDisturbingView = findViewById(R.id.ic_no_disturbing_view);

        topMessagesLayout = (ViewGroup) findViewById(R.id.top_messages_layout);
        watermarkView = (BGWatermarkView) findViewById(R.id.watermark_view);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        ViewUtil.initSwipeRefreshLayoutStyle(swipeRefreshLayout);
        chatRecycleView = (ChatRecycleView) findViewById(R.id.chat_recycler_view);
        newUnreadCountView = (TextView) findViewById(R.id.new_unread_count_view);
        newAtMeView = (TextView) findViewById(R.id.new_at_me_view);
        communicationModeTipLayout = findViewById(R.id.communication_mode_tip_layout);

        belowNewMsgView = findViewById(R.id.below_new_msg_view);
        chatVoicePromptLayout = (ChatVoicePromptLayout) findViewById(R.id.chat_voice_prompt_layout);
        chatBottomBarLayout = findViewById(R.id.chat_bottom_bar_layout);
        accountMenuView = (ChatAccountMenuView) findViewById(R.id.account_menu_view);
        chatInputBarLayout = findViewById(R.id.chat_input_bar_layout);
        chatBtnToggleButtonMenuView = findViewById(R.id.chat_btn_toggle_button_menu_view);
        chatBtnToggleVoiceToggle = (ImageView) findViewById(R.id.chat_btn_toggle_voice_view);
        chatVoiceRecorderView = (ChatVoiceRecorderView) findViewById(R.id.chat_voice_recorder_view);
        chatEditText = (ChatEditText) findViewById(R.id.chat_edit_text);
        chatBtnToggleFaceView = findViewById(R.id.chat_btn_toggle_face_view);
        chatBtnSendView = findViewById(R.id.chat_btn_send_view);
        chatBtnToggleGridMenuView = findViewById(R.id.chat_btn_toggle_grid_menu_view);
        chatToggleLayout = findViewById(R.id.chat_toggle_layout);
        chatGridMenu = (ChatGridMenu) findViewById(R.id.chat_grid_menu);
        chatExpressionsLayout = (ExpressionsLayout) findViewById(R.id.chat_expressions_layout);

        moreLayout = findViewById(R.id.more_layout);
        deleteSelectedView = findViewById(R.id.delete_selected_view);
        forwardSelectedView = findViewById(R.id.forward_selected_view);

        chatTxtFullScreenLayout = findViewById(R.id.chat_txt_full_screen_layout);
        chatTxtFullScreenView = (TextView) findViewById(R.id.chat_txt_full_screen_view);

        msgReplyLayout = findViewById(R.id.msg_reply_layout);
        msgReplyBriefView = (TextView) findViewById(R.id.msg_reply_brief_view);
        msgReplyCancelView = findViewById(R.id.msg_reply_cancel_view);

        // INVISIBLE keeps their layout space. loadComplete decides later whether to show them.
        newUnreadCountView.setVisibility(View.INVISIBLE);
        newAtMeView.setVisibility(View.INVISIBLE);
        // Colour comes from the compile-time ATColor table.
        unreadCountView.setTextColor(ATCompileUtil.ATColor.COMMON_BG);

        customChatBgView = (ImageView) findViewById(R.id.chat_bg_chat_fragment);
        // The account menu and its toggle start hidden. initButtonMenu turns them on only for an
        // account that has a menu.
        accountMenuView.setVisibility(View.GONE);
        chatBtnToggleButtonMenuView.setVisibility(View.GONE);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // Leaving goes through the location share service, which may ask for confirmation. finish
        // runs only when the callback reports true; back press uses the same path.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleLocationShareService.getInstance().tryRemindWhenCloseChatActivity(getBaseActivity(), new Method.Action1<Boolean>() {
                    @Override
                    public void invoke(Boolean confirmed) {
                        if(confirmed)
                            finish();
                    }
                });
            }
        });
        chatActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Cancel button of select mode. onBackPressedIntercept clicks it programmatically while it
        // is visible.
        moreCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatRecycleView.setSelectMode(false);
            }
        });
        // Works as a toggle. An open expressions panel closes the whole panel area; otherwise the
        // keyboard is hidden first and then the panel opens.
        chatBtnToggleFaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chatExpressionsLayout.getVisibility() == View.VISIBLE)
                    hideToggleLayout();
                else
                    showExpressionsLayout();
            }
        });
        // Same toggle for the grid menu. Both panels share chatToggleLayout, so opening one makes
        // the other INVISIBLE.
        chatBtnToggleGridMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chatGridMenu.getVisibility() == View.VISIBLE)
                    hideToggleLayout();
                else
                    showChatGridMenu();
            }
        });
        // Tapping an expression inserts it into chatEditText.
        chatExpressionsLayout.setOnFaceClickListener(new ExpressionsLayout.EditTextFaceClickListener(chatEditText));
        // Any drag over the list closes the bottom panel. Returning false lets the list still
        // handle the event and scroll.
        chatRecycleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_MOVE){
                    hideToggleLayout();
                }
                return false;
            }
        });
        watermarkView.attachRecyclerView(chatRecycleView);

        chatRecycleView.setListener(ChatFragment.this);
        // Handles typing. A lone "@" in a group or organization opens a member picker, a typed
        // opening double quote gets its closing quote, and afterTextChanged swaps the send and
        // grid buttons.
        chatEditText.addTextChangedListener(new TextWatcher() {
            // Id put on the span when the picker returns its "all" row. It reaches the message's
            // atUserIds like any user id.
            static final String AT_ALL_ID = "ALL";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Programmatic edits (draft restore, span insertion, quote pairing) set
                // skipTextChanged and are skipped here.
                if(skipTextChanged)
                    return;
                // The inserted run of this change. Typing "@" after "hi" gives start 2, count 1
                // and "@". A deletion has count 0, gives an empty string and returns below.
                // Pasting "a@" gives "a@", which does not open the picker.
                String changedText = s.toString().substring(start, start + count);
                if(TextUtils.isEmpty(changedText))
                    return;

                if("@".equals(changedText)){
                    // Group: the picker lists this group's members, plus an extra "all" row built
                    // by getExtraView. Private, account and other types get no picker.
                    if(talkWithType == BaseMessageModel.TALK_WITH_TYPE_GROUP){
                        BaseActivity activity = getBaseActivity();
                        IContactApi contactApi = ModuleApiManager.getContactApi();
                        IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                        paramContext.setTitle(UITools.getLocaleTextResource(R.string.choose_at_object));
                        Intent intent = contactApi.makeContactGroupUserSingleSelectorIntent(
                                activity,
                                talkWithId,
                                paramContext,
                                new IContactApi.OnSingleSelectedListener() {
                                    @Override
                                    public View getExtraView(BaseActivity activity) {
                                        ContactSelectorSimpleExtraView view = new ContactSelectorSimpleExtraView(activity);
                                        view.setDatas(activity, new int[] { R.drawable.contact_ic_all_users},
                                                new String[] { CommonStatic.getChatAtAll() },
                                                new String[] { CommonStatic.getChatAtAll() });
                                        return view;
                                    }
                                }
                        );
                        // Runs when the picker returns. Objects.requireNonNull makes a missing
                        // activity fail at once instead of inside the result action.
                        activity.startActivityForResult(intent,Objects.requireNonNull(activity).new ActivityResultAction() {
                            @Override
                            public void run(Integer requestCode, Integer resultCode, Intent data) {
                                if (resultCode == Activity.RESULT_OK) {
                                    // A simulated delete key removes the character before the
                                    // cursor. That character is the "@" just typed, and the span
                                    // inserted next brings its own "@".
                                    KeyEvent k_del = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                                    chatEditText.onKeyDown(KeyEvent.KEYCODE_DEL,k_del);
                                    // A non-empty "extra" means the "all" row was chosen, so the
                                    // span gets AT_ALL_ID and the picked text. Otherwise the
                                    // picked user's id and name are used.
                                    String alltext = data.getStringExtra("extra");
                                    if(!TextUtils.isEmpty(alltext)){
                                        insertAtSpan(AT_ALL_ID,alltext);
                                        return;
                                    }
                                    String userId = data.getStringExtra("id");
                                    String userName = data.getStringExtra("name");
                                    // The flag brackets the insertion so the watcher does not
                                    // examine the inserted span text.
                                    skipTextChanged = true;
                                    insertAtSpan(userId,userName);
                                    skipTextChanged = false;
                                }
                            }
                        });
                    }else if(talkWithType == BaseMessageModel.TALK_WITH_TYPE_ORG){
                        // Organization: same flow as the group branch, with the organization
                        // member picker.
                        BaseActivity activity = getBaseActivity();
                        IContactApi contactApi = ModuleApiManager.getContactApi();
                        IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                        paramContext.setTitle(UITools.getLocaleTextResource(R.string.choose_at_object));
                        Intent intent = contactApi.makeContactOrganUserSingleSelectorIntent(
                                activity,
                                talkWithId,
                                paramContext,
                                new IContactApi.OnSingleSelectedListener() {
                                    @Override
                                    public View getExtraView(BaseActivity activity) {
                                        ContactSelectorSimpleExtraView view = new ContactSelectorSimpleExtraView(activity);
                                        view.setDatas(activity, new int[] { R.drawable.contact_ic_all_users},
                                                new String[] { CommonStatic.getChatAtAll() },
                                                new String[] { CommonStatic.getChatAtAll() });
                                        return view;
                                    }
                                }
                        );
                        activity.startActivityForResult(intent,Objects.requireNonNull(activity).new ActivityResultAction() {
                            @Override
                            public void run(Integer requestCode, Integer resultCode, Intent data) {
                                if (resultCode == Activity.RESULT_OK) {
                                    KeyEvent k_del = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                                    chatEditText.onKeyDown(KeyEvent.KEYCODE_DEL,k_del);
                                    String alltext = data.getStringExtra("extra");
                                    if(!TextUtils.isEmpty(alltext)){
                                        insertAtSpan(AT_ALL_ID,alltext);
                                        return;
                                    }
                                    String userId = data.getStringExtra("id");
                                    String userName = data.getStringExtra("name");
                                    skipTextChanged = true;
                                    insertAtSpan(userId,userName);
                                    skipTextChanged = false;
                                }
                            }
                        });
                    }
                }
                else if(Pattern.matches("(\"|\u201C)",changedText)){
                    // Pairs quotes. The regex matches only a single straight double quote or a
                    // single left curly quote. The closing mark is inserted at the cursor, which
                    // sits just after the typed quote. For example, typing a quote after "say "
                    // gives selection 5; the closing quote goes in at 5 and the cursor is put back
                    // at 5, between the two.
                    skipTextChanged = true;
                    int selection = chatEditText.getSelectionEnd();
                    Editable editable = chatEditText.getText();
                    if("\"".equals(changedText)){
                        editable.insert(selection,"\"");
                    }
                    else if("\u201C".equals(changedText)) {
                        editable.insert(selection,"\u201D");
                    }
                    // Writing the edited text back moves the cursor, so the selection saved before
                    // the insertion is restored next.
                    chatEditText.setText(editable);
                    chatEditText.setSelection(selection);
                    skipTextChanged = false;
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs before the skipTextChanged check, so programmatic edits also update the
                // buttons. Whitespace-only text counts as empty: the send button hides and the
                // grid button shows.
                if(TextUtils.isEmpty(s.toString().trim())){
                    chatBtnSendView.setVisibility(View.GONE);
                    chatBtnToggleGridMenuView.setVisibility(View.VISIBLE);
                }else{
                    chatBtnSendView.setVisibility(View.VISIBLE);
                    chatBtnToggleGridMenuView.setVisibility(View.GONE);
                }

                if(skipTextChanged)
                    return;
            }
        });

        // Touching the input while the soft keyboard is active closes the bottom panel. False
        // keeps normal cursor handling in the input.
        chatEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(InputMethodManager.getInputMethodManager().isActive())
                    hideToggleLayout();
                return false;
            }
        });
        chatBtnSendView.setOnClickListener(onTextSendClick);
        // Enters voice mode only after the record-audio and storage permissions are granted, and
        // falls back to text input on a denial. A tap while the recorder is visible returns to
        // text input.
        chatBtnToggleVoiceToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideToggleLayout();
                // A GONE recorder means text mode is active, so this tap switches to voice. The
                // keyboard is hidden before the permission request.
                if(chatVoiceRecorderView.getVisibility() == View.GONE){
                    InputMethodManager.hideSoftInputFromWindow();
                    new PermissionDetector(getBaseActivity())
                            .setSuccessCallback(new Method.Action() {
                                @Override
                                public void invoke() {
                                    chatVoiceRecorderView.setVisibility(View.VISIBLE);
                                    chatEditText.setVisibility(View.GONE);
                                    chatBtnToggleVoiceToggle.setImageResource(R.drawable.chat_btn_keyboard_nor);
                                }
                            })
                            .setNotGrantedPermissionsCallback(new Method.Action1<List<String>>() {
                                @Override
                                public void invoke(List<String> deniedPermissions) {
                                    showChatEditInput();
                                }
                            })
                            .requestEach(Manifest.permission.RECORD_AUDIO,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE);

                }else {
                   showChatEditInput();
                }
            }
        });
        // Recorder callbacks go to the two listener fields defined below.
        chatVoiceRecorderView.setOnRecordListener(chatVoiceRecorderListener);
        chatVoiceRecorderView.setOnMicRealTimeListener(micRealTimeListener);
        // Deletes the messages chosen in select mode after a confirmation dialog. An empty
        // selection returns without a dialog.
        deleteSelectedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is captured before the dialog opens, so the confirmed delete uses
                // the messages selected at click time.
                final ArrayList<DMessageModel> moreDatas = chatRecycleView.getMoreDatas();
                if(moreDatas.isEmpty())
                    return;

                new CommonDialog(getBaseActivity())
                        .showCommonDialog(getString2(R.string.reminder), false, UITools.getLocaleTextResource(R.string.delete_will_not_appear_msg_record), getString2(R.string.cancel),
                                getString2(R.string.ok), new Method.Action1<String>() {
                                    @Override
                                    public void invoke(String value) {
                                        chatRecycleView.deleteMessage(moreDatas);
                                        chatRecycleView.setSelectMode(false);
                                    }
                                },null);
            }
        });
        // Forwards the selection. A single message goes straight to MessageHelper.forwardMessage,
        // except a new disk share that has expired (this code returns silently) or is private
        // (toast). Several messages go to startForwardMessage, after a dialog when some of them
        // cannot be forwarded. An empty selection gives a toast.
        forwardSelectedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<DMessageModel> moreDatas = chatRecycleView.getMoreDatas();
                if(moreDatas.size() == 1) {
                    DMessageModel messageModel =moreDatas.get(0);
                    if(messageModel.getMsgType() == BaseMessageModel.MSG_TYPE_NEW_DISK_SHARE) {
                        if(NewDiskShareMessageViewHolder.shareHasExpired(messageModel, false))
                            return;
                        else if(NewDiskShareMessageViewHolder.shareByPrivate(messageModel)){
                            BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.private_not_allowed_to_forwarded), 0);
                            return;
                        }
                    }
                    MessageHelper.forwardMessage(getBaseActivity(), messageModel);
                    chatRecycleView.setSelectMode(false);
                } else if(moreDatas.size() > 0){
                    final List<DMessageModel> diskShareHasExpiredOrPrivateMsgs = new ArrayList<>();
                    for(DMessageModel messageModel : moreDatas) {
                        if(messageModel.getMsgType() == BaseMessageModel.MSG_TYPE_NEW_DISK_SHARE && (NewDiskShareMessageViewHolder.shareHasExpired(messageModel, false)
                                || NewDiskShareMessageViewHolder.shareByPrivate(messageModel)))
                            diskShareHasExpiredOrPrivateMsgs.add(messageModel);
                    }
                    // With such shares present, only the positive button forwards. Any other
                    // button just closes the dialog, and select mode stays on.
                    if(diskShareHasExpiredOrPrivateMsgs.size() > 0) {
                        new CommonDialog2.Builder(ChatFragment.this.getActivity())
                                .setMessage(StringUtil.format(UITools.getLocaleTextResource(R.string.the_share_has_expired_hint),
                                        UITools.getLocaleTextResource(R.string.disk_text).toLowerCase()))
                                .setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, View view, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            // Example: three selected with one expired share
                                            // forwards two. If all were such shares the list is
                                            // empty, and startForwardMessage only leaves select
                                            // mode.
                                            moreDatas.removeAll(diskShareHasExpiredOrPrivateMsgs);
                                            startForwardMessage(moreDatas);
                                        }
                                        dialog.dismiss();
                                    }
                                }).create().show();

                    }else
                        startForwardMessage(moreDatas);
                } else
                    Toast.makeText(getContext(), R.string.please_select_need_forword_msg, Toast.LENGTH_SHORT).show();
            }
        });
        // Jumps to the newest messages and hides the below-new hint. onScrolled also hides it when
        // the list reaches position 0.
        belowNewMsgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatRecycleView.scrollToBottom();
                belowNewMsgView.setVisibility(View.INVISIBLE);
            }
        });
        msgReplyCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeReplyLayout();
            }
        });
        // Tapping the reply bar scrolls the list to the quoted message. The null check covers a
        // tap after the reply was closed.
        msgReplyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(replyMsg == null)
                    return;
                chatRecycleView.scrollToSpecifyMessage(replyMsg.getMsgId());
            }
        });

    }

    /**
     * 点击文本框，显示文本框
     */
    private void showChatEditInput() {
        // Switches from voice mode back to text mode: focuses the input, restores the voice image
        // and opens the keyboard. Used when voice permission is denied, when toggling back from
        // voice, and when starting a reply.
        chatVoiceRecorderView.setVisibility(View.GONE);
        chatEditText.setVisibility(View.VISIBLE);
        chatEditText.requestFocus();
        chatBtnToggleVoiceToggle.setImageResource(R.drawable.chat_btn_voice_nor);
        InputMethodManager.showSoftInput(chatEditText);
    }

    /**
     * Asks how to forward a multi-selection. Index 0 forwards the messages one by one; index 1
     * merges them into one forwarded message. Either choice hides the sheet and leaves select
     * mode.
     */
    private void startForwardMessage(final ArrayList<DMessageModel> moreDatas) {
        // A null or empty selection (for example after removing expired shares) only ends select
        // mode.
        if(moreDatas == null || moreDatas.isEmpty()){
            chatRecycleView.setSelectMode(false);
            return;
        }
        // Sorts by DMessageModel's own compareTo and then reverses, so the list is passed on in
        // descending compareTo order. The caller's list is changed in place.
        Collections.sort(moreDatas);
        Collections.reverse(moreDatas);

        final ActionSheet actionSheet = new ActionSheet(getContext());
        actionSheet.show(new String[]{UITools.getLocaleTextResource(R.string.single_forwarding), UITools.getLocaleTextResource(R.string.merge_forwarding)},
                new Method.Action1<Integer>() {
                    @Override
                    public void invoke(Integer index) {
                        switch (index){
                            case 0:
                                MessageHelper.forwardMessage(getBaseActivity(), moreDatas, true);
                                break;
                            case 1:
                                MessageHelper.forwardMergeMessage(ChatFragment.this.getBaseActivity(), moreDatas);
                                break;
                            default:
                                break;
                        }
                        actionSheet.hide();
                        chatRecycleView.setSelectMode(false);
                    }
                },true);
    }
    /**
     * Bridges recorder events to the prompt overlay and turns a finished recording into a voice
     * message.
     */
    ChatVoiceRecorderView.RecordListener chatVoiceRecorderListener = new ChatVoiceRecorderView.RecordListener() {
        @Override
        public void recordeFinish(boolean isSuccess, String path, int duration) {
            if(isSuccess){
                // A duration below 1 sends nothing. A negative duration only hides the overlay; 0
                // shows the too-short error for one second. Duration 3 with a path sends a
                // message.
                if(duration < 1)
                {
                    if(duration < 0){
                        chatVoicePromptLayout.setVisibility(View.INVISIBLE);
                        return;
                    }
                    recordeError(ChatFragment.this.getString2(R.string.msgctr_chat_too_short_to_send));
                    return;
                }
                // Without a path there is nothing to send, but the overlay is still hidden.
                if(!TextUtils.isEmpty(path)){
                    // Type code 6 yields content that the next line casts to VoiceMessageContent.
                    // Its length and file are set, and refreshByMessageContent follows before
                    // sending, as it does after content changes elsewhere in this class.
                    DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType,
                            6).toDModel();
                    VoiceMessageContent messageContent = (VoiceMessageContent) msgEntity.getMessageContent();
                    messageContent.setTimeLong(duration);
                    messageContent.setSendFile(new File(path));

                    msgEntity.refreshByMessageContent();
                    sendMessage(msgEntity);
                }
                chatVoicePromptLayout.setVisibility(View.INVISIBLE);
            }
            else{
                chatVoicePromptLayout.setVisibility(View.INVISIBLE);
            }
        }

        // Shows the error text in the overlay and hides it 1000 ms later. recordeFinish also uses
        // this for recordings that are too short.
        @Override
        public void recordeError(String error) {
            chatVoicePromptLayout.recordeError(error);
            chatVoicePromptLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chatVoicePromptLayout.setVisibility(View.INVISIBLE);
                }
            },1000);
        }

        @Override
        public void recordeCancel() {
            chatVoicePromptLayout.recordeCancel();
        }

        @Override
        public void recordeBegin() {
            chatVoicePromptLayout.setVisibility(View.VISIBLE);
            chatVoicePromptLayout.recordeBegin();
        }

        @Override
        public void recording() {
            chatVoicePromptLayout.recording();
        }

        // Recording is allowed only when checkCanChat passes. On refusal, checkCanChat has already
        // shown the reason as a toast.
        @Override
        public boolean isAllowRecord() {
            return checkCanChat();
        }
    };

    /**
     * Passes the live microphone level to the overlay's wave display.
     */
    ChatVoiceRecorderView.MicRealTimeListener micRealTimeListener = new ChatVoiceRecorderView.MicRealTimeListener() {
        @Override
        public void getMicRealTimeSize(float size) {
            chatVoicePromptLayout.setWave(size);
        }
    };

    /**
     * Reads the conversation from the intent and runs setup in order: header and card image, grid
     * menu, expressions panel, draft, per-type init, receivers, first list load, unread badge,
     * action tip and chat background.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Intent intent = getIntent();
        // The conversation identity comes only from these extras. No saved instance state is read.
        talkWithCompany = intent.getStringExtra("talkWithCompany");

        talkWithType = intent.getIntExtra("talkWithType",BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
        talkWithId = intent.getStringExtra("talkWithId");
        talkWithName = intent.getStringExtra("talkWithName");
        isShowUnreadCount = intent.getBooleanExtra("showUnreadCount", true);
        // talkWithId must be present, because equals is called on it. Comparing it with the login
        // user id detects a conversation with oneself.
        isFileTransfer = talkWithId.equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        if(!isShowUnreadCount){
            unreadCountLayout.setVisibility(View.INVISIBLE);
        }

        // Binds the location share singleton to this conversation. onDestroy calls its destroy.
        SingleLocationShareService.getInstance().initParams(talkWithType, talkWithId, talkWithName, talkWithCompany);

        switch (talkWithType){
            case BaseMessageModel.TALK_WITH_TYPE_GROUP:
                // A group opened without a name takes the name from the local record when there is
                // one.
                if(TextUtils.isEmpty(talkWithName) && talkWithId != null){
                    DGroupModel groupModel = DGroupModel.getById(talkWithId);
                    if(groupModel != null)
                        talkWithName = groupModel.getName();
                }
                // Groups and organizations get the group card image; every other type gets the
                // user card image.
                chatCardView.setImageResource(R.drawable.head_ic_contact_card_group_n);
                break;
            case BaseMessageModel.TALK_WITH_TYPE_ORG:
                chatCardView.setImageResource(R.drawable.head_ic_contact_card_group_n);
                break;
            default:
                chatCardView.setImageResource(R.drawable.head_ic_contact_card_user_n);
                break;
        }


        // Optional message to open at. When present, the list loads around it instead of at the
        // newest message.
        DMessageModel toMsg = (DMessageModel) intent.getSerializableExtra("toMsg");

        // setTalkWithName needs chatRecycleView, which initViews has bound. The draft is restored
        // before the per-type init runs.
        setTalkWithName(talkWithName);
        initGridMenu();
        initExpressionsLayout();
        initDraft();

        // A conversation with oneself skips the per-type init, so no top messages view is created
        // and the partner record is not synced here.
        if(isFileTransfer) {
            initWhenFileTransfer();
        }else{
            switch (talkWithType){
                case BaseMessageModel.TALK_WITH_TYPE_PRIVATE:
                    initWhileUser();
                    break;
                case BaseMessageModel.TALK_WITH_TYPE_GROUP:
                    initWhileGroup();
                    break;
                case BaseMessageModel.TALK_WITH_TYPE_ORG:
                    initWhileOrg();
                    break;
                case BaseMessageModel.TALK_WITH_TYPE_ACCOUNT:
                    initWhileAccount();
            }
        }

        // Both the title and the card image open the partner's card screen.
        View.OnClickListener startCardClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCardActivity();
            }
        };
        headBarTitleView.setOnClickListener(startCardClickListener);
        chatCardView.setOnClickListener(startCardClickListener);

        // One receiver handles bulletin add, delete and read broadcasts and location share state
        // changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction(CommonStatic.ACTION_BULLETIN_ADD);
        filter.addAction(CommonStatic.ACTION_BULLETIN_DELETE);
        filter.addAction(CommonStatic.ACTION_BULLETIN_READED);
        filter.addAction(CommonStatic.ACTION_LOCATION_SHARE_STATE_CHANGE);
        registerReceiver(bulletinReceiver, filter);

        // Group change broadcasts update the title for this group.
        IntentFilter groupIntentFilter = new IntentFilter();
        groupIntentFilter.addAction(DGroupModel.GROUP_SINGLE_CHANGED);
        registerReceiver(groupChangedReceiver,groupIntentFilter);

        // init hands the list the conversation identity before the first load starts.
        chatRecycleView.init(swipeRefreshLayout,talkWithCompany,talkWithType, talkWithId, talkWithName);
        if(toMsg == null)
            chatRecycleView.load();
        else
            chatRecycleView.loadWithSpecifyMessage(toMsg);

        // initWhileGroup turns the watermark on as well.
        if(SystemConfigModel.isShowChatWatermark())
            watermarkView.setVisibility(View.VISIBLE);

        // Receiving or reading a message anywhere recomputes the badge. setUnreadCount runs once
        // now for the first value.
        filter = new IntentFilter();
        filter.addAction(CommonStatic.ACTION_RECEIVE_ONE_MSG);
        filter.addAction(CommonStatic.ACTION_MESSAGE_READED);
        registerReceiver(msgUnreadCountChangedReceiver, filter);
        setUnreadCount();
        // Shows the tip dot and registers the tip-change receiver.
        setActionTipFirst();

        // Partner offline notices; see offlineObserver.
        registerReceiver(offlineObserver,new IntentFilter(CommonStatic.ACTION_CHAT_TARGET_OFF_LINE));

        // Applies this conversation's custom background through the contact API.
        setChatBackground();
    }

    @Override
    public void onFragmentResume() {
        // Each resume refreshes the partner record, subject to precheck's 3000 ms throttle.
        super.onFragmentResume();
        precheck();
    }

    /**
     * Loads the partner record for the current type from the local database, at most once per 3000
     * ms. Calls at 0, 2500 and 3100 ms run, skip and run. The init methods call it too, so a call
     * inside the window leaves the target fields as they were.
     */
    protected void precheck(){
        long timeNow = System.currentTimeMillis();
        if(timeNow - lastCheckTime < 3000)
            return;
        lastCheckTime = timeNow;
        switch (talkWithType){
            case BaseMessageModel.TALK_WITH_TYPE_PRIVATE:
                // A private user is loaded only while targetUser is null;
                // userDataChangedContentObserver keeps it current after that. Groups,
                // organizations and accounts are reloaded on each run and may become null if the
                // record is gone.
                if(targetUser == null)
                    targetUser = DUserModel.getUserById(talkWithId);
                break;
            case BaseMessageModel.TALK_WITH_TYPE_GROUP:
                targetGroup = DGroupModel.getById(talkWithId);
                break;
            case BaseMessageModel.TALK_WITH_TYPE_ORG:
                targetOrganization = DOrganizationModel.getById(talkWithId);
                break;
            case BaseMessageModel.TALK_WITH_TYPE_ACCOUNT:
                targetAccount = DAccountModel.getById(talkWithId);
                break;
        }
    }

    /**
     * Shows the first tip state. A stored tip shows only as a dot, and the text stays hidden. It
     * also registers a receiver for tip changes, which switches to showing the text.
     */
    protected void setActionTipFirst(){
        String actionTip = ChatActionTipSharedPref.getActionTip(talkWithId);
        chatActionTipTextView.setVisibility(View.INVISIBLE);
        if(TextUtils.isEmpty(actionTip)){
            chatActionTipDotView.setVisibility(View.INVISIBLE);
        }else{
            chatActionTipDotView.setVisibility(View.VISIBLE);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(CommonStatic.ACTION_CHAT_ACTION_TIP_CHANGED);
        registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String chatId = intent.getStringExtra("chatId");
                        // Tip changes for other conversations are ignored.
                        if(talkWithId.equals(chatId))
                            setActionTipAgain();
                    }
                },
                filter
        );
    }

    /**
     * After a change broadcast the dot goes away. The text is shown when a tip is stored and
     * hidden when it is empty.
     */
    protected void setActionTipAgain(){
        String actionTip = ChatActionTipSharedPref.getActionTip(talkWithId);
        chatActionTipDotView.setVisibility(View.INVISIBLE);
        if(TextUtils.isEmpty(actionTip)){
            chatActionTipTextView.setVisibility(View.INVISIBLE);
        }else{
            chatActionTipTextView.setVisibility(View.VISIBLE);
            chatActionTipTextView.setText(actionTip);
        }

    }

    /**
     * Private setup. With no local user record, it fetches the user through the contact API on an
     * IO thread and re-enters on the main thread when a user arrives; EmptyThrowableAction drops
     * errors. With the record, it finishes the header and top messages and watches the user for
     * changes.
     */
    protected void initWhileUser(){
        precheck();
        if(targetUser == null){
            ModuleApiManager.getContactApi()
                    .rxGetUserById(talkWithId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Consumer<DUserModel>() {
                        @Override
                        public void accept(DUserModel dUserModel) throws Exception {
                            targetUser = dUserModel;
                            // Only a non-null user re-enters. Otherwise the card image and top
                            // messages stay as they are.
                            if(targetUser != null) {
                                initWhileUser();
                            }
                        }
                    }, new EmptyThrowableAction());
        }else {
            // The user's ECode replaces the company from the intent, so later messages and call
            // checks use it.
            talkWithCompany = targetUser.getECode();
            chatCardView.setVisibility(View.VISIBLE);

            // Private chats use TopMessagesView2 directly. Unlike initTopMessageView, the layout
            // is not cleared first.
            topMessagesView = new TopMessagesView2(getContext());
            topMessagesLayout.addView(topMessagesView);
            topMessagesView.load(talkWithId, talkWithType, talkWithName, talkWithCompany);

            // Changes to this user's row reload targetUser through userDataChangedContentObserver.
            registerContentObserver(ContentProvider.createDUri(DUserModel.class, talkWithId), false, userDataChangedContentObserver);
        }
    }


    /**
     * Group setup. If the group is not in the local database, it hides the card, syncs the group
     * on an IO thread and re-enters on the main thread only when the sync succeeded, this screen's
     * activity is still current and the group now exists. Errors are ignored. In both branches it
     * then builds the top messages view and applies the watermark.
     */
    protected void initWhileGroup() {
        precheck();
        if(targetGroup == null){
            chatCardView.setVisibility(View.GONE);
            Observable.defer(new Callable<ObservableSource<Boolean>>() {
                @Override
                public ObservableSource<Boolean> call() throws Exception {
                    boolean goon = true;
                    try {
                        ModuleApiManager.getContactApi().syncGroupData(ChatFragment.this.talkWithId);
                    }catch (Throwable throwable){
                        ThrowableExtension.printStackTrace(throwable);
                        goon = false;
                    }
                    // If another activity became current during the sync (the user left this
                    // screen), there is no re-entry.
                    if(CMBaseActivity.currentActivity != baseActivity)
                        goon = false;
                    DGroupModel groupModel = DGroupModel.getById(ChatFragment.this.talkWithId);
                    if(groupModel == null)
                        goon = false;
                    // Emits one Boolean; false stops here without telling the user.
                    return Observable.just(goon);
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            if(Boolean.TRUE.equals(aBoolean)){
                                initWhileGroup();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }else {
            chatCardView.setVisibility(View.VISIBLE);
            // No-disturb icon from the group's setting.
            if(DGroupModel.isNoDisturbing(targetGroup.getGroupId())){
                icNoDisturbingView.setVisibility(View.VISIBLE);
            }

            // Action params drive the header action button. With none, the button is hidden and
            // loses its listener. Otherwise it shows unless the unread badge is disabled, and a
            // click passes the params to the discovery API and logs any exception.
            if(TextUtils.isEmpty(targetGroup.getActionParams())){
                chatActionView.setVisibility(View.GONE);
                chatActionView.setOnClickListener(null);
            }else{
                if(!isShowUnreadCount)
                    chatActionView.setVisibility(View.GONE);
                else
                    chatActionView.setVisibility(View.VISIBLE);
                chatActionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ModuleApiManager.getDiscoveryApi().invoke(baseActivity, targetGroup.getActionParams(), null);
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                });
            }
            // The group's own setting decides whether pure-expression messages may be sent.
            isEnablePureExpression = targetGroup.isEnableFaceMsg();
        }

        // 1 selects TopMessagesView2 and anything else TopMessagesView. Before the group is
        // loaded, 0 is used, and the re-entry rebuilds the view with the group's real value.
        int bulletinShowType = 0;
        if (targetGroup != null) {
            bulletinShowType = targetGroup.getBulletinShowType();
        }
        initTopMessageView(bulletinShowType);

        if(SystemConfigModel.isShowChatWatermark())
            watermarkView.setVisibility(View.VISIBLE);
    }
    /**
     * Organization setup. It follows initWhileGroup, except that the sync covers all organization
     * data and the top messages view always uses type 0.
     */
    protected void initWhileOrg() {
        precheck();
        if(targetOrganization == null){
            chatCardView.setVisibility(View.GONE);
            Observable.defer(new Callable<ObservableSource<Boolean>>() {
                @Override
                public ObservableSource<Boolean> call() throws Exception {
                    boolean goon = true;
                    try {
                        // Refreshes all organization data, not only this id. A failure stops the
                        // re-entry.
                        ModuleApiManager.getContactApi().syncOrganizationData(true);
                    }catch (Throwable throwable){
                        ThrowableExtension.printStackTrace(throwable);
                        goon = false;
                    }
                    if(CMBaseActivity.currentActivity != baseActivity)
                        goon = false;
                    DOrganizationModel organizationModel = DOrganizationModel.getById(ChatFragment.this.talkWithId);
                    if(organizationModel == null)
                        goon = false;
                    return Observable.just(goon);
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            if(Boolean.TRUE.equals(aBoolean)){
                                initWhileOrg();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }else {
            chatCardView.setVisibility(View.VISIBLE);
            if(targetOrganization.isNoDisturbing()){
                icNoDisturbingView.setVisibility(View.VISIBLE);
            }
        }

        initTopMessageView(0);
    }

    /**
     * Account setup. A missing account is synced, and the method re-enters when it appears,
     * returning early in the meantime. So the button menu and reply rules are applied only once
     * the account is loaded. A sync exception becomes an onError that does nothing, and no
     * current-activity check is made.
     */
    protected void initWhileAccount(){
        precheck();
        chatCardView.setVisibility(View.VISIBLE);
        if(targetAccount == null) {
            Observable.defer(new Callable<ObservableSource<Boolean>>() {
                @Override
                public ObservableSource<Boolean> call() throws Exception {
                    boolean goon = true;
                    try {
                        ModuleApiManager.getContactApi().syncAccountData(ChatFragment.this.talkWithId);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        // The failure goes to onError, which does nothing, so the screen keeps the
                        // default input bar.
                        return Observable.error(e);
                    }
                    DAccountModel accountModel = DAccountModel.getById(ChatFragment.this.talkWithId);
                    if (accountModel == null)
                        goon = false;
                    return Observable.just(goon);
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Boolean goon) {
                            if (Boolean.TRUE.equals(goon)) {
                                initWhileAccount();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
            return;
         }


        // Shows the account's button menu or the normal input bar.
        initButtonMenu();

        // Accounts that do not allow replies: with a menu, the keyboard toggle inside the menu
        // only shows an invalid-account toast; without a menu, the bottom bar is hidden.
        if(!targetAccount.isAllowReply()){
            if(targetAccount.hasMenu()){
                accountMenuView.toggleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseApplication.Instance.postToast(R.string.msgctr_chat_account_invalid, 0);
                    }
                });
            }
            else{
                chatBottomBarLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The title comes from the file-transfer string, and the card image is hidden.
     */
    protected void initWhenFileTransfer() {
        setTalkWithName(UITools.getString(R.string.file_transfer, new Object[0]));
        chatCardView.setVisibility(View.GONE);
    }

    /**
     * Opens the card screen for the partner type. The group card is allowed to set a chat
     * background and the user card to create a group. Organization and account cards open through
     * their own start methods.
     */
    protected void startCardActivity() {
        switch (talkWithType)
        {
            case BaseMessageModel.TALK_WITH_TYPE_GROUP:
                Intent startGroupIntent = ModuleApiManager.getContactApi().makeContactGroupCardActivity(baseActivity, talkWithId, false);
                startGroupIntent.putExtra("canSetChatBackground", true);
                baseActivity.startActivity(startGroupIntent);
                break;
            case BaseMessageModel.TALK_WITH_TYPE_PRIVATE:
                Intent intent = ModuleApiManager.getContactApi().getContactUserCardIntent(baseActivity, talkWithId, true);
                intent.putExtra("isAllowCreateGroup", true);
                baseActivity.startActivity(intent);
                break;
            case BaseMessageModel.TALK_WITH_TYPE_ORG:
                ModuleApiManager.getContactApi().startContactOrganizationCardActivity(baseActivity, talkWithId, false);
                break;
            case BaseMessageModel.TALK_WITH_TYPE_ACCOUNT:
                ModuleApiManager.getContactApi().startContactAccountCardActivity(baseActivity, talkWithId, false);
        }
    }

    protected void initTopMessageView(int bulletinShowType) {
        // Cleared first, so repeated calls such as the group re-entry leave only one view.
        topMessagesLayout.removeAllViews();
        if (bulletinShowType == 1) {
            topMessagesView = new TopMessagesView2(getContext());
        } else {
            topMessagesView = new TopMessagesView(getContext());
        }
        topMessagesLayout.addView(topMessagesView);
        topMessagesView.load(talkWithId, talkWithType, talkWithName, talkWithCompany);
    }

    /**
     * Back handling in priority order: close the full-text overlay with its closing animation,
     * leave select mode, close the bottom panel, or else ask the location share service before
     * finishing. Each path returns true, so the host never handles back itself.
     */
    @Override
    public boolean onBackPressedIntercept()
    {
        if(chatTxtFullScreenLayout.getVisibility() == View.VISIBLE){
            // performClick runs the overlay's own listener, which animates it away and hides it.
            chatTxtFullScreenLayout.performClick();
            return true;
        }
        else if(moreCancelView.getVisibility() == View.VISIBLE){
            moreCancelView.performClick();
            return true;
        }
        else if(chatToggleLayout.getVisibility() == View.VISIBLE){
            hideToggleLayout();
            return true;
        }

        SingleLocationShareService.getInstance().tryRemindWhenCloseChatActivity(getBaseActivity(), new Method.Action1<Boolean>() {
            @Override
            public void invoke(Boolean confirmed) {
                if(confirmed)
                    finish();
            }
        });

        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Stores the name, shows the display name that DUserModel resolves from the name and id, and
     * passes the name to the list.
     */
    protected void setTalkWithName(String talkWithName){
        this.talkWithName = talkWithName;
        headBarTitleView.setText(DUserModel.getDisplayName(talkWithName,talkWithId));
        chatRecycleView.setTalkWithName(talkWithName);
    }

    /**
     * Runs action once the soft keyboard is gone. With the keyboard up, it waits for the next
     * global layout, removes the listener so it fires only once, and runs the action; without a
     * keyboard it runs at once. The listener is added before the keyboard is hidden, so the layout
     * pass caused by hiding is not missed.
     */
    protected void actionAfterHideSoftInput(final Method.Action action){
        if(rootView.hasKeyboard()) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    action.invoke();
                }
            });
        }
        else{
            action.invoke();
        }
        InputMethodManager.hideSoftInputFromWindow();
    }
    /**
     * Opens the grid menu after the keyboard closes. The expressions panel goes INVISIBLE inside
     * the same container.
     */
    protected void showChatGridMenu(){
        actionAfterHideSoftInput(new Method.Action() {
            @Override
            public void invoke() {
                chatToggleLayout.setVisibility(View.VISIBLE);
                chatGridMenu.setVisibility(View.VISIBLE);
                chatExpressionsLayout.setVisibility(View.INVISIBLE);
            }
        });
    }
    /**
     * Opens the expressions panel after the keyboard closes. It also leaves voice mode, since
     * expressions go into the text input.
     */
    protected void showExpressionsLayout(){
        actionAfterHideSoftInput(new Method.Action() {
            @Override
            public void invoke() {
                chatVoiceRecorderView.setVisibility(View.GONE);
                chatEditText.setVisibility(View.VISIBLE);
                chatEditText.requestFocus();

                chatToggleLayout.setVisibility(View.VISIBLE);
                chatGridMenu.setVisibility(View.INVISIBLE);
                chatExpressionsLayout.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * The container becomes GONE and collapses the panel area. Its children become INVISIBLE, so
     * the next show only has to make one of them visible.
     */
    protected void hideToggleLayout(){
        chatToggleLayout.setVisibility(View.GONE);
        chatGridMenu.setVisibility(View.INVISIBLE);
        chatExpressionsLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Sends the typed text. Order: checkCanChat, reject blank text, optional pure-expression
     * check, auto-answer, then build the text message with reply id, @ ids and prefix flags, send
     * it, clear the input and close the reply bar.
     */
    View.OnClickListener onTextSendClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if(!checkCanChat()) return;
            String content = chatEditText.getText().toString();
            // Blank means null, whitespace or newlines only; a toast asks for content.
            if(StringUtil.isNullOrWhiteSpaceOrNewLine(content)){
                BaseApplication.Instance.postToast(R.string.please_input_content,0);
                return;
            }
            try {
                // When pure expressions are not allowed, @ spans are removed from a copy before
                // the check, so text made of an @ mention plus expressions still counts as pure.
                // The loop asks for spans again after each delete because offsets shift.
                if (!isEnablePureExpression) {
                    SpannableStringBuilder clone = new SpannableStringBuilder(chatEditText.getText());
                    ChatAtSpan[] chatAtSpans;
                    while (!ArrayUtils.isEmpty(chatAtSpans = clone.getSpans(0, clone.length(), ChatAtSpan.class))) {
                        ChatAtSpan first = chatAtSpans[0];
                        clone.delete(clone.getSpanStart(first), clone.getSpanEnd(first));
                    }

                    if (ExpressionsFactory.isPureExpression(clone.toString())) {
                        BaseApplication.Instance.postToast(R.string.group_is_not_allowed_to_send_a_pure_message, 0);
                        return;
                    }
                }

                // 消息自动回复
                HashMap<String, String> qs = AutoAnswerManager.getInstance().get(talkWithId);
                // Per-conversation map from exact typed text to answer params. A hit sends the
                // discovery API's answer instead of the text.
                if (qs != null) {
                    final String key = content;
                    String params = qs.get(content);
                    if (!TextUtils.isEmpty(params)) {
                        // Example: text "hours" with params "p" gives [RequestAnswer]\r\n
                        // key=hours \r\n params=p \r\n withUI=1. The discovery API turns that into
                        // the MessageModel sent instead.
                        String actionParams = String.format("[RequestAnswer]\r\n key=%s \r\n params=%s \r\n withUI=1", key, params);
                        Map<String, String> defaultParams = new HashMap<String, String>();
                        defaultParams.put("talkWithId", talkWithId);
                        defaultParams.put("talkWithName", talkWithName);
                        defaultParams.put("talkWithType", talkWithType + "");
                        MessageModel msgModel = (MessageModel)ModuleApiManager.getDiscoveryApi().invoke(getContext(), actionParams, defaultParams);

                        sendMessage(msgModel.toDModel());
                        return;
                    }
                }
            }
            catch (Exception e) {
                // Failures in these pre-send steps are logged, and the text is then sent normally.
                ThrowableExtension.printStackTrace(e);
            }
            // @ spans are read from the live text before it is cleared. Each span's id becomes an
            // @ target of the message.
            ChatAtSpan[] spans = chatEditText.getText().getSpans(0, chatEditText.getText().length(), ChatAtSpan.class);
            UITools.changeLocaleLanguage(com.quaviro.sled.atcompile.BaseApplication.Instance);
            // Type code 1 with the raw text as content. Span objects are not part of the string,
            // only the characters they cover.
            DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany,talkWithId,talkWithName,talkWithType,1,content).toDModel();
            if(replyMsg != null)
                msgEntity.setReplyMsgId(replyMsg.getMsgId());
            if(!ArrayUtils.isEmpty(spans)){
                ArrayList<String> atIds = new ArrayList<>();
                for(ChatAtSpan span : spans)
                    atIds.add(span.getId());
                // Ids are joined with commas; u1 and ALL give "u1,ALL".
                msgEntity.setAtUserIds(ArrayUtil.join(atIds,","));
            }

            // Prefix handling: "[label]hello" is sent as "hello" with the read-receipt flag. Text
            // that is only the prefix and whitespace clears the input and sends nothing. Only the
            // first matching prefix is handled.
            if(msgEntity.getContent().startsWith(recReceiptMessagePrefix)){
                msgEntity.setNeedReadReceipt(true);
                msgEntity.setContent(msgEntity.getContent().substring(recReceiptMessagePrefix.length()));
                if(StringUtil.isNullOrWhiteSpace(msgEntity.getContent())){
                    chatEditText.setText("");
                    return;
                }

                // The content changed, so the model is refreshed before sending.
                msgEntity.refreshByMessageContent();
            }
            else if(msgEntity.getContent().startsWith(deleteAfterReadMessagePrefix)){
                // Same rule for the delete-after-read prefix.
                msgEntity.setDeleteAfterRead(true);
                msgEntity.setContent(msgEntity.getContent().substring(deleteAfterReadMessagePrefix.length()));
                if(StringUtil.isNullOrWhiteSpace(msgEntity.getContent())){
                    chatEditText.setText("");
                    return;
                }

                msgEntity.refreshByMessageContent();
            }
            sendMessage(msgEntity);
            // The input is cleared first, so closeReplyLayout finds no @ spans to delete and only
            // hides the reply bar and clears replyMsg.
            chatEditText.setText("");
            closeReplyLayout();
        }
    };

    /**
     * Common exit for messages built here. It saves and sends through
     * MessageHelper.saveAndSendMessage, and subclasses may override it.
     */
    protected void sendMessage(DMessageModel msg) {
        MessageHelper.saveAndSendMessage(msg);
    }

    /**
     * Decides whether the user may send now. On refusal it shows the reason as a toast and returns
     * false; the message center API writes the reason into the OObject. Types not listed are
     * allowed.
     */
    protected boolean checkCanChat() {
        if (talkWithType == BaseMessageModel.TALK_WITH_TYPE_PRIVATE) {
            ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
            // The private partner is not loaded yet. It asks precheck to load it (subject to the
            // throttle) and refuses with a toast, so a later attempt can pass.
            if(targetUser == null){
                precheck();
                BaseApplication.Instance.postToast(R.string.getting_user_data, 0);
                return false;
            }
            OObject<String> errorMsg = new OObject<String>();
            if (!ModuleApiManager.getMsgCenterApi().isCanUserChat(targetUser, errorMsg)) {
                BaseApplication.Instance.postToast(errorMsg.get(), 0);
                return false;
            }
            return true;
        } else if (talkWithType == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
            OObject<String> errorMsg = new OObject<String>();
            if (!ModuleApiManager.getMsgCenterApi().isCanGroupChat(talkWithId, errorMsg)) {
                BaseApplication.Instance.postToast(errorMsg.get(), 0);
                return false;
            }
            return true;
        } else if (talkWithType == BaseMessageModel.TALK_WITH_TYPE_ORG) {
            OObject<String> errorMsg = new OObject<String>();
            if (!ModuleApiManager.getMsgCenterApi().isCanChat(targetOrganization, errorMsg)) {
                BaseApplication.Instance.postToast(errorMsg.get(), 0);
                return false;
            }

            return true;
        }
        else if(talkWithType == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
            OObject<String> errorMsg = new OObject<String>();
            // The account check uses the loaded account's id, or falls back to talkWithId.
            if (!ModuleApiManager.getMsgCenterApi().isCanAccountChat(targetAccount != null ? targetAccount.getAccountId() : talkWithId, errorMsg)) {
                BaseApplication.Instance.postToast(errorMsg.get(), 0);
                return false;
            }
            return true;
        }
        return true;
    }

    //------------------------------表情菜单----------------------------------

    protected void initExpressionsLayout() {
        // The panel height equals the bottom menu height dimension.
        int expHeight = (int)getResources2().getDimension(R.dimen.chat_bottom_menu_height);
        chatExpressionsLayout.setExpressionHeight(expHeight);
    }

    //---------------------------基本功能菜单-------------------------

    protected  void initGridMenu() {
        // Fills the grid menu. Items appear in the order added, chosen by conversation type, file
        // transfer and compile-time flags, and are followed by server-defined link extensions.
        chatGridMenu.setTalkWith(talkWithType,talkWithId,talkWithName);
        // Inverted check: returns true when checkCanChat refuses (after its toast) and false when
        // the item may go ahead.
        Method.Func<Boolean> checkCanChatFunc = new Method.Func<Boolean>() {
            @Override
            public Boolean invoke() {
                if (!checkCanChat()) return true;
                return  false;
            }
        };
        chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_local_pic_v2",getString2(R.string.image),checkCanChatFunc,onMenuPicClick));
        chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_take_photo_v2",getString2(R.string.take_a_picture),checkCanChatFunc,onMenuTakePhotoClick));
        chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_video_v2",UITools.getLocaleTextResource(R.string.small_video),checkCanChatFunc,onMenuVideoClick));
        if(!isFileTransfer &&
                !TextUtils.isEmpty(SystemConfigModel.getVideoServerAgoraKey()) &&("agora".equals("none") || "anychat".equals("none")))
        {
            if (talkWithType == BaseMessageModel.TALK_WITH_TYPE_PRIVATE ||
                    talkWithType == BaseMessageModel.TALK_WITH_TYPE_GROUP ||
                    talkWithType == BaseMessageModel.TALK_WITH_TYPE_ORG) {
                chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_call", UITools.getLocaleTextResource(R.string.video_meeting), checkCanChatFunc, onMenuVideoCallClick));
            }
        }
        // Disk sharing needs the compile-time flag and is not offered to accounts.
        if(ATCompileUtil.DISK_ENABLED && talkWithType != BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
            chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_disk_v2",getString2(R.string.disk_text),checkCanChatFunc,onMenuDiskClick));
        }
        chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_local_file_v2",getString2(R.string.file),checkCanChatFunc,onMenuFileClick));
        // The location item depends on a compile-time flag.
        if (ATCompileUtil.ATMessageCenter.HAS_QTH) {
            chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_location_v2",getString2(R.string.location),checkCanChatFunc,onMenuLocationClick));
        }
        // Sign-in is offered only for private and group chats when compiled in.
        if (ATCompileUtil.SIGNIN_ENABLED) {
            if (talkWithType == BaseMessageModel.TALK_WITH_TYPE_PRIVATE ||
                    talkWithType == BaseMessageModel.TALK_WITH_TYPE_GROUP)
                chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_signin_v2", UITools.getLocaleTextResource(R.string.sign_in), checkCanChatFunc, onMenuSignInClick));
        }
        // The read-receipt prefix item is for groups. The delete-after-read and shake items below
        // are for private chats. None of them is offered for file transfer.
        if(!isFileTransfer && talkWithType== BaseMessageModel.TALK_WITH_TYPE_GROUP){
            chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_rec_receipt_v2",UITools.getLocaleTextResource(R.string.rec_receipt_message),checkCanChatFunc,onMenuRecReceiptMessageClick));
        }
        if(!isFileTransfer && talkWithType== BaseMessageModel.TALK_WITH_TYPE_PRIVATE){
            chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_delete_after_read_v2",UITools.getLocaleTextResource(R.string.delete_after_read_message),checkCanChatFunc,onMenuDeleteAfterReadMessageClick));
        }
        if(!isFileTransfer && talkWithType== BaseMessageModel.TALK_WITH_TYPE_PRIVATE){
            chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_shake_v2",UITools.getLocaleTextResource(R.string.shake_once),checkCanChatFunc,onMenuShakeClick));
        }
        // Card and favorites items are not offered to accounts.
        if(talkWithType != BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
            chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_card_v2", UITools.getLocaleTextResource(R.string.card), checkCanChatFunc, onMenuCardClick));
        }
        if(talkWithType != BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
            chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_collection_v2", UITools.getLocaleTextResource(R.string.blog_menu_favorite), checkCanChatFunc, onMenuCollectionClick));
        }
        // The invitation item depends on a compile-time flag and is not offered to accounts.
        if(ATCompileUtil.ATMessageCenter.CHAT_HAS_INVIVATION_MENU && talkWithType != BaseMessageModel.TALK_WITH_TYPE_ACCOUNT)
        {
            chatGridMenu.addMenu(new ChatMenuItemView.ChatMenuModel("drawable://chat_menu_item_invitation_v2",UITools.getLocaleTextResource(R.string.application),checkCanChatFunc,onMenuInvitationClick));
        }


        // Extension items from LinkExtendModel for private and group chats. They get no click
        // action of their own and carry the LinkExtendModel instead.
        List<LinkExtendModel> linkExtendModelList = null;
        if(talkWithType == BaseMessageModel.TALK_WITH_TYPE_PRIVATE){
            linkExtendModelList = LinkExtendModel.getUserChatMenuExtendList();
        }else if(talkWithType == BaseMessageModel.TALK_WITH_TYPE_GROUP){
            linkExtendModelList = LinkExtendModel.getGroupChatMenuExtendList();
        }

        if(linkExtendModelList != null && !linkExtendModelList.isEmpty()) {
            for (LinkExtendModel extendModel : linkExtendModelList) {
                ChatMenuItemView.ChatMenuModel model = new ChatMenuItemView.ChatMenuModel(extendModel.getIcon(), extendModel.getTitle(), checkCanChatFunc,null);
                model.extendModel = extendModel;
                chatGridMenu.addMenu(model);
            }
        }

        // Called after all items are added.
        chatGridMenu.ready();
    }

    /**
     * Opens the location picker; dragging and searching follow the same compile-time flag. On OK
     * it sends a type code 7 message with longitude, latitude and address, and missing coordinates
     * default to 0.0.
     */
    private void sendLocation() {
        BaseActivity activity = getBaseActivity();
        Intent intent = ModuleApiManager.getSignInApi().makeSelectLocationIntent(getBaseActivity());
        intent.putExtra("title", getString2(R.string.location));
        intent.putExtra("canDrag", ATCompileUtil.ATGlobal.IS_LOCATION_SUPPORT_MOVE);
        intent.putExtra("canSearch", ATCompileUtil.ATGlobal.IS_LOCATION_SUPPORT_MOVE);
        activity.startActivityForResult(intent,Objects.requireNonNull(activity).new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                if(resultCode == Activity.RESULT_OK) {
                    double longitude = data.getDoubleExtra("longitude", 0.0);
                    double latitude = data.getDoubleExtra("latitude", 0.0);
                    String addr = data.getStringExtra("addr");

                    DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany,talkWithId,talkWithName,talkWithType,7).toDModel();
                    LocationMessageContent messageContent = (LocationMessageContent) msgEntity.getMessageContent();
                    messageContent.setLongitude(longitude);
                    messageContent.setLatitude(latitude);
                    messageContent.setAddr(addr);
                    msgEntity.refreshByMessageContent();
                    sendMessage(msgEntity);
                }
            }
        });
    }
    /**
     * Sends local files picked in multi-select mode. Each path is probed as an image: decodable
     * files become type code 2 messages and the rest type code 3. Each message is saved and
     * broadcast at once, and then they are sent one after another.
     */
    Method.Action onMenuFileClick = new Method.Action() {
        @Override
        public void invoke() {
            Intent intent = ModuleApiManager.getDiskApi().generateNewLocalFileIntent(getContext(),0);
            intent.putExtra("isMulti",true);
            // Started from CMBaseActivity.currentActivity rather than getBaseActivity.
            CMBaseActivity.currentActivity.startActivityForResult(intent,Objects.requireNonNull(CMBaseActivity.currentActivity).new ActivityResultAction() {
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    if(resultCode == Activity.RESULT_OK) {
                        String[] paths = data.getStringArrayExtra("paths");

                        final Queue<DMessageModel> msgList = new LinkedList<>();
                        for(String path : paths){
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            // Reads only the header, so no pixels are decoded. outMimeType,
                            // outWidth and outHeight show whether the file is an image.
                            opts.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(path,opts);
                            DMessageModel msgEntity;
                            // No mime type or a non-positive size means the file is not an image.
                            if(TextUtils.isEmpty(opts.outMimeType) || opts.outWidth <= 0 || opts.outHeight <= 0){
                                msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany,talkWithId,talkWithName,talkWithType,3).toDModel();
                            }
                            else{
                                msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany,talkWithId,talkWithName,talkWithType,2).toDModel();
                            }
                            File file = new File(path);
                            FileStorageMessageContent messageContent = (FileStorageMessageContent) msgEntity.getMessageContent();
                            messageContent.setSendFile(file);
                            if(msgEntity.getMsgType() == BaseMessageModel.MSG_TYPE_IMAGE) {
                                // Images without an extension get ".jpg": name "IMG_1" becomes
                                // "IMG_1.jpg" with extension "jpg".
                                if(TextUtils.isEmpty(messageContent.getExtension())){
                                    messageContent.setFileName(messageContent.getFileName() + ".jpg");
                                    messageContent.setExtension("jpg");
                                }
                            }

                            msgEntity.refreshByMessageContent();

                            msgList.offer(msgEntity);

                            // Saved and announced with ACTION_SEND_MSG before the send starts, so
                            // each message can appear in the list at once.
                            MessageHelper.saveMessage(msgEntity);

                            Intent intent = new Intent(CommonStatic.ACTION_SEND_MSG);
                            intent.putExtra("msg", msgEntity);
                            BaseApplication.Instance.sendLocalBroadcast(intent);
                        }
                        // Sends the queue in order: poll, send, and run again from either
                        // callback. A failure does not stop the rest, and an empty queue ends the
                        // chain. Only one send is in flight at a time.
                        Runnable sendMessageRunnable = new Runnable() {
                            @Override
                            public void run() {
                                DMessageModel msgModel = msgList.poll();
                                if(msgModel == null)
                                    return;
                                MessageService.getClient().sendDMessage(msgModel, new Method.Action() {
                                    @Override
                                    public void invoke() {
                                        run();
                                    }
                                }, new Method.Action() {
                                    @Override
                                    public void invoke() {
                                        run();
                                    }
                                });
                            }
                        };
                        sendMessageRunnable.run();
                    }
                }
            });
        }
    };
    /**
     * Sends images and videos from the picture picker. Files with a missing or nonexistent path
     * are skipped. fileType 1 becomes an image with the chosen definition and fileType 2 a video
     * whose form depends on the video server mode; any other type builds nothing.
     */
    Method.Action onMenuPicClick = new Method.Action() {
        @Override
        public void invoke() {
            final BaseActivity activity = getBaseActivity();
            final Intent intent = ModuleApiManager.getDiskApi().getPicSelectorIntent(activity);
            intent.putExtra("imageDefinition", 1);
            intent.putExtra("isMulit", true);
            intent.putExtra("isSelectVideoEnable", SystemConfigModel.isVideoServerEnabled());
            activity.startActivityForResult(intent,Objects.requireNonNull(activity).new ActivityResultAction() {
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    if(resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            ArrayList<FileModel> fileDatas = (ArrayList) data.getSerializableExtra("fileData");
                            // Definition chosen in the picker, 1 when the extra is absent.
                            int imageDefinition = data.getIntExtra("imageDefinition", 1);

                            final Queue<DMessageModel> msgList = new LinkedList<>();
                            for (FileModel fileModel : fileDatas) {
                                String path = fileModel.getFilePath();
                                if (TextUtils.isEmpty(path)) continue;
                                File file = new File(path);
                                if (!file.exists()) continue;
                                DMessageModel msgEntity = null;
                                if (fileModel.getFileType() == 1) {
                                    msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, 2).toDModel();
                                    ImageMessageContent imageMessageContent = (ImageMessageContent) msgEntity.getMessageContent();
                                    imageMessageContent.setImageDefinition(imageDefinition);
                                    imageMessageContent.setSendFile(file);
                                } else if (fileModel.getFileType() == 2) {
                                    // Video server mode 1 gives type code 23 and mode 2 gives type
                                    // code 5; any other mode skips the file.
                                    if (SystemConfigModel.getVideoServerMode() == 1) {
                                        msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, 23).toDModel();
                                        RemoteVideoMessageContent videoMessageContent = (RemoteVideoMessageContent) msgEntity.getMessageContent();
                                        videoMessageContent.setSendFile(file);
                                    } else if (SystemConfigModel.getVideoServerMode() == 2) {
                                        msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, 5).toDModel();
                                        VideoMessageContent videoMessageContent = (VideoMessageContent) msgEntity.getMessageContent();
                                        videoMessageContent.setSendFile(file);
                                    } else continue;
                                }

                                // Only built messages are refreshed, saved, broadcast and queued.
                                if (msgEntity != null) {
                                    msgEntity.refreshByMessageContent();

                                    msgList.offer(msgEntity);

                                    MessageHelper.saveMessage(msgEntity);

                                    Intent intent = new Intent(CommonStatic.ACTION_SEND_MSG);
                                    intent.putExtra("msg", msgEntity);
                                    BaseApplication.Instance.sendLocalBroadcast(intent);
                                }
                            }

                            // Nothing usable was picked: toast and stop before any send.
                            if (msgList.size() == 0) {
                                Toast.makeText(getContext(), R.string.please_select_image,Toast.LENGTH_LONG).show();
                                return;
                            }

                            Runnable sendMessageRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    DMessageModel msgModel = msgList.poll();
                                    if (msgModel == null)
                                        return;
                                    MessageService.getClient().sendDMessage(msgModel, new Method.Action() {
                                        @Override
                                        public void invoke() {
                                            run();
                                        }
                                    }, new Method.Action() {
                                        @Override
                                        public void invoke() {
                                            run();
                                        }
                                    });
                                }
                            };
                            // Same sequential sending as in onMenuFileClick.
                            sendMessageRunnable.run();
                        }
                        else{
                            // Result OK but no data: the pick failed.
                            Toast.makeText(getContext(), R.string.get_image_fail,Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    };
    /**
     * Takes a photo in PhotographFragment with the original-quality option enabled and sends it as
     * a type code 2 image with the returned definition. OK without a path gives a toast; a cancel
     * does nothing.
     */
    Method.Action onMenuTakePhotoClick = new Method.Action() {
        @Override
        public void invoke() {
            try {
                final BaseActivity baseActivity = getBaseActivity();
                Intent intent = NormalFragmentActivity.makeIntent(getContext(), PhotographFragment.class);
                intent.putExtra("isOriginEnable", true);
                baseActivity.startActivityForResult(intent,Objects.requireNonNull(baseActivity).new ActivityResultAction() {
                            @Override
                            public void run(Integer requestCode, Integer resultCode, Intent data) {
                                String path;
                                if(resultCode == Activity.RESULT_OK) {
                                    if (data != null){
                                        path = data.getStringExtra("path");
                                        int imageDefinition = data.getIntExtra("imageDefinition", 1);
                                        if(!TextUtils.isEmpty(path)) {
                                            File file = new File(path);
                                            DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, 2).toDModel();
                                            ImageMessageContent messageContent = (ImageMessageContent) msgEntity.getMessageContent();
                                            messageContent.setSendFile(file);
                                            messageContent.setImageDefinition(imageDefinition);
                                            msgEntity.refreshByMessageContent();
                                            sendMessage(msgEntity);
                                            return;
                                        }
                                    }
                                    Toast.makeText(getContext(), R.string.get_image_fail,Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            } catch (Throwable e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    };
    Method.Action onMenuLocationClick = new Method.Action() {
        @Override
        public void invoke() {
            // Accounts go straight to the picker. Other types choose between sending a location
            // and starting a live location share.
            if(talkWithType == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT){
                sendLocation();
            }else{
                final CommonPopupWindow windowMenu = new CommonPopupWindow(getBaseActivity());
                final String[] items = new String[]{UITools.getLocaleTextResource(R.string.send_the_location),
                        UITools.getLocaleTextResource(R.string.share_the_location)};
                windowMenu.showPopupWindow(rootView,null, items,new CommonPopupWindow.PopupWindowItemClickListener() {
                    @Override
                    public void itemClick(int index) {
                        // Items are matched by comparing their localized text.
                        if(items[index].equals(UITools.getLocaleTextResource(R.string.send_the_location))){
                            sendLocation();
                        }else if(items[index].equals(UITools.getLocaleTextResource(R.string.share_the_location))){
                            SingleLocationShareService.startLocationShareFragment(getContext(), false, talkWithType, talkWithId, talkWithCompany, talkWithName);
                        }
                    }
                });
            }
        }
    };
    /**
     * Sends a video picked in VideoSelectorActivity as a type code 5 message with the returned
     * file.
     */
    Method.Action onMenuVideoClick = new Method.Action() {
        @Override
        public void invoke() {
            try {
                final BaseActivity baseActivity = getBaseActivity();
                final Intent intent = new Intent(baseActivity, VideoSelectorActivity.class);
                baseActivity.startActivityForResult(intent,Objects.requireNonNull(baseActivity).new ActivityResultAction() {
                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        if(resultCode == Activity.RESULT_OK) {
                            String path = data.getStringExtra("path");
                            File file = new File(path);
                            DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, 5).toDModel();
                            VideoMessageContent messageContent = (VideoMessageContent) msgEntity.getMessageContent();
                            messageContent.setSendFile(file);
                            msgEntity.refreshByMessageContent();
                            sendMessage(msgEntity);
                        }
                    }
                });
            } catch (Throwable e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    };
    /**
     * Shares disk items picked in the disk selector. A progress dialog that cannot be cancelled
     * stays up while the share is created on an IO thread, then reports success or the error.
     */
    Method.Action onMenuDiskClick = new Method.Action() {
        @Override
        public void invoke() {
            final Intent intent = ModuleApiManager.getDisk2Api().makeSelectIntent(ChatFragment.this.getContext(), true, null, -1);
            final BaseActivity activity = getBaseActivity();
            activity.startActivityForResult(intent, Objects.requireNonNull(activity).new ActivityResultAction() {
                @Override
                public void run(Integer requestCode, final Integer resultCode, final Intent data) {
                    if (resultCode == Activity.RESULT_OK) {
                        final ProgressDialog progressDialog = new ProgressDialog(ChatFragment.this.getContext());
                        progressDialog.setMessage(UITools.getLocaleTextResource(R.string.being_creating_share));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // The result holds either one item under "model" or a list under "models".
                        // With neither, the dialog is just dismissed.
                        final DiskModel diskModel = (DiskModel) data.getSerializableExtra("model");
                        final ArrayList<DiskModel> diskModels = (ArrayList<DiskModel>) data.getSerializableExtra("models");
                        if (diskModel != null ) {
                            Observable.defer(new Callable<ObservableSource<DMessageModel>>() {
                                @Override
                                public ObservableSource<DMessageModel> call() throws Exception {
                                    // Creates the share and uses the first result. Its id, name,
                                    // base URL, password and link go into a type code 14 message,
                                    // with size and type taken from the disk item.
                                    DiskShareModel diskSendFileModel = DiskSdkClient.getInstance().sendFile(diskModel, null).get(0);
                                    DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, 14).toDModel();
                                    NewDiskShareMessageContent messageContent = (NewDiskShareMessageContent) msgEntity.getMessageContent();
                                    messageContent.setShareId(diskSendFileModel.getShareId());
                                    messageContent.setShareName(diskSendFileModel.getShareName());
                                    messageContent.setBaseUrl(diskSendFileModel.getBaseUrl());
                                    messageContent.setPassword(diskSendFileModel.getPassword());
                                    messageContent.setShareHref(diskSendFileModel.getShareHref());
                                    messageContent.setSize(diskModel.getSize());
                                    messageContent.setType(diskModel.getType());
                                    msgEntity.refreshByMessageContent();
                                    return Observable.just(msgEntity);
                                }
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new io.reactivex.Observer<DMessageModel>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onNext(DMessageModel msg) {
                                    sendMessage(msg);
                                    progressDialog.success(ChatFragment.this.getString2(R.string.create_success), null);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    progressDialog.error(CustomException.formatMessage(e, UITools.getLocaleTextResource(R.string.create_fail)),null);
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                        }else if(diskModels != null && !diskModels.isEmpty()){
                            // All shares are created before any message is sent, so one failure
                            // reports the error and sends none of them.
                            Observable.defer(new Callable<ObservableSource<List<DMessageModel>>>() {
                                @Override
                                public ObservableSource<List<DMessageModel>> call() throws Exception {
                                    List<DMessageModel> messageModels = new ArrayList<>();
                                    for(int i = 0; i < diskModels.size(); i++) {
                                        DiskModel diskModel = diskModels.get(i);
                                        List<DiskShareModel> data = DiskSdkClient.getInstance().sendFile(diskModel, null);
                                        DiskShareModel diskSendFileModel = data.get(0);
                                        DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, 14).toDModel();
                                        NewDiskShareMessageContent messageContent = (NewDiskShareMessageContent) msgEntity.getMessageContent();
                                        messageContent.setShareId(diskSendFileModel.getShareId());
                                        messageContent.setShareName(diskSendFileModel.getShareName());
                                        messageContent.setBaseUrl(diskSendFileModel.getBaseUrl());
                                        messageContent.setPassword(diskSendFileModel.getPassword());
                                        messageContent.setShareHref(diskSendFileModel.getShareHref());
                                        messageContent.setSize(diskModel.getSize());
                                        messageContent.setType(diskModel.getType());
                                        msgEntity.refreshByMessageContent();
                                        messageModels.add(msgEntity);
                                    }
                                    return Observable.just(messageModels);
                                }
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new io.reactivex.Observer<List<DMessageModel>>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onNext(List<DMessageModel> msgs) {
                                    // An empty result still reports success.
                                    if(msgs != null && !msgs.isEmpty()){
                                        for(int i = 0; i < msgs.size(); i++) {
                                            DMessageModel messageModel = msgs.get(i);
                                            sendMessage(messageModel);
                                        }
                                        progressDialog.success(ChatFragment.this.getString2(R.string.create_success), null);
                                    }else
                                        progressDialog.success(ChatFragment.this.getString2(R.string.create_success), null);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    progressDialog.error(CustomException.formatMessage(e, UITools.getLocaleTextResource(R.string.create_fail)),null);
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                        }else
                            progressDialog.dismiss();
                    }
                }
            });
        }
    };

    /**
     * Opens the sign-in start screen for the given users or groups. The result is ignored, and an
     * analytics event is logged.
     */
    public void startSignIn(ArrayList<DUserModel> toUser, ArrayList<String> toGroup, int talkWithType) {
        Intent intent = ModuleApiManager.getSignInApi().makeSignInStartIntent(getContext(), null, false, toUser, toGroup, talkWithType);
        final BaseActivity activity = getBaseActivity();
        activity.startActivityForResult(intent,Objects.requireNonNull(activity).new ActivityResultAction() {
                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        switch (resultCode){
                            case 1:
                                break;
                        }
                    }
                });
        EventLogHelper.onEvent(Event.ModuleCategory.SignIn, getString2(R.string.sign_in), getString2(R.string.message_operate_menu_quick_sign_in), getString2(R.string.message_center),
                talkWithId, talkWithName);
    }
    Method.Action onMenuSignInClick = new Method.Action() {
        @Override
        public void invoke() {
            // Private chats pass a minimal user with id and name; group and organization chats
            // pass the id as a group; other types start nothing.
            ArrayList<DUserModel> toUser = null;
            ArrayList<String> toGroup = null;
            if(talkWithType == BaseMessageModel.TALK_WITH_TYPE_PRIVATE){
                toUser = new ArrayList<>();
                DUserModel dUserModel = new DUserModel();
                dUserModel.setUserId(talkWithId);
                dUserModel.setName(talkWithName);
                toUser.add(dUserModel);
                startSignIn(toUser,toGroup,talkWithType);
            }else if(talkWithType == BaseMessageModel.TALK_WITH_TYPE_GROUP){
                toGroup = new ArrayList<>();
                toGroup.add(talkWithId);
                startSignIn(toUser,toGroup,talkWithType);
            }else if(talkWithType == BaseMessageModel.TALK_WITH_TYPE_ORG){
                toGroup = new ArrayList<>();
                toGroup.add(talkWithId);
                startSignIn(toUser,toGroup,talkWithType);
            }
        }
    };
    Method.Action onMenuInvitationClick = new Method.Action() {
        @Override
        public void invoke() {
            // Lets the user pick a service and sends it as a type code 11 card: icon URL, service
            // name, fixed description and brief, and action params with the enterprise code added.
            // The picker activity is then finished.
            ModuleApiManager.getDiscoveryApi().startServiceSelectorActivity(getContext(), UITools.getLocaleTextResource(R.string.select_server),new Method.Action2<BaseActivity,ServiceModel>() {

                @Override
                public void invoke(BaseActivity activity, ServiceModel model) {
                    DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, 11).toDModel();
                    Common1MessageContent messageContent = (Common1MessageContent) msgEntity.getMessageContent();
                    messageContent.setIcon(HttpRequestClient.getFileUrl(model.getIcon()));
                    messageContent.setTitle(model.getName());
                    messageContent.setDesc(UITools.getLocaleTextResource(R.string.click_launch_this_service));
                    messageContent.setBrief(UITools.getLocaleTextResource(R.string.launch_service));
                    messageContent.setActionParams(ModuleApiManager.getDiscoveryApi().tryAddECodeForOpenApp(model.getActionParams()));

                    msgEntity.refreshByMessageContent();
                    sendMessage(msgEntity);
                    InputMethodManager.hideSoftInputFromWindow();
                    activity.finish();
                }
            },null);
        }
    };
    /**
     * Offers a voice or video meeting after a network check. The choice is matched by its
     * localized text.
     */
    Method.Action onMenuVideoCallClick = new Method.Action() {
        @Override
        public void invoke() {
            try {
                if (NetworkUtil.getNetworkState(BaseApplication.Instance) == NetworkUtil.NetworkState.UNABLE) {
                    BaseApplication.Instance.postToast(R.string.network_unavailable, 0);
                    return;
                }
                List<String> textList = new ArrayList<>();
                textList.add(getString2(R.string.voice_meeting));
                textList.add(getString2(R.string.video_meeting));
                final String[] texts = textList.toArray(new String[0]);
                final ActionSheet actionSheet = new ActionSheet(getActivity());
                actionSheet.show(texts, new Method.Action1<Integer>() {
                    @Override
                    public void invoke(Integer index) {
                        if (texts[index].equals(getString2(R.string.voice_meeting))) {
                            startVoiceCall();
                        } else if (texts[index].equals(getString2(R.string.video_meeting))) {
                            startVideoCall();
                        }
                        actionSheet.hide();
                    }

                });
            } catch (Throwable e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    };
    Method.Action onMenuCardClick = new Method.Action() {
        @Override
        public void invoke() {
            // MessageHelper does the card picking and sending.
            MessageHelper.sendCardMessage(getActivity(), talkWithCompany, talkWithType, talkWithId, talkWithName);
        }
    };
    /**
     * Shake message with a 10000 ms limit per listener instance. Clicks at 0, 5 and 12 s send,
     * show the toast, and send. Only a send updates lastClickTime.
     */
    Method.Action onMenuShakeClick = new Method.Action() {

        private long lastClickTime = 0;
        Toast limitToast;

        @Override
        public void invoke() {
            long timeNow = System.currentTimeMillis();
            if (timeNow - lastClickTime < 10000) {
                getLimitToast().show();
                return;
            }
            lastClickTime = timeNow;
            DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, 16).toDModel();
            msgEntity.refreshByMessageContent();
            sendMessage(msgEntity);
        }

        // One toast is built lazily and reused, so repeated taps show it again instead of creating
        // a new one each time.
        protected Toast getLimitToast() {
            if(limitToast == null) {
                limitToast = Toast.makeText(getBaseActivity(), getString2(R.string.send_too_frequently_please_send_again_later),Toast.LENGTH_SHORT);
            }
            return limitToast;
        }
    };

    Method.Action onMenuRecReceiptMessageClick = new Method.Action() {
        @Override
        public void invoke() {
            // Puts the read-receipt prefix at the start of the input.
            insertSpanOnFirstAndShowSoftInput(recReceiptMessagePrefix);
        }
    };

    Method.Action onMenuDeleteAfterReadMessageClick = new Method.Action() {
        @Override
        public void invoke() {
            insertSpanOnFirstAndShowSoftInput(deleteAfterReadMessagePrefix);
        }
    };

    /**
     * Sends an item from favorites. A listener is pushed onto UnityCollectionFragment's static
     * stack before the screen opens. The selection is turned into a message by content type,
     * confirmed in a dialog on the selector activity, and sent through the message center API.
     */
    Method.Action onMenuCollectionClick = new Method.Action() {
        @Override
        public void invoke() {
            UnityCollectionFragment.onSelectedListenerStack.add(new UnityCollectionFragment.OnSelectedListener() {
                @Override
                public void onSelected(final Activity selectorActivity, UnityCollectionModel unityCollectionModel, final Method.Action action) {
                    DMessageModel msgModel = null;
                    ModuleApiManager.getMsgCenterApi();
                    // Case 1 fills a text message. Cases 3 to 7 cast the collection content to the
                    // image, video, link, file and disk classes. Case 8 parses a blog post. Case 2
                    // is refused with a toast, and any other type builds nothing.
                    switch (unityCollectionModel.getContentType()) {
                        case 1: {
                            msgModel = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, 1).toDModel();
                            TextMessageContent messageContent = (TextMessageContent) msgModel.getMessageContent();
                            messageContent.setText(unityCollectionModel.getContent());
                            break;
                        }
                        case 2:
                            BaseApplication.Instance.postToast(R.string.voice_cannot_be_forwarded, 0);
                            return;
                        case 3:
                        {
                            ImageCollectionContent imageCollectionContent = (ImageCollectionContent) unityCollectionModel.getCollectionContent();
                            msgModel = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, 2).toDModel();
                            // A STORE-scheme URL is cropped to the stored id; other URLs are kept
                            // as they are.
                            String fileId = imageCollectionContent.getDownloadUrl();
                            ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(imageCollectionContent.getDownloadUrl());
                            if(scheme == ImageDownloader.Scheme.STORE)
                                fileId = ImageDownloader.Scheme.STORE.crop(imageCollectionContent.getDownloadUrl());
                            ImageMessageContent messageContent = (ImageMessageContent) msgModel.getMessageContent();
                            messageContent.setDownloadUrl(fileId);
                            messageContent.setFileName(imageCollectionContent.getFileName());
                            messageContent.setSize(imageCollectionContent.getSize());
                            messageContent.setExtension(imageCollectionContent.getExtension());
                            break;
                        }
                        case 4:
                        {
                            VideoCollectionContent videoCollectionContent = (VideoCollectionContent) unityCollectionModel.getCollectionContent();
                            msgModel = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, 5).toDModel();
                            VideoMessageContent messageContent = (VideoMessageContent) msgModel.getMessageContent();
                            messageContent.setThumbnail(videoCollectionContent.getThumbnail());
                            messageContent.setDownloadUrl(videoCollectionContent.getDownloadUrl());
                            messageContent.setFileName(videoCollectionContent.getFileName());
                            messageContent.setSize(videoCollectionContent.getSize());
                            messageContent.setExtension(videoCollectionContent.getExtension());
                            break;
                        }
                        case 5: {
                            HrefCollectionContent hrefCollectionContent = (HrefCollectionContent) unityCollectionModel.getCollectionContent();
                            msgModel = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, 10).toDModel();
                            ShareMessageContent messageContent = (ShareMessageContent) msgModel.getMessageContent();
                            messageContent.setBrief(hrefCollectionContent.getBrief());
                            // The link's brief is used as both brief and message content.
                            messageContent.setMsgContent(hrefCollectionContent.getBrief());
                            messageContent.setUrl(hrefCollectionContent.getUrl());
                            break;
                        }
                        case 6: {
                            FileCollectionContent fileCollectionContent = (FileCollectionContent) unityCollectionModel.getCollectionContent();
                            msgModel = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, 3).toDModel();
                            FileMessageContent messageContent = (FileMessageContent) msgModel.getMessageContent();
                            messageContent.setDownloadUrl(fileCollectionContent.getDownloadUrl());
                            messageContent.setFileName(fileCollectionContent.getFileName());
                            messageContent.setSize(fileCollectionContent.getSize());
                            messageContent.setExtension(fileCollectionContent.getExtension());
                            break;
                        }

                        case 7:
                        {
                            DiskCollectionContent diskCollectionContent = (DiskCollectionContent) unityCollectionModel.getCollectionContent();
                            msgModel = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, 14).toDModel();
                            NewDiskShareMessageContent messageContent = (NewDiskShareMessageContent) msgModel.getMessageContent();
                            messageContent.setShareId(diskCollectionContent.getShareId());
                            messageContent.setShareName(diskCollectionContent.getShareName());
                            messageContent.setShareHref(diskCollectionContent.getShareHref());
                            messageContent.setBaseUrl(diskCollectionContent.getBaseUrl());
                            messageContent.setPassword(diskCollectionContent.getPassword());
                            messageContent.setSize(diskCollectionContent.getSize());
                            messageContent.setType(diskCollectionContent.getType());
                            break;
                        }

                        case 8:
                        {
                            BlogModelV1 blogModelV1 = new Gson().fromJson(unityCollectionModel.getContent(), BlogModelV1.class);
                            // A blog that may not be forwarded is dropped, with no dialog.
                            if(!ModuleApiManager.getMicroblogApi().blogCanForward(blogModelV1, 0))
                                return;
                            msgModel = ModuleApiManager.getMicroblogApi().createShareBlogToChatMsg(getBaseActivity(), blogModelV1, talkWithCompany, talkWithId, talkWithName, talkWithType, 10);
                            break;
                        }
                    }
                    if(msgModel != null) {
                        msgModel.refreshByMessageContent();
                        final DMessageModel finalMsgModel = msgModel;
                        // The dialog is shown on the selector activity, which is still in front.
                        CommonDialog2.Builder builder = new CommonDialog2.Builder(selectorActivity);
                        builder.setTitle(UITools.getLocaleTextResource(R.string.reminder));
                        builder.setMessage(StringUtil.format(UITools.getLocaleTextResource(R.string.sure_send_to),talkWithName));
                        builder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, View view, int which) {
                                // Any button other than positive just closes the dialog.
                                if(which != DialogInterface.BUTTON_POSITIVE) {
                                    dialog.dismiss();
                                    return;
                                }
                                try {
                                    ModuleApiManager.getMsgCenterApi().saveAndSendMessage(finalMsgModel);
                                    BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.send_success), 0);
                                    // The selector's callback runs and the selector closes only
                                    // after a successful send. A failure shows a toast and leaves
                                    // the selector open.
                                    if(action != null)
                                        action.invoke();
                                    selectorActivity.finish();
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                    BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.send_fail), 0);
                                }
                            }
                        });
                        builder.setPositiveButton(R.string.ok);
                        builder.setNegativeButton(R.string.cancel);
                        builder.create().show();
                    }
                }
            });
            Intent intent = NormalFragmentActivity.makeIntent(getContext(), UnityCollectionFragment.class);
            getContext().startActivity(intent);
        }
    };

    /**
     * Puts prefix text at the start of the input only once: it is skipped when the text already
     * starts with it. A VerticalSpan draws it as a drawable in the input's colour and size, while
     * the characters stay, so the startsWith test in onTextSendClick still matches. It then
     * switches to text mode and opens the keyboard.
     */
    protected void insertSpanOnFirstAndShowSoftInput(String insertText){
        Editable text = chatEditText.getText();

        if(!text.toString().startsWith(insertText)){
            SpannableString ss = new SpannableString(insertText);
            VerticalSpan span = new VerticalSpan(AtSpan.createTextDrawable(getBaseActivity(),
                    insertText, chatEditText.getTextColors().getDefaultColor(), chatEditText.getTextSize()));
            ss.setSpan(span, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.insert(0, ss);
        }

        chatEditText.requestFocus();
        hideToggleLayout();
        chatVoiceRecorderView.setVisibility(View.GONE);
        chatEditText.setVisibility(View.VISIBLE);
        InputMethodManager.showSoftInput(chatEditText);
    }

    protected void insertAtSpan(String id,String name){
        Editable text = chatEditText.getText();
        SpannableString ss = new SpannableString("@" + name + " ");
        ChatAtSpan span = new ChatAtSpan(getBaseActivity(),id,name);
        ss.setSpan(span, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.insert(chatEditText.getSelectionEnd(), ss);

        chatEditText.requestFocus();
        hideToggleLayout();
        InputMethodManager.showSoftInput(chatEditText);
    }

    /**
     * Account button menu. hasMenu is true only for an account conversation whose loaded account
     * has a menu. Then the menu replaces the input bar, and two toggles swap them with slide
     * animations; otherwise the input bar shows and the toggle is hidden.
     */
    protected void initButtonMenu() {
        final View toggleInputView = accountMenuView.toggleView;
        final View toggleMenuView = chatBtnToggleButtonMenuView;
        boolean hasMenu = talkWithType == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT && targetAccount != null ? targetAccount.hasMenu() : false;
        if (hasMenu) {
            accountMenuView.setVisibility(View.VISIBLE);
            chatInputBarLayout.setVisibility(View.GONE);
            toggleMenuView.setVisibility(View.VISIBLE);
            accountMenuView.setAccountId(talkWithId);

            toggleInputView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideToggleLayout();
                    // Uses the platform input method manager directly to hide the keyboard.
                    final android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(chatEditText.getWindowToken(), android.view.inputmethod.InputMethodManager.HIDE_NOT_ALWAYS);

                    //显示输入条，隐藏menu
                    TranslateAnimation showInput = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                    // Slides the menu down by its own height over 200 ms, then swaps in the input
                    // bar and slides it up from below.
                    showInput.setDuration(200);
                    ChatFragment.this.accountMenuView.setVisibility(View.VISIBLE);
                    ChatFragment.this.chatInputBarLayout.setVisibility(View.GONE);
                    ChatFragment.this.accountMenuView.clearAnimation();
                    ChatFragment.this.accountMenuView.startAnimation(showInput);

                    showInput.setAnimationListener(new EmptyAnimationListener(){
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            super.onAnimationEnd(animation);
                            TranslateAnimation hideMenu = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                            hideMenu.setDuration(200);
                            ChatFragment.this.accountMenuView.setVisibility(View.GONE);
                            ChatFragment.this.chatInputBarLayout.setVisibility(View.VISIBLE);
                            ChatFragment.this.chatInputBarLayout.clearAnimation();
                            ChatFragment.this.chatInputBarLayout.startAnimation(hideMenu);
                        }
                    });
                }
            });
            toggleMenuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideToggleLayout();
                    //显示menu，隐藏输入条
                    TranslateAnimation showMenu = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                    // Reverse swap: the input bar slides down, then the menu slides up.
                    showMenu.setDuration(200);
                    ChatFragment.this.chatInputBarLayout.setVisibility(View.VISIBLE);
                    ChatFragment.this.accountMenuView.setVisibility(View.GONE);
                    ChatFragment.this.chatInputBarLayout.clearAnimation();
                    ChatFragment.this.chatInputBarLayout.startAnimation(showMenu);

                    showMenu.setAnimationListener(new EmptyAnimationListener(){
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            super.onAnimationEnd(animation);
                            TranslateAnimation hideMenu = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                            hideMenu.setDuration(200);
                            ChatFragment.this.chatInputBarLayout.setVisibility(View.GONE);
                            ChatFragment.this.accountMenuView.setVisibility(View.VISIBLE);
                            ChatFragment.this.accountMenuView.clearAnimation();
                            ChatFragment.this.accountMenuView.startAnimation(hideMenu);
                        }
                    });
                }
            });

            // Menu clicks: empty action params give a toast. Otherwise the params run through the
            // discovery API with the conversation fields, and "[Message]" actions show the waiting
            // toast, which onReceiveMessages or onPause cancels.
            accountMenuView.setOnMenuClickListener(new Method.Action1<NewAccountMenuModel>() {
                @Override
                public void invoke(NewAccountMenuModel menuModel) {
                    try {
                        if (TextUtils.isEmpty(menuModel.getActionParams())){
                            Toast.makeText(getContext(), R.string.menu_not_set,Toast.LENGTH_LONG).show();
                        } else
                        {
                            Map<String, String> defaultParams = new HashMap<String, String>();
                            defaultParams.put("title", menuModel.getMenuTitle());
                            defaultParams.put("accountName", talkWithName);
                            defaultParams.put("talkWithId", talkWithId);
                            defaultParams.put("talkWithName", talkWithName);
                            defaultParams.put("talkWithType", talkWithType + "");
                            ModuleApiManager.getDiscoveryApi().invoke(getContext(), menuModel.getActionParams(), defaultParams);

                            if (menuModel.getActionParams().startsWith("[Message]")){
                                waitEventMessageResultToast.show();
                            }
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            });
        } else {
            accountMenuView.setVisibility(View.GONE);
            chatInputBarLayout.setVisibility(View.VISIBLE);
            toggleMenuView.setVisibility(View.GONE);
        }
    }

    //------------------------------草稿--------------------------------

    protected void initDraft(){
        // Restores the saved draft. Expressions are parsed into spans, then each @ entry written
        // by saveDraft becomes a ChatAtSpan again; group 1 of LINK_AT_PATTERN is read as JSON with
        // id and name. The matcher is rebuilt after each replacement because offsets change.
        DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(talkWithId);
        if(chatConversationModel != null) {
            String draft = chatConversationModel.getDraft();
            if (!TextUtils.isEmpty(draft)) {
                SpannableStringBuilder ssb = ExpressionsFactory.getInstance().parseExpressionsOfContent(draft);

                Matcher matcher = PatternUtil.LINK_AT_PATTERN.matcher(ssb.toString());
                while (matcher.find()) {
                    MatchResult result = matcher.toMatchResult();
                    int start = result.start();
                    int end = result.end();

                    try {
                        // A bad entry is logged and left as text.
                        String jsonString = result.group(1);
                        JSONObject json = new JSONObject(jsonString);
                        String id = JsonUtil.getString(json, "id");
                        String name = json.getString("name");

                        SpannableString ss = new SpannableString("@" + name + " ");
                        ChatAtSpan span = new ChatAtSpan(getBaseActivity(), id, name);
                        ss.setSpan(span, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // Example: hi @{"id":"u1","name":"Ann"} becomes "hi @Ann " with a span for
                        // u1.
                        ssb.replace(start, end, ss);

                        matcher = PatternUtil.LINK_AT_PATTERN.matcher(ssb.toString());
                    }
                    catch (Exception e){
                        ThrowableExtension.printStackTrace(e);
                    }
                }

                // Inserted with the flag set, so the watcher ignores it.
                skipTextChanged = true;
                ViewUtil.insertText(chatEditText, ssb);
                skipTextChanged = false;
            }
        }
    }
    protected void saveDraft() {
        SpannableStringBuilder clone = new SpannableStringBuilder(chatEditText.getText());
        ChatAtSpan[] chatAtSpans;
        // Spans are fetched again after each replacement because offsets shift. removeSpan makes
        // sure the replaced span is not found again.
        while (!ArrayUtils.isEmpty(chatAtSpans = clone.getSpans(0, clone.length(), ChatAtSpan.class))){
            ChatAtSpan span = chatAtSpans[0];
            JsonObject atJson = new JsonObject();
            atJson.addProperty("id", span.getId());
            atJson.addProperty("name", span.getName());
            clone.replace(clone.getSpanStart(span), clone.getSpanEnd(span), "@" + atJson.toString());
            clone.removeSpan(span);
        }
        String newDraft = clone.toString();
        DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(talkWithId);
        if (chatConversationModel != null) {
            if (!StringUtil.isEqualsNoCaseEmptyOrNull(chatConversationModel.getDraft(), newDraft)) {
                chatConversationModel.setDraft(newDraft);
                chatConversationModel.setDraftTime(TextUtils.isEmpty(newDraft) ? null : new Date());
            }
            // Runs even when the draft did not change. It sets the last read time to
            // MessageOperateApi.getMaxTime for this conversation.
            chatConversationModel.setLastReadTime(new Date(MessageOperateApi.getMaxTime(talkWithId)));
        }
    }

    //---------------------语音和视频通话-----------------------

    protected void startVoiceCall() {
        // Starts a voice call. It needs a network and no phone call in progress. Private chats
        // must be within the same company and launch after the record-audio permission. Group and
        // organization chats first pick participants, excluding oneself, and check again for a
        // call in progress before launching. Without the permission nothing starts.
        try {
            if (NetworkUtil.getNetworkState(BaseApplication.Instance) == NetworkUtil.NetworkState.UNABLE) {
                BaseApplication.Instance.postToast(R.string.network_unavailable, 0);
                return;
            }

            if(checkIsTelephonyCalling())
                return;

            if (talkWithType == BaseMessageModel.TALK_WITH_TYPE_PRIVATE) {
                if (!LoginInfo.isSameCompany(talkWithCompany)) {
                    BaseApplication.Instance.postToast(R.string.not_support_voice_conferencing_across_the_enterprise, 0);
                    return;
                }
                new PermissionDetector(getBaseActivity())
                        .setSuccessCallback(new Method.Action() {
                            @Override
                            public void invoke() {
                                Intent intent = ChatRtcPlugin.createPrivateVoiceCallIntent();
                                intent.putExtra("talkWithCompany", talkWithCompany);
                                intent.putExtra("talkWithType", talkWithType);
                                intent.putExtra("talkWithId", talkWithId);
                                intent.putExtra("talkWithName", talkWithName);
                                RePlugin.startActivity(getBaseActivity(), intent);
                            }
                        })
                        .requestEach(Manifest.permission.RECORD_AUDIO);
            } else if (talkWithType == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
                final BaseActivity activity = getBaseActivity();
                IContactApi contactApi = ModuleApiManager.getContactApi();
                IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                paramContext.setTitle(UITools.getLocaleTextResource(R.string.please_select));
                ArrayList<String> userIgnoreList = new ArrayList<String>();
                userIgnoreList.add(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                paramContext.setUserIgnoreList(userIgnoreList);
                // The group picker offers only users of one's own enterprise.
                paramContext.setOnlySelfEnterpriseUser(true);
                final Intent intent = contactApi.makeContactGroupUserMulitSelectorIntent(
                        activity,
                        talkWithId,
                        paramContext,
                        null
                );
                new PermissionDetector(getBaseActivity())
                        .setSuccessCallback(new Method.Action() {
                            @Override
                            public void invoke() {
                                activity.startActivityForResult(intent, activity.new ActivityResultAction() {
                                    @Override
                                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                                        if (resultCode == Activity.RESULT_OK) {
                                            try {
                                                // A phone call or another in-app call may have
                                                // started while the user was picking.
                                                if(checkIsTelephonyCalling())
                                                    return;

                                                if(ChatRtcPlugin.checkIsTalking())
                                                    return;

                                                ArrayList<SelectorModel> userList = (ArrayList<SelectorModel>) data.getSerializableExtra("user");
                                                Intent intent = ChatRtcPlugin.createGroupVoiceCallIntent();
                                                intent.putExtra("talkWithCompany", talkWithCompany);
                                                intent.putExtra("talkWithType", talkWithType);
                                                intent.putExtra("talkWithId", talkWithId);
                                                intent.putExtra("talkWithName", talkWithName);
                                                intent.putExtra("toUsers", userList);
                                                RePlugin.startActivity(getBaseActivity(), intent);
                                            } catch (Throwable e) {
                                                ThrowableExtension.printStackTrace(e);
                                            }
                                        }
                                    }
                                });
                            }
                        })
                        .requestEach(Manifest.permission.RECORD_AUDIO);
            } else if (talkWithType == BaseMessageModel.TALK_WITH_TYPE_ORG) {
                final BaseActivity activity = getBaseActivity();
                IContactApi contactApi = ModuleApiManager.getContactApi();
                IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                paramContext.setTitle(UITools.getLocaleTextResource(R.string.please_select));
                // The organization picker opens at this organization.
                paramContext.setJumpToOrgId(talkWithId);
                ArrayList<String> userIgnoreList = new ArrayList<String>();
                userIgnoreList.add(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                paramContext.setUserIgnoreList(userIgnoreList);
                final Intent intent = contactApi.makeContactOrganUserMulitSelectorIntent(
                        activity,
                        talkWithId,
                        paramContext,
                        null
                );
                new PermissionDetector(getBaseActivity())
                        .setSuccessCallback(new Method.Action() {
                            @Override
                            public void invoke() {
                                activity.startActivityForResult(intent, activity.new ActivityResultAction() {
                                    @Override
                                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                                        if (resultCode == Activity.RESULT_OK) {
                                            try {
                                                if(ChatRtcPlugin.checkIsTalking())
                                                    return;
                                                ArrayList<SelectorModel> userList = (ArrayList<SelectorModel>) data.getSerializableExtra("user");
                                                Intent intent = ChatRtcPlugin.createGroupVoiceCallIntent();
                                                intent.putExtra("talkWithCompany", talkWithCompany);
                                                intent.putExtra("talkWithType", talkWithType);
                                                intent.putExtra("talkWithId", talkWithId);
                                                intent.putExtra("talkWithName", talkWithName);
                                                intent.putExtra("toUsers", userList);
                                                RePlugin.startActivity(getBaseActivity(), intent);
                                            } catch (Throwable e) {
                                                ThrowableExtension.printStackTrace(e);
                                            }
                                        }
                                    }
                                });
                            }
                        })
                        .requestEach(Manifest.permission.RECORD_AUDIO);
            }
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Video call, like startVoiceCall but also needing the camera permission. For group and
     * organization chats the participant picker opens only after the permissions are granted.
     */
    protected void startVideoCall() {
        try {
            if (NetworkUtil.getNetworkState(BaseApplication.Instance) == NetworkUtil.NetworkState.UNABLE) {
                BaseApplication.Instance.postToast(R.string.network_unavailable, 0);
                return;
            }

            if(checkIsTelephonyCalling())
                return;

            if (talkWithType == BaseMessageModel.TALK_WITH_TYPE_PRIVATE) {
                if (!LoginInfo.isSameCompany(talkWithCompany)) {
                    BaseApplication.Instance.postToast(R.string.not_support_video_conferencing_across_the_enterprise, 0);
                    return;
                }

                new PermissionDetector(getBaseActivity())
                        .setSuccessCallback(new Method.Action() {
                            @Override
                            public void invoke() {
                                Intent intent = ChatRtcPlugin.createPrivateVideoCallIntent();
                                intent.putExtra("talkWithCompany", talkWithCompany);
                                intent.putExtra("talkWithType", talkWithType);
                                intent.putExtra("talkWithId", talkWithId);
                                intent.putExtra("talkWithName", talkWithName);
                                RePlugin.startActivity(activity, intent);
                            }
                        })
                        .requestEach(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
            } else if (talkWithType == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
                new PermissionDetector(getBaseActivity())
                        .setSuccessCallback(new Method.Action() {
                            @Override
                            public void invoke() {
                                final BaseActivity activity = getBaseActivity();
                                IContactApi contactApi = ModuleApiManager.getContactApi();
                                IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                                paramContext.setTitle(UITools.getLocaleTextResource(R.string.please_select));
                                ArrayList<String> userIgnoreList = new ArrayList<String>();
                                userIgnoreList.add(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                                paramContext.setUserIgnoreList(userIgnoreList);
                                paramContext.setOnlySelfEnterpriseUser(true);
                                final Intent intent = contactApi.makeContactGroupUserMulitSelectorIntent(
                                        activity,
                                        talkWithId,
                                        paramContext,
                                        null
                                );
                                activity.startActivityForResult(intent,Objects.requireNonNull(activity).new ActivityResultAction() {
                                    @Override
                                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                                        if (resultCode == Activity.RESULT_OK) {
                                            try {
                                                if(checkIsTelephonyCalling())
                                                    return;
                                                if(ChatRtcPlugin.checkIsTalking())
                                                    return;
                                                ArrayList<SelectorModel> userList = (ArrayList<SelectorModel>) data.getSerializableExtra("user");
                                                Intent intent = ChatRtcPlugin.createGroupVideoCallIntent();
                                                intent.putExtra("talkWithCompany", talkWithCompany);
                                                intent.putExtra("talkWithType", talkWithType);
                                                intent.putExtra("talkWithId", talkWithId);
                                                intent.putExtra("talkWithName", talkWithName);
                                                intent.putExtra("toUsers", userList);
                                                RePlugin.startActivity(getBaseActivity(), intent);
                                            } catch (Throwable e) {
                                                ThrowableExtension.printStackTrace(e);
                                            }
                                        }
                                    }
                                });
                            }
                        })
                        .requestEach(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
            } else if (talkWithType == BaseMessageModel.TALK_WITH_TYPE_ORG) {
                new PermissionDetector(getBaseActivity())
                        .setSuccessCallback(new Method.Action() {
                            @Override
                            public void invoke() {
                                final BaseActivity activity = getBaseActivity();
                                IContactApi contactApi = ModuleApiManager.getContactApi();
                                IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                                paramContext.setTitle(UITools.getLocaleTextResource(R.string.please_select));
                                paramContext.setJumpToOrgId(talkWithId);
                                ArrayList<String> userIgnoreList = new ArrayList<String>();
                                userIgnoreList.add(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                                paramContext.setUserIgnoreList(userIgnoreList);
                                final Intent intent = contactApi.makeContactOrganUserMulitSelectorIntent(
                                        activity,
                                        talkWithId,
                                        paramContext,
                                        null
                                );
                                activity.startActivityForResult(intent,Objects.requireNonNull(activity).new ActivityResultAction() {
                                    @Override
                                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                                        if (resultCode == Activity.RESULT_OK) {
                                            try {
                                                if(checkIsTelephonyCalling())
                                                    return;
                                                if(ChatRtcPlugin.checkIsTalking())
                                                    return;
                                                ArrayList<SelectorModel> userList = (ArrayList<SelectorModel>) data.getSerializableExtra("user");
                                                Intent intent = ChatRtcPlugin.createGroupVideoCallIntent();
                                                intent.putExtra("talkWithCompany", talkWithCompany);
                                                intent.putExtra("talkWithType", talkWithType);
                                                intent.putExtra("talkWithId", talkWithId);
                                                intent.putExtra("talkWithName", talkWithName);
                                                intent.putExtra("toUsers", userList);
                                                RePlugin.startActivity(getBaseActivity(), intent);
                                            } catch (Throwable e) {
                                                ThrowableExtension.printStackTrace(e);
                                            }
                                        }
                                    }
                                });
                            }
                        })
                        .requestEach(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
            }
        }catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this conversation as the one in front; onPause changes the suffix.
        MessageCenterFragment.currTalkWithId = talkWithId + "_onresume";
        if(topMessagesView != null)
            topMessagesView.onResume();
        InputMethodManager.hideSoftInputFromWindow();

        // Removes pending notifications for this conversation.
        APNSMessageProcessor.getInstance(BaseApplication.Instance).cancelNotification(talkWithId);
    }

    /**
     * Saves the draft and stops what belongs to the visible screen: auto-read tags, top messages,
     * the waiting toast, the keyboard and voice playback. All steps share one try, so an exception
     * skips the later ones.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            MessageCenterFragment.currTalkWithId = talkWithId + "_onPause";
            saveDraft();
            ChatConversationManager.getInstance().removeAutoReadTags(talkWithId);
            if (topMessagesView != null)
                topMessagesView.onPause();
            waitEventMessageResultToast.cancel();
            InputMethodManager.hideSoftInputFromWindow();
            ChatVoicePlayer voicePlayer = ChatVoicePlayer.getInstance();
            voicePlayer.stopVoice();
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    //--------------------------------聊天消息区-------------------------

    @Override
    public void loadComplete(boolean isLoadFirst, boolean isLocalDataEnd, final List<DMessageModel> data) {
        // First load: on a computation thread it sets lastReadTime to the later of the
        // conversation's last read time and the send time of the last read visible message, and
        // takes firstAtTime from the first @ tag. Then, on the main thread, it calls setReaded on
        // the list and shows the @ jump or, failing that, the new-message jump. Later loads hide a
        // jump once the loaded page reaches its time or the local data ends.
        if(isLoadFirst) {
            Observable.defer(new Callable<ObservableSource<Boolean>>() {
                @Override
                public ObservableSource<Boolean> call() throws Exception {
                    DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(talkWithId);
                    if(chatConversationModel != null && chatConversationModel.getLastReadTime() != null)
                        lastReadTime = chatConversationModel.getLastReadTime().getTime();
                    else
                        lastReadTime = 0;

                    // Example: conversation last read at 1000 and last read visible message sent
                    // at 1500 give 1500.
                    MessageModel lastReadVisibleMessage = MessageOperateApi.getLastReadedVisibleMessage(talkWithId);

                    if(lastReadVisibleMessage != null)
                        lastReadTime = Math.max(lastReadTime, lastReadVisibleMessage.getSendTime());

                    DChatConversationTagModel tagModel = ChatConversationManager.getInstance().getFirstAtTag(talkWithId);
                    if(tagModel != null)
                        firstAtTime = tagModel.getSendTime();
                    return Observable.just(true);
                }
            })
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    chatRecycleView.setReaded();
                    boolean isShowNewAtView = tryShowNewAtView();
                    if(!isShowNewAtView) {
                        // With no @ jump shown, firstAtTime is reset so that tryShowNewUnreadView
                        // counts all messages after lastReadTime.
                        firstAtTime = 0;
                        tryShowNewUnreadView();
                    }
                }
            });

        }
        else{
            if(newUnreadCountView.getVisibility() == View.VISIBLE && newUnreadCountView.getTag() != null){
                if(isLocalDataEnd){
                    newUnreadCountView.setVisibility(View.INVISIBLE);
                }else{
                    Long time = (Long) newUnreadCountView.getTag();
                    if(data != null && !data.isEmpty()) {
                        // The last element's send time is compared with the tag; a tag of 1000 and
                        // a last element at 900 hides the jump.
                        Date earliestDate = data.get(data.size() - 1).getSendTime();
                        if(time >= earliestDate.getTime()){
                            newUnreadCountView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

            if(newAtMeView.getVisibility() == View.VISIBLE && newAtMeView.getTag() != null){
                if(isLocalDataEnd){
                    newAtMeView.setVisibility(View.INVISIBLE);
                }else{
                    Long time = (Long) newAtMeView.getTag();
                    if(data != null && !data.isEmpty()) {
                        Date earliestDate = data.get(data.size() - 1).getSendTime();
                        if(time >= earliestDate.getTime()){
                            newAtMeView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the @ jump when firstAtTime is set and the top loaded message is at or after it; top
     * at 5000 and @ at 3000 shows it. A click loads local messages back to the @ time and then
     * tries the new-message jump.
     */
    protected boolean tryShowNewAtView(){
        if(firstAtTime == 0)
            return false;

        DMessageModel lastMsg = chatRecycleView.getTopMsg();
        if(lastMsg != null && lastMsg.getSendTime().getTime() >= firstAtTime){
            newAtMeView.setVisibility(View.VISIBLE);
            newAtMeView.setTag(firstAtTime);
            newAtMeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newAtMeView.setVisibility(View.INVISIBLE);
                    chatRecycleView.loadLocalTo(new Date(firstAtTime), false,new Method.Action() {
                        @Override
                        public void invoke() {
                            tryShowNewUnreadView();
                        }
                    });
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Counts new messages for the jump button when the top loaded message is at or after
     * lastReadTime. Both counts use visible messages other than type 12. If none lie between
     * lastReadTime and the top message, the count is 0 and nothing shows. Otherwise all messages
     * after lastReadTime are counted, or only those before the top message while firstAtTime is
     * set.
     */
    protected void tryShowNewUnreadView(){
        final DMessageModel lastMsg = chatRecycleView.getTopMsg();
        if(lastMsg != null && lastMsg.getSendTime().getTime() >= lastReadTime){
            Observable.defer(new Callable<ObservableSource<Long>>() {
                @Override
                public ObservableSource<Long> call() throws Exception {
                    Date lessThan = lastMsg.getSendTime();
                    Date greaterThan = new Date(lastReadTime);

                    Where<DMessageModel> where = DMessageModel.getVisibleQuery(talkWithType,talkWithId)
                            .and(DMessageModel_Table.msg_type.notEq(12));
                    where.and(DMessageModel_Table.send_time.lessThan(lessThan));
                    where.and(DMessageModel_Table.send_time.greaterThan(greaterThan));

                    long needLoadCount = DModelPager.queryCount(where);
                    if(needLoadCount == 0){
                        return Observable.just(0L);
                    }

                    where = DMessageModel.getVisibleQuery(talkWithType,talkWithId)
                            .and(DMessageModel_Table.msg_type.notEq(12));
                    where.and(DMessageModel_Table.send_time.greaterThan(greaterThan));
                    // Example: lastReadTime 1000, top 2000, 3 messages between and 10 after. The
                    // result is 10 with firstAtTime 0 and 3 otherwise.
                    if(firstAtTime != 0)
                        where.and(DMessageModel_Table.send_time.lessThan(lessThan));

                    long unreadCount = DModelPager.queryCount(where);
                    return Observable.just(unreadCount);
                }
            })
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long count) throws Exception {
                    if(count > 0) {
                        newUnreadCountView.setVisibility(View.VISIBLE);
                        newUnreadCountView.setTag(lastReadTime);
                        newUnreadCountView.setText(StringUtil.format(UITools.getLocaleTextResource(R.string.has_n_new_message),count + ""));
                        newUnreadCountView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                newUnreadCountView.setVisibility(View.INVISIBLE);
                                // Loads back to lastReadTime + 1, the first moment after the last
                                // read time.
                                chatRecycleView.loadLocalTo(new Date(lastReadTime+1), true,null);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Opens the full-text overlay out of targetView. The overlay starts moved, shrunk to the
     * view's size and transparent, then animates to its normal place, size and opacity over 500
     * ms. A tap runs the reverse animation and hides it.
     */
    @Override
    public void showFullTxt(View targetView,CharSequence content) {
        InputMethodManager.hideSoftInputFromWindow();

        resetView(chatTxtFullScreenLayout);
        chatTxtFullScreenLayout.setVisibility(View.VISIBLE);
        chatTxtFullScreenView.setText(content);

        StatusBarHelper statusBarHelper = new StatusBarHelper(getBaseActivity(), 1, 3);
        int statusHeight = statusBarHelper.getStatusHeight();
        DisplayMetrics metrics = new DisplayMetrics();
        getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int centerX = metrics.widthPixels / 2;
        // Example: a 1080 by 1920 pixel screen with a 60 pixel status bar gives centre 540, 930; a
        // view at 100, 400 gives translation -440, -530.
        int centerY = (metrics.heightPixels - statusHeight) / 2;

        resetView(chatTxtFullScreenLayout);
        int[] location = new int[2];
        targetView.getLocationOnScreen(location);
        final int translationX = location[0] - centerX;
        final int translationY = location[1] - centerY;
        // Size ratio of view to overlay; 300 by 100 against 1080 by 1860 gives about 0.278 and
        // 0.054.
        final float scaleX = 1.0F * targetView.getWidth() / chatTxtFullScreenLayout.getWidth();
        final float scaleY = 1.0F * targetView.getHeight() / chatTxtFullScreenLayout.getHeight();
        final float fullValue = 1.0F;

        chatTxtFullScreenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(txtFullScreenAnimator != null) {
                    txtFullScreenAnimator.cancel();
                    txtFullScreenAnimator = null;
                }
                txtFullScreenAnimator = ViewPropertyAnimator.animate(chatTxtFullScreenLayout)
                        .translationX(translationX).translationY(translationY)
                        .scaleX(scaleX).scaleY(scaleY).alpha(0).setDuration(500)
                        .setListener(new EmptyAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                super.onAnimationEnd(animator);
                                chatTxtFullScreenLayout.setVisibility(View.INVISIBLE);
                            }
                        });
                txtFullScreenAnimator.start();
            }
        });

        // The start state is applied before the opening animation, and any running animator is
        // cancelled first.
        ViewHelper.setTranslationX(chatTxtFullScreenLayout,translationX);
        ViewHelper.setTranslationY(chatTxtFullScreenLayout,translationY);
        ViewHelper.setScaleX(chatTxtFullScreenLayout,scaleX);
        ViewHelper.setScaleY(chatTxtFullScreenLayout,scaleY);
        ViewHelper.setAlpha(chatTxtFullScreenLayout,0.0F);
        if(txtFullScreenAnimator != null) {
            txtFullScreenAnimator.cancel();
            txtFullScreenAnimator = null;
        }
        txtFullScreenAnimator = ViewPropertyAnimator.animate(chatTxtFullScreenLayout)
                .translationX(0).translationY(0)
                .scaleX(fullValue).scaleY(fullValue).alpha(fullValue).setDuration(500)
                .setListener(null);
        txtFullScreenAnimator.start();
    }

    /**
     * Clears all transforms and puts the pivot at the measured centre, so scaling happens around
     * the middle.
     */
    protected void resetView(View target){
        ViewHelper.setAlpha(target,1.0F);
        ViewHelper.setScaleX(target,1.0F);
        ViewHelper.setScaleY(target,1.0F);
        ViewHelper.setTranslationX(target,0.0F);
        ViewHelper.setTranslationY(target,0.0F);
        ViewHelper.setRotation(target,0.0F);
        ViewHelper.setRotationY(target,0.0F);
        ViewHelper.setRotationX(target,0.0F);
        ViewHelper.setPivotX(target,target.getMeasuredWidth() / 2.0F);
        ViewHelper.setPivotY(target,target.getMeasuredHeight() / 2.0F);
    }

    /**
     * Select mode swaps the header card and the bottom bar for the delete and forward bar and the
     * cancel button; forwarding is hidden for accounts. Leaving select mode restores them.
     */
    @Override
    public void onChangedSelectMode(boolean isSelectMode) {
        if(isSelectMode){
            moreLayout.setVisibility(View.VISIBLE);
            if(talkWithType != BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
                forwardSelectedView.setVisibility(View.VISIBLE);
            }else{
                forwardSelectedView.setVisibility(View.GONE);
            }
            chatCardView.setVisibility(View.GONE);
            moreCancelView.setVisibility(View.VISIBLE);
            chatBottomBarLayout.setVisibility(View.GONE);
            hideToggleLayout();
        }
        else{
            moreLayout.setVisibility(View.GONE);

            chatCardView.setVisibility(View.VISIBLE);
            moreCancelView.setVisibility(View.GONE);
            chatBottomBarLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps at most one invite dialog open at a time. The latest user lookup is kept so the next
     * batch of messages can dispose it.
     */
    protected CommonDialog inviteDialog;
    protected Disposable inviteLoadingSub;

    /**
     * Handles arriving messages. It cancels the waiting toast and disposes the last lookup. For
     * each message whose text equals the localized unregistered-user notice, it looks the user up
     * and offers to invite them by SMS.
     */
    @Override
    public void onReceiveMessages(List<DMessageModel> msgList) {
        waitEventMessageResultToast.cancel();
        if(inviteLoadingSub != null && !inviteLoadingSub.isDisposed()){
            inviteLoadingSub.dispose();
        }
        for(final DMessageModel messageModel : msgList){
            if(getString2(R.string._str_target_user_unregist).equals(messageModel.getContent())){
                ModuleApiManager.getContactApi()
                        .rxGetUserById(messageModel.getTalkWithId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<DUserModel>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                // Each lookup replaces the stored subscription, so with several
                                // such messages only the last one is kept.
                                inviteLoadingSub = d;
                            }

                            @Override
                            public void onNext(DUserModel userOther) {
                                if(userOther != null){
                                    String name = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName();
                                    final String tel = userOther.getMobile();
                                    // The phone number is used only if it is non-empty, not "-1"
                                    // and not masked with "*".
                                    if(tel != null && !tel.trim().equals("") && !tel.equals("-1") && !tel.contains("*")){
                                        String inviteStr = getString2(R.string._str_link_invite_msg);
                                        final String appLink = ATCompileUtil.APP_UPGRADE;
                                        final String content = StringUtil.format(inviteStr, name, appLink);

                                        // No dialog while the activity is finishing or another
                                        // invite dialog is open.
                                        if(getBaseActivity().isFinishing())
                                            return;
                                        if(inviteDialog != null && inviteDialog.isShowing())
                                            return;

                                        inviteDialog = new CommonDialog(getBaseActivity());
                                        inviteDialog.showCommonDialog(UITools.getLocaleTextResource(R.string.invite_friend), messageModel.getContent(), new Method.Action1<String>() {
                                                    @Override
                                                    public void invoke(String value) {
                                                        try {
                                                            // smsto: URI with the invite text as body. Without
                                                            // an SMS app, a toast explains.
                                                            Uri uri = Uri.parse("smsto:" + tel);
                                                            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                                                            intent.putExtra("sms_body", content);
                                                            getContext().startActivity(intent);
                                                        } catch (ActivityNotFoundException e) {
                                                            Toast.makeText(getContext(), R.string.device_not_send_msg,Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }
        }
    }
    protected View belowNewMsgView;
    @Override
    public void onBelowNewMsg() {
        belowNewMsgView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAvatarLongClick(DMessageModel msgEntity) {
        // A long press on another member's avatar in a group inserts an @ for them.
        if(!msgEntity.getFromId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())
                && talkWithType == BaseMessageModel.TALK_WITH_TYPE_GROUP){
            insertAtSpan(msgEntity.getFromId(),msgEntity.getFromName());
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        // The hint goes away once the list reports position 0 as the first visible item.
        if(belowNewMsgView.getVisibility() == View.VISIBLE){
            int position = chatRecycleView.findFirstVisibleItemPosition();
            if(position == 0){
                belowNewMsgView.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected View communicationModeTipLayout;
    @Override
    public void onVoicePlayStart() {
        // Shows the communication-mode tip with a 500 ms animation and hides it 1500 ms after the
        // animation ends.
        if(ModuleApiManager.getSettingApi().isCommunicationModeEnable(getActivity())){
            AnimationUtil.show(communicationModeTipLayout, 500, new Animation.AnimationListener(){
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    BaseApplication.uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            communicationModeTipLayout.setVisibility(View.INVISIBLE);
                        }
                    },1500);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Starts a reply. It shows the reply bar with "name:keyword", switches to text input and keeps
     * one @ for the quoted sender in group and organization chats. The keyboard opens 500 ms
     * later.
     */
    @Override
    public void onReplyMsgClick(final DMessageModel msg) {
        final MessageContent messageContent = msg.getMessageContent();
        this.hideToggleLayout();

        // The previous target is kept so its @ can be swapped for the new one.
        DMessageModel beforeReplyMsg = replyMsg;
        msgReplyLayout.setVisibility(View.VISIBLE);
        showChatEditInput();
        String brief = messageContent.getMsgKeyword();
        msgReplyBriefView.setText(msg.getFromName()  + ":" + brief);
        replyMsg = msg;


        if((talkWithType == BaseMessageModel.TALK_WITH_TYPE_GROUP || talkWithType == BaseMessageModel.TALK_WITH_TYPE_ORG)
                && !msg.getFromId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())){
            //rule:只插入一个@，之前若是有需要先删除再添加
            Method.Func<SpannableString> createAtSpan = new Method.Func<SpannableString>() {
                @Override
                public SpannableString invoke() {
                    SpannableString ss = new SpannableString("@" + msg.getFromName() + " ");
                    ChatAtSpan span = new ChatAtSpan(getBaseActivity(), msg.getFromId(), msg.getFromName());
                    ss.setSpan(span, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return ss;
                }
            };

            // Spans for the previous sender become spans for the new one. The loop repeats because
            // each replacement changes the span set. find records that a previous-sender span was
            // present, so none is added. Replying to Ann and then Bob turns "@Ann " into "@Bob ";
            // replying to Ann twice keeps one "@Ann ".
            boolean find = false;
            if(beforeReplyMsg != null){
                boolean replaceOnce;
                do{
                    replaceOnce = false;
                    Editable text = chatEditText.getText();
                    ChatAtSpan[] spans = text.getSpans(0, text.length(), ChatAtSpan.class);
                    if(ArrayUtils.isEmpty(spans))
                        break;

                    for(ChatAtSpan tmpSpan : spans){
                        if(beforeReplyMsg.getFromId().equals(tmpSpan.getId())){
                            if(!replyMsg.getFromId().equals(tmpSpan.getId())){
                                text.replace(text.getSpanStart(tmpSpan) ,text.getSpanEnd(tmpSpan), createAtSpan.invoke());
                                text.removeSpan(tmpSpan);
                                replaceOnce = true;
                            }

                            find = true;
                        }
                    }

                }while(replaceOnce);
            }

            // No matching span (first reply, or it was deleted): a new one goes in at the cursor.
            if(!find){
                insertAtSpan(msg.getFromId(), msg.getFromName());
            }
        }

        BaseApplication.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager.showSoftInput(chatEditText);
            }
        },500);
    }

    /**
     * Deletes the @ spans of the quoted sender from the input, hides the reply bar and clears
     * replyMsg.
     */
    protected void closeReplyLayout(){
        if(replyMsg != null){
            Editable text = chatEditText.getText();
            ChatAtSpan[] spans = text.getSpans(0, text.length(), ChatAtSpan.class);
            if(!ArrayUtils.isEmpty(spans)) {
                for (ChatAtSpan span : spans) {
                    if(replyMsg.getFromId().equals(span.getId())){
                        text.delete(text.getSpanStart(span), text.getSpanEnd(span));
                    }
                }
            }
        }
        msgReplyLayout.setVisibility(View.GONE);
        replyMsg = null;
    }

    /**
     * Updates the top messages view from broadcasts and is ignored until that view exists.
     * Additions count only for this conversation, while delete and read act by bulletin id. A
     * location share change reloads the view when the type matches and the id equals this
     * conversation's local session id.
     */
    protected BroadcastReceiver bulletinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null || topMessagesView == null)
                return;
            if(CommonStatic.ACTION_BULLETIN_ADD.equals(intent.getAction())){
                TopMessageModel topMessageModel = (TopMessageModel) intent.getSerializableExtra("model");
                if(talkWithId.equals(topMessageModel.getTalkWithId()))
                    topMessagesView.addTopMessage(topMessageModel);
            }
            else if(CommonStatic.ACTION_BULLETIN_DELETE.equals(intent.getAction())){
                String bulletinId = intent.getStringExtra("id");
                topMessagesView.deleteTopMessage(bulletinId);
            }
            else if(CommonStatic.ACTION_BULLETIN_READED.equals(intent.getAction())){
                String bulletinId = intent.getStringExtra("id");
                topMessagesView.readed(bulletinId);
            }
            else if(CommonStatic.ACTION_LOCATION_SHARE_STATE_CHANGE.equals(intent.getAction())){
                String tId = intent.getStringExtra("talkWithId");
                int tType = intent.getIntExtra("talkWithType", 0);
                if(ChatFragment.this.talkWithType == tType && tId != null && tId.equals(SingleLocationShareService.createLocalSessionId(ChatFragment.this.talkWithId)))
                    ChatFragment.this.topMessagesView.load(talkWithId, talkWithType, talkWithName, talkWithCompany);
            }
        }
    };

    /**
     * Renames the header when this group changes.
     */
    protected BroadcastReceiver groupChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null)
                return;
            String groupId = intent.getStringExtra("groupId");
            if(talkWithId.equals(groupId)) {
                DGroupModel groupModel = DGroupModel.getById(groupId);
                if(groupModel != null)
                    setTalkWithName(groupModel.getName());
            }
        }
    };

    /**
     * Unregisters from the event bus and destroys the location share service, logging any failure,
     * before the base teardown.
     */
    @Override
    public void onDestroy() {
        CommonEventBus.getInstance().unregisterEventBus(ChatFragment.this);
        try {
            SingleLocationShareService.getInstance().destroy();
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
        super.onDestroy();
    }

    /**
     * Cancel button shown in select mode.
     */
    protected View moreCancelView;

    /**
     * Applies the custom chat background and is skipped when there is no talkWithId.
     */
    public void setChatBackground(){
        if(TextUtils.isEmpty(talkWithId))
            return;
        ModuleApiManager.getContactApi().setChatBackground(customChatBgView,getContext(),talkWithType,talkWithId,true);

    }
    /**
     * Guava EventBus handler. Only events for this type and id apply the background again.
     */
    @Subscribe
    public void onChangeChatBackground(CommonEventBus.ChatBackgroundModel model) {
        if(talkWithType == model.talkWithType && talkWithId !=null && talkWithId.equals(model.talkWithId)){
            ModuleApiManager.getContactApi().setChatBackground(customChatBgView,getContext(),talkWithType,talkWithId,false);
        }
    }
    /**
     * @ mention span in the input that carries the target id. Drafts, sends and replies find
     * mentions through it. It reads chatEditText's text size, so it can be built only after
     * initViews.
     */
    class ChatAtSpan extends AtSpan{
        protected String id;
        public String getId() {
            return id;
        }
        public ChatAtSpan(Context context, String id, String name) {
            super(context, name, chatEditText.getTextSize());
            this.id = id;
        }
    }

    /**
     * One static toast for the class, built from the application context with text in the locale
     * current when the class loads.
     */
    protected static final DurationToast waitEventMessageResultToast = DurationToast.makeText(CMBaseApplication.Instance, UITools.getLocaleTextResource(R.string.get_in),Toast.LENGTH_SHORT);

    protected BroadcastReceiver msgUnreadCountChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setUnreadCount();
        }
    };
    /**
     * Sums the unread counts of the other conversations; A 3, this one 5 and B 2 show 5. Zero
     * hides the badge.
     */
    protected void setUnreadCount() {
        if(!isShowUnreadCount)
            return;
        // Element 0 of getUnreadInfo holds the conversation list.
        List<DChatConversationModel> unreadData = (List<DChatConversationModel>) ChatConversationManager.getInstance().getUnreadInfo()[0];

        int unreadCount = 0;
        for(DChatConversationModel chatConversationModel : unreadData){
            if(chatConversationModel.getTalkWithId().equals(talkWithId))
                continue;
            unreadCount += chatConversationModel.getUnreadCount();
        }
        if(unreadCount > 0) {
            unreadCountView.setText("" + unreadCount);
            unreadCountLayout.setVisibility(View.VISIBLE);
        }
        else{
            unreadCountView.setText(null);
            unreadCountLayout.setVisibility(View.INVISIBLE);
        }
    }

    protected boolean checkIsTelephonyCalling(){
        // Off-hook or ringing counts as busy: show a toast and return true.
        TelephonyManager telephonyManager = (TelephonyManager)BaseApplication.Instance.getSystemService(Context.TELEPHONY_SERVICE);
        // 电话通话中时不允许发起语音/视频通话
        if (TelephonyManager.CALL_STATE_OFFHOOK == telephonyManager.getCallState()
                || TelephonyManager.CALL_STATE_RINGING == telephonyManager.getCallState()) {
            BaseApplication.Instance.postToast("你正在通话，请通话结束后重试", 0);
            return true;
        }
        return false;
    }

    /**
     * Shows an offline toast for the partner when the compile flag allows it, the broadcast is for
     * a private chat and its id matches.
     */
    protected BroadcastReceiver offlineObserver = new BroadcastReceiver() {
        protected Toast offlineToast;
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!ATCompileUtil.ATMessageCenter.IS_SHOW_TARGET_OFFLINE_TIP)
                return;
            int talkWithType = intent.getIntExtra("talkWithType", BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
            if(talkWithType != BaseMessageModel.TALK_WITH_TYPE_PRIVATE)
                return;

            String talkWithId = intent.getStringExtra("talkWithId");
            if(ChatFragment.this.talkWithId.equals(talkWithId))
                getOfflineToast().show();
        }

        protected Toast getOfflineToast() {
            if(offlineToast == null){
                offlineToast = Toast.makeText(CMBaseApplication.Instance, UITools.getString(R.string._str_target_user_offline, new Object[0]), Toast.LENGTH_LONG);
            }
            return offlineToast;
        }
    };

    /**
     * Runs on the UI handler. It keeps the old user when the reload finds none.
     */
    protected ContentObserver userDataChangedContentObserver = new ContentObserver(BaseApplication.uiHandler){
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            DUserModel reloadModel = DUserModel.getUserById(talkWithId);
            if(reloadModel != null)
                targetUser = reloadModel;
        }
    };

}
