/*
 * Embeds an app page inside a Weex component by placing a fragment into the component's own
 * FrameLayout. The "code" and "url" props are stored first. When a props update leaves a non-empty
 * code, the component polls the host activity on a UI handler until its container can be found by
 * id, then swaps a new entry fragment into it. Both the lookup and the replace depend on the id
 * given to the FrameLayout when the host view is created.
 */
package bingo.weex.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import bingo.touch.link.BingoTouchLinkTabItemFragment;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.util.Method;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

// 这里用一种很偷懒的方式来加载应用，直接塞Fragment。这样不优雅（还要引入support包），但功能没问题
public class LinkAppComponent extends WXComponent
{
    /**
     * Set by the "code" prop; a non-empty value is the only trigger for loading the fragment in
     * updateProperties.
     */
    protected String appCode;
    protected String appUrl;
    /**
     * Query parameters split off by setAppUrl; each "url" prop replaces this with a new map rather
     * than merging.
     */
    protected HashMap<String, String> params;

    protected FrameLayout containerView;
    protected BingoTouchLinkTabItemFragment entryFragment;

    public LinkAppComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean isLazy) {
        super(instance, dom, parent, instanceId, isLazy);
    }

    public LinkAppComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, boolean isLazy) {
        super(instance, dom, parent, isLazy);
    }

    public LinkAppComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    public LinkAppComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, int type) {
        super(instance, dom, parent, type);
    }

    @WXComponentProp(name = "code")
    public void setAppCode(String code)
    {
        this.appCode = code;
    }

    @WXComponentProp(name = "url")
    public void setAppUrl(String url)
    {
        // Example: "index.html?a=1&b=x%20y&c&d=1=2" gives appUrl "index.html" and params {a=1, b=x
        // y}. "c" and "d=1=2" are dropped because only pieces that split into exactly two parts
        // are kept, and a later duplicate key overwrites an earlier one.
        String appUrl = url;
        HashMap<String, String> params = new HashMap<>();
        if(url.contains("?"))
        {
            String[] parts = url.split("[?]");
            appUrl = parts[0];
            if(parts.length == 2)
            {
                String[] kvArray = parts[1].split("[&]");
                for (String s : kvArray)
                {
                    String[] pair = s.split("[=]");
                    if(pair.length == 2)
                    {
                        try {
                            params.put(pair[0], URLDecoder.decode(pair[1]));
                        } catch (IllegalArgumentException e) {
                            params.put(pair[0], pair[1]);
                        }
                    }
                }
            }
        }
        this.appUrl = appUrl;
        this.params = params;
    }

    @Override
    public void updateProperties(Map props)
    {
        // Super applies the incoming props first, so appCode reflects this update before it is
        // checked.
        super.updateProperties(props);
        if(!TextUtils.isEmpty(this.appCode)) {
            loadEngineFragmentSafe();
        }
    }

    protected void loadEngineFragmentSafe()
    {
        final FragmentActivity activity = (FragmentActivity) getInstance().getContext();
        // Retries every 20 ms for up to 2000 ms, about 100 attempts. If the container never shows
        // up in the activity's view tree in that window, no fragment is loaded and nothing is
        // reported.
        periodicUntil(2000, new Method.Func<Boolean>() {
            @Override
            public Boolean invoke() {
                View containerView = activity.findViewById(LinkAppComponent.this.containerView.getId());
                if(containerView == null) return false;
                loadEngineFragment(activity);
                return true;
            }
        }, 20);
    }

    protected void loadEngineFragment(FragmentActivity activity)
    {
        entryFragment = new BingoTouchLinkTabItemFragment();
        entryFragment.init(this.appCode, this.appUrl, this.params);
        entryFragment.setNeedCheckWhiteScreen(false);
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(containerView.getId(), entryFragment);
        // Commits synchronously, so the fragment is attached before this returns, and tolerates
        // the activity having already saved its state.
        ft.commitNowAllowingStateLoss();
    }

    @Override
    protected View initComponentHostView(@NonNull Context context)
    {
        if(containerView == null) {
            containerView = new FrameLayout(getContext());
            // The id lets findViewById and the fragment transaction locate this container; it is
            // set only on first creation, so later calls reuse the same view and id.
            containerView.setId(containerView.hashCode());
        }
        return containerView;
    }

    /**
     * Runs action on BaseApplication.uiHandler after duration ms, then again every duration ms
     * while it returns false. The deadline is fixed at call time, so a run at or after timeout ms
     * stops without invoking action. A duration of zero or less falls back to 20 ms.
     */
    protected static void periodicUntil(int timeout, final Method.Func<Boolean> action, int duration)
    {
        if(duration <= 0)
            duration = 20;
        final long timeoutMilliseconds = System.currentTimeMillis() + timeout;
        final int finalDuration = duration;
        BaseApplication.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(System.currentTimeMillis() < timeoutMilliseconds)
                {
                    boolean complete = action.invoke();
                    if(!complete)
                        BaseApplication.uiHandler.postDelayed(this, finalDuration);
                }
            }
        }, duration);

    }
}
