/*
 * Android service that owns the single process-wide link client. All intent handling and its own
 * setup run on a static background looper instead of the main thread. getClient creates or
 * replaces the client under LOCK when it is missing or stopped. Message-read instructions are
 * saved and then passed to a second handler thread that sends them through the current client. A
 * broadcast receiver sends heartbeats on screen-on and reconnects when the network returns. On
 * releases before Android O, a one-shot alarm also wakes the service.
 */
package com.quaviro.sled.tcp.link;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.common.R;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.MessageReadedInstructModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.send.ReceiveReceiptSendPackage;
import com.quaviro.sled.tcp.send.SendPackage;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class MessageService extends Service {
    /**
     * Shared by the service, the receiver and the instruction thread. Stop and config-change
     * actions clear it, and getClient refills it.
     */
    protected static ILinkMessageClient client;
    protected static final Object LOCK = new Object();
    /**
     * The thread is started in the static block below, which runs before the looper field
     * initializer in textual order; getLooper needs a started thread.
     */
    protected static HandlerThread handlerThread = new HandlerThread("MessageService");

    static {
        handlerThread.start();
    }

    protected static Looper looper = handlerThread.getLooper();
    protected static Handler handler = new Handler(looper);

    static {
        // Save each new read instruction and pass it to the instruction thread for sending
        MessageOperateApi.messageReadedInstructAddedListener = new Method.Action1<MessageReadedInstructModel>() {
            @Override
            public void invoke(MessageReadedInstructModel p) {
                p.save();
                Handler instructHandler = getMessageReadedInstructHandleThread();
                Message handlerMessage = instructHandler.obtainMessage();
                handlerMessage.obj = p;
                instructHandler.sendMessage(handlerMessage);
            }
        };
    }

    /**
     * Creates and starts a new LinkMessageClient when there is none or the current one reports
     * stopped. Creation and start happen inside LOCK, so concurrent callers share one instance.
     */
    public static ILinkMessageClient getClient(){
        synchronized (LOCK){
            ILinkMessageClient current = client;
            if(current == null || current.isStopped()){
                current = new LinkMessageClient();
                client = current;
                current.start();
            }
            return current;
        }
    }
    protected static Handler messageReadedInstructHandler;
    /**
     * Builds the instruction thread and handler once. Each message carries a saved instruction,
     * which is sent through getClient(), so a stopped client is replaced before sending.
     */
    public static synchronized Handler getMessageReadedInstructHandleThread(){
        if(messageReadedInstructHandler == null){
            HandlerThread thread = new HandlerThread("MessageReadedInstructHandleThread");
            thread.start();
            messageReadedInstructHandler = new Handler(thread.getLooper()){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    MessageReadedInstructModel messageReadedInstructModel = (MessageReadedInstructModel) msg.obj;
                    getClient().sendMessageReadedInstruct(messageReadedInstructModel);
                }
            };
        }
        return messageReadedInstructHandler;
    }

    public MessageService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler.post(new Runnable() {
            @Override
            public void run() {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(broadcastReceiver, filter);
                startKeepAliveAlarm();
                if(ModuleApiManager.getAuthApi().isLogin())
                    getClient();
            }
        });
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A sticky restart delivers a null intent; it is answered with START_STICKY and no work,
        // leaving setup to onCreate.
        if(intent == null || intent.getAction() == null) return START_STICKY;
        handler.post(new Runnable() {
            @Override
            public void run() {
                String action = intent.getAction();
                if(action == null) return;
                LogPrint.debug("TCP","service recieve action: " + action);
                // Stops the client, clears the field so the next getClient builds a new one, and
                // ends the service.
                if(action.equals(CommonStatic.ACTION_APNS_STOP_SERVICE)){
                    LogPrint.debug("action stop service");
                    if(client != null){
                        client.stopRun();
                        client = null;
                    }
                    stopSelf();
                    return;
                } 
                // Serves only to wake the service; the alarm is not set again here.
                if(action.equals(CommonStatic.ACTION_APNS_KEEP_ALIVE_SERVICE)){
                    return;
                }
                // The old client is stopped (it ends 3 s later) and, for a logged-in user, a new
                // client for the new address replaces it at once.
                if(action.equals(CommonStatic.ACTION_APNS_EMB_CONFIG_CHANGED)){
                    if(client != null)
                        client.stopRun();
                    client = null;
                    if(ModuleApiManager.getAuthApi().isLogin()) getClient();
                    return;
                }

                if(!ModuleApiManager.getAuthApi().isLogin()) {
                    LogPrint.debug("server nothing to do !  " + intent);
                    return;
                }

                // Recorded before getClient, so the reconnect action is skipped for a client that
                // this call has just created.
                boolean isNew = false;
                if(client == null) {
                    isNew = true;
                }
                // This local name hides the static field for the rest of the method.
                ILinkMessageClient client = getClient();
                if(action.equals(CommonStatic.ACTION_APNS_START_SERVICE)){
                    return;
                }
                if(action.equals(CommonStatic.ACTION_APNS_SEND_MSG)) {
                    MessageModel msg = intent.getParcelableExtra("msg");
                    LogPrint.debug("TCP", StringUtil.format(
                            UITools.getLocaleTextResource(R.string.send_message), msg
                    ));
                    client.sendDMessage(msg.toDModel(), null, null);
                } else if(action.equals(CommonStatic.ACTION_APNS_HEARTBEAT_SERVICE)){
                    client.sendHeartbeat();
                } else  if (action.equals(CommonStatic.ACTION_APNS_RECONNECT_SERVICE)){
                    if (!isNew){
                        try {
                            // Refreshes the token before reconnecting; a failure in either step is
                            // printed and not retried.
                            HttpRequestClient.updateRefreshToken();
                            client.reconnect();
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                } else if(action.equals(CommonStatic.ACTION_APNS_SEND_RPNTF_SERVICE)){
                    // Queues a receipt for the msgId extra on the current client.
                    SendPackage pkg = new ReceiveReceiptSendPackage(intent.getStringExtra("msgId"));
                    client.sendPackage(pkg);
                }
            }
        });
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        stopKeepAliveAlarm();
        if(client != null) client.stopRun();
    }

    /**
     * Runs on the main thread, since it is registered without a handler. Each branch copies the
     * static field into a local once, so a concurrent clear between the null check and the call
     * has no effect.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null || intent.getAction() == null) return;
            String action = intent.getAction();
            LogPrint.debug("action: " + action);
            if(action.equals(Intent.ACTION_SCREEN_ON)){
                LogPrint.debug("receive action Intent.ACTION_SCREEN_ON");
                ILinkMessageClient current = client;
                if(current != null)
                    current.sendHeartbeat();
            }else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Reconnects only when the network is available again. A screen-on event just
                // sends a heartbeat when a client exists.
                if (NetworkUtil.getNetworkState(BaseApplication.Instance) != NetworkUtil.NetworkState.UNABLE) {
                    ILinkMessageClient current = client;
                    if (current != null)
                        current.reconnect();
                }
            }
        }
    };
    /**
     * Before Android O only, sets a one-shot RTC alarm 60 s ahead that starts the service with the
     * keep-alive action. RTC alarms do not wake a sleeping device.
     */
    protected void startKeepAliveAlarm(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return;
        Intent intent = new Intent();
        intent.setClass(this, MessageService.class);
        intent.setAction(CommonStatic.ACTION_APNS_KEEP_ALIVE_SERVICE);
        PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 60 * 1000, pi);
    }
    /**
     * Rebuilds an identical intent with request code 0, so the PendingIntent matches the one used
     * in startKeepAliveAlarm and cancel removes that alarm.
     */
    protected void stopKeepAliveAlarm(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return;
        Intent intent = new Intent();
        intent.setClass(this, MessageService.class);
        intent.setAction(CommonStatic.ACTION_APNS_KEEP_ALIVE_SERVICE);
        PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pi);
    }
}
