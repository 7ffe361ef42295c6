/*
 * Extends BaseActivity with app-level behaviour: it forwards the ExCordovaInterface calls to a
 * LinkImplCordova supplied through setImplCordova, applies an orientation from an intent extra,
 * and creates a BGTheme before content is installed so the head bar is recoloured. On resume it
 * may open the lock screen, start the location service, apply a newer theme colour version, open a
 * chat for a pending message id and, when logged in, retry pending HTTP requests. Returning from
 * the background also triggers an upgrade check limited to once every two hours, and the map SDK
 * is initialised once, two seconds after the first creation.
 */
package com.quaviro.sled.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import bingo.touch.link.dev.LinkImplCordova;
import bingo.touch.newcore.BTFragment;
import bingo.touch.newcore.ExCordovaInterface;
import bingo.touch.newcore.ImplCordova;

import com.baidu.mapapi.SDKInitializer;
import com.quaviro.sled.AppInit;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.httpclient.HttpRetry;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.service.MapLocationService;
import com.quaviro.sled.util.ACache;
import com.quaviro.sled.util.AppUpgradeManager;
import com.quaviro.sled.util.BGTheme;

import java.util.concurrent.ExecutorService;

import me.zalnelix.okhttp3.RetryRequestInterceptor;

import org.apache.cordova.api.CordovaPlugin;

public class CMBaseActivity extends BaseActivity implements ExCordovaInterface {
    /**
     * Intent extra key holding an ActivityInfo orientation constant; when absent, onCreate uses
     * portrait.
     */
    public static final String REQUESTED_ORIENTATION = "REQUESTED_ORIENTATION";

    /**
     * Set by setImplCordova; onMessage tolerates null, but the other interface methods dereference
     * it directly, so it must be set before any of them is called.
     */
    protected LinkImplCordova implCordova;
    protected BGTheme theme;

    public void setImplCordova(LinkImplCordova implCordova) {
        this.implCordova = implCordova;
    }

    @Override
    public Object onMessage(String id, Object data) {
        if(implCordova == null){
            return null;
        }
        return implCordova.onMessage(id, data);
    }

    @Override
    public ExecutorService getThreadPool() {
        return implCordova.getThreadPool();
    }

    @Override
    public BTFragment getBTFragment() {
        return implCordova.getBTFragment();
    }

    @Override
    public ImplCordova getImplCordova() {
        return implCordova.getImplCordova();
    }

    @Override
    public void refreshSSOToken() {
        implCordova.refreshSSOToken();
    }

    @Override
    public String getAccessToken() {
        return implCordova.getAccessToken();
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        implCordova.startActivityForResult(command, intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        implCordova.setActivityResultCallback(plugin);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Last CMBaseActivity to pass through onPause; static, and not cleared in this class.
     */
    public static CMBaseActivity prevActivity;
    /**
     * Incremented in onStart and decremented in onStop. appIsRunning reports whether it is
     * nonzero.
     */
    public static int workingActivityNum = 0;

    /**
     * Only ever set to true, on the UI thread, by the delayed runnable in checkBdSdkInit.
     */
    protected static boolean IS_BD_SDK_INIT = false;    //百度地图SDK是否已初始化
    protected View headBarLayout;
    protected TextView headBarTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Application initialisation runs before super.onCreate, so it precedes the locale,
        // signature and bookkeeping steps done there.
        AppInit.init(getApplication());
        super.onCreate(savedInstanceState);

        // An intent without the extra gets SCREEN_ORIENTATION_PORTRAIT, so a caller must pass
        // another constant, such as a landscape one, to change it.
        int requestOrientation = getIntent().getIntExtra(REQUESTED_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setRequestedOrientation(requestOrientation);

        checkBdSdkInit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        workingActivityNum++;
    }

    @Override
    public void finish(){
        super.finish();
    }

    @Override
    protected View beforeSetContentView(View rootView) {
        // A new theme is created each time content is set, before the view is installed; its init
        // callback goes to initWithThemes, which colours the head bar only once initViews has
        // found it.
        theme = new BGTheme(this){
            @Override
            protected void init() {
                CMBaseActivity.this.initWithThemes();
            }
        };
        return super.beforeSetContentView(rootView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //检查屏幕锁
        if (CMBaseApplication.needStartScreenLock()) {
            if(ModuleApiManager.getSettingApi().isEnableLockScreen()){
                if(!ModuleApiManager.getSettingApi().getLockScreenImpl().isOpened()) {
                    ModuleApiManager.getSettingApi().goLockScreenActivity(this, false);
                }
            }
        }
        recordLocation();
        // theme is null until content has been set; afterwards, a compiled colour version that
        // differs from the theme's own is applied on resume.
        if(theme != null) {
            if(ATCompileUtil.ATColor.VERSION != theme.getVersion()) {
                theme.change(ATCompileUtil.ATColor.VERSION);
            }
        }
        // A pending message id is consumed once: the cache entry is blanked before the lookup, so
        // a missing message or a later resume does not try it again.
        String gradeMsgId=  CMBaseApplication.aCache.getAsString("GRADE_MSG_ID_KEY");
        if(!TextUtils.isEmpty(gradeMsgId)) {
            CMBaseApplication.aCache.put("GRADE_MSG_ID_KEY", "");
            MessageModel model = MessageOperateApi.getMessageByMsgId(gradeMsgId);
            if (model != null) {
                ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(), model.getTalkWithCompany(), model.getTalkWithId(),
                        model.getTalkWithName(), model.getTalkWithType());
            }
        }
        CMBaseApplication.Instance.onResume(this);
        // When logged in, both retry mechanisms are triggered on every resume and again in
        // onPause.
        if(ModuleApiManager.getAuthApi().isLogin()) {
            RetryRequestInterceptor.getInstance().retryTrigger();
            HttpRetry.trigger();

        }
    }

    /**
     * Starts MapLocationService on each resume while the cached flag is exactly "1"; any other
     * value or no entry leaves it alone. Repeated startService calls reach the one running service
     * instead of creating more.
     */
    private void recordLocation(){
        String openLocation = ACache.get(this).getAsString("OpenBuiltIn->RecordLocation");
        if("1".equals(openLocation)){
            Intent intent = new Intent(this, MapLocationService.class);
            startService(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Repeats the base onPause writes after super; prevActivity then marks this instance as
        // the last one paused.
        isActive = false;
        SP.edit().putLong("lastActiveTime", System.currentTimeMillis()).commit();
        prevActivity = this;

        if(ModuleApiManager.getAuthApi().isLogin()) {
            RetryRequestInterceptor.getInstance().retryTrigger();
            HttpRetry.trigger();

        }
    }

    @Override
    protected void onFromHome() {
        super.onFromHome();
        // Returning from the background is what triggers the upgrade check.
        CMBaseActivity.checkUpgrade();
    }


    /**
     * Limited by lastCheckUpgradeTime in SP to one check per 7,200,000 ms, which is two hours:
     * with no stored time (0) it always runs, and a check at 10:00 blocks later resumes until just
     * after 12:00. The network call runs on a new thread, and the time is saved only when upgrade
     * info came back, so a failed fetch is retried on the next return from the background.
     */
    protected static void checkUpgrade(){
        long last = SP.getLong("lastCheckUpgradeTime", 0);
        if (System.currentTimeMillis() - last > 7200000L){
            new Thread(){
                @Override
                public void run() {
                    AppUpgradeManager.UpgradeInfo info = AppUpgradeManager.getRemoteUpgradeInfo();
                    if (info == null) {

                        return;
                    }
                    CMBaseActivity.setLastCheckUpgradeTime(System.currentTimeMillis());
                    AppUpgradeManager.tryShowAlert(info);
                };
            }.start();
        }
    }

    public static void setLastCheckUpgradeTime(long time){
        SP.edit().putLong("lastCheckUpgradeTime",time).commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        workingActivityNum--;
    }

    public static boolean appIsRunning(){
        return workingActivityNum != 0;
    }

    @Override
    protected void initViews() {
        // Head bar init
        headBarLayout = findViewById(R.id.head_bar_layout);
        // The title view is optional: layouts without it, or with a non-TextView under that id,
        // skip the title, and a non-empty "title" extra replaces the layout's text.
        View headBarTitleViewCandidate = findViewById(R.id.head_bar_title_view);
        if(headBarTitleViewCandidate instanceof TextView) {
            headBarTitleView = (TextView) headBarTitleViewCandidate;
            String title = getIntent().getStringExtra("title");
            if(!TextUtils.isEmpty(title)) {
                headBarTitleView.setText(title);
            }
        }
    }

    @Override
    protected void initListeners() {

    }

    /**
     * Called back by the theme; headBarLayout is null until initViews has run, and then nothing is
     * coloured.
     */
    public void initWithThemes() {
        if(headBarLayout != null) {
            theme.setBackgroundColor(headBarLayout, ATCompileUtil.ATColor.COMMON_BG);
        }
    }

    /**
     * 两秒后初始化BDSDK
     */
    protected static void checkBdSdkInit(){
        // The outer check avoids posting once initialised; the inner check matters because several
        // activities can post before the first runnable runs, and only the first of them
        // initialises.
        if(!IS_BD_SDK_INIT) {
            BaseApplication.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!IS_BD_SDK_INIT) {
                        SDKInitializer.initialize(BaseApplication.Instance);
                        IS_BD_SDK_INIT = true;
                    }
                }
            }, 2000);
        }
    }
}
