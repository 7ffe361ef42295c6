/*
 * Hosts a Weex page in a support Fragment. The page URI comes from setWXPage or from the activity
 * intent. onCreateView builds a WXSDKInstance and renders the bundle from a file, an http(s) URL
 * or an app asset. As the render listener, the fragment adds the Weex view hidden and shows it
 * after render success, passing render events on to an optional BingoWXFragmentListener. Fragment
 * lifecycle, back presses, network changes and soft-keyboard changes become Weex global events. A
 * broadcast receiver finishes the activity on a close command.
 */
package com.quaviro.weex.core;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.utils.WXFileUtils;
import com.taobao.weex.utils.WXLogUtils;

import java.util.HashMap;
import java.util.Map;

public class BingoWXFragment extends Fragment implements IWXRenderListener {
    /**
     * Also passed as the page name to every render call.
     */
    static String TAG = BingoWXFragment.class.getName();
    // keyboard status
    static final String EVENT_KEYBOARD_STATUS = "keyboardStatus";
    /**
     * Key of the single entry in each keyboard and network event payload.
     */
    static final String PROP_NAME_STATUS = "status";
    static final String KEY_STATUS_SHOW = "show";
    static final String KEY_STATUS_HIDE = "hide";

    // network status
    static final String EVENT_NETWORK_STATUS = "networkStatus";
    static final String KEY_STATUS_WIFI = "wifi";
    static final String KEY_STATUS_MOBILE = "mobile";
    static final String KEY_STATUS_OFFLINE = "offline";
    /**
     * When true, the first render is delayed 200 ms and close broadcasts are ignored.
     */
    private boolean isEmbedApp;
    /**
     * Last keyboard state seen, so only show/hide transitions fire keyboardStatus events.
     */
    private boolean isKeyboardOpened;

    public void setEmbedApp(boolean embedApp) {
        isEmbedApp = embedApp;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A page set through setWXPage wins. Otherwise the intent's data URI is used, and if that
        // is null, wxPage stays null.
        if (!hasSetPage){
            Uri data = getActivity().getIntent().getData();
            if (data!=null){
                wxPage = data;
            }
        }
        listenNetworkChange();
        keyboardChange();
    }

    /**
     * Starts null, so the first non-null status that reaches an existing instance is sent.
     */
    private String lastStatus = null;
    private BroadcastReceiver networkStatusReceiver = null;

    private void listenNetworkChange(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        networkStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                // Stays null for an active network other than Wi-Fi or mobile, such as Ethernet.
                // If that null differs from lastStatus, it is sent as the status.
                String status = null;
                if(activeNetInfo != null){
                    if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI){
                        status = KEY_STATUS_WIFI;
                    }
                    if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                        status = KEY_STATUS_MOBILE;
                    }
                }else{
                    status = KEY_STATUS_OFFLINE;
                }
                // Events fire only on a change. Broadcasts that arrive before wxInstance exists
                // are dropped without updating lastStatus.
                if(wxInstance != null && !TextUtils.equals(status,lastStatus)){
                    lastStatus = status;
                    Map<String,Object> param = new HashMap<String,Object>();
                    param.put(PROP_NAME_STATUS,status);
                    wxInstance.fireGlobalEventCallback(EVENT_NETWORK_STATUS,param);
                }
            }
        };
        // Registered on the activity rather than the fragment; onDestroy unregisters it.
        getActivity().registerReceiver(networkStatusReceiver,filter);
    }

    /**
     * Compares the decor view's bottom with the visible frame's bottom; a gap over 100dp counts as
     * the keyboard. For example, at density 3.0 the threshold is 300px, so a 750px gap returns
     * true and a 120px gap returns false.
     */
    private boolean isKeyboardShown(View rootView) {
        final int softKeyboardHeight = 100;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > softKeyboardHeight * dm.density;
    }

    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = null;

    private void keyboardChange(){
        // Watches the whole window's decor view, so every layout pass, including a keyboard
        // resize, triggers a check.
        final View activityRootView = getActivity().getWindow().getDecorView();
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                boolean isShown = isKeyboardShown(activityRootView);
                if (isShown) {
                    // The flag updates even with no instance, so a transition that happens before
                    // rendering is never reported later.
                    if(!isKeyboardOpened){
                        isKeyboardOpened = true;
                        Map<String, Object> param = new HashMap<String, Object>();
                        param.put(PROP_NAME_STATUS, KEY_STATUS_SHOW);
                        if(wxInstance != null){
                            wxInstance.fireGlobalEventCallback(EVENT_KEYBOARD_STATUS,param);
                        }
                    }
                } else {
                    if(isKeyboardOpened){
                        isKeyboardOpened = false;
                        Map<String, Object> param = new HashMap<String, Object>();
                        param.put(PROP_NAME_STATUS, KEY_STATUS_HIDE);
                        if(wxInstance != null){
                            wxInstance.fireGlobalEventCallback(EVENT_KEYBOARD_STATUS,param);
                        }
                    }
                }
            }
        };
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    private Uri wxPage;
    private Map<String, Object> initData;
    private BingoWXFragmentListener listener;
    private BingoWXReceiver receiver;

    /**
     * Render options reused across reloads; bundleUrl is overwritten on each loadWeexPage.
     */
    private HashMap wxOptions = new HashMap();

    /**
     * Appends data to the URI through BingoFileUtils.parseUrlWithParam and also keeps it as the
     * JSON init data for rendering. Setting hasSetPage stops onCreate from replacing the page with
     * the intent URI, so call this before the fragment is created.
     */
    public void setWXPage(Uri path, Map<String, Object> data) {
        String newPath = BingoFileUtils.parseUrlWithParam(path.toString(),data);
        wxPage = Uri.parse(newPath);
        initData = data;
        hasSetPage = true;
    }

    public void setWXFragmentListener(BingoWXFragmentListener listener){
        this.listener = listener;
    }
    private ViewGroup wxRoot;
     View weexView;
    public WXSDKInstance wxInstance;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // wxRoot must exist before rendering, because postDelayed runs on it and onViewCreated
        // adds the Weex view to it.
        initUI();

        if (isEmbedApp) {
            // Embedded apps wait 200 ms before the first render. Either way, the returned root
            // stays empty until onViewCreated adds the Weex view.
            wxRoot.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadWeexPage(true);
                }
            }, 200);
        } else {
            loadWeexPage(true);
        }
        return wxRoot;
    }

    private void initUI() {
        RelativeLayout relativeLayout = new RelativeLayout(this.getActivity());
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(params);
        wxRoot = relativeLayout;
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        weexView = view;
        wxRoot.addView(weexView);
        // Kept invisible until onRenderSuccess, so the page only appears once it has rendered.
        weexView.setVisibility(View.INVISIBLE);

        if (listener != null) {
            listener.onWXViewCreated(instance, wxRoot);
        }
    }

    /**
     * Creates an instance that reports render callbacks to this fragment and starts its lifecycle.
     * loadWeexPage is the caller that stores it.
     */
    public WXSDKInstance generateInstance(){
        WXSDKInstance wxInstance = new WXSDKInstance(getActivity());
        wxInstance.registerRenderListener(this);
        wxInstance.onActivityCreate();
        wxInstance.setTrackComponent(true);
        return wxInstance;
    }

    public void loadWeexPage(boolean fromBegin){
        // With fromBegin, the current instance is destroyed so the page renders from scratch. With
        // false, an existing instance is reused and rendered into again.
        if (fromBegin && wxInstance != null) {
            wxInstance.destroy();
            wxInstance = null;
        }

        if(wxInstance == null){
            wxInstance = generateInstance();
        }

        //start render weex page
        wxOptions.put("bundleUrl",wxPage.toString());
        // Init data is serialized to JSON for the render call; it stays null when no data was set.
        String paramString = null;
        if (initData != null) {
            paramString = JSONObject.toJSONString(initData);
        }
        if(listener != null){
            listener.onWXRenderStart(wxInstance);
        }
        // Chooses the source by prefix: file reads through BingoFileUtils, http (which also
        // matches https) loads the URL, and anything else is an asset path. For example,
        // /pages/index.js?x=1 becomes pages/index.js before loadAsset.
        String path = wxPage.toString();
        WXLogUtils.d(TAG,path);
        if (path.startsWith("file")) {
            String content = BingoFileUtils.loadFile(path, getActivity());
            wxInstance.render(TAG, content, wxOptions, paramString, WXRenderStrategy.APPEND_ASYNC);
        }else if(path.startsWith("http")){
            wxInstance.renderByUrl(TAG, path, wxOptions, paramString, WXRenderStrategy.APPEND_ASYNC);
        }else{
            if(path.startsWith("/")) {
                path = path.replaceFirst("/", "");
            }
            if (path.contains("?")) {
                path = path.substring(0, path.indexOf("?"));
            }
            String content = WXFileUtils.loadAsset(path, getActivity());
            wxInstance.render(TAG, content, wxOptions, paramString, WXRenderStrategy.APPEND_ASYNC);
        }
    }

    /**
     * The listener hears of success before the Weex view is made visible.
     */
    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        if (listener != null) {
            listener.onWXRenderSuccess(instance, width, height);
        }
        weexView.setVisibility(View.VISIBLE);
    }

    /**
     * Refresh results are ignored.
     */
    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {

    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
        // Every exception goes to the listener. Only the SDK's network error code also shows a
        // dialog, whose Chinese text reports a network or address problem.
        if(listener != null){
            listener.onWXRenderException(instance, errCode, msg);
        }
        if(errCode.equals("wx_network_error")){
            showExceptionDialog("网络异常","页面访问异常！可能原因:\n" +
                    "1.移动网络连接不正常\n2.访问地址不存在或者错误");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (wxInstance != null) {
            wxInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (wxInstance != null) {
            wxInstance.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (wxInstance != null) {
            wxInstance.onActivityResume();
            wxInstance.fireGlobalEventCallback("resume", null);
        }
        // The close receiver is registered once, on the first resume, and stays registered through
        // pauses until onDestroy.
        if (receiver == null) {
            receiver = new BingoWXReceiver();
            getActivity().registerReceiver(receiver, new IntentFilter(BingoContants.RECEIVER_WXPAGE));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (wxInstance != null) {
            wxInstance.onActivityPause();
            wxInstance.fireGlobalEventCallback("pause", null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (wxInstance != null) {
            wxInstance.onActivityStop();
            wxInstance.fireGlobalEventCallback("stop", null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wxInstance != null) {
            wxInstance.onActivityDestroy();
            wxInstance.fireGlobalEventCallback("destroy", null);
        }
        // Unregisters the hooks set up in onCreate and onResume. Each field is nulled, so the
        // matching removal is skipped once it is null.
        if(networkStatusReceiver != null){
            getActivity().unregisterReceiver(networkStatusReceiver);
            networkStatusReceiver = null;
        }
        if (keyboardLayoutListener != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
            keyboardLayoutListener = null;
        }

        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private boolean hasSetPage =  false;
    /**
     * When false, showExceptionDialog returns without showing anything.
     */
    public boolean showExecption = true;

    private void showExceptionDialog(String title, String msg) {
        if (!showExecption) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        // Not cancelable, so the only way out is the button, which finishes the hosting activity.
        builder.setCancelable(false);
        builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        builder.show();
    }

    /**
     * Fragment has no back callback, so this runs only when the hosting activity calls it. It only
     * fires androidback to the page and finishes nothing.
     */
    public void onBackPressed() {
        if (wxInstance != null) {
            wxInstance.fireGlobalEventCallback("androidback", null);
        }
    }

    /**
     * Handles broadcasts on the RECEIVER_WXPAGE action. An extras entry action equal to close
     * finishes the activity, unless it is already finishing or destroyed, the fragment is
     * embedded, or the API level is below 17, where isDestroyed does not exist.
     */
    public class BingoWXReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            String action = bundle.getString("action");
            if (BingoContants.EVENT_CLOSE.equals(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if(getActivity().isFinishing() || getActivity().isDestroyed()){
                    return;
                }
                if (isEmbedApp) {
                    return;
                }
                getActivity().finish();
            }
        }
    }
}
