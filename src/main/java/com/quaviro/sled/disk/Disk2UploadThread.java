/*
 * Runs disk uploads one at a time on a single background HandlerThread. The thread is started in
 * the static initializer, so the handler exists before any startUploadTask call. A logout
 * broadcast clears the uploads still waiting in the queue; an upload already running is not
 * interrupted.
 */
package com.quaviro.sled.disk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.sdk.DiskSdkClient;

public class Disk2UploadThread {
    protected static Handler handler;
    protected static Looper looper;

    static {
        HandlerThread thread = new HandlerThread("Disk2UploadThread");
        thread.start();
        looper = thread.getLooper();
        handler = new Handler(looper);

        // 退出登录时丢弃尚未执行的上传任务
        BaseApplication.Instance.registerLocalBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Passing null removes every pending callback and message on this handler, not
                // just one upload.
                handler.removeCallbacksAndMessages(null);
            }
        }, new IntentFilter(CommonStatic.ACTION_LOGOUT));
    }


    public static void startUploadTask(final UploadDiskModel uploadDiskModel) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Any Throwable from the upload is printed and swallowed, so a failed upload never
                // propagates out of the looper thread.
                try {
                    DiskSdkClient.getInstance().upload(uploadDiskModel, null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
