/*
 * Shows a remote page in a tab from a type code and URL, with no local app record or download
 * step. onViewCreated calls startApp right away. startApp throttles launches through
 * lastStartTime, which is static and so shared by every instance of this class. startAppCore then
 * builds a type 2 or type 6 child fragment and swaps it into content_layout. The refresh button,
 * shown 5 seconds after the view is created, and the child's own restart request both pass through
 * the 2-second throttle in recreateWebView.
 */
package bingo.touch.link;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import bingo.weex.LinkBingoWXFragment;
import bingo.weex.WeexPageActivity;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.fragment.TabItemFragment;
import com.quaviro.sled.module.IAppApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

import java.util.HashMap;

public class BingoTouchRemoteLinkTabItemFragment extends TabItemFragment {

    protected int type;
    protected String url;

    protected FrameLayout contentLayout;
    protected LinearLayout refreshLayout;

    protected IAppApi appApi;
    protected Fragment lightFragment;
    /**
     * Static, so starts from every tab of this class are spaced 3000 ms apart together, not per
     * tab.
     */
    protected static long lastStartTime;
    protected long lastRecreateTime;

    protected Toast recreateWebViewTooOftenToast;

    protected HashMap<String, String> params;

    public BingoTouchRemoteLinkTabItemFragment() {
        appApi = ModuleApiManager.getAppApi();
    }

    /**
     * Must run before the view is created, since onViewCreated starts the page at once;
     * startAppCore builds a child only for type 2 or 6.
     */
    public void init(int type, String url, HashMap<String, String> params){
        this.type = type;
        this.url = url;
        this.params = params;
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts without any install or version check, limited only by the throttle in startApp.
        startApp();

        //刷新页面5秒后显示刷新按钮
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shown for every type here.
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
        super.onFragmentResume();
    }

    /**
     * Does nothing until a child exists, and drops calls within 2000 ms of the last accepted one
     * after showing a toast that is created once and reused.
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

        // With the child cleared, recreate requests do nothing until the next start.
        lightFragment = null;
    }

    protected void startApp() {
        long timeDelay = 3000;
        long timeNow = System.currentTimeMillis();
        // E.g. a call at 2000 with lastStartTime 1000 is delayed 3000 ms and moves lastStartTime
        // to 5000; a call at 6000 or later would start at once.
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
        // Queued starts can fire after the fragment is removed; they are dropped so no
        // transaction runs on a detached fragment.
        if(!isAdded()) {
            return;
        }
        if(type == 2)
        {
            BingoTouchLinkFragment bingoTouchLinkFragment = new BingoTouchLinkFragment();
            bingoTouchLinkFragment.setOnFragmentListener(new OnFragmentListener() {
                @Override
                public void onViewCreated(CMBaseFragment fragment, View view, Bundle savedInstanceState) {
                    super.onViewCreated(fragment, view, savedInstanceState);
                    bingoTouchLinkFragment.initBtFragment();
                    // The URL and params load in the child's onViewCreated callback, after
                    // initBtFragment has run.
                    bingoTouchLinkFragment.getBtFragment().loadUrl(url, params);
                }
            });
            bingoTouchLinkFragment.setOnRecreateWebViewListener(new Method.Action() {
                @Override
                public void invoke() {
                    recreateWebView();
                }
            });
            lightFragment = bingoTouchLinkFragment;
        }
        else if(type == 6)
        {
            // The URL is parsed as given, not resolved against an installation directory.
            Uri uri = Uri.parse(url);
            LinkBingoWXFragment wxFragment = new LinkBingoWXFragment();
            wxFragment.setWXPage(uri, WeexPageActivity.formatParams(params));
            wxFragment.setEmbedApp(mode == CMBaseFragment.Mode.TAB);
            lightFragment = wxFragment;
        }
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_layout, lightFragment);
        // Committing with state loss allowed lets delayed starts go through after the host has
        // saved its state.
        ft.commitAllowingStateLoss();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Activity results are forwarded only to the type 2 child.
        if (lightFragment instanceof BingoTouchLinkFragment) {
            lightFragment.onActivityResult(requestCode, resultCode, data);
        }
    }


}
