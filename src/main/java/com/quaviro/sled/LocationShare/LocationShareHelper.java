package com.quaviro.sled.LocationShare;

import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.http.HttpLocationShareService;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.model.DLocationShareSessionModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.google.gson.JsonObject;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.json.JSONObject;

import com.quaviro.sled.util.Method;

/**
 * Keeps the local record of the real-time location share of a conversation
 * (DLocationShareSessionModel: session id, running, joined, member count) in step with the share
 * commands received from the server (type 20 messages: 1 start, 2 join, 4 leave, 5 end) and with
 * group membership changes, and tells the screens: ACTION_LOCATION_SHARE_STATE_CHANGE for the chat
 * header, the RealTimeLocationSharingFragment broadcasts for the map.
 */
public class LocationShareHelper {

    protected static String localSessionId(String talkWithId) {
        return SingleLocationShareService.createLocalSessionId(talkWithId);
    }

    protected static boolean isMe(String userId) {
        LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
        return loginInfo != null && userId != null && userId.equals(loginInfo.getUserId());
    }

    protected static DLocationShareSessionModel getRecord(int talkWithType, String talkWithId) {
        return DLocationShareSessionModel.getLocationShareRecord(talkWithType, localSessionId(talkWithId)).querySingle();
    }

    protected static DLocationShareSessionModel getOrCreateRecord(int talkWithType, String talkWithId) {
        DLocationShareSessionModel model = getRecord(talkWithType, talkWithId);
        if (model == null) {
            model = new DLocationShareSessionModel();
            model.setTalkWithType(talkWithType);
            model.setLocalSessionId(localSessionId(talkWithId));
        }
        return model;
    }

    /**
     * cmd 1: someone started sharing in the conversation.
     */
    public static void handleAPNLocationShareStart(int talkWithType, String talkWithId, String sessionId, String fromId, long sendTime) {
        DLocationShareSessionModel model = getOrCreateRecord(talkWithType, talkWithId);
        model.setSessionId(sessionId);
        model.setRunning(true);
        model.setMemberCount(1);
        model.setJoin(isMe(fromId));
        model.save();
        actionLocationShareStateChange(talkWithType, talkWithId);
    }

    /**
     * cmd 2: someone joined the running share.
     */
    public static void handleAPNLocationShareJsoin(int talkWithType, String talkWithId, String fromId) {
        DLocationShareSessionModel model = getOrCreateRecord(talkWithType, talkWithId);
        model.setRunning(true);
        model.setMemberCount(model.getMemberCount() + 1);
        if (isMe(fromId))
            model.setJoin(true);
        model.save();
        actionLocationShareStateChange(talkWithType, talkWithId);
    }

    /**
     * cmd 4 (or removal from the group): a member left; the share stops when nobody is left.
     */
    public static void handleAPNLocationShareLeave(int talkWithType, String talkWithId, String userId) {
        DLocationShareSessionModel model = getRecord(talkWithType, talkWithId);
        if (model == null)
            return;
        int count = Math.max(0, model.getMemberCount() - 1);
        model.setMemberCount(count);
        if (isMe(userId))
            model.setJoin(false);
        if (count == 0) {
            model.setRunning(false);
            model.setJoin(false);
        }
        model.save();
        actionLocationShareStateChange(talkWithType, talkWithId);
    }

    /**
     * cmd 5: the share was ended; the map screen of this share closes.
     */
    public static void handleAPNLocationShareEnd(MessageModel msg, JSONObject content, int talkWithType, String talkWithId, String sessionId, long sendTime) {
        handleAPNLocationShareEnd(talkWithType, talkWithId);
        Intent intent = new Intent(RealTimeLocationSharingFragment.BROADCAST_RECEIVER_INTENT_FILTER_FLAG);
        intent.putExtra("content", content == null ? null : content.toString());
        intent.putExtra("userId", msg == null ? null : msg.getFromId());
        intent.putExtra("userName", msg == null ? null : msg.getFromName());
        BaseApplication.Instance.sendLocalBroadcast(intent);
    }

    public static void handleAPNLocationShareEnd(int talkWithType, String talkWithId) {
        DLocationShareSessionModel model = getRecord(talkWithType, talkWithId);
        if (model == null)
            return;
        model.setRunning(false);
        model.setJoin(false);
        model.setMemberCount(0);
        model.save();
        actionLocationShareStateChange(talkWithType, talkWithId);
    }

    /**
     * Ends the share on this device: stops sending the own position.
     */
    public static void locationShareEnd(int talkWithType, String talkWithId) {
        DLocationShareSessionModel model = getRecord(talkWithType, talkWithId);
        SingleLocationShareService service = SingleLocationShareService.getInstance();
        String current = service.getLocationShareId();
        if (model != null && !TextUtils.isEmpty(current) && current.equals(model.getSessionId()))
            service.stopLocClient();
        actionLocationShareStateChange(talkWithType, talkWithId);
    }

    /**
     * Members removed from the group leave the share: the own user sees the "removed" notice on
     * the map screen (its leave the caller records), the others disappear from the map and
     * leave the stored share.
     */
    public static void usersLeave(int talkWithType, String talkWithId, List<DUserModel> users) {
        if (users == null)
            return;
        for (DUserModel user : users) {
            if (user == null)
                continue;
            if (isMe(user.getUserId())) {
                Intent intent = new Intent(RealTimeLocationSharingFragment.BROADCAST_RECEIVER_INTENT_DELETE_FROM_GROUP_FILTER_FLAG);
                intent.putExtra("talkWithType", talkWithType);
                intent.putExtra("talkWithId", talkWithId);
                intent.putExtra("userId", user.getUserId());
                BaseApplication.Instance.sendLocalBroadcast(intent);
            } else {
                notifyUserLeave(talkWithType, talkWithId, user);
                handleAPNLocationShareLeave(talkWithType, talkWithId, user.getUserId());
            }
        }
    }

    /**
     * Tells the map screen that a member left (as a cmd 4 of the running share).
     */
    public static void notifyUserLeave(int talkWithType, String talkWithId, DUserModel user) {
        DLocationShareSessionModel model = getRecord(talkWithType, talkWithId);
        if (model == null || user == null)
            return;
        try {
            JSONObject content = new JSONObject();
            content.put("cmd", 4);
            content.put("loc_share_id", model.getSessionId());
            Intent intent = new Intent(RealTimeLocationSharingFragment.BROADCAST_RECEIVER_INTENT_FILTER_FLAG);
            intent.putExtra("content", content.toString());
            intent.putExtra("userId", user.getUserId());
            intent.putExtra("userName", user.getName());
            BaseApplication.Instance.sendLocalBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the chat screens that the share state of the conversation changed.
     */
    public static void actionLocationShareStateChange(int talkWithType, String talkWithId) {
        SingleLocationShareService.sendJoinBroadcast(talkWithType, talkWithId);
    }

    /**
     * Leaves the share on the server; callback gets the server result, or null when the request
     * failed.
     */
    public static void handleLeave(String sessionId, int talkWithType, String talkWithId, final Method.Action1<DataResult2<JsonObject>> callback) {
        JsonObject params = new JsonObject();
        params.addProperty("sessionId", sessionId);
        HttpLocationShareService.Instance.leave(params)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult2<JsonObject>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(DataResult2<JsonObject> result) {
                        if (callback != null)
                            callback.invoke(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        if (callback != null)
                            callback.invoke(null);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
