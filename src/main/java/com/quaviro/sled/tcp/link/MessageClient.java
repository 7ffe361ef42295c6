/*
 * Implements the message protocol on top of the generic TCP client. It puts send packages
 * (verification, heartbeat, chat messages, revocations, logout and offline continuation) into the
 * inherited pkgList, and it hands each received package to a handler class chosen by its command
 * byte. Each connect clears the offline state, puts a new verification package at the head of the
 * queue and sends a heartbeat. Handlers call back into receiveMessage, receiveOffLineMsgSection,
 * receiveOffLineMsgEnd, onLogoutSuccess and serverOk. Every access to pkgList in this class locks
 * that list first. Subclasses supply the verification package, model creation and parsing, and the
 * reporting of send results.
 */
package com.quaviro.sled.tcp.link;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quaviro.sdk.message.R;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.tcp.Client;
import com.quaviro.sled.tcp.link.receive.BaseHandler;
import com.quaviro.sled.tcp.link.receive.HeartbeatReceiptHandler;
import com.quaviro.sled.tcp.link.receive.LogoutSuccessHandler;
import com.quaviro.sled.tcp.link.receive.MessageReceiptHandler;
import com.quaviro.sled.tcp.link.receive.ReceiveMsgHandler;
import com.quaviro.sled.tcp.link.receive.ReceiveOffLineMsgEndHandler;
import com.quaviro.sled.tcp.link.receive.ReceiveOffLineMsgSectionHandler;
import com.quaviro.sled.tcp.link.receive.TokenInvalidHandler;
import com.quaviro.sled.tcp.link.send.HeartbeatSendPackage;
import com.quaviro.sled.tcp.link.send.LogoutSendPackage;
import com.quaviro.sled.tcp.link.send.MessageSendPackage;
import com.quaviro.sled.tcp.link.send.OffLineMsgGoOnSendPackage;
import com.quaviro.sled.tcp.link.send.SocketVerifySendPackage;
import com.quaviro.sled.tcp.receive.ReceivePackage;
import com.quaviro.sled.tcp.send.SendPackage;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class MessageClient extends Client<SendPackage> {
    public final static byte CMD_RQ_JOIN = 0x01;
    public final static byte CMD_RQ_ECHO = 0x02;
    public final static byte CMD_RQ_NTY  = 0x03;
    public final static byte CMD_RQ_LMT  = 0x04;
    public final static byte CMD_RQ_RDRECT = 0x05;
    public final static byte CMD_HEART_BEAT = 0x06;
    public final static byte CMD_RQ_LOGOUT = 0x07;

    public final static byte    CMD_RP_LOGOUT_SUCCESS = 0x08;   // 退出成功通知
    public final static byte    CMD_RP_JOIN = 0x0b;
    public final static byte    CMD_RP_ECHO = 0x0c;
    public final static byte    CMD_RP_NTY  = 0x0d;
    public final static byte    CMD_READED = 0x0e;            //消息被阅读
    public final static byte    CMD_READED_RP = 0x13;         //消息被阅读回执
    public final static byte    CMD_HEART_BEAT_REP = 0x10;
    public final static byte    CMD_CLEAN_SERVER_MSG = 0x14;  //清除服务端缓存消息
    public final static byte    CMD_SINGLE_DEVICE = (byte)0xc9;  //单独登录通知（单端登录）

    public final static byte    CMD_OFF_LINE_MSG_END = 0x61;  //离线消息结束指令

    public final static byte    CMD_OFF_LINE_MSG_SECTION = 0x65;  //离线消息还有末发完消息段
    public final static byte    CMD_OFF_LINE_MSG_GOON = 0x66;     //发送离线消息继续通知
    public final static byte    CMD_SERVER_OK = (byte)(0xc8);//服务已开启

    public final static byte    CMD_RP_TOKEN_INVALID = 0x63;  //token失效
    public final static byte    CMD_RP_SYS_TIME = 0x62;  //服务器系统时间
    public final static byte    CMD_RP_LOCATION = 0x15;  //获取定位位置

    
    public final static int CMD_RP_NTY_TYPE_UNREGIST    = 0x00; // 接收未注册
    public final static int CMD_RP_NTY_TYPE_SUCCESS     = 0x01; // 接收成功
    public final static int CMD_RP_NTY_TYPE_MSGRPT_SUCCESS = 0x02; // 接收成功，消息后台成功处理
    public final static int CMD_RP_NTY_TYPE_MSGRPT_CANCEL  = 0x03; // 接受成功，消息后台取消处理
    
    public final static byte    OPT_EMPTY = 0x00;
    
    /**
     * Maps a received command byte to the handler class that receivePackage creates by reflection.
     * Each class needs a public constructor taking (MessageClient, ReceivePackage); otherwise
     * getConstructor throws, and the package is only printed as a stack trace.
     */
    protected Map<Byte, Class<?>> handlerClassMap = new HashMap<>();
    
    protected String curUserId;//tcp连接账号

    protected SendPackage socketVerifyPackage;

    protected boolean isRunning = true;

    /**
     * Because initHandlerMap runs inside this constructor, a subclass override runs before that
     * subclass's own field initializers have run.
     */
    public MessageClient(){
        initHandlerMap();
    }

    /**
     * Registers the built-in handlers. A command code missing here, such as CMD_SERVER_OK or
     * CMD_RP_SYS_TIME, finds no handler in receivePackage unless a subclass adds it.
     */
    protected void initHandlerMap(){
        handlerClassMap.put(CMD_HEART_BEAT_REP, HeartbeatReceiptHandler.class);
        handlerClassMap.put(CMD_OFF_LINE_MSG_END, ReceiveOffLineMsgEndHandler.class);
        handlerClassMap.put(CMD_RP_TOKEN_INVALID, TokenInvalidHandler.class);
        handlerClassMap.put(CMD_RQ_NTY, ReceiveMsgHandler.class);
        handlerClassMap.put(CMD_RP_NTY, MessageReceiptHandler.class);
        handlerClassMap.put(CMD_OFF_LINE_MSG_SECTION, ReceiveOffLineMsgSectionHandler.class);
        handlerClassMap.put(CMD_RP_LOGOUT_SUCCESS, LogoutSuccessHandler.class);
    }

    @Override
    protected void doConnectCore() throws Exception {
        super.doConnectCore();
        isOffLine = true;
        lastOffLineReceiveMsg = null;
        socketVerify();
        SendPackage pkg = getHeartbeatPackage();
        pkg.reset();
        sendHeartbeat();
    }

    /**
     * Returns at once and runs the inherited stop on a new thread after a 3000 ms sleep, so the
     * link keeps working for about three more seconds. If the sleep throws, the trace is printed
     * and the inherited stop never runs.
     */
    @Override
    public void stopRun() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    MessageClient.super.stopRun();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }.start();
    }
    /**
     * One heartbeat instance is created lazily and reused for the client's life; outStreamWrite
     * recognises it by identity.
     */
    protected SendPackage heartbeatPackage ;
    public SendPackage getHeartbeatPackage(){
        // The interval is read only when the package is first built, so a later change to
        // sendHeartbeatInterval does not reach an existing package.
        if(heartbeatPackage == null) heartbeatPackage = new HeartbeatSendPackage(sendHeartbeatInterval);
        return heartbeatPackage;
    }
    /**
     * Default heartbeat interval in milliseconds: 30 * 1000 = 30000.
     */
    protected long sendHeartbeatInterval = 30 * 1000;
    public void sendHeartbeat(){
        SendPackage pkg = getHeartbeatPackage();
        sendPackage(pkg);
    }

    /**
     * Searches the queue in order and returns the first message package whose model has an equal
     * msgId, or null when none matches. Queued packages of other types, and message packages with
     * no model, are skipped.
     */
    public MessageSendPackage findPackageByMsgId(String msgId){
        MessageSendPackage result = null;
        synchronized (pkgList) {
            for (SendPackage tmpPkg : pkgList) {
                if(!(tmpPkg instanceof MessageSendPackage)) continue;
                MessageSendPackage msgPkg = (MessageSendPackage)tmpPkg;
                if(msgPkg.getMsgModel() != null && msgPkg.getMsgModel().getMsgId().equals(msgId)){
                    result = msgPkg;
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Keeps at most one verification package in the queue: older ones are removed and the new one
     * goes to index 0 so it is sent first. If building the package throws, the exception leaves
     * before the queue is touched.
     */
    public void socketVerify() throws Exception {
        SendPackage pkg = generateSocketVerifySendPackage();
        synchronized (pkgList) {
            Iterator<SendPackage> iterator = pkgList.iterator();
            while (iterator.hasNext()){
                SendPackage t = iterator.next();
                if(t instanceof SocketVerifySendPackage){
                    iterator.remove();
                }
            }
            pkgList.add(0, pkg);
        }
    }
    /**
     * Package-private, so a concrete subclass must live in this package to implement it.
     */
    abstract SendPackage generateSocketVerifySendPackage() throws Exception;

    /**
     * Wraps the callbacks around the package's own success and fail steps. Either callback may be
     * null.
     */
    public void logout(final Method.Action cbSuccess, final Method.Action cbFail){
        SendPackage pkg = new LogoutSendPackage(){
            @Override
            protected void success() {
                super.success();
                if(cbSuccess != null) cbSuccess.invoke();
            }

            @Override
            protected void fail() {
                super.fail();
                if(cbFail != null) cbFail.invoke();
            }
        };
        sendPackage(pkg);
    }
    /**
     * Copies every queued logout package into a separate list, then calls sendSuccess on each
     * after the loop and outside the lock. Every pending logout is completed, not only the first.
     */
    public void onLogoutSuccess(){
        List<LogoutSendPackage> tmpList = new ArrayList<>();
        synchronized (pkgList){
            for (SendPackage tmpPkg: pkgList){
                if(tmpPkg instanceof LogoutSendPackage){
                    LogoutSendPackage logoutSendPackage = (LogoutSendPackage)tmpPkg;
                    tmpList.add(logoutSendPackage);
                }
            }
        }
        for (LogoutSendPackage logoutSendPackage: tmpList){
            sendSuccess(logoutSendPackage);
        }
    }
    /**
     * Removes every queued verification package. After this, only the next socketVerify (run on
     * each connect) queues one again.
     */
    public void serverOk(){
        synchronized (pkgList) {
            Iterator<SendPackage> iterator = pkgList.iterator();
            while (iterator.hasNext()){
                SendPackage t = iterator.next();
                if(t instanceof SocketVerifySendPackage){
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void sendFail(SendPackage pkg) {
		super.sendFail(pkg);
        if(pkg instanceof MessageSendPackage){
            MessageSendPackage msgPkg = (MessageSendPackage)pkg;
            sendedResult(msgPkg.getMsgModel(), BaseMessageModel.MSG_SEND_STATUS_FAIL);
        }
	}
    abstract public void sendedResult(BaseMessageModel msgModel, int status);

    public void sendMessage(BaseMessageModel msg){
        sendMessage(msg, null, null);
    }
    /**
     * On success, calls the callback and then shows the receipt text as a toast when the server
     * receipt is not successful and has content. If building the package throws, the exception is
     * printed and neither callback is ever called.
     */
    public void sendMessage(BaseMessageModel msg, final Method.Action cbSuccess, final Method.Action cbFail){
        try {
            SendPackage pkg = new MessageSendPackage(msg){
                @Override
                protected void success() {
                    super.success();
                    if(cbSuccess != null) cbSuccess.invoke();
                    if(receiptModel != null && !receiptModel.success && !TextUtils.isEmpty(receiptModel.content))
                        BaseApplication.Instance.postToast(receiptModel.content, 0);
                }

                @Override
                protected void fail() {
                    super.fail();
                    if(cbFail != null) cbFail.invoke();
                }
            };
            sendPackage(pkg);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    abstract public BaseMessageModel generateUnregistMsg(BaseMessageModel msg);
    
    abstract public BaseMessageModel parseJsonToMessage(String jsonString) throws Exception;
    abstract public BaseMessageModel cloneMsgModel(BaseMessageModel msg);
    abstract public void offLine(BaseMessageModel srcMsg) ;
    abstract public BaseMessageModel createMsgModel(String talkCompany, String talkId, String talkName, int talkType, int msgType, String content);
    /**
     * First removes any queued send of the original message by msgId. It then sends a hidden
     * cancel message with a new UUID whose content is the original msgId. On success the result
     * depends on the receipt: a successful receipt calls cbSuccess, otherwise cbFail gets the
     * receipt text, or a localized default when there is no receipt. A send failure always gives
     * cbFail that default text.
     */
    public void revokeMessage(final BaseMessageModel msg, final Method.Action cbSuccess, final Method.Action1<String> cbFail){
        try {
            synchronized (pkgList) {
                Iterator<SendPackage> iterator = pkgList.iterator();
                while (iterator.hasNext()){
                    SendPackage t = iterator.next();
                    if(t instanceof MessageSendPackage){
                        MessageSendPackage pkg = (MessageSendPackage) t;
                        if(pkg.getMsgModel().getMsgId().equals(msg.getMsgId())){
                            iterator.remove();
                        }
                    }
                }
            }
            BaseMessageModel cancelMsg = cloneMsgModel(msg);
            cancelMsg.setMsgId(UUID.randomUUID().toString());
            cancelMsg.setMsgType(BaseMessageModel.MSG_TYPE_CANCEL);
            cancelMsg.setIsVisible(false);
            cancelMsg.setContent(msg.getMsgId());
            SendPackage pkg = new MessageSendPackage(cancelMsg){
                @Override
                protected void success() {
                    super.success();
                    // A worker thread is started only when at least one callback exists, and the
                    // callbacks run on that thread.
                    if(cbSuccess != null || cbFail != null )
                    new Thread(){
                        @Override
                        public void run() {
                            if(receiptModel != null && receiptModel.success){
                                if(cbSuccess != null) cbSuccess.invoke();
                            }else {
                                String errorMsg;
                                if(receiptModel == null) errorMsg = UITools.getLocaleTextResource(R.string.unknown_error_msg_receipt_empty);
                                else  errorMsg = receiptModel.content;
                                if(cbFail != null) cbFail.invoke(errorMsg);
                            }
                        }
                    }.start();
                }

                @Override
                protected void fail() {
                    super.fail();
                    if(cbFail != null) cbFail.invoke(UITools.getLocaleTextResource(R.string.unknown_error_msg_receipt_empty));
                }
            };
            sendPackage(pkg);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    abstract public void setPcOnline(boolean isPcOnline);

    abstract public void updateToken() throws Exception;

    @Override
    protected void outStreamWrite(SendPackage sendPackage)
            throws Exception {
        // Compares by identity with the shared heartbeat package, which gets a 15000 ms retry
        // interval each time it is written. All other packages keep their own interval.
        if(sendPackage == getHeartbeatPackage()) sendPackage.setTryInterval(15000);
        super.outStreamWrite(sendPackage);
    }

    @Override
    protected void receivePackage(ReceivePackage pkg) {
        super.receivePackage(pkg);
        try {
            Class<?> handlerClass = handlerClassMap.get(pkg.getCommandCode());
            if(handlerClass == null)
                throw new Exception("receive handler can not find! cmd code is " + pkg.getCommandCode());
            Constructor<?> constructor = handlerClass.getConstructor(MessageClient.class, ReceivePackage.class);
            BaseHandler handler = (BaseHandler)constructor.newInstance(this, pkg);
            handler.handle();
            synchronized (pkgList) {
                Iterator<SendPackage> iterator = pkgList.iterator();
                while (iterator.hasNext()){
                    SendPackage t = iterator.next();
                    if(t.getState() == SendPackage.State.Sending && (t instanceof MessageSendPackage || t instanceof SocketVerifySendPackage)){
                        t.reset();
                    }
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Set to true on every connect and false by receiveOffLineMsgEnd. While it is true, each
     * received message replaces lastOffLineReceiveMsg.
     */
    protected boolean isOffLine = false;
    protected BaseMessageModel lastOffLineReceiveMsg = null;
    public void receiveMessage(BaseMessageModel msg) throws Exception{
        if(isOffLine) lastOffLineReceiveMsg = msg;
    }
    /**
     * Asks the server to continue the offline batch from the send time of the last recorded
     * message. If no message was recorded since connect, nothing is sent.
     */
    public void receiveOffLineMsgSection() throws Exception {
        if(lastOffLineReceiveMsg != null){
            sendPackage(new OffLineMsgGoOnSendPackage(lastOffLineReceiveMsg.getSendTime()));
        }
    }
    public void receiveOffLineMsgEnd(){
        isOffLine = false;
        lastOffLineReceiveMsg = null;
    }
    public boolean isOffLine() {
        return isOffLine;
    }

    /**
     * Stores one flag per user under the key "isFirstLogin_" + userId in private preferences (mode
     * 0); commit writes it synchronously.
     */
    public static void setFirstLogin(String userId, boolean isFirstLogin){
        SharedPreferences sharedPreferences = BaseApplication.Instance.getSharedPreferences(
                "MessageClient", 0);
        sharedPreferences.edit().putBoolean("isFirstLogin_" + userId, isFirstLogin).commit();
    }

    /**
     * Returns true for a user that has no stored flag yet.
     */
    public static boolean isFirstLogin(String userId){
        SharedPreferences sharedPreferences = BaseApplication.Instance.getSharedPreferences(
                "MessageClient", 0);
        return sharedPreferences.getBoolean("isFirstLogin_" + userId, true);
    }

    /**
     * Offset in ms between the server clock and the local clock. Example: with an offset of 2000
     * and a local time of 1000000, getCurrentServerTime gives 1002000.
     */
    protected long serverTimeDistance = 0;
    public void setServerTimeDistance(long val){
        serverTimeDistance = val;
    }
    public long getCurrentServerTime(){
        return System.currentTimeMillis() + serverTimeDistance;
    }
}
