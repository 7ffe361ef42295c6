/*
 * Embeds a locally installed app in a tab, and downloads the app first when it is missing or has a
 * pending update. The lifecycle callbacks look up the app record by appCode. startApp throttles
 * launches, then startAppCore builds a child fragment for framework type 2 or type 6 and swaps it
 * into content_layout. While a download runs, loadingView is non-null, which blocks further
 * downloads and the resume logic; its success callback reloads the record and launches. The
 * refresh button, the child's restart request and the white-screen probe all go back through
 * recreateWebView and startApp, so every restart shares the same throttling.
 */
package bingo.touch.link;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import bingo.weex.LinkBingoWXFragment;
import bingo.weex.WeexPackager;
import bingo.weex.WeexPageActivity;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.app.AppVersionChecker;
import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.fragment.TabItemFragment;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.IAppApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.Method;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class BingoTouchLinkTabItemFragment extends TabItemFragment {

    protected String appCode;
    protected String appUrl;

    protected FrameLayout contentLayout;
    /**
     * Non-null only while a download is in progress; download and onFragmentResume both return
     * early while it is set, and the success callback clears it.
     */
    protected BtTabLoadingView loadingView;
    protected LinearLayout refreshLayout;

    /**
     * Local record for appCode; null when no app is found, and set to null by download after the
     * record is deleted.
     */
    protected AppModel appModel;

    protected IAppApi appApi;
    /**
     * Child fragment placed in content_layout; recreateWebView does nothing while this is null,
     * which holds before the first start and after onDestroyView.
     */
    protected Fragment lightFragment;
    /**
     * Time in milliseconds of the last accepted recreateWebView, used for its 2000 ms throttle.
     */
    protected long lastRecreateTime;
    /**
     * Time in milliseconds at which the most recently scheduled start runs; each queued call to
     * startApp pushes it 3000 ms further.
     */
    protected long lastStartTime;

    protected Toast recreateWebViewTooOftenToast;

    protected HashMap<String, String> params;

    /**
     * When false, onFragmentResume skips the delayed white-screen probe.
     */
    protected boolean needCheckWhiteScreen = true;

    public BingoTouchLinkTabItemFragment() {
        appApi = ModuleApiManager.getAppApi();
        // Turns off the inherited lazy-load flag for this tab.
        isLazyLoad = false;
    }

    /**
     * Must run before the view is created, because onViewCreated and onFragmentResume look the app
     * up by appCode; params goes to the loaded page and may be null.
     */
    public void init(String appCode, String appUrl, HashMap<String, String> params){
        this.appCode = appCode;
        this.appUrl = appUrl;
        this.params = params;
    }

    public void setNeedCheckWhiteScreen(boolean needCheckWhiteScreen) {
        this.needCheckWhiteScreen = needCheckWhiteScreen;
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bingotouch_link_tab_item_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();

        contentLayout = (FrameLayout) findViewById(R.id.content_layout);
        refreshLayout = (LinearLayout) findViewById(R.id.refresh_layout);
        // Hidden until the delayed reveal in onViewCreated.
        refreshLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recreateWebView();
            }
        });
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();

        appModel = AppModel.getByCode(appCode);
        // Launches only when the app is already installed; a missing app is left to
        // onFragmentResume, which starts a download.
        if(appModel != null && appApi.isExistsApp(getBaseActivity(), appModel))
        {
            startAppWithSafeClient();
        }

        //刷新页面5秒后显示刷新按钮
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(appModel != null && appModel.getAppFrameworkType() == 2)
                   refreshLayout.setVisibility(View.VISIBLE);
            }
        }, 5000);
    }

    @Override
    public boolean canDragInTab() {
        return false;
    }

    @Override
    public void onFragmentResume() {
        // Returns before the superclass call when there is no host activity.
        if(getActivity2() == null) {
            return;
        }
        super.onFragmentResume();

        // A download is in progress and its success callback will start the app, so the resume
        // checks are skipped.
        if(loadingView != null)
            return;

        AppModel tmpModel = AppModel.getByCode(appCode);
        if(appModel != null && tmpModel != null) {
            //版本号不一致时重新创建页面
            if(AppVersionChecker.compareAppVersion(tmpModel, appModel)) {
                // The newer record is adopted before recreating so that startAppCore loads the new
                // version.
                appModel = tmpModel;
                recreateWebView();
            }
        }
        // The cached record is always replaced, so if the lookup returns null the download branch
        // below runs.
        appModel = tmpModel;
        // This check also passes the start URL, unlike the one in onViewCreated, so a missing
        // entry page leads to a download as well.
        if(appModel != null && appApi.isExistsApp(getBaseActivity(), appModel, getStartUrl()))
        {
            //是否检查到新版
            if (AppVersionChecker.getInstance().checkHasNews(appModel)) {
                //如果待更紧急静默安装的话，则无需弹出提示
                AppModel remoteAppModel = AppVersionChecker.getInstance().getAppModelByCode(appCode);
                if (remoteAppModel != null) {
                    // Silent or forced updates download at once; otherwise the user picks Update,
                    // Cancel or Ignore, and Ignore passes the app code to addIngore.
                    if(remoteAppModel.isSilentInstallation() || remoteAppModel.isForceUpdate())
                    {
                        download();
                    }
                    else
                    {
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setPositiveButton(getString2(R.string.update), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        download();
                                    }
                                })
                                .setNeutralButton(getString2(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(getString2(R.string.ignore), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (appModel != null)
                                            AppVersionChecker.getInstance().addIngore(appModel.getCode());
                                    }
                                })
                                .setTitle(getString2(R.string.reminder))
                                .setMessage(getString2(R.string.check_new_version_update_now))
                                .create();
                        dialog.show();
                    }
                }
            }
            else {
                // An empty content area means nothing has been started yet, for example after a
                // finished download, so the app is started; an existing child fragment is resumed
                // instead.
                ViewGroup viewGroup = (ViewGroup) findViewById(R.id.content_layout);
                int count = viewGroup.getChildCount();
                if (count <= 0)
                    startAppCore();
                if (lightFragment != null && lightFragment.isAdded())
                    lightFragment.onResume();
            }

            //检测 WebView 是否白屏
           if (needCheckWhiteScreen && appModel!= null && appModel.getAppFrameworkType() == 2)
               checkIsWhiteScreen();
        }
        else {
            // Reached when the record is null or isExistsApp fails for it with the start URL; a
            // download replaces the content with the loading view.
            download();
        }
    }

    /**
     * Ignores calls within 2000 ms of the last accepted one and shows one lazily created toast;
     * e.g. after an accepted call at t=10000, a call at 11500 only shows the toast, and a call at
     * 12100 goes through.
     */
    protected void recreateWebView(){

        if(lightFragment != null) {
            long now = System.currentTimeMillis();
            if(now - lastRecreateTime < 2000) {
                if(recreateWebViewTooOftenToast == null)
                    recreateWebViewTooOftenToast = Toast.makeText(BaseApplication.Instance, getString2(R.string.not_operate_frequent), Toast.LENGTH_SHORT);
                recreateWebViewTooOftenToast.show();
                return;
            }
            lastRecreateTime = now;
            startApp();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        lightFragment = null;
    }

    protected void download()
    {
        if(loadingView != null)
            return;

        // The stale local record is deleted before the loading view fetches the app again.
        if(appModel != null)
            appModel.delete();
        appModel = null;

        contentLayout.removeAllViews();

        loadingView = new BtTabLoadingView(getBaseActivity());
        contentLayout.addView(loadingView);
        loadingView.setDownloadSuccessListener(new Method.Action(){
            @Override
            public void invoke() {
                contentLayout.removeView(loadingView);
                loadingView = null;
                // Re-reads the record after the download so startAppCore sees the newly installed
                // version.
                appModel = AppModel.getByCode(appCode);
                startAppWithSafeClient();
            }
        });
        loadingView.load(appCode, appUrl);
    }

    /**
     * Catches and prints exceptions from startApp when a record exists; with no record the call is
     * not wrapped, and startAppCore reports not_find_app by toast.
     */
    private void startAppWithSafeClient()
    {
        if(appModel != null)
        {
            try {
                startApp();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
            startApp();
    }

    /**
     * Keeps starts at least 3000 ms apart. E.g. with lastStartTime 1000, a call at 2000 is posted
     * with delay max(2000,1000)-2000+3000 = 3000 and sets lastStartTime to 5000; a call at 2500
     * then gets delay 5000-2500+3000 = 5500 and runs at 8000.
     */
    protected void startApp() {
        long timeDelay = 3000;
        long timeNow = System.currentTimeMillis();
        if(timeNow - lastStartTime < timeDelay) { // 3秒钟重新创建一次
            BaseApplication.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAppCore();
                }
            }, Math.max(timeNow, lastStartTime) - timeNow + timeDelay);
            lastStartTime = Math.max(timeNow, lastStartTime) + timeDelay;
        }
        else {
            lastStartTime = timeNow;
            startAppCore();
        }
    }

    protected void startAppCore(){
        // A delayed start can fire after this fragment is detached, and in that case it does
        // nothing.
        if(!isAdded()) {
            return;
        }
        if(appModel == null)
        {
            CMBaseApplication.Instance.postToast(getString2(R.string.not_find_app), Toast.LENGTH_SHORT);
            return;
        }

        // Installation is checked again here because this can run several seconds after startApp
        // was called.
        if(!appApi.isExistsApp(getBaseActivity(), appModel))
        {
            CMBaseApplication.Instance.postToast(getString2(R.string.not_install_app), Toast.LENGTH_SHORT);
            return;
        }

        final String appUrl = getStartUrl();
        if(appModel != null && appModel.getAppFrameworkType() == 2)
        {
            // The entry URL is turned into a run path for the app code; loading happens in the
            // child's onViewCreated callback, after initBtFragment has run.
            final String startUrl = BTExecuteTask.getRunPath(getActivity(), appCode, appUrl);

            BingoTouchLinkFragment bingoTouchLinkFragment = new BingoTouchLinkFragment();
            bingoTouchLinkFragment.setOnFragmentListener(new OnFragmentListener() {
                @Override
                public void onViewCreated(CMBaseFragment fragment, View view, Bundle savedInstanceState) {
                    super.onViewCreated(fragment, view, savedInstanceState);
                    bingoTouchLinkFragment.initBtFragment();
                    bingoTouchLinkFragment.getBtFragment().loadUrl(startUrl, params);
                    bingoTouchLinkFragment.implCordova.setAppCode(appCode);
                }
            });
            // Lets the child ask for a restart, which passes through the same throttles as the
            // refresh button.
            bingoTouchLinkFragment.setOnRecreateWebViewListener(new Method.Action() {
                @Override
                public void invoke() {
                    recreateWebView();
                }
            });
            lightFragment = bingoTouchLinkFragment;
        }
        else if(appModel != null && appModel.getAppFrameworkType() == 6)
        {
            WeexPackager packager = new WeexPackager(appModel);
            String url = appUrl;
            // Appends params as a query string, joined with & when the URL already has a "?"; e.g.
            // "index.js" with {a=1,b=2} becomes "index.js?a=1&b=2", in HashMap iteration order,
            // and deleteCharAt drops the trailing &.
            if(appUrl != null && params != null && !params.isEmpty())
            {
                if(!url.contains("?"))
                    url += "?";
                else
                    url += "&";
                Iterator<String> ikeys = params.keySet().iterator();
                StringBuilder paramsSB = new StringBuilder();
                while (ikeys.hasNext()) {
                    String key = ikeys.next();
                    String value = params.get(key);
                    paramsSB.append(key).append("=").append(value).append("&");
                }
                paramsSB.deleteCharAt(paramsSB.lastIndexOf("&"));
                url += paramsSB.toString();
            }
            // Resolves the page inside the app's installation directory as a file URI.
            Uri uri = Uri.parse("file://" + packager.getInstallationDirectory() + File.separator + url);
            LinkBingoWXFragment wxFragment = new LinkBingoWXFragment();
            wxFragment.setAppModel(appModel);
            wxFragment.setWXPage(uri, WeexPageActivity.formatParams(params));
            // Embedded mode is on only when this fragment runs in tab mode.
            wxFragment.setEmbedApp(mode == CMBaseFragment.Mode.TAB);
            lightFragment = wxFragment;
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_layout, lightFragment);
        // Committing with state loss allowed lets delayed starts go through even after the host
        // has saved its state.
        ft.commitAllowingStateLoss();
    }

    protected String getStartUrl() {
        // An explicit URL from init wins; a null or empty one falls back to the record's own URL.
        String appUrl = this.appUrl;
        if(TextUtils.isEmpty(appUrl) && appModel != null)
            appUrl = appModel.getAppUrl();
        return appUrl;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Activity results are forwarded only to the type 2 child.
        if (lightFragment instanceof BingoTouchLinkFragment) {
            lightFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** 检测 WebView 是否白屏，白屏时重新加载 **/
    protected void checkIsWhiteScreen() {
        //5秒后检测页面是否白屏
        Observable.timer(5, TimeUnit.SECONDS).
                observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // A width of zero means the root view has not been laid out, so no check
                        // is made.
                        if (rootView.getWidth() > 0) {
                            // Captures a full-width strip 150 px tall in RGB_565.
                            final Bitmap bm = GraphicsHelper.view2Bitmap(rootView, rootView.getWidth(), 150, Bitmap.Config.RGB_565);
                            if(bm == null)
                                return;

                            // The pixel scan runs on a worker thread; only the reload is posted
                            // back to the UI thread.
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    try {
                                        int bytes = bm.getByteCount();
                                        ByteBuffer buf = ByteBuffer.allocate(bytes);
                                        bm.copyPixelsToBuffer(buf);

                                        byte[] array = buf.array();
                                        for (byte singleByte : array) {
                                            // In RGB_565 a white pixel is two 0xFF bytes, so any
                                            // other byte means something was drawn and the check
                                            // stops.
                                            if (singleByte != -1) {
                                                return;
                                            }
                                        }

                                        //手动刷新(说明出现白屏情况)
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                BaseApplication.Instance.postToast(getString2(R.string.try_to_reload), Toast.LENGTH_LONG);
                                                recreateWebView();
                                            }
                                        });
                                    } finally {
                                        // The bitmap is recycled on every path, including the
                                        // early return.
                                        bm.recycle();
                                    }
                                }
                            }
                                    .start();
                        }//当前页面是否显示(可视化)
                    }
                },new EmptyThrowableAction());
    }

    public Fragment getLightFragment() {
        return lightFragment;
    }
}
