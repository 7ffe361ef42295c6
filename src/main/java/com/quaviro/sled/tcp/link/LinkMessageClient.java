/*
 * Extends the base message client with TCP link behaviour that depends on the login session. The
 * verify package is built from the stored access token, the push settings and a per-user
 * first-login flag. The link is stopped whenever the user logs out or a different user id appears.
 * Client states are mapped to a broadcast connection state. Received messages are posted on the
 * event bus and flagged as offline while the offline batch arrives. Outgoing messages may be
 * prepared on a worker thread and encrypted first, and read instructs stay queued in the shared
 * pkgList until their receipt removes them.
 */
package com.quaviro.sled.tcp.link;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.LogNetworkInfo;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.eventbus.BGEventBus;
import com.quaviro.sled.eventbus.event.message.MessageSendResultEvent;
import com.quaviro.sled.eventbus.event.message.ReceiveNewMessageEvent;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.httpclient.SwitchServerInterceptor;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.MessageReadedInstructModel;
import com.quaviro.sled.model.message.MessageContent;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.rx.EmptyNextAction;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.tcp.Client;
import com.quaviro.sled.tcp.link.encrypt.IMessageEncryptor;
import com.quaviro.sled.tcp.link.encrypt.islab.MessageEncryptorIslab;
import com.quaviro.sled.tcp.link.receive.MessageReadedHandler;
import com.quaviro.sled.tcp.link.receive.MessageReadedReceiptHandler;
import com.quaviro.sled.tcp.link.receive.ServerOkHandler;
import com.quaviro.sled.tcp.link.receive.SingleDeviceHandler;
import com.quaviro.sled.tcp.link.send.LogoutSendPackage;
import com.quaviro.sled.tcp.link.send.MessageReadedSendPackage;
import com.quaviro.sled.tcp.link.send.MessageSendPackage;
import com.quaviro.sled.tcp.link.send.SocketVerifySendPackage;
import com.quaviro.sled.tcp.receive.ReceivePackage;
import com.quaviro.sled.tcp.send.SendPackage;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.ParcelableUtil;
import com.quaviro.sled.util.RandomGUID;
import com.quaviro.sled.util.ServerConfigManager;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UserSettingUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.Iterator;
import java.util.List;

import me.zalnelix.okhttp3.RetryRequestInterceptor;

public class LinkMessageClient
        extends MessageClient
        implements ILinkMessageClient<SendPackage> {

    /**
     * Fetched once when the object is created, then used by doOnce, doConnect and receivePackage
     * to check whether the user is logged in.
     */
    protected IAuthApi authApi = ModuleApiManager.getAuthApi();
    /**
     * Recomputed on every verify in generateSocketVerifySendPackage. receiveMessage reads it
     * together with isOffLineReceiving to turn offline messages into history records.
     */
    protected boolean isFirstLogin;
    /**
     * Set to true only after doConnectCore's base call returns without throwing, and set back to
     * false in receiveOffLineMsgEnd. Every message received in that window is marked as offline.
     */
    protected boolean isOffLineReceiving = false;
    /**
     * Written only through changeConnectionState, so each change is also broadcast. It moves to
     * ServerOk only in serverOk, not when the client state becomes Connected.
     */
    protected ConnectionState connectionState = ConnectionState.UnConnect;
    /**
     * Stays null unless createMessageEncryptor selects an implementation. When it is null,
     * doConnectCore skips init and sendDMessage sends content without encrypting it.
     */
    protected IMessageEncryptor messageEncryptor;

    /**
     * The encryptor must exist before any package is queued. Pending read instructs are loaded
     * from storage and queued again. Any exception is printed and swallowed, so construction still
     * succeeds when this replay fails.
     */
    public LinkMessageClient() {
        messageEncryptor = createMessageEncryptor();
        try {
            ModuleApiManager.getMsgCenterApi().sendDeleteAfterReadMessageReadedInstructFromDb();
            List<MessageReadedInstructModel> messageReadedInstructModelList = MessageReadedInstructModel.listForSend();
            for (MessageReadedInstructModel messageReadedInstructModel :
                    messageReadedInstructModelList) {
                sendMessageReadedInstruct(messageReadedInstructModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The four handlers are added after the base map has been filled, keyed by the package type
     * byte. If put replaces existing entries, these take over any base handler registered under
     * the same byte.
     */
    @Override
    protected void initHandlerMap() {
        super.initHandlerMap();
        handlerClassMap.put((byte)-55, SingleDeviceHandler.class);
        handlerClassMap.put((byte)-56, ServerOkHandler.class);
        handlerClassMap.put((byte)14, MessageReadedHandler.class);
        handlerClassMap.put((byte)19, MessageReadedReceiptHandler.class);
    }

    /**
     * If the stored token is empty it is refreshed first. updateToken throws on failure, which
     * aborts building the verify package. The device token, OS and OS version stay null unless a
     * push manager exists and reports push notifications enabled. isFirstLogin is reset and then
     * set from the per-user preferences file "LoginFlag_<userId>". For example, a stored loginFlag
     * of "firstActive" or "xfirstLoginx" makes it true.
     */
    @Override
    SendPackage generateSocketVerifySendPackage() throws Exception {
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(BaseApplication.Instance);
        if(sharedPrefManager.isEmptyAccessToken()) {
            updateToken();
        }
        DUserModel currUserModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        String accessToken = sharedPrefManager.getAccessToken().token;
        LogPrint.debug("TCP", "user:" + currUserModel.getName());
        String deviceToken = null;
        String deviceOs = null;
        String deviceOsVersion = null;
        if(CMBaseApplication.pushManager != null
                && CMBaseApplication.pushManager.isPushNotification()) {
            deviceToken = SharedPrefManager.getInstance(CMBaseApplication.Instance).getPushId();
            deviceOs = CMBaseApplication.pushManager.getDeviceOs();
            deviceOsVersion = CMBaseApplication.pushManager.getDeviceOsVersion();
        }
        isFirstLogin = false;
        //登录的时候去检查一下，是否是第一次登录
        SharedPreferences sp = CMBaseApplication.Instance.getSharedPreferences("LoginFlag_" + ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), Activity.MODE_PRIVATE);
        if(sp.contains("loginFlag")) {
            String loginFlag = sp.getString("loginFlag", null);
            if(loginFlag.contains("firstLogin")
                    || loginFlag.contains("firstActive")) {
                isFirstLogin = true;
            }
        }
        return new SocketVerifySendPackage(currUserModel.getUserId(), accessToken, deviceToken, deviceOs, deviceOsVersion, SharedPrefManager.getInstance(BaseApplication.Instance).getIsApnsForceLogin(), isFirstLogin);
    }

    /**
     * Before each base loop step: if the user is logged out, a logout package is written when
     * connected and the client moves to Stop. curUserId is recorded on the first pass, and a later
     * change of user id also triggers logout and Stop. Errors here are printed so that
     * super.doOnce always runs. Afterwards, an empty pkgList under its lock sets the state to
     * UnConnect.
     */
    @Override
    protected void doOnce() throws Exception {
        try {
            if(!authApi.isLogin()) {
                if(getClientState() == Client.State.Connected) {
                    SendPackage pkg = new LogoutSendPackage();
                    outStreamWrite(pkg);
                }
                changeState(Client.State.Stop);
            }
            if(TextUtils.isEmpty(curUserId)) {
                curUserId = authApi.getLoginInfo().getUserId();
            } else {
                String userId = authApi.getLoginInfo().getUserId();
                if(!curUserId.equals(userId)) {
                    if(getClientState() == Client.State.Connected) {
                        SendPackage pkg = new LogoutSendPackage();
                        outStreamWrite(pkg);
                    }
                    changeState(Client.State.Stop);
                    curUserId = userId;
                }
            }
        } catch(Throwable e) {
            e.printStackTrace();
        }
        super.doOnce();
        synchronized (pkgList) {
            if(pkgList.size() == 0) {
                changeState(Client.State.UnConnect);
            }
        }
    }

    /**
     * Connection attempts are skipped entirely while no user is logged in.
     */
    @Override
    protected void doConnect() throws Exception {
        if(!authApi.isLogin()) {
            return;
        }
        super.doConnect();
    }

    protected String currentServerUri;

    /**
     * The URI is read from the server config only while currentServerUri is empty. After that the
     * cached value is kept, and only onError replaces it.
     */
    @Override
    protected String getServerUri() {
        if(TextUtils.isEmpty(currentServerUri))
            currentServerUri = ServerConfigManager.getServerConfigModel().getEmbTcpUri();
        return currentServerUri;
    }

    /**
     * UnConnect and Stop both map to the UnConnect connection state. Connected leaves the
     * connection state unchanged and instead calls RetryRequestInterceptor's retryTrigger.
     */
    @Override
    protected void changeState(Client.State state) {
        super.changeState(state);
        if(state == Client.State.UnConnect || state == Client.State.Stop) {
            changeConnectionState(ConnectionState.UnConnect);
        } else if(state == Client.State.Connecting) {
            changeConnectionState(ConnectionState.Connecting);
        } else if(state == Client.State.Connected) {
            RetryRequestInterceptor.getInstance().retryTrigger();
        }
    }

    /**
     * The model is cast to MessageModel, so any other BaseMessageModel subtype fails here with a
     * ClassCastException.
     */
    @Override
    public void sendedResult(BaseMessageModel msg, int sendState) {
        msg.setSendStatus(sendState);
        MessageSendResultEvent messageSendResultEvent = new MessageSendResultEvent();
        messageSendResultEvent.setMsg((MessageModel) msg);
        BGEventBus.getInstance().getEventBus().post(messageSendResultEvent);
    }

    /**
     * The base handling runs first. During the offline batch after a first login, the message is
     * round-tripped through DMessageModel with initHistory before it is posted. The offline flag
     * is copied from isOffLineReceiving at receive time.
     */
    @Override
    public void receiveMessage(BaseMessageModel tmpMsg) throws Exception {
        MessageModel msg = (MessageModel) tmpMsg;
        super.receiveMessage(msg);
        if(isFirstLogin && isOffLineReceiving && msg instanceof MessageModel) {
            DMessageModel dmsg = msg.toDModel();
            dmsg.initHistory();
            msg = dmsg.toAAModel();
        }
        msg.setOffLineMsg(isOffLineReceiving);
        ReceiveNewMessageEvent receiveNewMessageEvent = new ReceiveNewMessageEvent();
        receiveNewMessageEvent.setMsg(msg);
        BGEventBus.getInstance().getEventBus().post(receiveNewMessageEvent);
    }

    /**
     * Throws instead of dispatching when the user has logged out, so packages that arrive after
     * logout are never handled.
     */
    @Override
    protected void receivePackage(ReceivePackage pkg) {
        if(!authApi.isLogin()) {
            throw new RuntimeException("logout out!");
        }
        super.receivePackage(pkg);
    }

    @Override
    public BaseMessageModel createMsgModel(String talkCompany, String talkId, String talkName, int talkType, int msgType, String content) {
        return createMsgModelStatic(talkCompany, talkId, talkName, talkType, msgType, content);
    }

    @Override
    public BaseMessageModel cloneMsgModel(BaseMessageModel sourceModel) {
        return cloneMsgModelStatic(sourceModel);
    }

    /**
     * Makes a copy by marshalling through Parcelable and unmarshalling with MessageModel.CREATOR,
     * so the copy is always a MessageModel whatever the source's subtype.
     */
    public static BaseMessageModel cloneMsgModelStatic(BaseMessageModel sourceModel) {
        byte[] bs = ParcelableUtil.marshall(sourceModel);
        return ParcelableUtil.unmarshall(bs, MessageModel.CREATOR);
    }

    /**
     * Builds a local control message saying the target user is unregistered. Its sendTime is the
     * source's plus one, so it orders just after it: a source sent at 1000 gives 1001. It is
     * marked sent successfully, read, read on screen, not received and sent by the current user,
     * and the peer fields are copied from the source.
     */
    @Override
    public BaseMessageModel generateUnregistMsg(BaseMessageModel srcMsg) {
        String content = UITools.getLocaleTextResource(R.string._str_target_user_unregist);
        MessageModel msgCtr = new MessageModel();
        RandomGUID randomGUID = new RandomGUID();
        msgCtr.setMsgId(randomGUID.valueAfterMD5);
        msgCtr.setSendTime(srcMsg.getSendTime() + 1);
        msgCtr.setCreatedTime(System.currentTimeMillis());
        msgCtr.setIsReceived(BaseMessageModel.FALSE);
        msgCtr.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SUCCESS);
        msgCtr.setIsRead(BaseMessageModel.TRUE);
        msgCtr.setFromId(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId());
        msgCtr.setFromName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
        msgCtr.setFromType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
        msgCtr.setFromCompany(SharedPrefManager.getInstance(CMBaseApplication.Instance).getECode());
        msgCtr.setToId(srcMsg.getToId());
        msgCtr.setToName(srcMsg.getToName());
        msgCtr.setToCompany(srcMsg.getToCompany());
        msgCtr.setToType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
        msgCtr.setTalkWithId(srcMsg.getTalkWithId());
        msgCtr.setTalkWithName(srcMsg.getTalkWithName());
        msgCtr.setTalkWithType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
        msgCtr.setTalkWithCompany(srcMsg.getTalkWithCompany());
        msgCtr.setContent(content);
        msgCtr.setKeyword(content);
        msgCtr.setMsgType(BaseMessageModel.MSG_TYPE_CTRL);
        msgCtr.setIsReadOnScreen(BaseMessageModel.IS_READ_ON_SCREEN_READED);
        return msgCtr;
    }

    /**
     * Invisible messages produce no broadcast. The broadcast carries the message id and the
     * talk-with type and id.
     */
    @Override
    public void offLine(BaseMessageModel srcMsg) {
        if(!srcMsg.getIsVisible()) return;
        Intent intent = new Intent(CommonStatic.ACTION_CHAT_TARGET_OFF_LINE);
        intent.putExtra("msgId",srcMsg.getMsgId());
        intent.putExtra("talkWithType",srcMsg.getTalkWithType());
        intent.putExtra("talkWithId",srcMsg.getTalkWithId());
        BaseApplication.Instance.sendLocalBroadcast(intent);
    }

    /**
     * The encryptor is initialised before the base connect. Offline receiving starts only if the
     * connect did not throw.
     */
    @Override
    protected void doConnectCore() throws Exception {
        if(messageEncryptor != null)
            messageEncryptor.init();
        super.doConnectCore();
        isOffLineReceiving = true;
    }

    /**
     * Also clears the forced-login flag that generateSocketVerifySendPackage puts into the verify
     * package.
     */
    @Override
    public void receiveOffLineMsgEnd() {
        super.receiveOffLineMsgEnd();
        isOffLineReceiving = false;
        SharedPrefManager.getInstance(BaseApplication.Instance).setIsApnsForceLogin(false);
    }

    /**
     * Turns a false result from the HTTP token refresh into an exception, so callers abort rather
     * than continue with a stale token.
     */
    @Override
    public void updateToken() throws Exception {
        if(!HttpRequestClient.updateToken()) {
            throw new Exception("message client:update token fail!");
        }
    }

    @Override
    public BaseMessageModel parseJsonToMessage(String jsonString) throws Exception {
        return MessageModel.parseJsonToMessage(MessageModel.class, jsonString);
    }

    /**
     * The setting is stored before the broadcast, so receivers read the new value.
     */
    @Override
    public void setPcOnline(boolean isPcOnline) {
        UserSettingUtil.setPcOnline(isPcOnline);
        BaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_PC_ONLINE_CHANGED));
    }

    @Override
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public IMessageEncryptor getMessageEncryptor() {
        return messageEncryptor;
    }

    /**
     * Broadcasts on every call, even when the state is unchanged. The intent carries no state;
     * receivers call getConnectionState.
     */
    public void changeConnectionState(ConnectionState state) {
        connectionState = state;
        Intent intent = new Intent(CommonStatic.ACTION_APNS_CONNECT_CHANGED);
        BaseApplication.Instance.sendLocalBroadcast(intent);
    }

    /**
     * Reports ServerOk only after the base serverOk has run.
     */
    @Override
    public void serverOk() {
        super.serverOk();
        changeConnectionState(ConnectionState.ServerOk);
    }

    /**
     * Creates an outgoing message in sending status, with both send and created time set to now.
     * The to and talk-with fields mirror each other, while the from type is always private.
     * Visibility is initialised last, after every other field has been set.
     */
    public static MessageModel createMsgModelStatic(String talkCompany, String talkId, String talkName, int talkType, int msgType) {
        DUserModel self = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        MessageModel msg = new MessageModel();
        RandomGUID randomGUID = new RandomGUID();
        msg.setMsgId(randomGUID.valueAfterMD5);
        msg.setSendTime(System.currentTimeMillis());
        msg.setCreatedTime(System.currentTimeMillis());
        msg.setIsReceived(BaseMessageModel.FALSE);
        msg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SENDING);
        msg.setIsRead(BaseMessageModel.TRUE);
        msg.setFromCompany(self.getECode());
        msg.setFromId(self.getUserId());
        msg.setFromName(self.getName());
        msg.setFromType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
        msg.setToCompany(talkCompany);
        msg.setToId(talkId);
        msg.setToName(talkName);
        msg.setToType(talkType);
        msg.setTalkWithCompany(talkCompany);
        msg.setTalkWithId(talkId);
        msg.setTalkWithName(talkName);
        msg.setTalkWithType(talkType);
        msg.setMsgType(msgType);
        msg.setCountUnread(true);
        msg.initVisible();
        return msg;
    }

    /**
     * Content is set before the keyword is generated, so generateKeyword receives the message with
     * its content filled in.
     */
    public static MessageModel createMsgModelStatic(String talkCompany, String talkId, String talkName, int talkType, int msgType, String content) {
        MessageModel msg = createMsgModelStatic(talkCompany, talkId, talkName, talkType, msgType);
        msg.setContent(content);
        msg.setKeyword(BaseMessageModel.generateKeyword(msg, ModuleApiManager.getAuthApi().getLoginInfo().getUserId()));
        return msg;
    }

    /**
     * The error is logged only when the network-error compile flag is on. A switchable throwable
     * moves currentServerUri to the alternative returned by the interceptor, and an empty result
     * keeps the old URI. Failures while switching are printed, so super.onError always runs.
     */
    @Override
    protected void onError(Throwable e) {
        if(ATCompileUtil.LOG_NETWORK_ERROR) {
            LogNetworkInfo.log(e, currentServerUri);
        }
        try {
            if (SwitchServerInterceptor.isTrySwitchThrowable(e)) {
                String otherUri = SwitchServerInterceptor.trySwitchServer(currentServerUri);
                if (!TextUtils.isEmpty(otherUri))
                    currentServerUri = otherUri;
            }
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
        super.onError(e);
    }

    /**
     * Integer.MAX_VALUE tries keep the package queued until receiveMessageReadedInstructReceipt
     * removes it. On success, when the receiver is non-empty and not the current user, each
     * comma-separated id is looked up and marked read on screen. For example, "a,b" gives two
     * lookups, and ids not found are skipped.
     */
    @Override
    public void sendMessageReadedInstruct(final MessageReadedInstructModel messageReadedInstructModel) {
        try {
            MessageReadedSendPackage sendPackage = new MessageReadedSendPackage(messageReadedInstructModel) {
                @Override
                protected void success() {
                    super.success();

                    // 仅当接收方不是当前用户时，将对应消息标记为已读
                    if(!TextUtils.isEmpty(messageReadedInstructModel.getMsgSendToId()) &&
                            !messageReadedInstructModel.getMsgSendToId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())){
                        if(TextUtils.isEmpty(messageReadedInstructModel.getReadMsgIds())){
                            return;
                        }
                        String[] msgIds = messageReadedInstructModel.getReadMsgIds().split(",");
                        for (String msgId : msgIds) {
                            DMessageModel msg = DMessageModel.getById(msgId);
                            if(msg != null) {
                                msg.setReadOnScreen(1);
                                msg.update();
                            }
                        }
                    }
                }
            };
            sendPackage.setMaxTryCount(Integer.MAX_VALUE);
            sendPackage(sendPackage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored instruct is marked as sent, then the first queued read package with the same
     * message id is removed under the pkgList lock. The loop breaks there, so any later duplicates
     * stay queued.
     */
    public void receiveMessageReadedInstructReceipt(String msgId) {
        MessageReadedInstructModel.sended(msgId);
        synchronized (pkgList) {
            for (Iterator<SendPackage> iterator = pkgList.iterator(); iterator.hasNext();) {
                SendPackage tmpPkg = iterator.next();
                if(!(tmpPkg instanceof MessageReadedSendPackage)) {
                    continue;
                }
                MessageReadedSendPackage readedSendPackage = (MessageReadedSendPackage)tmpPkg;
                MessageReadedInstructModel readedInstructModel = readedSendPackage.getMessageReadedInstructModel();
                if(readedInstructModel.getMsgId().equals(msgId)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Content that is already prepared is sent on the caller's thread. Otherwise a new thread runs
     * doPrepare first. Encryption happens just before the base sendMessage. Any failure posts a
     * FAIL send result and calls cbFail if it is given, and cbSuccess is passed only to the base
     * send.
     */
    @Override
    public void sendDMessage(final DMessageModel msg, final Method.Action cbSuccess, final Method.Action cbFail) {
        final MessageContent messageContent = msg.getMessageContent();
        final Method.Action1<DMessageModel> sendAction = new Method.Action1<DMessageModel>() {
            @Override
            public void invoke(DMessageModel msg) {
                try {
                    if(messageEncryptor != null) {
                        MessageContent messageContent = msg.getMessageContent();
                        msg.setEncryptedContent(messageContent.encrypt());
                    }
                    LinkMessageClient.super.sendMessage(msg.toAAModel(), cbSuccess, cbFail);
                } catch (Throwable e) {
                    e.printStackTrace();
                    sendedResult(msg.toAAModel(), BaseMessageModel.MSG_SEND_STATUS_FAIL);
                    if(cbFail != null) cbFail.invoke();
                }
            }
        };
        if(messageContent.isPrepareSend()) {
            sendAction.invoke(msg);
        } else {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        messageContent.doPrepare();
                        sendAction.invoke(msg);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        sendedResult(msg.toAAModel(), BaseMessageModel.MSG_SEND_STATUS_FAIL);
                        if(cbFail != null) cbFail.invoke();
                    }
                }
            }.start();
        }
    }

    /**
     * Removes every queued MessageSendPackage with the given id, since the loop does not stop at
     * the first match. On the main thread the removal runs on the computation scheduler, so the UI
     * never waits for the pkgList lock. On other threads it runs inline, and errors are printed.
     */
    @Override
    public void cancelMessage(final String msgId) {
        try {
            final Method.ActionE action =  new Method.ActionE() {
                @Override
                public void invoke() throws Exception {
                    synchronized (pkgList) {
                        for (Iterator<SendPackage> iterator = pkgList.iterator(); iterator.hasNext(); ) {
                            SendPackage sendPackage = iterator.next();
                            if (!(sendPackage instanceof MessageSendPackage)) {
                                continue;
                            }
                            MessageSendPackage messageSendPackage = (MessageSendPackage) sendPackage;
                            BaseMessageModel msg = messageSendPackage.getMsgModel();
                            if (msg.getMsgId().equals(msgId)) {
                                iterator.remove();
                            }
                        }
                        return;
                    }
                }
            };
            if(Looper.myLooper() == Looper.getMainLooper()) {
                Observable.create(new ObservableOnSubscribe<Object>() {
                    @Override
                    public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                        try {
                            action.invoke();
                            emitter.onComplete();
                        } catch (Throwable e) {
                            e.printStackTrace();
                            emitter.onError(e);
                        }
                    }
                }).subscribeOn(Schedulers.computation()).subscribe(new EmptyNextAction(), new EmptyThrowableAction());
            } else {
                action.invoke();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendMessage(BaseMessageModel msg, Method.Action cbSuccess, Method.Action cbFail) {
        super.sendMessage(msg, cbSuccess, cbFail);
    }

    /**
     * Only the Stop state counts as stopped. UnConnect and Connecting return false.
     */
    @Override
    public boolean isStopped() {
        return getClientState() == Client.State.Stop;
    }


    /**
     * The choice comes from a compile-time setting. Any value other than "islab" yields null,
     * which turns off encryption.
     */
    public IMessageEncryptor createMessageEncryptor() {
        if("islab".equals(ATCompileUtil.ATMessageCenter.MESSAGE_ENCRYPTOR)) {
            return new MessageEncryptorIslab();
        }
        return null;
    }
}
