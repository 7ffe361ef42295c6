/*
 * Shows a web page in a WebviewFragment, under a header bar with a title, a close button and an
 * options button. onCreate first reads the launch Intent into fields in initDatas. initViews and
 * initWebview then use those fields (title, url, source details, flags) to set up the header and
 * configure the fragment. The fragment's listener sends page titles back to the header and
 * switches fullscreen mode, locking and then restoring the screen orientation. The options button
 * builds an action sheet whose entries depend on compile-time flags, an XML config list and the
 * login state. Each entry acts on the URL and title that were current when the button was tapped.
 */
package com.quaviro.sled.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.http.UamApiService;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.collection.HrefCollectionContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.BingoUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.XmlConfig;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.webview.WebviewFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkWebviewActivity extends CMBaseActivity {
    public static final String SCHEME_LINK_REFRESH_LOGIN_COOKIES = "link://refreshLoginCookies";
    private static final String TAG = "LinkWebviewActivity";

    protected TextView titleView;
    protected View closeView;
    protected View closeSpaceHolderView;
    protected View optionView;

    protected WebviewFragment webviewFragment;
    protected ProgressDialog mProgressDialog;
    protected String title;
    protected String url;
    protected String originUrl;
    protected boolean hasOperate;
    protected boolean isCollectEnable;
    /**
     * Holds -1 when the Intent gave no source type; initDatas then uses the logged-in user as the
     * source, or leaves it at -1 with null source fields.
     */
    protected int sourceType;
    protected String sourceId;
    protected String sourceName;
    protected String sourceDisplayName;
    /**
     * Starts from the compile-time global, and the "isSupportOpenOriginalImage" extra can override
     * it in initDatas.
     */
    protected boolean isSupportOpenOriginalImage = ATCompileUtil.ATGlobal.IS_SUPPORT_OPEN_ORIGINAL_IMAGE;

    /**
     * Id of a message that the page was opened from, if any; it is looked up in initDatas and its
     * conversation details go to config-driven menu actions.
     */
    protected String inlineMsgId;
    protected DMessageModel inlineMsg;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the requested orientation and the configuration's orientation are set to undefined,
        // so the screen starts without a fixed orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Reset the configuration's orientation to undefined
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        conf.orientation = 0;
        conf.setTo(conf);
        // Runs before any view setup, because initViews and initWebview read title, url,
        // hasOperate, isSupportOpenOriginalImage and the source fields filled in here.
        initDatas();
        setContentView(R.layout.link_webview_activity);
        // Remote WebView debugging needs API 19 or higher, and is turned on only when the app is
        // built as debuggable.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

    }

    protected void initDatas() {
        Intent intent = this.getIntent();
        title = intent.getStringExtra("title");
        url = intent.getStringExtra("url");
        // Options menu defaults to shown, and collecting defaults to allowed exactly when a user
        // is logged in.
        hasOperate = intent.getBooleanExtra("hasOperate", true);
        isCollectEnable = intent.getBooleanExtra("isCollectEnable", ModuleApiManager.getAuthApi().isLogin());
        sourceType = intent.getIntExtra("sourceType", -1);
        // Without an explicit source, a logged-in user becomes the source with type 1, their user
        // id and name; sourceDisplayName stays null in that case.
        if(sourceType == -1) {
            if(ModuleApiManager.getAuthApi().isLogin()) {
                DUserModel userModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
                sourceType = 1;
                sourceId = userModel.getUserId();
                sourceName = userModel.getName();
            }

        } else {
            sourceId = intent.getStringExtra("sourceId");
            sourceName = intent.getStringExtra("sourceName");
            sourceDisplayName = intent.getStringExtra("sourceDisplayName");
        }

        isSupportOpenOriginalImage = intent.getBooleanExtra("isSupportOpenOriginalImage", isSupportOpenOriginalImage);

        // A last fallback for the id only: when a source type was given without a sourceId, the
        // logged-in user's id is used, while sourceName keeps the Intent value.
        if(TextUtils.isEmpty(sourceId) && ModuleApiManager.getAuthApi().isLogin()) {
            sourceId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        }

        inlineMsgId = intent.getStringExtra("inlineMsgId");
        // Account-type conversations can override hasOperate to false when the global flag
        // disables spreading account messages, which hides the options button even if the Intent
        // asked for it.
        if(!TextUtils.isEmpty(inlineMsgId)) {
            inlineMsg = DMessageModel.getById(inlineMsgId);
            if(inlineMsg != null && inlineMsg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT && ATCompileUtil.ATGlobal.IS_DISABLE_ACCOUNT_MESSAGE_DISSEMINATE) {
                hasOperate = false;
            }
        }

        LogPrint.debug("url:" + url);
    }

    protected void initViews() {
        super.initViews();
        closeView = findViewById(R.id.close_view);
        closeSpaceHolderView = findViewById(R.id.close_space_holder_view);
        optionView = findViewById(R.id.option_view);
        titleView = (TextView)findViewById(R.id.head_bar_title_view);
        titleView.setGravity(Gravity.CENTER);
        if(!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        // INVISIBLE rather than GONE keeps the button's space, so the header layout and the
        // centred title do not move.
        if(!hasOperate) {
            optionView.setVisibility(View.INVISIBLE);
        }
        initWebview();
    }

    protected void initWebview() {
        webviewFragment = new WebviewFragment();
        webviewFragment.setListener(new WebviewFragment.Listener() {
            // Kept in the listener so that the orientation saved on entering fullscreen is still
            // there when fullscreen is turned off.
            int lastOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            @Override
            public void onReceivedTitle(String title) {
                // If the page reports its own URL as its title and the activity was given a title,
                // the given title is shown instead.
                if(!TextUtils.isEmpty(LinkWebviewActivity.this.title) && title != null && title.equals(webviewFragment.getCurrentUrl())) {
                    titleView.setText(LinkWebviewActivity.this.title);
                    return;
                }
                if(!TextUtils.isEmpty(title)) {
                    // Titles containing "uam/publicMessage" or "text/html" are dropped. For
                    // example, a reported title holding the text "uam/publicMessage" becomes null,
                    // so the header keeps its current text, or shows url if the header is still
                    // blank.
                    if(title.contains("uam/publicMessage")) {
                        title = null;
                    } else if(title.contains("text/html")) {
                        title = null;
                    }
                }
                if(!TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                } else if(TextUtils.isEmpty(titleView.getText().toString())) {
                    titleView.setText(url);
                }
            }

            @Override
            public void toggledFullscreen(boolean on) {
                if (on) {
                    rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    // The orientation to return to is judged from the display size on entry: wider
                    // than tall gives landscape, otherwise portrait. The video is then forced to
                    // landscape with the header bar hidden.
                    DisplayMetrics displayMetrics = UnitConverter.getDisplayMetrics(BaseApplication.Instance);
                    if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                        lastOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else {
                        lastOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                    headBarLayout.setVisibility(View.GONE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    headBarLayout.setVisibility(View.VISIBLE);
                    // Leaving fullscreen first locks back to the saved orientation, then after 50
                    // ms unlocks to unspecified so the device can rotate freely again.
                    setRequestedOrientation(lastOrientation);
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    }, 50);

                }
            }
        }).setSource(sourceType, sourceId, sourceName, sourceDisplayName)
                .setUrl(url)
                .setSupportOpenOriginalImage(isSupportOpenOriginalImage)
        ;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.webview_container, webviewFragment);
        // Allowing state loss avoids an IllegalStateException when the activity's state has
        // already been saved, at the cost of the add being lost on restore in that case.
        ft.commitAllowingStateLoss();
    }

    protected void initListeners() {
        super.initListeners();
        closeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        optionView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The URL and title are read once when the button is tapped; every menu action
                // uses these copies, not values read when the action runs.
                final String url = webviewFragment.getCurrentUrl();
                final String title = titleView.getText().toString();
                final ActionSheet actionSheet = new ActionSheet(getActivity());
                final List<String> texts = new ArrayList<String>();
                // texts and actions are parallel lists: the index the user picks in the sheet
                // selects the action at the same position, so every entry must append to both, in
                // the same order.
                final List<Method.ActionE> actions = new ArrayList<Method.ActionE>();

                texts.add(UITools.getString(R.string.share_to_chat));
                actions.add(new Method.ActionE(){
                    @Override
                    public void invoke() {
                        String sharedTitle = title;
                        if(TextUtils.isEmpty(sharedTitle)) {
                            sharedTitle = url;
                        }
                        ModuleApiManager.getMsgCenterApi().shareLinkToChat(LinkWebviewActivity.this, UITools.getLocaleTextResource(R.string.share_an_article) + sharedTitle, sharedTitle, url);
                    }
                });
                // The blog share sends "title  url", with two spaces between them, or the URL
                // alone when the title is empty.
                if(ATCompileUtil.MICROBLOG_ENABLED) {
                    texts.add(UITools.getString(R.string.share_to_blog));
                    actions.add(new Method.ActionE(){
                        @Override
                        public void invoke() {
                            String sharedContent = url;
                            if (! TextUtils.isEmpty(title)) {
                                sharedContent = title + "  " + url;
                            }
                            ModuleApiManager.getMicroblogApi().startSharedToWbActivity(getActivity(), sharedContent);
                        }
                    });
                }

                try {
                    // Extra entries come from the XML config nodes at
                    // //Config/WebviewOptions/item, each giving a display text and the
                    // actionParams passed to the discovery module.
                    List<HashMap<String, String>> map = ATCompileUtil.getMapList("//Config/WebviewOptions/item", XmlConfig.loadDocument());
                    for(final HashMap<String, String> item : map) {
                        final String text = ATCompileUtil.getString(item.get("text"));
                        final String actionParams = item.get("actionParams");
                        texts.add(text);
                        actions.add(new Method.ActionE(){
                            @Override
                            public void invoke() throws Exception {
                                // The config action gets the page title and URL and, when the page
                                // came from a message, that conversation's type, id and name.
                                Map<String, String> defaultParams = new HashMap<>();
                                defaultParams.put("title", title);
                                defaultParams.put("url", url);
                                if(inlineMsg != null) {
                                    defaultParams.put("talkWithType", inlineMsg.getTalkWithType() + "");
                                    defaultParams.put("talkWithId", inlineMsg.getTalkWithId());
                                    defaultParams.put("talkWithName", inlineMsg.getTalkWithName());
                                }
                                ModuleApiManager.getDiscoveryApi().invoke(LinkWebviewActivity.this, actionParams, defaultParams);
                            }
                        });
                    }
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }

                texts.add(UITools.getString(R.string.other_browser_open));
                actions.add(new Method.ActionE(){
                    @Override
                    public void invoke() {
                        BingoUtil.openUrlWithOtherApp(getActivity(), url);
                    }
                });
                texts.add(UITools.getString(R.string.copy_link));
                actions.add(new Method.ActionE(){
                    @Override
                    public void invoke() {
                        ClipboardManager cmp = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cmp.setText(url + " ");
                        Toast.makeText(getActivity(), UITools.getLocaleTextResource(R.string.copy_success), Toast.LENGTH_SHORT).show();
                    }
                });
                // Collecting saves a link entry with the source fields set in initDatas and the
                // page title as the brief; content type 5 is passed as is.
                if(isCollectEnable) {
                    texts.add(UITools.getString(R.string.add_to_collection));
                    actions.add(new Method.ActionE() {
                        @Override
                        public void invoke() {
                            UnityCollectionModel collectionModel = new UnityCollectionModel();
                            collectionModel.setSourceType(sourceType);
                            collectionModel.setSourceId(sourceId);
                            collectionModel.setSourceName(sourceName);
                            collectionModel.setSourceDisplayName(sourceDisplayName);

                            collectionModel.setContentType(5);
                            HrefCollectionContent collectionContent = (HrefCollectionContent) collectionModel.getCollectionContent();
                            collectionContent.setBrief(title);
                            collectionContent.setUrl(url);
                            UamApiService.addUnityCollection(collectionModel);
                        }
                    });
                }
                texts.add(UITools.getString(R.string.refresh_web));
                actions.add(new Method.ActionE(){
                    @Override
                    public void invoke() {
                        webviewFragment.reload();
                    }
                });

                // The sheet is hidden before the action runs; any exception from the action is
                // printed and reported with a short "open failed" toast.
                actionSheet.show(texts.toArray(new String[0]), new Method.Action1<Integer>() {
                    @Override
                    public void invoke(Integer index) {
                        try {
                            actionSheet.hide();
                            actions.get(index).invoke();
                        } catch (Exception e) {
                            e.printStackTrace();
                            BaseApplication.Instance.postToast(R.string.open_fail, Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the page with the options menu shown.
     */
    static public void startActivity(Context context, String title, String url) {
        startActivity(context, title, url, true);
    }

    static public void startActivity(Context context, String title, String url, boolean hasOperate) {
        Intent intent = createIntent(context, title, url, hasOperate);
        context.startActivity(intent);
    }

    /**
     * Only title, url and hasOperate are set here. Every other extra falls back to its default in
     * initDatas, so the source becomes the logged-in user and collecting follows the login state.
     */
    static public Intent createIntent(Context context, String title, String url, boolean hasOperate) {
        Intent intent = new Intent(context, LinkWebviewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("hasOperate", hasOperate);
        return intent;
    }

}
