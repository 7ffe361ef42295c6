/*
 * Application base that publishes itself through static fields in onCreate and offers process-wide
 * helpers: a lazily created cached thread pool, toast posting from any thread, in-process local
 * broadcasts and an exit routine. The static uiHandler, Instance and aCache are only set once
 * onCreate runs, so the toast, broadcast and resource helpers must not be called before that. exit
 * finishes every tracked activity, clears the list and ends the process after a one-second pause
 * on a separate thread.
 */
package com.quaviro.sled;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.Toast;

import com.quaviro.sled.activity.ActivityManager;
import com.quaviro.sled.util.ACache;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.qihoo360.replugin.RePluginApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseApplication extends RePluginApplication {
    public static final String APP_EXIT_ACTION = "APP_EXIT_ACTION";

    public static Handler uiHandler;
    public static BaseApplication Instance;
    public static Activity currentActivity;

    protected LocalBroadcastManager localBroadcastManager;
    public static ACache aCache;

    private volatile ExecutorService mThreadPool;

    @Override
    public void onCreate() {
        Instance = this;
        super.onCreate();
        // Created on the main thread during onCreate, so this handler posts to the main looper;
        // the off-thread branches of postToast and postTopToast rely on that.
        uiHandler = new Handler();

        aCache = ACache.get(Instance);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public ExecutorService getThreadPool() {
        // Double-checked locking: the volatile field lets this unsynchronized check see a fully
        // built pool, and the second check inside the lock stops two racing threads from each
        // creating one.
        if(mThreadPool == null)
            synchronized (this) {
                if(mThreadPool == null)
                    mThreadPool = Executors.newCachedThreadPool();
            }
        return mThreadPool;
    }

    public void postToast(int messageId, final int length){
        String message = getInstanceResources().getString(messageId);
        postToast(message, length);
    }

    public void postToast(final String message, final int length){
        // A toast must be shown from the main thread, so a call from any other thread posts the
        // same toast through uiHandler instead.
        if(Looper.myLooper() == Looper.getMainLooper())
            Toast.makeText(this, message, length).show();
        else{
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseApplication.this, message, length).show();
                }
            });
        }
    }

    protected void postTopToastCore(String message, int length){
        Toast toast = Toast.makeText(this, message, length);
        // Pins the toast to the top edge, shifted 1 pixel horizontally and 16 pixels down.
        toast.setGravity(Gravity.TOP, 1, 16);
        toast.show();
    }

    public void postTopToast(final String message, final int length){
        if(Looper.myLooper() == Looper.getMainLooper())
            postTopToastCore(message, length);
        else{
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    postTopToastCore(message, length);
                }
            });
        }
    }

    public void exit() {//exit方法要时刻注意遗漏
        //关闭状态栏中的通知
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        for (Activity activity : ActivityManager.getActivities()) {
            activity.finish();
        }
        ActivityManager.clear();
        // Runs on a new thread so exit returns at once; after about one second System.exit(0) ends
        // the process, and an interrupt during the wait only prints the trace and still exits.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);//结束进程前稍等片刻
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                System.exit(0);
            }
        }).start();
    }

    public void  sendLocalBroadcast(Intent intent){
        localBroadcastManager.sendBroadcast(intent);
    }

    public void registerLocalBroadcastReceiver(BroadcastReceiver receiver, IntentFilter filter){
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    public void unregisterLocalBroadcastReceiver(BroadcastReceiver receiver){
        localBroadcastManager.unregisterReceiver(receiver);
    }

    public static Resources getInstanceResources(){
        // Depends on Instance, so it fails if called before onCreate has run.
        return Instance.getApplicationContext().getResources();
    }
}
