package com.quaviro.sled.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import bingo.sso.client.android.SSOClientBuilder;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.common.R;
import com.quaviro.sled.download.WebViewDownloadListener;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.httpclient.BGWebViewClient;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.httpclient.MyWebChromeClient;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DLoginCookieModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.Util;
import com.quaviro.sled.view.BGWatermarkView;
import com.quaviro.sled.view.ViewUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Configured through chained setters before it is attached; defaultHeaders, redirectUrls and the
 * refresh timestamps are shared between the WebView callbacks and the command handlers.
 */
public class WebviewFragment extends CMBaseFragment {

    /**
     * shouldOverrideUrlLoading matches this as a prefix, so query parameters such as return_url
     * may follow it.
     */
    public static final String SCHEME_LINK_REFRESH_LOGIN_COOKIES = "link://refreshLoginCookies";;

    /**
     * Receives events forwarded from the chrome clients; when listener is null these events are
     * dropped.
     */
    public interface Listener {
        void toggledFullscreen(boolean fullscreen);
        void onReceivedTitle(String title);
    }

    /**
     * Optional; each use is null-checked, so the fragment works without a listener.
     */
    protected Listener listener;
    protected BGWatermarkView watermarkView;
    protected WebView webView;
    protected View timeoutLayout;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected ProgressBar mLoadProgressBar;
    /**
     * Normalized target set by setUrl; initWebview uses it as the cookie URL, onViewCreated loads
     * it, and goBack compares history entries against it.
     */
    protected String url;
    /**
     * Set to the same value as url in setUrl; it is the host reference for every isSameHost check
     * and the page reloaded on HTTP 500 retries.
     */
    protected String originUrl;
    /**
     * Written by goBack together with currentUrlWhenBack; shouldOverrideUrlLoading compares
     * against both to catch a page that reloads itself right after going back.
     */
    protected long currentTimeWhenBack;
    protected String currentUrlWhenBack;
    /**
     * Source fields are copied into every FileModel that openImage passes to the picture browser.
     */
    protected int sourceType;
    protected String sourceId;
    protected String sourceName;
    protected String sourceDisplayName;
    protected ProgressDialog mProgressDialog;
    /**
     * Sent with every webView.loadUrl made by this class; holds "handle-refresh-token" until a
     * token refresh succeeds, plus "Authorization" while a token exists.
     */
    protected Map<String, String> defaultHeaders = new HashMap<>();
    /**
     * URLs reached by navigations that had no hit test result; goBack does not step back from a
     * page whose URL is in this list. Entries are only added, never removed.
     */
    protected List<String> redirectUrls = new ArrayList<>();

    /**
     * When true, onPageFinished injects the script that makes images open in the native browser.
     */
    protected boolean isSupportOpenOriginalImage;

    private static final String TAG = "WebviewFragment";

    /**
     * Both timestamps start at 0, so the first refresh request always passes the 60 s throttle;
     * each is updated only after a successful refresh.
     */
    protected long lastRefreshTokenTime;
    protected long lastRefreshLoginCookiesTime;

    /**
     * The image-open default comes from a compile-time global, and setSupportOpenOriginalImage can
     * override it before the page finishes.
     */
    public WebviewFragment(){
        this.isSupportOpenOriginalImage = ATCompileUtil.ATGlobal.IS_SUPPORT_OPEN_ORIGINAL_IMAGE;
    }

    /**
     * initViews casts rootView to SwipeRefreshLayout, so the root of this layout must be that
     * type.
     */
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview_fragment, null);
    }

    public WebviewFragment setUrl(String url) {
        url = ATCompileUtil.tryReplaceUamHold(url);

        boolean isStartWithHttp = HttpRequest.isStartWithHTTP(url);
        if (!isStartWithHttp) {
            url = "http://" + url;
        }
        url = ATCompileUtil.tryCompatUrlForSZGA(url);
        url = ATCompileUtil.checkReplaceUrl(url);
        this.url = url;
        this.originUrl = url;
        return this;
    }

    public WebviewFragment setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public WebviewFragment setSource(int sourceType, String sourceId, String sourceName, String sourceDisplayName) {
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.sourceName = sourceName;
        this.sourceDisplayName = sourceDisplayName;
        return this;
    }

    public WebviewFragment setSupportOpenOriginalImage(boolean supportOpenOriginalImage) {
        isSupportOpenOriginalImage = supportOpenOriginalImage;
        return this;
    }

    /**
     * Views must be looked up before initWebview and initWatermarkView run, because both
     * dereference webView, and the watermark setup also needs watermarkView.
     */
    @Override
    protected void initViews() {
        super.initViews();
        timeoutLayout = this.findViewById(R.id.timeout_layout);

        mSwipeRefreshLayout = (SwipeRefreshLayout)this.rootView;
        ViewUtil.initSwipeRefreshLayoutStyle(mSwipeRefreshLayout);

        mLoadProgressBar = (ProgressBar) findViewById(R.id.pb_link_webview);
        // A range of 0 to 100 matches the newProgress values that onProgressChanged receives.
        mLoadProgressBar.setMax(100);
        mLoadProgressBar.setProgress(0);

        webView = (WebView) findViewById(R.id.web_view);

        watermarkView  = (BGWatermarkView)findViewById(R.id.watermark_view);

        initWebview();

        initWatermarkView();
    }

    /**
     * Configures settings, cookies, headers and all callbacks. It runs once from initViews, after
     * url has been set.
     */
    protected void initWebview(){
        webView.clearSslPreferences();
        webView.setHapticFeedbackEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);

        // Exposes JavascriptObject to pages as window.link; the injected image script calls
        // window.link.openImage.
        webView.addJavascriptInterface(new JavascriptObject(), "link");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDatabaseEnabled(true);

        // Geolocation data is stored in an app-private "database" directory; getActivity() must be
        // non-null here.
        final String dbPath = getActivity().getApplicationContext()
                        .getDir("database", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setGeolocationDatabasePath(dbPath);
        webView.getSettings().setGeolocationEnabled(true);
        // With the app cache off and LOAD_NO_CACHE set, every load goes to the network.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        CookieManager cookieManager = CookieManager.getInstance();
        // Copies the HTTP client's cookies into the WebView, all set against the current url. Only
        // name, value and domain carry over, so path, expiry and secure flags are dropped. The
        // list is copied first so iteration works on a snapshot.
        org.apache.http.client.CookieStore cookieStore= HttpRequest.getCookieStore();
        if(cookieStore != null) {
            List<org.apache.http.cookie.Cookie> cookies = new ArrayList<>(cookieStore.getCookies());
            for(org.apache.http.cookie.Cookie cookie : cookies){
                String cookieString = cookie.getName()+"="+cookie.getValue()+"; domain="+cookie.getDomain();
                cookieManager.setCookie(url, cookieString);
                CookieSyncManager.getInstance().sync();
            }
        }

        // This flag header stays on every load until handleRefreshAccessToken removes it after a
        // successful refresh.
        defaultHeaders.put("handle-refresh-token", "true");
        setAccessTokenToHeader();

        String userAgentString = webView.getSettings().getUserAgentString();
        // Prefixes the stock user agent so pages can detect this app.
        webView.getSettings().setUserAgentString("linkmessenger v1 " + userAgentString);

        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new DebugWebViewClient(new BGWebViewClient(){

            // One counter for the life of this client, shared by all pages: at most 3 reloads on
            // main-frame 500 errors, and it is never reset.
            int tryTimeForError = 3;

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                try {
                    // Only a 500 on the main frame triggers a retry; subresource errors are
                    // ignored. It reloads originUrl with the headers rather than the failing
                    // request, and posts to the UI thread before touching the WebView.
                    if(request.isForMainFrame() && errorResponse.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        if(tryTimeForError > 0) {
                            tryTimeForError--;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl(originUrl, defaultHeaders);
                                }
                            });
                        }
                    }
                }catch (Throwable t){
                    ThrowableExtension.printStackTrace(t);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if(failingUrl.startsWith("link://")){
                    return;
                }

                super.onReceivedError(view, errorCode, description, failingUrl);
                // Shows the retry overlay and cancels the pending timer, because the error already
                // explains the stop.
                timeoutLayout.setVisibility(View.VISIBLE);
                if(timeoutSub != null && !timeoutSub.isDisposed()){
                    timeoutSub.dispose();
                }
            }

            // Timer for the page load in progress; each page start or finish disposes it and each
            // page start replaces it.
            protected Disposable timeoutSub;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LogPrint.debug(TAG, "onPageStarted->url:" + url);
                mSwipeRefreshLayout.setRefreshing(true);
                super.onPageStarted(view, url, favicon);

                if(timeoutSub != null && !timeoutSub.isDisposed()){
                    timeoutSub.dispose();
                }
                // If neither onPageFinished nor onReceivedError disposes this within 60 s, the
                // timeout overlay is shown and the spinner stops. Every redirect restarts the
                // countdown.
                timeoutSub = Observable.timer(60L, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                timeoutLayout.setVisibility(View.VISIBLE);
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }, new EmptyThrowableAction());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogPrint.debug(TAG, "onPageFinished->url:" + url);
                if(timeoutSub != null && !timeoutSub.isDisposed()){
                    timeoutSub.dispose();
                }
                if(mLoadProgressBar.getVisibility() != View.GONE){
                    mLoadProgressBar.setVisibility(View.GONE);
                }
                mSwipeRefreshLayout.setRefreshing(false);
                // Pull-to-refresh is disabled after the first finished page; later loads still
                // show the spinner through setRefreshing(true).
                mSwipeRefreshLayout.setEnabled(false);
                super.onPageFinished(view, url);

                if(isSupportOpenOriginalImage) {
                    // Adds a click handler to every img that has none. A click collects the images
                    // with no ancestor whose inline style is display none, finds the clicked one's
                    // index, and passes the src list to openImage. For example, with three images
                    // where the second sits inside a hidden div, clicking the third sends two URLs
                    // and index 1. A DOMNodeInserted listener reruns the setup when inserted
                    // markup contains "<img".
                    String js = "var addClickForImgFunc = function(imgs) {\n"
                            + "	var imgs = document.getElementsByTagName('img');\n"
                            + "	for (var i = 0,len = imgs.length; i < len; i++) {\n"
                            + "		var img = imgs[i];\n"
                            + "		if (!img.onclick) {\n"
                            + "			(function () {\n"
                            + "				img.onclick = function () {\n"
                            + "					var imgs = [];\n"
                            + "					var imgsTmp = document.getElementsByTagName('img');\n"
                            + "					for (var i = 0, len = imgsTmp.length; i < len; i++) {\n"
                            + "						var img = imgsTmp[i];\n"
                            + "						var parent = img;\n"
                            + "						var isVisible=true;\n"
                            + "						while(parent){\n"
                            + "							if(parent.style.display=='none'){\n"
                            + "								isVisible=false;\n"
                            + "								break;\n"
                            + "							}\n"
                            + "							parent = parent.parentElement;\n"
                            + "						}\n"
                            + "						if(isVisible){\n"
                            + "							imgs.push(img);\n"
                            + "						}\n"
                            + "					}\n"
                            + "					var imgUrls = [];\n"
                            + "					var index = 0;\n"
                            + "					for (var i = 0, len = imgs.length; i < len; i++) {\n"
                            + "						var img = imgs[i];\n"
                            + "						if (img == this) {\n"
                            + "							index = i;\n"
                            + "						}\n"
                            + "						imgUrls.push(img.src);\n"
                            + "					}\n"
                            + "					window.link.openImage(imgUrls, index);\n"
                            + "					return true;\n"
                            + "				};\n"
                            + "			})();\n"
                            + "		}\n"
                            + "	}\n"
                            + "}\n"
                            + "document.addEventListener(\"DOMNodeInserted\",function(e) {\n"
                            + "	if(!e.target.outerHTML)\n"
                            + "		return;\n"
                            + "	if(e.target.outerHTML.indexOf(\"<img\") != -1){\n"
                            + "		addClickForImgFunc();\n"
                            + "	}\n"
                            + "});\n"
                            + "addClickForImgFunc();";
                    WebviewUtil.evaluateJavascript(webView, js);
                }

                // The stored access token is exposed as window.__accessToken only when the
                // finished page shares originUrl's host.
                if(isSameHost(url, originUrl)) {
                    String token = SharedPrefManager.getInstance(BaseApplication.Instance).getAccessToken().token;
                    String js = String.format("window.__accessToken='%s';", token);
                    WebviewUtil.evaluateJavascript(webView, js);
                }

                // A domain's script runs when either the finished page or the fragment's url is on
                // that domain or a subdomain of it. Each ${key} is then replaced by the user
                // value, escaping backslashes before single quotes so that each is escaped once
                // inside single-quoted JS. For example, O'Brien becomes O\'Brien. A null value
                // leaves its placeholder untouched.
                Map<String ,String> scriptInterceptMap = getScriptInterceptMap();
                for(String domain : scriptInterceptMap.keySet()){
                    if(!isHostInDomain(url, domain)
                            && !isHostInDomain(WebviewFragment.this.url, domain)){
                        continue;
                    }
                    Map<String, String> variableMap = getScriptVariableMap();
                    String script = scriptInterceptMap.get(domain);
                    for (Map.Entry<String, String> entry : variableMap.entrySet())
                    {
                        String key = entry.getKey();
                        String val = entry.getValue();

                        if(val != null)
                            script = script.replace("${" + key + "}", val.replace("\\", "\\\\").replace("'", "\\'"));
                    }
                    WebviewUtil.evaluateJavascript(webView, script);
                }


            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogPrint.debug(TAG, "shouldOverrideUrlLoading->url:"+url);
                long timeNow = System.currentTimeMillis();
                // Guards against loops: if the page that goBack just left asks to load itself
                // again within 1000 ms, it goes back again instead.
                if(timeNow - currentTimeWhenBack < 1000 && url.equals(currentUrlWhenBack)){
                    goBack();
                    return true;
                }
                // The scheme check ignores case. "tel:12345" dials "12345" and is not loaded.
                if(url.toLowerCase().startsWith("tel:")){
                    String tel = url.substring("tel:".length());
                    Util.callPhone(getActivity(), tel);
                    return true;
                }
                // A navigation with no hit test result is recorded as a redirect, so goBack will
                // not step back from that page.
                WebView.HitTestResult hr = view.getHitTestResult();
                if(hr == null){
                    redirectUrls.add(url);
                }
                String schemaLink = "link://cgi-bin/authorize";
                String returnUrlPrefix = schemaLink+"?returnUrl=";
                // Command URLs are always consumed, whatever their handlers do: authorize goes to
                // handleCgi, close to handleClose, and token or cookie refresh to their handlers.
                if(url.startsWith(schemaLink)) {
                    handleCgi(url);

                    return true;
                }else if(url.startsWith("link://close")){
                    handleClose();
                    return true;
                }else if(url.startsWith("link://refreshAccessToken")) {
                    handleRefreshAccessToken(url);
                    return true;
                }else if(url.startsWith(SCHEME_LINK_REFRESH_LOGIN_COOKIES)) {
                    handleRefreshLoginCookies(url);
                    return true;
                }
                String scheme = null;
                boolean isLoadUrlProcessed = false;
                // If the URL cannot be parsed, scheme stays null and is treated like an empty
                // scheme below.
                try {
                    URI uri = new URI(url);
                    scheme = uri.getScheme();
                }catch (Exception e){
                    ThrowableExtension.printStackTrace(e);
                }
                // Same-host http or schemeless URLs without a fragment are reloaded through
                // loadUrl, so cookies are synced and the headers are attached. Anchor links, other
                // hosts and other schemes return false and load normally, without defaultHeaders.
                if((StringUtil.isNullOrWhiteSpace(scheme)
                        || HttpRequest.isHttpScheme(scheme))
                        && !url.contains("#")
                        && isSameHost(url, originUrl)) {
                    loadUrl(url);
                    isLoadUrlProcessed = true;
                }
                return isLoadUrlProcessed;
            }
        }));

        // Fullscreen video swaps between these two layouts; the toggle is forwarded to the
        // listener.
        VideoEnabledWebChromeClient videoEnabledWebChromeClient = new VideoEnabledWebChromeClient(this.findViewById(R.id.nonVideoLayout), (ViewGroup)this.findViewById(R.id.videoLayout));
        videoEnabledWebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                if(listener != null){
                    listener.toggledFullscreen(fullscreen);
                }
            }
        });

        webView.setWebChromeClient(new DebugWebChromeClient(new MyWebChromeClient(videoEnabledWebChromeClient){
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Asks the user with the requesting origin as the message; the third invoke
                // argument is false, so the choice is not retained.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.location)
                        .setMessage(origin)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            // These overloads have no @Override and all funnel into the single-argument chooser.
            public void openFileChooser(final ValueCallback uploadFile, String acceptType){
                openFileChooser(uploadFile);
            }

            public void openFileChooser(final ValueCallback<Uri> uploadFile, String acceptType,
                                        String capture){
                openFileChooser(uploadFile);
            }

            // Any file type can be picked; the callback gets null when the result is not OK or
            // carries no data, so the pending request is answered either way.
            public void openFileChooser(final ValueCallback<Uri> uploadFile) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                BaseActivity baseActivity = getBaseActivity();
                baseActivity.startActivityForResult(
                        Intent.createChooser(i,
                                UITools.getLocaleTextResource(R.string.please_select_file)),
                                new BaseActivity.ActivityResultActionStatic(baseActivity) {
                            @Override
                            public void run(Integer requestCode, Integer resultCode, Intent data) {
                                Uri result = data == null || resultCode != Activity.RESULT_OK ? null
                                        : data.getData();
                                uploadFile.onReceiveValue(result);
                            }
                        });
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if(listener != null) {
                    listener.onReceivedTitle(title);
                }
            }
            // 100 hides the bar; any other value shows it if hidden and sets the progress.
            public void onProgressChanged(WebView view, int newProgress) {
                LogPrint.debug(TAG, "onProgressChanged->newProgress:"+newProgress);
                if(newProgress == 100){
                    mLoadProgressBar.setVisibility(View.GONE);
                }else {
                    if (mLoadProgressBar.getVisibility() != View.VISIBLE) {
                        mLoadProgressBar.setVisibility(View.VISIBLE);
                    }
                    mLoadProgressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view,newProgress);
            }
        }));


        // The progress bar is hidden when the download action sheet closes, since a download
        // leaves no page to finish.
        webView.setDownloadListener(new WebViewDownloadListener(getActivity()) {
            @Override
            protected void onActionSheetHide() {
                super.onActionSheetHide();
                mLoadProgressBar.setVisibility(View.GONE);
            }
        });
        // When dissemination is disabled, the long click is consumed so the WebView's default
        // long-press actions do not run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(isDisableDisseminate())
                    return true;
                return false;
            }
        });
    }

    /**
     * The watermark appears only when dissemination is disabled and chat watermarks are
     * configured. It follows scrolling only on API 23 and later, where setOnScrollChangeListener
     * exists; on earlier versions it stays still.
     */
    protected void initWatermarkView(){
        if(!isDisableDisseminate() || !SystemConfigModel.isShowChatWatermark())
            return;
        watermarkView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    watermarkView.scroll_XY(scrollX, scrollY);
                }
            });
        }
    }

    /**
     * Without an "inlineMsgId" extra the global flag decides. With one, the result is true only if
     * the message exists, is account-type, and the flag is set. An unknown message id gives false.
     */
    protected boolean isDisableDisseminate(){
        String msgId = getIntent().getStringExtra("inlineMsgId");
        if(TextUtils.isEmpty(msgId))
            return ATCompileUtil.ATGlobal.IS_DISABLE_ACCOUNT_MESSAGE_DISSEMINATE;
        DMessageModel msg = DMessageModel.getById(msgId);
        return msg != null && msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT && ATCompileUtil.ATGlobal.IS_DISABLE_ACCOUNT_MESSAGE_DISSEMINATE;
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // The retry overlay reloads the current page with reload(), which does not resend
        // defaultHeaders the way loadUrl does.
        timeoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeoutLayout.setVisibility(View.INVISIBLE);
                webView.reload();
            }
        });

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initial load; url must already be set through setUrl.
        loadUrl(url);
    }

    @Override
    public boolean onBackPressedIntercept() {
        return goBack();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(null!=webView){
            webView.destroy();
        }
    }

    /**
     * Checks the current history entry, not the previous one. It returns false, leaving back to
     * the host, for pages carrying a login_ticket, non-http pages such as ones shown with
     * loadData, the start url, and recorded redirects. Otherwise it records the URL and time,
     * hides the keyboard and goes back 200 ms later.
     */
    private boolean goBack() {
        LogPrint.debug(TAG, "goBack");
        if (webView.canGoBack()) {
            WebBackForwardList webBackForwardList = webView.copyBackForwardList();
            if(webBackForwardList.getSize() > 0) {
                String historyUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex()).getUrl();
                if(historyUrl.contains("login_ticket=") || !historyUrl.toLowerCase().startsWith("http"))
                    return false;

                if (!historyUrl.equals(url) && !redirectUrls.contains(historyUrl)) {
                    currentUrlWhenBack = webView.getUrl();
                    currentTimeWhenBack = System.currentTimeMillis();
                    InputMethodManager.hideSoftInputFromWindow();
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.goBack();
                        }
                    }, 200);
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isSameHost(String a, String b){
        String hostA = a == null ? null : Uri.parse(a).getHost();
        String hostB = b == null ? null : Uri.parse(b).getHost();
        return hostA != null && hostA.equalsIgnoreCase(hostB);
    }

    /**
     * Matches the exact domain or any subdomain. "m.example.org" is in "example.org" but
     * "badexample.org" is not; the host is lower-cased but domain is compared as given.
     */
    private static boolean isHostInDomain(String url, String domain){
        String host = url == null ? null : Uri.parse(url).getHost();
        if(host == null)
            return false;
        host = host.toLowerCase();
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * An empty token leaves any earlier Authorization header in place.
     */
    protected void setAccessTokenToHeader(){
        String token = SharedPrefManager.getInstance(BaseApplication.Instance).getAccessToken().token;
        if(!TextUtils.isEmpty(token))
            defaultHeaders.put("Authorization", "Bearer "+token);
    }

    /**
     * The spinner starts at once. Login cookies are synced on an io thread only when logged in,
     * and the page loads on the main thread whether the sync completes or fails.
     */
    protected void loadUrl(final String url){
        mSwipeRefreshLayout.setRefreshing(true);
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                try {
                    if(ModuleApiManager.getAuthApi().isLogin()) {
                        LoginCookiesManager manager = new LoginCookiesManager();
                        manager.syncWebviewCookies();
                    }
                    emitter.onComplete();
                }catch (Throwable t){
                    ThrowableExtension.printStackTrace(t);
                    emitter.onError(t);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        webView.loadUrl(url, defaultHeaders);
                    }

                    @Override
                    public void onComplete() {
                        webView.loadUrl(url, defaultHeaders);
                    }
                });
    }

    /**
     * Rejects a missing or foreign-host returnUrl with a toast. Otherwise a worker thread fetches
     * a login token, appends it to returnUrl as login_ticket and loads the result. Meanwhile a
     * "logging in" placeholder is shown immediately.
     */
    protected void handleCgi(String url){
        Map<String,String> params = RequestContext.getUrlParams(url);
        if(!params.containsKey("returnUrl")){
            LogPrint.error("缺失returnUrl参数");
            BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.handle_fail), Toast.LENGTH_SHORT);
            return;
        }
        final String returnUrl = params.get("returnUrl");
        if(!isSameHost(returnUrl, originUrl)){
            BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.handle_fail), Toast.LENGTH_SHORT);
            return;
        }
        new Thread(){
            // Retries recursively: doLogin(2) fails, the refresh token is updated, doLogin(1)
            // fails, it is updated again, and doLogin(0) throws. The outer catch turns that into a
            // login-failed toast, so there are 3 attempts in all. A failure in updateRefreshToken
            // reaches the same catch with no further tries.
            public void doLogin(final int tryTime){
                try {
                final String url;
                    SSOClientBuilder builder =new SSOClientBuilder()
                    .setClientId("clientId")
                    .setClientSecret("clientSecret")
                    .setSsoBaseEndpoint(ATCompileUtil.SSO_URL);// 设置 SSO 地址

                    String ticket;
                    try {
                        ticket = ModuleApiManager.getAuthApi().getLoginToken();
                    }catch (Throwable t){
                        ThrowableExtension.printStackTrace(t);
                        if(tryTime > 0){
                            HttpRequestClient.updateRefreshToken();
                            doLogin(tryTime - 1);
                        }else {
                            throw new Exception("try fail!");
                        }
                        return;
                    }
                    url = RequestContext.appendQueryParam(returnUrl, "login_ticket", ticket);


                    LogPrint.debug(url);
                    // The worker thread cannot touch the WebView, so the load is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(url, defaultHeaders);
                        }
                    });
                } catch (Exception e) {
                    BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.login_fail), Toast.LENGTH_LONG);
                    ThrowableExtension.printStackTrace(e);
                }
            }

            public void run(){
                doLogin(2);
            }}.start();
        webView.loadData(UITools.getLocaleTextResource(R.string.in_the_login),"text/html; charset=UTF-8",null);
    }

    protected void handleRefreshAccessToken(String url){
        // At most one refresh per 60 s; since the time is recorded only on success, a failed
        // refresh can be retried at once.
        if(System.currentTimeMillis() - lastRefreshTokenTime < 60000 ) {
            webView.loadData("不允许频繁刷新tokne","text/html; charset=UTF-8",null);
            return;
        }
        Map<String,String> params = RequestContext.getUrlParams(url);
        if(!params.containsKey("returnUrl")){
            LogPrint.error("缺失returnUrl参数");
            BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.handle_fail), Toast.LENGTH_SHORT);
            return;
        }
        final String returnUrl = params.get("returnUrl");
        if(!isSameHost(returnUrl, originUrl)){
            BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.handle_fail), Toast.LENGTH_SHORT);
            return;
        }
        // On io: refresh the token, drop the "handle-refresh-token" flag, rebuild Authorization,
        // and stamp the time. On success returnUrl is loaded with the new headers; on failure an
        // error page is shown.
        Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(ObservableEmitter<Void> emitter) throws Exception {
                try {
                    HttpRequestClient.updateRefreshToken();
                    defaultHeaders.remove("handle-refresh-token");
                    setAccessTokenToHeader();
                    lastRefreshTokenTime = System.currentTimeMillis();
                    emitter.onComplete();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        webView.loadData("刷新token失败","text/html; charset=UTF-8",null);
                    }

                    @Override
                    public void onComplete() {
                        loadUrl(returnUrl);
                    }
                });
    }

    /**
     * Same flow as the token refresh, but the parameter is "return_url" and returnUrl is loaded
     * after both success and failure.
     */
    protected void handleRefreshLoginCookies(String url){
        if(System.currentTimeMillis() - lastRefreshLoginCookiesTime < 60000 ) {
            webView.loadData("不允许频繁刷新login cookies","text/html; charset=UTF-8",null);
            return;
        }
        Map<String,String> params = RequestContext.getUrlParams(url);
        if(!params.containsKey("return_url")){
            LogPrint.error("缺失return_url参数");
            BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.handle_fail), Toast.LENGTH_SHORT);
            return;
        }
        final String returnUrl = params.get("return_url");
        if(!isSameHost(returnUrl, originUrl)){
            BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.handle_fail), Toast.LENGTH_SHORT);
            return;
        }
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                try {
                    // Stored login cookies are deleted before the sync so that it rebuilds them.
                    DLoginCookieModel.deleteAll();
                    LoginCookiesManager manager =new LoginCookiesManager();
                    manager.syncWebviewCookies();
                    lastRefreshLoginCookiesTime = System.currentTimeMillis();
                    emitter.onComplete();
                } catch (Throwable e) {
                    ThrowableExtension.printStackTrace(e);
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        loadUrl(returnUrl);
                    }

                    @Override
                    public void onComplete() {
                        loadUrl(returnUrl);
                    }
                });
    }

    protected void handleClose(){
        finish();
    }

    public class JavascriptObject {

        @JavascriptInterface
        public void openImage(String[] imgs, int pos){
            try {
                String curUrl = imgs[pos];
                int realIndex = 0;
                ArrayList<FileModel> fileData = new ArrayList<>();
                for (int i = 0, len = imgs.length; i < len; i++) {
                    String url = imgs[i];
                    boolean isCurUrl = !TextUtils.isEmpty(curUrl) && curUrl.equals(url);
                    //过滤空字符
                    if (StringUtil.isNullOrWhiteSpace(url)) {
                        continue;
                    }
                    //过滤data:格式的图片
                    if (url.toLowerCase().startsWith("data:")) {
                        continue;
                    }
                    // For images on the UAM host, the "size" query parameter is removed so the
                    // browser loads the full image.
                    URI uri = URI.create(url);
                    URI uamUri = URI.create(ATCompileUtil.UAM_URL);
                    if (uri.getHost().equals(uamUri.getHost())) {
                        String rawUrl = RequestContext.getRawUrl(url);
                        Map<String, String> urlParams = RequestContext.getUrlParams(url);
                        if (urlParams != null && urlParams.containsKey("size")) {
                            urlParams.remove("size");
                            url = RequestContext.makeQueryUrl(rawUrl, urlParams);
                        }
                    }
                    if (isCurUrl) {
                        realIndex = fileData.size();
                    }
                    FileModel fileModel = new FileModel();
                    fileModel.setDiskId(url);
                    fileModel.setFilePath(url);
                    fileModel.setSourceType(sourceType);
                    fileModel.setSourceId(sourceId);
                    fileModel.setSourceName(sourceName);
                    fileModel.setSourceDisplayName(sourceDisplayName);
                    fileData.add(fileModel);
                }
                Intent intent = ModuleApiManager.getDiskApi().getPicBrowserIntent(getActivity(), fileData);
                intent.putExtra("isView", true);
                intent.putExtra("currIndex", realIndex);
                startActivity(intent);
            }catch (Throwable t){
                ThrowableExtension.printStackTrace(t);
            }
        }
    }

    /**
     * Static, lazily built map from lower-case domain to a jQuery script that fills and hides
     * labelled form fields. The templates use ${name}, ${loginId}, ${mobile}, ${eName} and
     * ${orgName}, filled by onPageFinished.
     */
    static Map<String ,String> scriptInterceptMap;
    protected static Map<String ,String> getScriptInterceptMap(){
        if(scriptInterceptMap == null){
            scriptInterceptMap = new HashMap<>();
            scriptInterceptMap.put("jsform3.com", "try{$('label:contains(\"LinkUser\")').next().find(':input').val('${name}(${loginId})');$('label:contains(\"LinkUserPhone\")').next().find(':input').val('${mobile}');$('label:contains(\"LinkUserOrg\")').next().find(':input').val('${eName}');$('label:contains(\"LinkUserDept\")').next().find(':input').val('${orgName}');$('label:contains(\"LinkUser\")').parent().hide();}catch(err){}");
            scriptInterceptMap.put("kezida.net", "try{$('label:contains(\"LinkUser\")').next().find(':input').val('${name}(${loginId})');$('label:contains(\"LinkUserPhone\")').next().find(':input').val('${mobile}');$('label:contains(\"LinkUserOrg\")').next().find(':input').val('${eName}');$('label:contains(\"LinkUserDept\")').next().find(':input').val('${orgName}');$('label:contains(\"LinkUser\")').parent().hide();}catch(err){}");
            scriptInterceptMap.put("www.jsform.com", "try{$('label:contains(\"LinkUser\")').next().find(':input').val('${name}(${loginId})');$('label:contains(\"LinkUserPhone\")').next().find(':input').val('${mobile}');$('label:contains(\"LinkUserOrg\")').next().find(':input').val('${eName}');$('label:contains(\"LinkUserDept\")').next().find(':input').val('${orgName}');$('label:contains(\"LinkUser\")').parent().hide();}catch(err){}");
            scriptInterceptMap.put("koudaigou.net", "try{$('label:contains(\"LinkUser\")').next().find(':input').val('${name}(${loginId})');$('label:contains(\"LinkUserPhone\")').next().find(':input').val('${mobile}');$('label:contains(\"LinkUserOrg\")').next().find(':input').val('${eName}');$('label:contains(\"LinkUserDept\")').next().find(':input').val('${orgName}');$('label:contains(\"LinkUser\")').parent().hide();}catch(err){}");
            scriptInterceptMap.put("yingkebao.top", "try{$('label:contains(\"LinkUser\")').next().find(':input').val('${name}(${loginId})');$('label:contains(\"LinkUserPhone\")').next().find(':input').val('${mobile}');$('label:contains(\"LinkUserOrg\")').next().find(':input').val('${eName}');$('label:contains(\"LinkUserDept\")').next().find(':input').val('${orgName}');$('label:contains(\"LinkUser\")').parent().hide();}catch(err){}");
        }
        return scriptInterceptMap;
    }
    protected Map<String, String> scriptVariableMap;
    /**
     * Built once per fragment and cached, so user changes made later are not seen. Every
     * DUserModel field becomes a string, "" for null, keyed by field name. eName is then set from
     * the short name, and loginId gets LOGIN_NAME_SUFFIX appended when it lacks it; with suffix S,
     * "u1" becomes "u1S" while "u1S" stays.
     */
    protected Map<String, String> getScriptVariableMap(){
        if(scriptVariableMap == null){
            scriptVariableMap = new HashMap<>();
            LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
            DUserModel userModel = loginInfo.getUserModel();
            List<java.lang.reflect.Field> fieldList =Reflector.Cache.getFieldList(DUserModel.class);
            for(java.lang.reflect.Field f : fieldList){
                try {
                    f.setAccessible(true);
                    // A field that cannot be read is logged and skipped, and the remaining fields
                    // are still collected.
                    Object val = f.get(userModel);
                    scriptVariableMap.put(f.getName(), val == null ? "": val.toString());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            scriptVariableMap.put("eName", userModel.getEShortName());
            String loginId= loginInfo.getLoginId();
            if(!TextUtils.isEmpty(loginId)){
                if(!TextUtils.isEmpty(ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX)
                        && !loginId.endsWith(ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX)){
                    loginId+= ATCompileUtil.ATLogin.LOGIN_NAME_SUFFIX;
                }
                scriptVariableMap.put("loginId", loginId);
            }
        }
        return scriptVariableMap;
    }

    /**
     * 获取当前url
     */
    public String getCurrentUrl() {
        // Returns the WebView's live URL, which can differ from url after in-page navigation.
        return webView.getUrl();
    }

    /**
     * 重新加载
     * */
    public void reload(){
        // Safe to call before initViews; it does nothing while webView is still null.
        if(webView == null){
            return;
        }
        webView.reload();
    }

}
