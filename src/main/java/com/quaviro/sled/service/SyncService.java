/*
 * Runs batches of background data-sync tasks for a bound client and reports their progress and
 * outcome through a client-supplied Handler. Each task is wrapped by addSyncTask into an
 * Observable that emits one DataResult on an IO thread. Batches are merged so their tasks run
 * concurrently, and results are handled on the main thread. A client binds, passes a Handler
 * through SyncBind, then calls startSync, which starts a reported main batch and a silent
 * background batch; once both have counted all their results, the service stops itself. A
 * language-change start command runs a smaller unreported batch, and a logout broadcast stops the
 * service.
 */
package com.quaviro.sled.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.http.CommonServiceApi;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.LauncherSync;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.ServerConfigManager;
import com.quaviro.sled.util.SharedPrefManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The logout receiver is registered in onCreate and unregistered in onDestroy, so the two must
 * stay paired or the receiver leaks or unregistering throws.
 */
public class SyncService extends Service {
    private static final String TAG = "_SyncService";

    /**
     * Matched either as the start intent's action or as the string extra stored under
     * SYNC_SERVICE_ACTION, and either one triggers the language-change sync.
     */
    public static final String SYNC_CHANGE_LANGUAGE = AppGlobal.packageName + ".action.SyncChangeLanguage";

    public static final String SYNC_SERVICE_ACTION = AppGlobal.packageName + ".action.sync_service_action";
    /**
     * Static, so it is shared by every instance; set just before the main batch subscribes and
     * cleared when its last result is counted, on error, or by stopSync; startSync reads it to
     * decide between starting a batch and replaying progress.
     */
    public static final AtomicBoolean mIsRunning = new AtomicBoolean(false);

    /**
     * Supplied by the bound client through SyncBind; while it is null, every status and progress
     * message is silently dropped.
     */
    private Handler mHandler;

    //后台同步任务是否成功
    private boolean mIsSyncBackgroundSuccess = true;
    //后台同步任务是否完成
    private boolean mIsSyncBackgroundFinish = false;
    //同步任务是否成功
    private boolean mIsSyncAllSuccess = true;
    //所有同步任务是否完成
    private boolean mIsSyncAllFinish = false;
    /**
     * Last progress pair sent by notifyProgress, kept so startSync can replay it to a client that
     * binds while a batch is already running.
     */
    private int mLastIndex = 0;
    private int mSyncTaskSize = 0;

    /**
     * Each subscription is captured in its observer's onSubscribe so the next run or stopSync can
     * dispose it.
     */
    private Disposable mSyncTaskSubscription;
    private Disposable mBackgroundTaskSubscription;
    private Disposable changeLanguageSubscription;

    /**
     * Fetched lazily on first use in onStartCommand or executeTask.
     */
    private SharedPrefManager spm;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter(CommonStatic.ACTION_LOGOUT);
        registerReceiver(broadcastReceiver,intentFilter);
    }

    @Override
    public void onDestroy() {
        LogPrint.debug(TAG, "onDestroy");
        unregisterReceiver(broadcastReceiver);
        // Disposes the running batches before the service goes away, so no result callback touches
        // the Handler after destruction.
        stopSync();
        if (changeLanguageSubscription != null) {
            changeLanguageSubscription.dispose();
        }
        super.onDestroy();
    }

    /**
     * Clears the running flag and disposes the main and background sync subscriptions, so no
     * further results are delivered.
     */
    private void stopSync() {
        LogPrint.debug(TAG, "stopSync");
        mIsRunning.set(false);
        if (mSyncTaskSubscription != null) {
            mSyncTaskSubscription.dispose();
        }
        if (mBackgroundTaskSubscription != null) {
            mBackgroundTaskSubscription.dispose();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // executeTask repeats this null check, because a client that only binds reaches startSync
        // without onStartCommand having run.
        if(spm == null){
            spm = SharedPrefManager.getInstance(BaseApplication.Instance);
        }
        if(intent != null && SYNC_CHANGE_LANGUAGE.equals(intent.getAction())){
            syncOnChangeLanguage();
        }else if(intent!=null && SYNC_CHANGE_LANGUAGE.equals(intent.getStringExtra(SYNC_SERVICE_ACTION))){
            syncOnChangeLanguage();
        }
        // Returns the superclass's default start mode; the language-change work does not change
        // how the system restarts the service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels any previous language-change run, then syncs account data and app message and
     * service data only when the matching compile flag and preference are on. Results are only
     * logged: no Handler messages, no running flag and no stopSelf. If neither condition holds,
     * the list is empty and the merged stream completes at once.
     */
    private void syncOnChangeLanguage(){
        if(changeLanguageSubscription!=null && !changeLanguageSubscription.isDisposed()){//如果已存在执行的任务则先取消
            changeLanguageSubscription.dispose();
        }
        ArrayList<ObservableSource<DataResult>> observables = new ArrayList<>();
        //同步帐号数据
        if(ATCompileUtil.ATContact.HAS_ACCOUNT && spm.getServiceData()) {
            // The broadcast goes out while the list is being built, not when the task runs, so it
            // is sent even if the task fails or is cancelled.
            CMBaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_INVOKE_TIMER_TASK));
            addSyncTask(observables, "syncAccountData", new Method.ActionT() {
                @Override
                public void invoke() throws Throwable {
                    ModuleApiManager.getContactApi().syncAccountData(false);
                }
            });
        }
        //同步应用消息数据及服务
        if(ATCompileUtil.APP_ENABLED && spm.getAppData()) {
            addSyncTask(observables, "syncAppMessageData", new Method.ActionT() {
                @Override
                public void invoke() {
                    ModuleApiManager.getMsgCenterApi().syncAppMessageData();
                }
            });

            addSyncTask(observables, "syncService", new Method.ActionT() {
                @Override
                public void invoke() throws Throwable {
                    ModuleApiManager.getDiscoveryApi().syncService();
                }
            });
        }
        // Merging subscribes to every task at once, so they run in parallel on the IO scheduler
        // and results arrive on the main thread in completion order.
        Observable.merge(observables).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<DataResult>() {
                              @Override
                              public void onSubscribe(Disposable d) {
                                  changeLanguageSubscription = d;
                              }

                              @Override
                              public void onComplete() {
                              }


                              @Override
                              public void onError(Throwable e) {
                                  LogPrint.debug("_SyncService", "syncOnChangeLanguage onError:e->" + e);
                              }

                              @Override
                              public void onNext(DataResult dataResult) {
                                  LogPrint.debug("_SyncService", "syncOnChangeLanguage onNext->dataResult:"+dataResult);
                              }
                          }
                );
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind, but every one acts on this service's shared
        // fields.
        return new SyncBind();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void sendEmptyMessage(int msgWhat) {
        if (mHandler != null){
            mHandler.sendEmptyMessage(msgWhat);
        }
    }

    /**
     * When no batch is running, both batches start. Otherwise only message 15 and the last stored
     * progress are re-sent. For example, if 5 of 16 tasks are done, a newly bound client receives
     * (5, 16) and can continue from there.
     */
    private void startSync() {

        LogPrint.debug(TAG, "startSync");
        if (!mIsRunning.get()) {
            executeTask();
            executeBackgroundTask();
        } else {
            if (mHandler != null){
                sendEmptyMessage(15);
                notifyProgress(mLastIndex, mSyncTaskSize);
            }
        }
    }

    /**
     * Builds the main batch from 10 tasks that are always added plus up to 7 gated by preferences
     * or compile flags, so a batch holds between 10 and 17 tasks. The order in which tasks are
     * added does not set the order in which they run, because the merge starts them all together.
     */
    private void executeTask() {
        if(spm == null){
            spm = SharedPrefManager.getInstance(BaseApplication.Instance);
        }
        ArrayList<ObservableSource<DataResult>> observables = new ArrayList<>();
        addSyncTask(observables, "syncServerConfig", new Method.ActionT() {
            @Override
            public void invoke() throws Throwable {
                ServerConfigManager.loadRemote();
            }
        });
        // 同步系统配置
        addSyncTask(observables, "syncSystemConfigData", new Method.ActionT() {
            @Override
            public void invoke() throws Throwable {
                ModuleApiManager.getSettingApi().syncSystemConfigData();
            }
        });
        // 同步通讯录
        if(spm.getUserData()) {
            addSyncTask(observables, "syncUserData", new Method.ActionT() {
                @Override
                public void invoke() throws Throwable {
                    ModuleApiManager.getContactApi().syncUserData();
                }
            });
        }

        if(spm.getGroupData()) {
            addSyncTask(observables, "syncGroupData", new Method.ActionT() {
                @Override
                public void invoke() throws Throwable {
                    ModuleApiManager.getContactApi().syncGroupData(false);
                }
            });
        }

        if(spm.getOrgData()) {
            addSyncTask(observables, "syncOrganizationData", new Method.ActionT() {
                @Override
                public void invoke() throws Throwable {
                    ModuleApiManager.getContactApi().syncOrganizationData(false);
                }
            });
        }

        //同步帐号数据
        if(ATCompileUtil.ATContact.HAS_ACCOUNT && spm.getServiceData()) {
            // Like the language-change path, this broadcast fires when the task is queued, before
            // the batch subscribes.
            CMBaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_INVOKE_TIMER_TASK));
            addSyncTask(observables, "syncAccountData", new Method.ActionT() {
                @Override
                public void invoke() throws Throwable {
                    ModuleApiManager.getContactApi().syncAccountData(false);
                }
            });
        }
        //同步应用消息数据及服务
        if(ATCompileUtil.APP_ENABLED && spm.getAppData()) {
            addSyncTask(observables, "syncAppMessageData", new Method.ActionT() {
                @Override
                public void invoke() {
                    ModuleApiManager.getMsgCenterApi().syncAppMessageData();
                }
            });

            addSyncTask(observables, "syncService", new Method.ActionT() {
                @Override
                public void invoke() throws Throwable {
                    ModuleApiManager.getDiscoveryApi().syncService();
                }
            });
        }
        //同步好友企业数据
        addSyncTask(observables, "syncFriendCompanyData", new Method.ActionT() {
            @Override
            public void invoke() throws Throwable {
                ModuleApiManager.getContactApi().syncFriendCompanyData(false);
            }
        });
        //同步上下文用户信息
        addSyncTask(observables, "syncContextUser", new Method.ActionT() {
            @Override
            public void invoke() throws Throwable {
                ModuleApiManager.getAuthApi().syncContextUser();
            }
        });
        if(ATCompileUtil.MICROBLOG_ENABLED && spm.getBlogData()) {
            //同步微博标签
            addSyncTask(observables, "syncBlogLabels", new Method.ActionT() {
                @Override
                public void invoke() {
                    ModuleApiManager.getMicroblogApi().syncBlogLabels(true);
                }
            });
        }
        // 同步链接扩展属性
        addSyncTask(observables, "syncLinkExtend", new Method.ActionT() {
            @Override
            public void invoke() throws Throwable {
                ModuleApiManager.getDiscoveryApi().syncLinkExtend();
            }
        });
        // 预安装APP
        addSyncTask(observables, "preInstallApps", new Method.ActionT() {
            @Override
            public void invoke() throws Throwable {
                ModuleApiManager.getAppApi().preInstallApps(SyncService.this);
            }
        });

        // 同步字段数据
        addSyncTask(observables, "syncFieldsData", new Method.ActionT() {
            @Override
            public void invoke() throws Throwable {
                ModuleApiManager.getContactApi().syncFieldsData(false);
            }
        });

        // 同步消息数据
        addSyncTask(observables, "syncMsgData", new Method.ActionT() {
            @Override
            public void invoke() throws Throwable {
                ModuleApiManager.getMsgCenterApi().syncData();
            }
        });
        // 同步文件数据
        addSyncTask(observables, "syncDiskData", new Method.ActionT() {
            // updateConfig is followed by a one-second sleep on the IO thread; if the sleep is
            // interrupted, the exception is only printed and the task still reports success.
            @Override
            public void invoke() {
                ModuleApiManager.getDisk2Api().updateConfig();
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // 同步APP交互节点Config
        addSyncTask(observables, "syncInteractionNodes", new Method.ActionT() {
            @Override
            public void invoke() throws Throwable {
                CommonServiceApi.syncInteractionNodes();
            }
        });
        // The running flag is set before subscribing so a startSync call arriving meanwhile
        // replays progress instead of launching a second batch.
        sendEmptyMessage(15);
        mIsRunning.set(true);
        final AtomicInteger atomicInteger = new AtomicInteger(0);
        if(mSyncTaskSubscription != null && !mSyncTaskSubscription.isDisposed()){
            mSyncTaskSubscription.dispose();
        }
        // Both flags are reset for the new run; otherwise a previous failure or finish would carry
        // over into this one.
        mIsSyncAllSuccess = true;
        mIsSyncAllFinish = false;
        // Reports zero progress first so the client learns the total task count before any task
        // finishes.
        notifyProgress(0, observables.size());
        // Each task emits one item and never signals completion, so the end of the batch is
        // detected by counting results in onNext rather than in onComplete.
        Observable.merge(observables).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<DataResult>() {

                              @Override
                              public void onSubscribe(Disposable d) {
                                  mSyncTaskSubscription = d;
                              }

                              @Override
                              public void onComplete() {
                                  LogPrint.debug("_SyncService", "onCompleted");
                                  mIsRunning.set(false);
                                  mIsSyncAllFinish = true;
                              }

                              @Override
                              public void onError(Throwable e) {
                                  LogPrint.debug("_SyncService", "onError:e->" + e);
                                  mIsRunning.set(false);
                                  mIsSyncAllFinish = true;
                              }

                              // ANDs each result into the batch success flag, counts the result
                              // and reports progress. For example, with three tasks returning
                              // true, false, true, the flag turns false at the second result, and
                              // at the third it sends 12 followed by 11 instead of 13.
                              @Override
                              public void onNext(DataResult dataResult) {
                                  LogPrint.debug("_SyncService", "end taskName:" + dataResult.getM() + "\ttime:" + DateUtil.generateMillisecondStr()+"\tsuccess:"+ dataResult.isS());
                                  mIsSyncAllSuccess = mIsSyncAllSuccess && dataResult.isS();
                                  int index = atomicInteger.incrementAndGet();
                                  notifyProgress(index, observables.size());
                                  if (index >= observables.size()) {
                                      mIsRunning.set(false);
                                      mIsSyncAllFinish = true;
                                      // 同步结束
                                      sendEmptyMessage(12);
                                      if(mIsSyncAllSuccess){
                                          // 同步成功
                                          sendEmptyMessage(13);
                                          // Resetting the conversation manager happens only after
                                          // a fully successful batch, and any exception it throws
                                          // is logged so the observer keeps running.
                                          try{
                                              ChatConversationManager.getInstance().reset();
                                          }catch(Exception e){
                                              e.printStackTrace();
                                              LogPrint.debug("_SyncService", "e:" + e.getMessage());
                                          }
                                      }else{
                                          // 同步失败
                                          sendEmptyMessage(11);
                                      }
                                      // Cleared after it has been reported so the next batch
                                      // starts optimistic again.
                                      mIsSyncAllSuccess = true;
                                      // Both observers run on the main thread, so this check
                                      // cannot race with the background batch; whichever batch
                                      // finishes second is the one that stops the service.
                                      if(mIsSyncBackgroundFinish && mIsSyncAllFinish){
                                          SyncService.this.stopSelf();
                                      }
                                  }
                              }
                          }
                );
    }

    /**
     * Stores the pair even when no Handler is set so startSync can replay it later; arg1 carries
     * the completed count and arg2 the total.
     */
    private void notifyProgress(int currentSize, int totalSize) {
        Message msg = new Message();
        // 同步进度
        msg.what = 16;
        msg.arg1 = currentSize;
        mLastIndex = currentSize;
        msg.arg2 = totalSize;
        mSyncTaskSize = totalSize;
        if (mHandler != null){
            mHandler.sendMessage(msg);
        }
    }

    //同步后台任务(不通知同步状态及进度)
    private void executeBackgroundTask(){
        ArrayList<ObservableSource<DataResult>> observables = new ArrayList<>();
        addSyncTask(observables, "syncLauncherImage", new Method.ActionT() {
            @Override
            public void invoke() throws Throwable {
                LauncherSync.syncLauncherImage(false);
            }
        });

        final AtomicInteger atomicInteger = new AtomicInteger(0);
        if(mBackgroundTaskSubscription != null && !mBackgroundTaskSubscription.isDisposed()){
            mBackgroundTaskSubscription.dispose();
        }
        // Reset before subscribing so a finish flag left over from an earlier run cannot let the
        // main batch stop the service too early.
        mIsSyncBackgroundFinish = false;
        mIsSyncBackgroundSuccess = true;
        Observable.merge(observables).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<DataResult>() {
                              @Override
                              public void onSubscribe(Disposable d) {
                                  mBackgroundTaskSubscription = d;
                              }

                              @Override
                              public void onComplete() {
                                  System.out.println("onCompleted");
                                  mIsSyncBackgroundFinish = true;
                              }

                              @Override
                              public void onError(Throwable e) {
                                  System.out.println("onError:e->" + e);
                                  mIsSyncBackgroundFinish = true;
                              }

                              @Override
                              public void onNext(DataResult dataResult) {
                                  LogPrint.debug("_SyncService", "end taskName:" + dataResult.getM() + "\ttime:" + DateUtil.generateMillisecondStr()+"\tsuccess:"+ dataResult.isS());
                                  mIsSyncBackgroundSuccess = mIsSyncBackgroundSuccess && dataResult.isS();
                                  int index = atomicInteger.incrementAndGet();
                                  // With one task, the first result reaches this branch, marks the
                                  // background batch finished and, if the main batch is already
                                  // done, stops the service.
                                  if (index >= observables.size()) {
                                      mIsSyncBackgroundSuccess = true;
                                      mIsSyncBackgroundFinish = true;
                                      if(mIsSyncBackgroundFinish && mIsSyncAllFinish){
                                          SyncService.this.stopSelf();
                                      }
                                  }
                              }
                          }
                );
    }

    /**
     * Wraps an action in a cold Observable, so nothing runs until the batch is merged and
     * subscribed. The result is named after the task and defaults to success; any Throwable from
     * the action is printed and recorded as a failed result, so one failing task still emits a
     * result and does not end the merged stream. subscribeOn moves each task to the IO scheduler.
     */
    private void addSyncTask(ArrayList<ObservableSource<DataResult>> observables, final String taskName, final Method.ActionT invoke) {
        Observable<DataResult> observable = Observable.create(new ObservableOnSubscribe<DataResult>() {
            @Override
            public void subscribe(ObservableEmitter<DataResult> emitter) throws Exception {
                LogPrint.debug("_SyncService", "start taskName:" + taskName + "\ttime:" + DateUtil.generateMillisecondStr());
                DataResult<String> dataResult = new DataResult<>();
                dataResult.setM(taskName);
                dataResult.setS(true);
                try {
                    invoke.invoke();
                    dataResult.setS(true);
                } catch (Throwable e) {
                    e.printStackTrace();
                    dataResult.setS(false);
                }
                // Exactly one result is emitted per task, which is what lets the batch observers
                // compare their counters with the list size.
                emitter.onNext(dataResult);
            }
        }).subscribeOn(Schedulers.io());
        observables.add(observable);
    }

    /**
     * Any logout broadcast stops the service; onDestroy then unregisters this receiver and
     * disposes the running batches.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SyncService.this.stopSelf();
        }
    };

    /**
     * A client should call setHandler before startSync, since messages are dropped while no
     * Handler is set; calling startSync again after a late setHandler replays the current
     * progress.
     */
    public class SyncBind extends Binder {
        public void setHandler(Handler handler) {
            mHandler = handler;
        }


        public Handler getHandler() {
            return mHandler;
        }

        public void startSync() {
            SyncService.this.startSync();
        }

        /**
         * Cancels both batches without setting their finish flags, so neither cancelled batch will
         * reach stopSelf.
         */
        public void stopSync() {
            SyncService.this.stopSync();
        }
    }
}
