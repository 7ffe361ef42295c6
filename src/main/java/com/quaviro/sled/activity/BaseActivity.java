/*
 * Base activity providing shared lifecycle plumbing: it records the current activity in static
 * fields, counts started activities and broadcasts that count, and on each resume decides whether
 * the app is returning from the background by comparing with a pause timestamp kept in shared
 * preferences. Every way of setting content goes through one path that runs beforeSetContentView,
 * then initViews, initListeners and status bar tinting. Receivers and content observers registered
 * through it are tracked so onDestroy can release any left over. Back presses and activity results
 * are first offered to hosted fragments, and startActivityForResult can bind a one-shot handler
 * whose hash supplies the request code.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.PackageSignature;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.fragment.BaseFragment;
import com.quaviro.sled.plugin.PermissionsUtil;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.R;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.Util;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseActivity extends AppCompatActivity {

    /**
     * Obtained in onCreate; setContentView(int) depends on it, so layouts can only be set by
     * resource id once onCreate has reached that point.
     */
    protected LayoutInflater inflater;
    public static final String ACTION_ACTIVE_ACTIVITY_NUMBER_CHANGED = "com.quaviro.action.ACTIVE_ACTIVITY_NUMBER_CHANGED_ACTION";
    // key num 当前激活的Activity个数
    public static final String ACTION_ACTIVE_ACTIVITY_NUMBER_CHANGED_KEY_NUM = "num";

    /**
     * Static and shared by all instances: overwritten by obtainActive in each onCreate and
     * onResume, so it points to the most recently created or resumed activity, and this class does
     * not clear it on destroy.
     */
    public static BaseActivity currentActivity;

    /**
     * The view actually installed, that is whatever beforeSetContentView returned, which need not
     * be the view passed to setContentView.
     */
    public View rootView;

    /**
     * One preferences file shared by all instances and subclasses, holding lastActiveTime here and
     * lastCheckUpgradeTime in CMBaseActivity; it is created at class load, so
     * BaseApplication.Instance must already exist by then.
     */
    public static SharedPreferences SP = BaseApplication.Instance.getSharedPreferences("CMBaseActivity", Activity.MODE_PRIVATE);

    /**
     * Incremented on every onStart and decremented on every onStop, with a local broadcast after
     * each change.
     */
    public static int activeActivityNumber;

    /**
     * Stays null if the reflective lookup below fails, in which case onCreate leaves the saved
     * state untouched.
     */
    protected static String FRAGMENTS_TAG;
    static {
        // 通过反射获取FragmentActivity私有的FRAGMENTS_TAG，onCreate中据此移除保存的Fragment状态
        try {
            FRAGMENTS_TAG = (String) Reflector.Cache.getField(FragmentActivity.class, "FRAGMENTS_TAG").get(null);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment state must be removed before super.onCreate, because that call is where
        // FragmentActivity restores saved fragments; removing it afterwards would have no effect,
        // and with it gone subclasses build their fragments anew.
        if(savedInstanceState != null && !TextUtils.isEmpty(FRAGMENTS_TAG)) {
            savedInstanceState.remove(FRAGMENTS_TAG);
        }
        // The activity is made current and the locale is switched on both this activity and the
        // application context ahead of super.onCreate and any layout inflation.
        obtainActive(getActivity());
        UITools.changeLocaleLanguage(this);
        UITools.changeLocaleLanguage(BaseApplication.Instance);
        super.onCreate(savedInstanceState);
        // Paired with ActivityManager.remove at the start of onDestroy.
        ActivityManager.add(this);
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        validSignature(this);
    }

    public static void obtainActive(BaseActivity activity) {
        currentActivity = activity;
        BaseApplication.currentActivity = activity;
    }

    @Override
    public void setContentView (int layoutResID) {
        // Inflated without a parent so the root can go through the View overload below, which runs
        // beforeSetContentView and the init hooks; without a parent the root's XML layout_
        // attributes are not applied.
        View rootview = inflater.inflate(layoutResID, null);
        setContentView(rootview);
    }

    /**
     * Hook for subclasses to wrap or replace the root before it is installed; the returned view
     * becomes rootView. CMBaseActivity uses it to create its theme.
     */
    protected View beforeSetContentView(View rootView) {
        return rootView;
    }

    @Override
    public void setContentView (View rootlayout ) {
        // Chained assignment: the hook's result is both stored in rootView and installed, so the
        // original argument is not used after this line.
        rootlayout=this.rootView = beforeSetContentView(rootlayout);
        super.setContentView(rootlayout);
        // Runs after super.setContentView so findViewById inside initViews can reach the new
        // hierarchy.
        initViews();
        initListeners();
        // Each content change tints the status bar with the common background colour again; a
        // subclass can call initTintStatusBar afterwards with another colour.
        initTintStatusBar(ATCompileUtil.ATColor.COMMON_BG);
    }

    @Override
    public void setContentView (View rootlayout, ViewGroup.LayoutParams layoutParams) {
        rootlayout=this.rootView = beforeSetContentView(rootlayout);
        super.setContentView(rootlayout, layoutParams);
        initViews();
        initListeners();
        initTintStatusBar(ATCompileUtil.ATColor.COMMON_BG);
    }

    /**
     * 设置沉浸式状态栏颜色
     */
    protected void initTintStatusBar(int color){
        // Compile-time switch; when it is off the window keeps the colours its theme gave it.
        if(ATCompileUtil.ATGlobal.STATUS_BAR_COLOR_ENABLED){
            try {
                // setStatusBarColor exists only from API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                // must be set for the window to draw that colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getActivity().getWindow().setStatusBarColor(color);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    @Override
    protected void onResume() {
        // Recreated on every resume if missing; mkdirs also creates missing parents, and its
        // result is not checked.
        File f = new File(AppGlobal.sdcardDir);
        if (!f.exists()){
            f.mkdirs();
        }
        isActive = true;
        obtainActive(getActivity());
        super.onResume();
        // lastActiveTime is written by onPause of any BaseActivity. A gap above one second counts
        // as returning from the background: a pause at 10000 and a resume at 11500 gives 1500, so
        // onFromHome runs, while a resume at 10800 gives 800 and takes onResumeWithoutFromHome. A
        // stored 0 means no pause yet, as on first launch, and never counts as from home.
        long lastActiveTime = SP.getLong("lastActiveTime", 0);
        if(lastActiveTime != 0 && System.currentTimeMillis() - lastActiveTime > 1000L) {
            onFromHome();
        } else {
            onResumeWithoutFromHome();
        }

        checkRePluginInited();
    }

    protected void checkRePluginInited() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            PermissionsUtil.checkRePluginInited(this, null);
        }
    }

    /**
     * Static, so it reflects the latest onResume or onPause of any BaseActivity, not this instance
     * alone.
     */
    public static boolean isActive;
    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        // Read by the next onResume of any BaseActivity to choose between onFromHome and
        // onResumeWithoutFromHome.
        SP.edit().putLong("lastActiveTime", System.currentTimeMillis()).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Incrementing after super.onStart and decrementing after super.onStop means a switch
        // between two activities briefly counts 2 rather than 0, since Android starts the new
        // activity before stopping the old one.
        increaseActiveActivityNumber();
    }

    @Override
    protected void onStop() {
        super.onStop();
        reduceActiveActivityNumber();
    }

    /**
     * Public and static, so callers other than onStart can also change the count; each change is
     * sent through BaseApplication's local broadcast with the new value.
     */
    public static void increaseActiveActivityNumber() {
        activeActivityNumber ++;
        Intent intent = new Intent(ACTION_ACTIVE_ACTIVITY_NUMBER_CHANGED);
        intent.putExtra(ACTION_ACTIVE_ACTIVITY_NUMBER_CHANGED_KEY_NUM, activeActivityNumber);
        BaseApplication.Instance.sendLocalBroadcast(intent);
    }

    /**
     * Mirror of increaseActiveActivityNumber; the broadcast carries the value after the decrement,
     * so when the last started activity stops, listeners receive 0.
     */
    public static void reduceActiveActivityNumber() {
        activeActivityNumber --;
        Intent intent = new Intent(ACTION_ACTIVE_ACTIVITY_NUMBER_CHANGED);
        intent.putExtra(ACTION_ACTIVE_ACTIVITY_NUMBER_CHANGED_KEY_NUM, activeActivityNumber);
        BaseApplication.Instance.sendLocalBroadcast(intent);
    }

    /**
     * Runs from onResume when the pause gap exceeded one second and notifies every BaseFragment
     * among the active fragments; the callback returns false so doFragmentIntercept never stops
     * early.
     */
    protected void onFromHome() {
        doFragmentIntercept(new Method.Func1<Fragment, Boolean>() {
            @Override
            public Boolean invoke(Fragment fragment) {
                if(fragment instanceof BaseFragment) {
                    BaseFragment btFragment = ((BaseFragment) fragment);
                    btFragment.onFromHomeFromActivity();
                }
                return false;
            }
        });
    }

    /**
     * Counterpart for quick resumes and for first launch, with the same full fan-out to
     * BaseFragments.
     */
    protected void onResumeWithoutFromHome() {
        doFragmentIntercept(new Method.Func1<Fragment, Boolean>() {
            @Override
            public Boolean invoke(Fragment fragment) {
                if(fragment instanceof BaseFragment) {
                    BaseFragment btFragment = ((BaseFragment) fragment);
                    btFragment.onResumeWithoutFromHome();
                }
                return false;
            }
        });
    }

    @Override
    public ContentResolver getContentResolver() {
        return super.getContentResolver();
    }

    /**
     * Receivers registered through registerLocalBroadcastReceiver, kept so onDestroy can
     * unregister any still present; created lazily by the getter.
     */
    protected List<BroadcastReceiver> localBroadcastReceiverList;
    public List<BroadcastReceiver> getLocalBroadcastReceiverList() {
        if(localBroadcastReceiverList == null) {
            localBroadcastReceiverList = new ArrayList<BroadcastReceiver>();
        }
        return localBroadcastReceiverList;
    }

    /**
     * Receivers registered through the overridden registerReceiver methods, serving the same
     * purpose for Context broadcasts.
     */
    protected List<BroadcastReceiver> broadcastReceiverList;
    public List<BroadcastReceiver> getBroadcastReceiverList() {
        if(broadcastReceiverList == null) {
            broadcastReceiverList = new ArrayList<BroadcastReceiver>();
        }
        return broadcastReceiverList;
    }

    /**
     * Keyed by Uri.hashCode rather than the Uri, so only one observer per hash value is kept.
     */
    protected Map<Integer, ContentObserver> contentObserverMap;
    public Map<Integer, ContentObserver> getContentObserverMap() {
        if(contentObserverMap == null) {
            contentObserverMap = new HashMap<Integer, ContentObserver>();
        }
        return contentObserverMap;
    }

    /**
     * The application registration happens on every call, even for a receiver already tracked; the
     * list check only keeps it from being stored twice, so onDestroy unregisters it once.
     */
    public void registerLocalBroadcastReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        List<BroadcastReceiver> receiverList = getLocalBroadcastReceiverList();
        if(!receiverList.contains(receiver)) {
            receiverList.add(receiver);
        }
        BaseApplication.Instance.registerLocalBroadcastReceiver(receiver, intentFilter);
    }

    public void unregisterLocalBroadcastReceiver(BroadcastReceiver receiver) {
        // An untracked receiver is still handed to the application for unregistering, with any
        // exception logged rather than thrown; a tracked one is unregistered without that guard
        // and then dropped from the list.
        if(localBroadcastReceiverList == null || !localBroadcastReceiverList.contains(receiver)) {
            try {
                BaseApplication.Instance.unregisterLocalBroadcastReceiver(receiver);
            } catch (Exception ex) {
                ThrowableExtension.printStackTrace(ex);
            }
            return;
        }
        BaseApplication.Instance.unregisterLocalBroadcastReceiver(receiver);
        localBroadcastReceiverList.remove(receiver);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Every registration through this activity is tracked before delegating, and duplicates
        // are stored once.
        List<BroadcastReceiver> receiverList = getBroadcastReceiverList();
        if(!receiverList.contains(receiver)) {
            receiverList.add(receiver);
        }
        return super.registerReceiver(receiver, filter);
    }


    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        List<BroadcastReceiver> receiverList = getBroadcastReceiverList();
        if(!receiverList.contains(receiver)) {
            receiverList.add(receiver);
        }
        return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Same rule as unregisterLocalBroadcastReceiver: untracked receivers still go to
        // super.unregisterReceiver, and its exception, such as the IllegalArgumentException for a
        // receiver that is not registered, is only logged.
        if(broadcastReceiverList == null || !broadcastReceiverList.contains(receiver)) {
            try {
                super.unregisterReceiver(receiver);
            } catch (Exception ex) {
                ThrowableExtension.printStackTrace(ex);
            }
            return;
        }
        super.unregisterReceiver(receiver);
        broadcastReceiverList.remove(receiver);
    }

    /**
     * Only the first observer for a given uri.hashCode() is registered; a later call with the same
     * URI returns without registering its observer. Observers kept here are released in onDestroy.
     */
    public void registerContentObserver(Uri uri, boolean notifyForDescendents, ContentObserver observer) {
        Map<Integer, ContentObserver> observerMap = getContentObserverMap();
        if(observerMap.containsKey(uri.hashCode())) {
            return;
        }
        observerMap.put(uri.hashCode(), observer);
        this.getContentResolver().registerContentObserver(uri, notifyForDescendents, observer);
    }

    @Override
    public void onBackPressed() {
        // Fragments and the fragment back stack get the first chance; only when neither consumes
        // the press does the default behaviour run.
        if(onBackPressedIntercept()) {
            return;
        }
        super.onBackPressed();
    }

    protected boolean onBackPressedIntercept() {
        if(doFragmentIntercept(new Method.Func1<Fragment, Boolean>() {
            @Override
            public Boolean invoke(Fragment fragment) {
                if(fragment instanceof BaseFragment) {
                    BaseFragment btFragment = (BaseFragment) fragment;
                    return btFragment.onBackPressedIntercept();
                }
                return false;
            }
        })){
            return true;
        }
        // With no fragment consuming it, a non-empty back stack is popped through
        // super.onBackPressed, and true is returned so onBackPressed does not call super a second
        // time.
        FragmentManager fm = this.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Applies the action to each non-null fragment from getFragments in order and returns true at
     * the first one whose action returns true; returns false when none does or the list is null.
     * Callers that must reach every fragment return false from their action.
     */
    protected boolean doFragmentIntercept(Method.Func1<Fragment, Boolean> fragmentAction) {
        FragmentManager fm = this.getSupportFragmentManager();
        List<Fragment> activeFragments = fm.getFragments();
        if(activeFragments != null) {
            for (Fragment item : activeFragments) {
                if (null == item) {
                    continue;
                }
                Boolean intercept = fragmentAction.invoke(item);
                if (intercept) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // The activity is taken out of ActivityManager first, then leftover local receivers,
        // receivers and observers are released and their collections emptied, all before
        // super.onDestroy.
        ActivityManager.remove(this);
        if(localBroadcastReceiverList != null) {
            for (BroadcastReceiver receiver : localBroadcastReceiverList) {
                // Calls the application directly rather than unregisterLocalBroadcastReceiver,
                // whose removal from localBroadcastReceiverList would change the list while this
                // loop walks it.
                BaseApplication.Instance.unregisterLocalBroadcastReceiver(receiver);
            }
            localBroadcastReceiverList.clear();
        }
        if(broadcastReceiverList != null) {
            for (BroadcastReceiver receiver : broadcastReceiverList) {
                // super.unregisterReceiver is used instead of this class's override, because the
                // override removes from broadcastReceiverList during the iteration.
                super.unregisterReceiver(receiver);
            }
            broadcastReceiverList.clear();
        }
        if (contentObserverMap != null) {
            for (ContentObserver contentObserver : contentObserverMap.values()) {
                getActivity().getContentResolver().unregisterContentObserver(contentObserver);
            }
            contentObserverMap.clear();
        }
        super.onDestroy();
    }

    /**
     * Returns this instance typed as BaseActivity, for use from the anonymous classes in this
     * file.
     */
    public BaseActivity getActivity() {
        return BaseActivity.this;
    }

    /**
     * Both hooks run after every setContentView call, so they run again if content is replaced.
     */
    protected void initViews() {}
    protected void initListeners() {}

    @Override
    public void finish(){
        super.finish();
    }




    /**
     * Result callback that fires once: it matches when the low 16 bits of its own hashCode equal
     * the request code, runs, then unregisters itself from baseActivity. Being static it needs the
     * activity passed in; ActivityResultAction below supplies the enclosing one.
     */
    public static abstract class ActivityResultActionStatic implements Method.Action3<Integer, Integer, Intent> {
        protected BaseActivity baseActivity;
        public ActivityResultActionStatic(BaseActivity baseActivity) {
            this.baseActivity = baseActivity;
        }
        @Override
        public void invoke(Integer requestCode, Integer resultCode, Intent data) {
            // Mirrors the masking in startActivityForResult: a handler whose hashCode is
            // 0x12345678 answers only request code 0x5678 (22136), and any two live handlers with
            // the same low bits both run.
            if((hashCode() & 0xffff) == requestCode) {
                run(requestCode, resultCode, data);
                // Removing itself here is possible because onActivityResult walks a copied array,
                // not the live list.
                baseActivity.removeActivityResultHandler(this);
            }
        }

        public abstract void run(Integer requestCode, Integer resultCode, Intent data);
    }

    /**
     * 签名不符时提示下载正版，五秒后关闭
     * @param activity
     */
    protected static void validSignature(final Activity activity) {
        // The check runs only when the build enables it and only in the process named after the
        // app package, so other processes of the app skip it.
        if(!ATCompileUtil.ATGlobal.IS_VALID_KEY_STORE || !AppGlobal.packageName.equals(Util.getCurProcessName(activity)))
            return;
        // Without signature info no decision is made and the activity keeps running.
        PackageSignature.SignatureInfo signatureInfo = PackageSignature.getSignatureInfo(activity);
        if(signatureInfo == null) {
            return;
        }
        // The fixed fingerprint has its colons stripped and is lowercased before the equality test
        // with getShaHex().
        String linkShaFinger = "64:E4:D5:6C:D8:D4:2D:1A:FA:20:3D:00:6A:1E:D5:66:B3:81:6F:A5".replace(":", "").toLowerCase();
        if(!signatureInfo.getShaHex().equals(linkShaFinger)) {
            // The message is the localized download_genuine_apk template filled with
            // ATCompileUtil.APP_UPGRADE; an interrupted sleep is only logged, so finish still runs
            // afterwards.
            Toast.makeText(activity, StringUtil.format(UITools.getLocaleTextResource(R.string.download_genuine_apk), ATCompileUtil.APP_UPGRADE), Toast.LENGTH_LONG).show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    activity.finish();
                }
            }).start();
        }
    }

    /**
     * Handlers offered every result in onActivityResult; created lazily by
     * getActivityResultHandlers.
     */
    protected ArrayList<Method.Action3<Integer, Integer, Intent>> activityResultHandlers;
    /**
     * The request code is the handler's hashCode masked to 16 bits, because FragmentActivity
     * rejects request codes that use the upper bits. With no handler it becomes -100 & 0xffff =
     * 65436 and nothing is registered to receive the result.
     */
    public void startActivityForResult(Intent intent, ActivityResultActionStatic hanlder) {
        int rc = -100;
        if(hanlder != null) {
            addActivityResultHandler(hanlder);
            rc = hanlder.hashCode();
        }
        rc = rc & 0xffff;
        startActivityForResult(intent, rc);
    }
    /**
     * Inner variant bound to the enclosing activity, so anonymous subclasses created inside an
     * activity need no constructor argument.
     */
    public abstract class ActivityResultAction extends ActivityResultActionStatic {
        public ActivityResultAction() {
            super(BaseActivity.this);
        }
    }

    public void addActivityResultHandler(Method.Action3<Integer, Integer, Intent> handler) {
        getActivityResultHandlers().add(handler);
    }
    /**
     * ArrayList.remove drops only the first equal entry, and addActivityResultHandler does not
     * check for duplicates.
     */
    public void removeActivityResultHandler(Method.Action3<Integer, Integer, Intent> handler) {
        getActivityResultHandlers().remove(handler);
    }
    protected ArrayList<Method.Action3<Integer, Integer, Intent>> getActivityResultHandlers() {
        if(activityResultHandlers == null) {
            activityResultHandlers = new ArrayList<Method.Action3<Integer, Integer, Intent>>();
        }
        return activityResultHandlers;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(activityResultHandlers != null) {
            // Walks a snapshot array because matching handlers remove themselves from
            // activityResultHandlers inside invoke, which would break iteration over the live
            // list. Every handler sees every result and filters by request code itself.
            Object[] actionArray = activityResultHandlers.toArray();
            for (int i = 0, len = actionArray.length; i < len; i++) {
                Method.Action3<Integer, Integer, Intent> action = (Method.Action3<Integer, Integer, Intent>) actionArray[i];
                action.invoke(requestCode, resultCode, data);
            }
        }
        // All non-null active fragments then receive the result too, whether or not a handler
        // matched it.
        doFragmentIntercept(new Method.Func1<Fragment, Boolean>() {
            @Override
            public Boolean invoke(Fragment fragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
                return false;
            }
        });
    }
}
