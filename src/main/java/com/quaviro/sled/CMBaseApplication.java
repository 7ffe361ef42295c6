/*
 * Application subclass that, in the main process only, wires global startup: a screen on/off
 * receiver, a local receiver that batches message-change broadcasts into shortcut badge refreshes,
 * an RxJava error handler, and ATCompileUtil settings loaded from XML; it then starts push
 * registration on a new thread and server-config work on the computation scheduler. It declares
 * its own static Instance beside BaseApplication.Instance, set before super.onCreate, so both
 * refer to this object. exit extends the base teardown by broadcasting APP_EXIT_ACTION locally and
 * unregistering what onCreate registered. Static helpers cache device info, the SDK level and the
 * lock-screen flag after their first call.
 */
package com.quaviro.sled;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.quaviro.push.AbstractPushManager;
import com.quaviro.push.PushManagerFactory;
import com.quaviro.push.emui.EmuiPushManager;
import com.quaviro.push.flyme.FlymePushManager;
import com.quaviro.push.miui.MiuiPushManager;
import com.quaviro.sled.SafeClient.SafeClientManager;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.plugin.RePluginManager;
import com.quaviro.sled.rx.EmptyNextAction;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.util.AppSharedPreferences;
import com.quaviro.sled.util.EnterpriseUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.ServerConfigManager;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.Util;
import com.quaviro.sled.util.XmlConfig;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.RePluginConfig;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;

public class CMBaseApplication extends BaseApplication {
    public static final String APP_EXIT_ACTION = "APP_EXIT_ACTION";

    public static CMBaseApplication Instance;
    protected static Map<String, String> deviceInfoMap;
    public static long appStartTime = System.currentTimeMillis();

    private LockScreenBroadcastReceiver lockReceiver;
    public static AbstractPushManager pushManager;
    public static Method.Action initModuleAction;
    protected static Integer sdkVersion;
    private static Boolean needStartScreenLock = null;
    private BroadcastReceiver rePluginInitedBroadcastReceiver;
    public static LogcatHelper logcatHelper;

    @Override
    public void onCreate() {
        Instance = this;
        super.onCreate();
        // Every process of the app creates this Application; other processes stop here after the
        // base setup, so the receivers, push and config work below exist only in the process named
        // after the package.
        if(!isMainProcess())
            return;
        AppGlobal.initGlobal(this);

        // If the plugin manager has already finished initializing, the plugin receiver is
        // registered now; otherwise it waits for the local "inited" broadcast, and the receiver is
        // kept so onTerminate and exit can unregister it.
        if(RePluginManager.isInited){
            registerPluginReceiver();
        }else {
            rePluginInitedBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    registerPluginReceiver();
                }
            };
            Instance.registerLocalBroadcastReceiver(rePluginInitedBroadcastReceiver, new IntentFilter(RePluginManager.RE_PLUGIN_MANAGER_IS_INITED));
        }

        //注册锁屏广播
        lockReceiver = new LockScreenBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Screen on and off broadcasts reach only receivers registered at runtime, which is why
        // this one is registered in code.
        registerReceiver(lockReceiver, filter);

        IntentFilter receiveOrUpdateIntentFilter = new IntentFilter();
        receiveOrUpdateIntentFilter.addAction("com.quaviro.action.BT_BROADCAST");
        receiveOrUpdateIntentFilter.addAction(CommonStatic.ACTION_BULLETIN_ADD);
        receiveOrUpdateIntentFilter.addAction(CommonStatic.ACTION_RECEIVE_ONE_MSG);
        receiveOrUpdateIntentFilter.addAction(CommonStatic.ACTION_MESSAGE_CENTER_UPDATE);
        receiveOrUpdateIntentFilter.addAction(CommonStatic.ACTION_REFRESH_ONE_MSG);
        receiveOrUpdateIntentFilter.addAction(CommonStatic.ACTION_BULLETIN_DELETE);
        receiveOrUpdateIntentFilter.addAction(CommonStatic.ACTION_BULLETIN_READED);
        receiveOrUpdateIntentFilter.addAction(CommonStatic.ACTION_MESSAGE_READED);
        // receiveOrUpdateMessagesReceiver comes from a field initializer, so it already exists by
        // the time onCreate runs.
        Instance.registerLocalBroadcastReceiver(receiveOrUpdateMessagesReceiver, receiveOrUpdateIntentFilter);

        // Installed globally so RxJava errors that no subscriber handles are printed instead of
        // being passed to the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                ThrowableExtension.printStackTrace(throwable);
            }
        });

        if(AppGlobal.packageName.equals(Util.getCurProcessName(this))) {
            Document appSettingDocument = XmlConfig.getAppSettingDocument4j();
            ATCompileUtil.init(appSettingDocument);

            Document currentDocument = XmlConfig.getDocument();
            AppInit.init(this);
            // Reference comparison: ATCompileUtil is first filled from the app setting document,
            // and if XmlConfig.getDocument returns a different document once AppInit.init has run,
            // it is filled again from that one so the current document's values win.
            if (appSettingDocument != currentDocument) {
                ATCompileUtil.init(currentDocument);
            }
            if (SharedPrefManager.isLogcatRecordEnable(this)) {
                startLogcatRecord();
            }
        }
        ModuleApiManager.getSettingApi().checkOldScreenPwd(Instance);
        AppSharedPreferences.addCurVerCount();
        // Both start asynchronous work, so onCreate returns without waiting for push registration
        // or the server configuration steps.
        initPushManager();
        initDelay();
    }

    /**
     * 初始化不重要的东西
     */
    protected void initDelay(){
        // The three steps run on the computation scheduler; any throwable is printed and handed to
        // onError, where the subscriber's error consumer receives it instead of the global
        // handler.
        Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(ObservableEmitter<Void> emitter) throws Exception {
                try {
                    // the saved server config applies before a login too (forgot password, the login itself)
                    ServerConfigManager.trySetAutoCompile();
                    EnterpriseUtil.reloadDiskUrl();
                    ServerConfigManager.changeModuleServices();
                    emitter.onComplete();
                }catch (Throwable e){
                    ThrowableExtension.printStackTrace(e);
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.computation()).subscribe(new EmptyNextAction(), new EmptyThrowableAction());
    }

    private void registerPluginReceiver(){
        try {
            // A failure here is printed only, so startup continues without the plugin receiver.
            SafeClientManager.getSafeClient().registerReceiver();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onTerminate() {
        // The platform does not call onTerminate on real devices, so exit is where this cleanup
        // normally takes place; failures while unregistering are ignored.
        if(rePluginInitedBroadcastReceiver != null) {
            Instance.unregisterLocalBroadcastReceiver(rePluginInitedBroadcastReceiver);
        }
        try {
            unregisterLocalBroadcastReceiver(receiveOrUpdateMessagesReceiver);
        } catch (Exception e) {
        }

        super.onTerminate();
    }


    @Override
    protected RePluginConfig createConfig() {
        RePluginConfig c = new RePluginConfig();
        // 设置当插件中未找到某个类时，是否推迟到宿主ClassLoader中进行加载
        c.setUseHostClassIfNotFound(true);
        // 设置是否对插件进行签名校验
        c.setVerifySign(false);
        return c;
    }

    @Override
    protected void attachBaseContext(Context base){
        super.attachBaseContext(base);
        // The debugger flag follows whether the installed app is marked debuggable in its manifest
        // flags.
        RePlugin.enableDebugger(base, (base.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /** Hook for subclasses, run once the base context is attached (after MultiDex); none by default. */
    protected void afterAttachBaseContext(){
    }

    protected boolean isMainProcess(){
        String processName = getPackageName();
        String curProcessName = Util.getCurProcessName(this);
        // Calling equals on the package name means a null current process name yields false.
        if(processName.equals(curProcessName))
            return true;
        return false;
    }



    public static ApplicationInfo getCurrentAppInfo(Context context){
        ApplicationInfo info = null;
        PackageManager pm = context.getPackageManager();
        try {
            // Returns null when the lookup throws; the exception is swallowed.
            info = pm.getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (Exception e) {
        }
        return info;
    }

    public static int getSdkVersion(){
        if(sdkVersion == null){
            try {
                // Reads SDK_INT by reflection and caches it in sdkVersion; on failure it returns
                // -1 without caching, so the next call tries again.
                Field f = Build.VERSION.class.getField("SDK_INT");
                Object v = f.get(new Build.VERSION());
                sdkVersion = (Integer)v;
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                return -1;
            }
        }
        return sdkVersion;
    }

    public static Map<String, String> getDeviceInfo(){
        // Built on the first call and reused afterwards, so later SIM or number changes are not
        // reflected; needs Instance to be set, and TelephonyManager values that come back null are
        // stored as null.
        if(deviceInfoMap == null) {
            Map<String, String> map = new HashMap<>();

            TelephonyManager   tm = (TelephonyManager)Instance.getSystemService(Context.TELEPHONY_SERVICE);
            map.put("imsi", tm.getSubscriberId());	//获得国际移动用户识别码
            map.put("imei", tm.getDeviceId());		//获得国际移动设备身份码
            map.put("iccid", tm.getSimSerialNumber());//获取设备的SIM卡号
            map.put("mobile", tm.getLine1Number());//获取设备的电话号码
            map.put("model", Build.MODEL);
            map.put("os", Build.VERSION.RELEASE);

            deviceInfoMap = map;
        }

        return deviceInfoMap;
    }

    //退出应用
    @Override
    public void exit() {//exit方法要时刻注意遗漏
        // super.exit finishes all activities and starts the one-second countdown to System.exit,
        // so the broadcast and unregistering below happen within that window.
        super.exit();
        //发出退出应用广播
        Intent intent = new Intent(APP_EXIT_ACTION);
        Instance.sendLocalBroadcast(intent);

        if(rePluginInitedBroadcastReceiver != null) {
            Instance.unregisterLocalBroadcastReceiver(rePluginInitedBroadcastReceiver);
            rePluginInitedBroadcastReceiver = null;
        }
        // Stays null in processes other than the main one, where onCreate returns before
        // registering it.
        if(lockReceiver != null)
            unregisterReceiver(lockReceiver);
        try {
            SafeClientManager.getSafeClient().unregisterReceiver();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        AppInit.release(this);
        if(logcatHelper != null)
            logcatHelper.stop();

        try {
            // Failures are ignored, for example when the receiver was never registered in this
            // process.
            unregisterLocalBroadcastReceiver(receiveOrUpdateMessagesReceiver);
        } catch (Exception e) {
        }
    }

    public void onResume(Activity activity){
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the home screen is started from the application
     * context rather than from an activity.
     */
    public static void backHome() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            Instance.startActivity(intent);
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public static boolean needStartScreenLock(){
        // Read from the settings once and then cached, so later setting changes are only seen
        // through setNeedStartScreenLock.
        if(needStartScreenLock == null){
            needStartScreenLock = ModuleApiManager.getSettingApi().isEnableLockScreen();
        }
        return needStartScreenLock;
    }

    public static void setNeedStartScreenLock(boolean b){
        needStartScreenLock = b;
    }

    /**
     * Keeps the cached "isLocking" flag in step with the screen: screen on and user present store
     * "0"; screen off, while logged in with the lock enabled and not already open, raises the lock
     * screen and stores "1" only when this app's task is on top, but sets the start-lock flag
     * either way.
     */
    class LockScreenBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Intent.ACTION_SCREEN_ON.equals(action)){
                BaseApplication.aCache.put("isLocking", "0");
            } else if(ModuleApiManager.getAuthApi().isLogin() && Intent.ACTION_SCREEN_OFF.equals(action) && ModuleApiManager.getSettingApi().isEnableLockScreen() && !ModuleApiManager.getSettingApi().getLockScreenImpl().isOpened()){
                // getTopActivityPackageName may return null, in which case equals is false and no
                // lock screen is opened.
                if(getPackageName().equals(getTopActivityPackageName(context))){
                    ModuleApiManager.getSettingApi().goLockScreenActivity(context, false);
                    BaseApplication.aCache.put("isLocking", "1");
                }
                setNeedStartScreenLock(true);
            } else if(Intent.ACTION_USER_PRESENT.equals(action)){
                BaseApplication.aCache.put("isLocking", "0");
            }
        }
    }


    private Runnable receiveOrUpdateShortcut = new Runnable() {
        @Override
        public void run() {
            // A pending full refresh takes priority and clears its flag; otherwise only the single
            // remembered account id is refreshed, and nothing happens if none is set.
            if(isUpdateAllShortcut){
                ModuleApiManager.getSettingApi().updateAllShortcut(CMBaseApplication.this, 5, null);
                isUpdateAllShortcut = false;
            } else {
                if(!TextUtils.isEmpty(updateShortcutId)) {
                    ModuleApiManager.getSettingApi().updateAllShortcut(CMBaseApplication.this, 5, updateShortcutId);
                }
            }
        }
    };

    private String updateShortcutId;
    private boolean isUpdateAllShortcut;

    /**
     * Batches bursts of message broadcasts: each one cancels the pending refresh and posts it
     * again one second later, so a burst yields a single refresh one second after the last
     * broadcast. Example: broadcasts for account A then account B within a second set the id to A,
     * then see B differ, request a full refresh and store B; a broadcast for any other talk type
     * or without an id also requests a full refresh.
     */
    private BroadcastReceiver receiveOrUpdateMessagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Does nothing unless shortcuts show unread counts in the compiled settings.
            if(!ATCompileUtil.ATContact.ShortcutHasUnreadCount)
                return;
            int talkWithType = intent.getIntExtra("talkWithType", -1);
            String id = intent.getStringExtra("talkWithId");
            if(talkWithType == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT && !TextUtils.isEmpty(id)){
                if(!TextUtils.isEmpty(updateShortcutId) && !updateShortcutId.equals(id))
                    isUpdateAllShortcut = true;
                updateShortcutId = id;
            } else {
                isUpdateAllShortcut = true;
            }
            uiHandler.removeCallbacks(receiveOrUpdateShortcut);
            uiHandler.postDelayed(receiveOrUpdateShortcut, 1000);
        }
    };

    private String getTopActivityPackageName(Context context){
        ActivityManager m = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for the single top-most task; returns null when the list is null or empty.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = m.getRunningTasks(1);
        if(runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
            return runningTaskInfos.get(0).topActivity.getPackageName();
        } else
            return null;
    }

    protected boolean isStartWaitProcess(){
        String processName = Util.getCurProcessName(this);
        // True only for a process whose name ends with "appStarting"; a null or empty name gives
        // false.
        return !TextUtils.isEmpty(processName) && processName.endsWith("appStarting");
    }

    public void broughtToFront(){
    }

    public void startLogcatRecord(){
        // One helper is created on first use and reused, so stop followed by start works on the
        // same object.
        if(logcatHelper == null)
            logcatHelper = new LogcatHelper();
        logcatHelper.start(this);
    }

    public void stopLogcatRecord(){
        if(logcatHelper == null)
            return;
        logcatHelper.stop();
    }

    protected void initPushManager() {
        new Thread(){
            @Override
            public void run() {
                super.run();
                // Each listed entry configures its push type by its "type" value, with appId and
                // appKey for two types and only a flag for the third; entries with any other type
                // are skipped, and this must happen before the factory call below.
                for (HashMap<String, String> item : ATCompileUtil.ATApp.SYSTEM_PUSH){
                    String type = item.get("type");
                    if("miui".equals(type)){
                        String appId = item.get("appId");
                        String appKey = item.get("appKey");
                        MiuiPushManager.setting(appId, appKey);
                    } else if("flyme".equals(type)){
                        String appId = item.get("appId");
                        String appKey = item.get("appKey");
                        FlymePushManager.setting(appId, appKey);
                    } else if("emui".equals(type)){
                        EmuiPushManager.setting(true);
                    }
                }

                pushManager = PushManagerFactory.createPushManager();
                // A null result means no push manager was created, and push setup ends there; on
                // success a non-empty push id is saved to shared preferences, and pending push
                // notifications are cleared right after init is called.
                if(pushManager != null) {
                    pushManager.init(CMBaseApplication.this, new AbstractPushManager.PushManagerListener() {
                        @Override
                        public void onInitSuccess() {
                            String pushId = pushManager.getPushId();
                            if(!TextUtils.isEmpty(pushId))
                                SharedPrefManager.getInstance(CMBaseApplication.this).setPushId(pushId);
                            Log.d("pushId", String.valueOf(pushId));
                        }

                        @Override
                        public void onInitFail() {

                        }
                    });
                    pushManager.clearNotification();
                }
            }
        }.start();
    }
}
