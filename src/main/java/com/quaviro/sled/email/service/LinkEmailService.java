/*
 * Background Android service that watches the logged-in account's inbox for new mail over IMAP
 * IDLE. onCreate registers receivers for connectivity changes and for screen-on or unlock, and
 * each of them schedules startCheckRunnable on the shared UI handler, while onStartCommand handles
 * the start and finish commands. startCheck runs a first check through CheckNewEmailHelper, then
 * addNewMailListener fetches the inbox on an io thread, and startIdleThead blocks a worker in
 * idle(), whose listener calls MailHelper.notifyReceiveNewEmail when messages arrive. The flags
 * mHasCheck, isChecking and mLastCheckTime gate repeated checks, and clearData resets them
 * together with the subscription, the idle thread and the folder.
 */
package com.quaviro.sled.email.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.newcode.utils.CheckNewEmailHelper;
import com.quaviro.sled.email.newcode.utils.MailHelper;
import com.quaviro.sled.email.utils.ConnUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.sun.mail.imap.IMAPFolder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Store;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;

public class LinkEmailService extends Service {

    /**
     * Extra key naming the command; startService and stopService set it to CHECK_NEW_EMAIL_FLAG or
     * FINISH_SERVICE_FLAG.
     */
    public static final String EMAIL_SERVICE_FLAG = "email_service_flag";
    public static final String CHECK_NEW_EMAIL_FLAG = "check_new_email_flag";
    public static final String FINISH_SERVICE_FLAG = "finish_service_flag";
    private static final String TAG = "LinkEmailService";
    /**
     * Handle of the folder-fetch Observable; it is disposed before each new fetch and in
     * clearData, so only the newest fetch delivers a folder.
     */
    private Disposable mGetFolderSubscription;
    /**
     * Opened lazily; it stores the time of the last authentication failure, which drives the
     * 10-minute back-off in addNewMailListener.
     */
    private SharedPreferences sp;
    public boolean mHasCheck = false;//是否已经检查过新邮件
    public boolean isChecking = false;//是否正在进行检查新邮件
    /**
     * Wall-clock millis of the last check startCheck accepted; clearData resets it to 0.
     */
    private long mLastCheckTime = 0;

    private BroadcastReceiver networkChangedBroadcastReceiver;
    private BroadcastReceiver screenBroadcastReceiver;

    public LinkEmailService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogPrint.debug(TAG, "onCreate");
        // When logged out, no receivers are registered and the service stops itself, which is why
        // onDestroy checks the receivers for null.
        boolean isLogin = MailHelper.isLogin();
        if (isLogin) {
            /**网络变化监听*/
            networkChangedBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                        LogPrint.debug(TAG, "网络变化");
                        // Bursts of broadcasts collapse into one run, because
                        // startCheckRunnable(long) drops any pending post before posting again.
                        startCheckRunnable(10000);
                    }
                }
            };
            //注册receiver 网络变化
            IntentFilter networkFilter = new IntentFilter();
            networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkChangedBroadcastReceiver, networkFilter);

            /***屏幕解锁监听*/
            screenBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(Intent.ACTION_SCREEN_ON.equals(intent.getAction()) || Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                        LogPrint.debug(TAG, "开屏或解锁");
                        startCheckRunnable(10000);
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(screenBroadcastReceiver, filter);

            // First check, one second after creation.
            startCheckRunnable(1000);
        } else {
            stopSelf();
        }
    }

    /**
     * Removing before posting keeps at most one pending run on the shared handler, and each call
     * restarts the delay; calls at 0 s and 4 s, both with 10000, give one run at 14 s.
     */
    private void startCheckRunnable(long delay) {
        CMBaseApplication.uiHandler.removeCallbacks(startCheckRunnable);
        CMBaseApplication.uiHandler.postDelayed(startCheckRunnable, delay);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (sp == null) {
            sp = BaseApplication.Instance.getSharedPreferences(CheckNewEmailHelper.SP_NAME, Context.MODE_PRIVATE);
        }
        // A null intent, as on a sticky restart, counts as a check request; an intent without the
        // extra yields null, which matches neither branch.
        String type = CHECK_NEW_EMAIL_FLAG;
        if (intent != null) {
            type = intent.getStringExtra(EMAIL_SERVICE_FLAG);
        }
        LogPrint.debug(TAG, "onStartCommand:" + type);
        if (FINISH_SERVICE_FLAG.equals(type)) {
            // State is cleared before stopSelf so the idle thread and folder are released at once;
            // onDestroy calls clearData again harmlessly.
            clearData();
            stopSelf();
            return Service.START_NOT_STICKY;
        } else if (CHECK_NEW_EMAIL_FLAG.equals(type)) {
            boolean isLogin = MailHelper.isLogin();
            if (!isLogin) {
                LogPrint.debug(TAG, "return not login");
                stopSelf();
                return Service.START_NOT_STICKY;
            }
            startCheck();
        }
        // START_STICKY asks the system to recreate the service if it is killed; it is also
        // returned for a null or unknown command.
        return Service.START_STICKY;
    }

    /**
     * Sends the finish command to the service through onStartCommand, which clears its state and
     * then stops it.
     */
    public static void stopService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LinkEmailService.class);
        intent.putExtra(EMAIL_SERVICE_FLAG, FINISH_SERVICE_FLAG);
        context.startService(intent);
    }

    public static void startService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LinkEmailService.class);
        intent.putExtra(EMAIL_SERVICE_FLAG, CHECK_NEW_EMAIL_FLAG);
        context.startService(intent);
    }

    /**
     * 开始检查新邮件通知
     */
    Runnable startCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isNetworkConnected(LinkEmailService.this)) {
                LogPrint.debug(TAG, "网络不可用");
                return;
            }
            startCheck();
        }
    };

    /**
     * Guards run in order: offline, a check already in progress, then a one-second throttle, so a
     * call at t=4500 after one at t=4000 returns because 500 < 1000. sp is opened here as well, so
     * addNewMailListener can read it whichever entry point runs first.
     */
    private void startCheck() {
        if (!isNetworkConnected(LinkEmailService.this)) {
            LogPrint.debug(TAG, "网络不可用2");
            return;
        }
        if(isChecking) {
            return;
        }
        if (sp == null) {
            sp = BaseApplication.Instance.getSharedPreferences(CheckNewEmailHelper.SP_NAME, Context.MODE_PRIVATE);
        }
        long tempTime = System.currentTimeMillis();
        if (tempTime - mLastCheckTime < 1000) {
            return;
        }
        mLastCheckTime = tempTime;
        LogPrint.debug(TAG, "mHasCheck:" + mHasCheck);
        if (!mHasCheck) {
            LogPrint.debug(TAG, "isChecking:true");
            isChecking = true;
            // isChecking stays true until this callback runs, so overlapping triggers return
            // early; a failed check leaves mHasCheck false, and the next trigger repeats the full
            // check.
            CheckNewEmailHelper.getInstance().startCheck(true, new Method.Action1<Boolean>() {
                @Override
                public void invoke(Boolean success) {
                    LogPrint.debug(TAG, "isChecking:false");
                    isChecking = false;
                    if (success) {
                        mHasCheck = true;
                        addNewMailListener();
                    }
                }
            });
        } else {
            addNewMailListener();
        }
    }

    /**
     * Does nothing when logged out, offline, missing credentials, or while an idle thread is still
     * alive, so repeated triggers don't start a second fetch during an active listen.
     */
    private void addNewMailListener() {
        LogPrint.debug(TAG, "addNewMailListener 1");
        boolean ret = MailHelper.isLogin();
        if(!ret) {
            return;
        }
        ret = isNetworkConnected(this);
        if(!ret) {
            return;
        }
        final String loginAccounts = LoginEnvironment.getInstance().getCurrentLoginUser();//登陆用户名
        final String loginAccountsPwd = LoginEnvironment.getInstance().getCurrentLoginPassword();//登陆密码
        if (TextUtils.isEmpty(loginAccounts) || TextUtils.isEmpty(loginAccountsPwd)) {
            return;
        }
        LogPrint.debug(TAG, "loginAccounts:" + loginAccounts);
        if (idleThead != null && idleThead.isAlive()) {
            LogPrint.debug(TAG, "监听正在进行中");
            return;
        }
        LogPrint.debug(TAG, "addNewMailListener 2");
        // A fetch still in flight is dropped so that only the latest one can start an idle thread.
        if (mGetFolderSubscription != null && !mGetFolderSubscription.isDisposed()) {
            mGetFolderSubscription.dispose();
        }

        Observable.create(new ObservableOnSubscribe<IMAPFolder>() {
            @Override
            public void subscribe(ObservableEmitter<IMAPFolder> emitter) throws Exception {
                try {
                    // 认证失败后10分钟内不再重试
                    Long lastTime = sp.getLong("sp_last_authentication_failed_exception", 0);
                    long curTime = System.currentTimeMillis();
                    if (curTime - lastTime < 600000) {
                        emitter.onError(new RuntimeException());
                        return;
                    }
                    // Reuses the Store cached in LoginEnvironment and only logs in, caching the
                    // result, when none is held.
                    Store store = LoginEnvironment.getInstance().getStore();
                    if (store == null) {
                        store = ConnUtil.login(loginAccounts, loginAccountsPwd);
                        if (store != null) {
                            LoginEnvironment.getInstance().setStore(store);
                        }
                    }
                    if (store != null) {
                        String folderName = "收件箱";
                        IMAPFolder folder = LoginEnvironment.getInstance().getIMAPFolder(folderName, Folder.READ_WRITE);
                        if (folder != null && folder.exists()) {
                            // The folder is emitted only if it exists; otherwise the stream
                            // completes without onNext and no listener starts.
                            emitter.onNext(folder);
                        }
                        // A successful connection clears the failure time, which lifts the
                        // back-off.
                        sp.edit().putLong("sp_last_authentication_failed_exception", 0).apply();
                    }
                } catch (AuthenticationFailedException e) {
                    // Authentication failure records the time instead of calling onError; the
                    // finally block still completes the stream.
                    sp.edit().putLong("sp_last_authentication_failed_exception", System.currentTimeMillis()).apply();
                } catch (Exception e) {
                    emitter.onError(e);
                    e.printStackTrace();
                } finally {
                    // This also runs after onError or the back-off return, and RxJava ignores a
                    // second terminal event.
                    emitter.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<IMAPFolder>() {
            @Override
            public void onSubscribe(Disposable d) {
                mGetFolderSubscription = d;
            }

            @Override
            public void onNext(IMAPFolder imapFolder) {
                startIdleThead(imapFolder);
            }

            @Override
            public void onError(Throwable e) {
                LogPrint.debug(TAG, "addNewMailListener onError:" + e.getMessage());

            }

            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * The worker blocked in idle() and the folder it idles on, which clearData reads to stop
     * listening.
     */
    private Thread idleThead;
    private IMAPFolder idleFolder;

    private void startIdleThead(final IMAPFolder imapFolder) {
        LogPrint.debug(TAG, "startIdleThead");
        if (idleThead != null && (idleThead.isAlive() || !idleThead.isInterrupted())) {
            // The previous thread is interrupted before the field is replaced with the new one.
            idleThead.interrupt();
        }
        idleFolder = imapFolder;
        idleThead = new Thread(new Runnable() {
            public void run() {
                try {
                    if (imapFolder == null || !imapFolder.exists()) {
                        return;
                    }
                    if (!imapFolder.isOpen()) {
                        imapFolder.open(Folder.READ_WRITE);
                    }
                    // Removing before adding keeps a single registration of the shared adapter
                    // when the same folder object is reused.
                    imapFolder.removeMessageCountListener(mMessageCountAdapter);
                    imapFolder.addMessageCountListener(mMessageCountAdapter);
                    // Blocks this thread while the server pushes events to the listener; if it
                    // returns normally the thread just ends.
                    imapFolder.idle();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (idleThead != null) {
                        idleThead.interrupt();
                    }
                    mHasCheck = false;
                    startCheckRunnable(5000);
                }
            }
        });
        idleThead.start();
    }

    /**
     * One adapter is shared by every idle folder; each added-message event triggers the app's
     * new-mail notification, and removals are ignored.
     */
    MessageCountAdapter mMessageCountAdapter = new MessageCountAdapter() {
        @Override
        public void messagesAdded(MessageCountEvent e) {
            super.messagesAdded(e);
            LogPrint.debug(TAG, "messagesAdded");
            MailHelper.notifyReceiveNewEmail();
        }

        @Override
        public void messagesRemoved(MessageCountEvent e) {
            super.messagesRemoved(e);
        }
    };

    @Override
    public void onDestroy() {
        // The pending check is cancelled first so that no new listener starts during teardown.
        CMBaseApplication.uiHandler.removeCallbacks(startCheckRunnable);
        clearData();
        try {
            if (networkChangedBroadcastReceiver != null) {
                unregisterReceiver(networkChangedBroadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both receivers are null when onCreate found no login, so nothing is unregistered in that
        // case.
        if(screenBroadcastReceiver != null && screenBroadcastReceiver != null) {
            unregisterReceiver(screenBroadcastReceiver);
        }
        LogPrint.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Returns the service to its freshly created state: the next startCheck runs the full check
     * again, and the 1 s throttle no longer applies.
     */
    private void clearData() {
        LogPrint.debug(TAG, "clearData");
        if (mGetFolderSubscription != null && !mGetFolderSubscription.isDisposed()) {
            mGetFolderSubscription.dispose();
        }
        try {
            if (idleThead != null) {
                idleThead.interrupt();
                idleThead = null;
            }
            if (idleFolder != null) {
                // closing the folder ends its IDLE, which an interrupt does not; off the main thread, as it talks to the server
                final IMAPFolder folder = idleFolder;
                idleFolder = null;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            folder.close(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mLastCheckTime = 0;
        mHasCheck = false;
    }

    /**
     * Reports whether the active network is available; a null context or no active network gives
     * false.
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }
}
