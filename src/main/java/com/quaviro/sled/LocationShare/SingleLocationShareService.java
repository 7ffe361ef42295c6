/*
 * Runs a one-to-one real-time location share from a chat window. One shared instance holds the
 * current chat partner (type, id, name, company), the server session id and the latest
 * coordinates. initParams sets the partner and first leaves any share still running with someone
 * else. startRequestLocation feeds fixes to a listener that either hands them to an outside
 * listener or posts them as updates. The send*EmbMessage methods turn command numbers into start,
 * update or leave requests. A successful start saves the session locally and broadcasts its
 * members; a successful leave marks it not joined, broadcasts the change and clears state.
 */
package com.quaviro.sled.LocationShare;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.activeandroid.ActiveAndroid;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.http.HttpLocationShareService;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DLocationShareMemberModel;
import com.quaviro.sled.model.DLocationShareSessionModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonDialog2;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.Select;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.zalnelix.core.utils.GsonFactory;

/**
 * 单人位置共享
 * 此类处理聊天窗口中一对一时的位置共享的处理
 */
public class SingleLocationShareService {

    private static final String TAG = "SingleLocationShareService";

    /**
     * Created eagerly, so every caller of getInstance shares the partner, session id, coordinates
     * and location client below.
     */
    private static SingleLocationShareService instance = new SingleLocationShareService();

    /**
     * When set, this listener receives every fix instead of the service posting the update to the
     * server itself.
     */
    private BDLocationListener mBDLocationListener;

    /**
     * Latest coordinates from the location client; they stay 0.0 until the first fix arrives, and
     * start, join and update requests send them as they are.
     */
    private double mCurrentLat = 0.0;
    private double mCurrentLng = 0.0;

    private int mTalkWithType;
    private String mTalkWithId;  // 在窗口没有关闭的情况下可以通过此ID判断是否是跟相同的人聊天
    /**
     * Server session id of the active share; it is set from the first member returned by a
     * successful start and cleared by clearData or by a successful leave of that same id.
     */
    private String mLocationShareId;

    private String mTalkWithName;
    private String mTalkWithCompany;

    private SingleLocationShareService() {
    }

    public static SingleLocationShareService getInstance() {
        return instance;
    }

    /**
     * Switches to a new partner. If another partner was set and a share id exists, it leaves that
     * share. It then checks every stored session that is running and joined, and leaves each one
     * whose local id differs from the new partner's. For example, with user "u1" moving to partner
     * "u3", a record "u1-u2" is left. Returns this so calls can be chained.
     */
    public SingleLocationShareService initParams(int talkWithType, String talkWithId, String talkWithName, String talkWithCompany){
        if(!TextUtils.isEmpty(mTalkWithId) && !mTalkWithId.equals(talkWithId)){
            if(!TextUtils.isEmpty(mLocationShareId)){
                handleLeave(mLocationShareId);
            }
        }

        // 如果正在跟别人共享,则在切换时退出
        List<DLocationShareSessionModel> list = new Select().from(DLocationShareSessionModel.class).queryList();
        if(list != null && !list.isEmpty()){
            for(int i = 0,len = list.size(); i < len; i++){
                DLocationShareSessionModel model = list.get(i);
                if(model.isRunning() && model.isJoin()){
                    // localSessionId为空的记录不做处理
                    String localSessionId = model.getLocalSessionId();
                    // Records saved without a local session id cannot be matched to any partner,
                    // so they are kept as they are.
                    if(localSessionId == null) continue;
                    String newLocalSessionId = createLocalSessionId(talkWithId);
                    if(!localSessionId.equals(newLocalSessionId)){
                        handleLeave(model.getSessionId());
                    }
                }
            }
        }

        // The fields are assigned only after the leaves above, so each handleLeave call captures
        // the previous partner's type and id for its request and callback.
        this.mTalkWithType = talkWithType;
        this.mTalkWithId = talkWithId;
        this.mTalkWithName = talkWithName;
        this.mTalkWithCompany = talkWithCompany;

        return this;
    }

    /**
     * Created lazily by startRequestLocation; stopLocClient sets it back to null so the next start
     * builds and registers a fresh client.
     */
    LocationClient mLocClient;

    /**
     * The first call creates and configures the client. Every call then makes sure it is started
     * and asks for an immediate fix.
     */
    public void startRequestLocation(){
        if(mLocClient == null){
            mLocClient = new LocationClient(BaseApplication.Instance);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            option.setAddrType("all");
            // Fixes come in the bd09ll coordinate system, so the stored coordinates and everything
            // posted to the server use it too.
            option.setCoorType("bd09ll");
            option.setPriority(LocationClientOption.GpsFirst);
            option.setServiceName("com.baidu.location.service_v2.9");
            option.setTimeOut(10 * 1000);
            option.setIsNeedAddress(true);
            option.disableCache(true);
            option.setIsNeedLocationDescribe(true);
            option.setIsNeedLocationPoiList(true);
            // Turns on the SDK's automatic notify mode with a 10 000 ms interval, so fixes keep
            // reaching the listener without further requestLocation calls.
            option.setOpenAutoNotifyMode(10 * 1000, 2, 2);
            mLocClient.setLocOption(option);
            // The listener is registered only when the client is created, which avoids duplicate
            // callbacks on repeated starts.
            mLocClient.registerLocationListener(locationListener);
        }
        if(!mLocClient.isStarted()) mLocClient.start();
        mLocClient.requestLocation();
    }

    /**
     * Returns null until startRequestLocation has created a client.
     */
    public BDLocation getLastKnowLocation(){
        if(mLocClient == null) return null;
        return mLocClient.getLastKnownLocation();
    }

    /**
     * Stops the client but keeps it for reuse, unlike stopLocClient. With mTalkWithId cleared, the
     * listener then ignores any later fixes.
     */
    private void clearData(){
        if(mLocClient != null && mLocClient.isStarted())
            mLocClient.stop();
        mLocationShareId = null;
        mTalkWithType = 0;
        mTalkWithId = null;
        mTalkWithName = null;
        mTalkWithCompany = null;
    }

    private BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Without a partner there is no share to report to, so the fix is dropped and the
            // stored coordinates stay unchanged.
            if(bdLocation == null || TextUtils.isEmpty(mTalkWithId))
                return;
            mCurrentLat = bdLocation.getLatitude();
            mCurrentLng = bdLocation.getLongitude();

            // An outside listener takes priority; otherwise an update is posted, but only when a
            // session id exists.
            if(mBDLocationListener != null){
                mBDLocationListener.onReceiveLocation(bdLocation);
            } else {
                if (!TextUtils.isEmpty(mLocationShareId)) {
                    handleUpdate(mLocationShareId, mCurrentLat, mCurrentLng);
                }
            }
        }
    };

    public String getLocationShareId(){
        return this.mLocationShareId;
    }

    /**
     * handleLeave reads the share id and partner, or looks up the stored record, before clearData
     * wipes them, so the async leave still targets the current session.
     */
    public void destroy(){
        handleLeave(mLocationShareId);
        clearData();
    }

    /**
     * Unlike clearData, this drops the client and its listener registration entirely.
     */
    public void stopLocClient(){
        if(mLocClient != null && mLocClient.isStarted())
            mLocClient.stop();
        mLocClient = null;
    }

    /**
     * 尝试去询问是否后台运行
     */
    public void tryRemindWhenCloseChatActivity(Context context, final Method.Action1<Boolean> action1){
        if(action1 == null){
            return;
        }
        if(TextUtils.isEmpty(mTalkWithId)){
            action1.invoke(true);
            return;
        }
        boolean isJoin = DLocationShareSessionModel.isJoin(mTalkWithType, createLocalSessionId(mTalkWithId));
        if(!isJoin){
            action1.invoke(true);
            return;
        }

        CommonDialog2.Builder builder = new CommonDialog2.Builder(context);
        builder.setMessage(UITools.getLocaleTextResource(R.string.try_remind_when_close_chat_activity));
        builder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
            @Override
            public void onClick(DialogInterface dialog, View view, int which) {
                // Only the positive button passes true, and any other button passes false.
                if(which == DialogInterface.BUTTON_POSITIVE){
                    action1.invoke(true);
                } else {
                    action1.invoke(false);
                }
            }
        });
        builder.create().show();
    }

    public BDLocationListener getBDLocationListener() {
        return mBDLocationListener;
    }

    public void setBDLocationListener(BDLocationListener listener) {
        this.mBDLocationListener = listener;
    }

    /**
     * Command 1 leads to handleStart, which sends the current coordinates.
     */
    public void sendStartEmbMessage() {
        sendLocationSharedEmbMessage(mLocationShareId, 1,
                mCurrentLat, mCurrentLng);
    }

    /**
     * Command 2 also leads to handleStart, the same request as starting.
     */
    public void sendJoinEmbMessage() {
        sendLocationSharedEmbMessage(mLocationShareId, 2,
                mCurrentLat, mCurrentLng);
    }

    /**
     * Command 4 ignores the null coordinates and only triggers handleLeave.
     */
    public void sendExitEmbMessage() {
        sendLocationSharedEmbMessage(mLocationShareId, 4, null, null);
    }

    public void sendUpdateEmbMessage(Double latitude, Double longitude) {
        sendLocationSharedEmbMessage(mLocationShareId, 3,
                latitude, longitude);
    }

    public void sendUpdateEmbMessage() {
        sendLocationSharedEmbMessage(mLocationShareId, 3,
                mCurrentLat, mCurrentLng);
    }

    private void sendLocationSharedEmbMessage(String locationShareId, int cmd, Double latitude, Double longitude) {
        boolean isVisible = (cmd == 1
                || cmd == 5);
        sendEmbMessage(cmd, isVisible, latitude, longitude);
    }

    /**
     * Commands 1 and 2 both start a share. Command 3 falls back to the stored coordinates when
     * either given value is null. Command 4 leaves. Any other number, such as 5, does nothing
     * here.
     */
    private void sendEmbMessage(int cmd, boolean visible, Double latitude, Double longitude) {
        switch (cmd){
            case 1:
            case 2: {
                handleStart();
                break;
            }
            case 3:
                if (latitude != null && longitude != null)
                    handleUpdate(mLocationShareId, latitude, longitude);
                else
                    handleUpdate(mLocationShareId, mCurrentLat, mCurrentLng);
                break;
            case 4: {
                handleLeave(mLocationShareId);
                break;
            }
        }
    }

    /**
     * Posts the partner and current coordinates. The request runs on the computation scheduler,
     * and the result is handled on the main thread, where the shared fields are updated.
     */
    private void handleStart() {
        try {
            LogPrint.debug(TAG, "handleStart");
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("toCompany", mTalkWithCompany);
            jsonObject.addProperty("toId", mTalkWithId);
            jsonObject.addProperty("toName", mTalkWithName);
            jsonObject.addProperty("toType", mTalkWithType);
            jsonObject.addProperty("latitude", mCurrentLat);
            jsonObject.addProperty("longitude", mCurrentLng);
            // The heading is always sent as 0; this class never reads a compass.
            jsonObject.addProperty("compassDegree", 0);

            HttpLocationShareService.Instance.start(jsonObject).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<DataResult2<JsonArray>>() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onError(Throwable e) {
                    LogPrint.debug(TAG, "e:" + e.getMessage());
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onNext(DataResult2<JsonArray> starttDataResult) {
                    if(starttDataResult ==  null){
                        return;
                    }
                    LogPrint.debug(TAG, "starttDataResult:" + starttDataResult);
                    LogPrint.debug(TAG, "starttDataResult:" + starttDataResult.isSuccess());
                    LogPrint.debug(TAG, "starttDataResult:" + starttDataResult.getMessage());
                    LogPrint.debug(TAG, "starttDataResult:" + starttDataResult.getCode());
                    LogPrint.debug(TAG, "starttDataResult:" + starttDataResult.getData());
                    LogPrint.debug(TAG, "starttDataResult:" + starttDataResult.getTotal());
                    // On a failed result only the server message is logged; no state changes.
                    if(!starttDataResult.isSuccess()){
                        LogPrint.debug(TAG, "发起失败：" + starttDataResult.getMessage());
                    } else {
                        JsonArray jsonArray1 = starttDataResult.getData();
                        // A null or empty member array is treated as a failure and logged with its
                        // size, 0 when null.
                        if (jsonArray1 != null && jsonArray1.size() > 0) {
                            // Parsing and the session save run between beginTransaction and
                            // endTransaction. Any exception is caught and logged, and in that case
                            // the broadcast below is skipped.
                            ActiveAndroid.beginTransaction();
                            try {
                                ArrayList<DLocationShareMemberModel> memberModels = new ArrayList<>();
                                String sessionId = null;
                                for (int i = 0; i < jsonArray1.size(); i++) {
                                    JsonObject o = jsonArray1.get(i).getAsJsonObject();
                                    DLocationShareMemberModel memberModel =
                                            GsonFactory.getGson().fromJson(o, DLocationShareMemberModel.class);
                                    memberModels.add(memberModel);
                                    // Only the first member's sessionId is used as the share id.
                                    // The stored record for this partner is reused or created,
                                    // then marked running and joined, with memberCount set to the
                                    // array length. For example, three members give a count of 3.
                                    if (i == 0) {
                                        String localSessionId = createLocalSessionId(mTalkWithId);
                                        sessionId = memberModel.getSessionId();
                                        mLocationShareId = sessionId;
                                        DLocationShareSessionModel model =
                                                DLocationShareSessionModel.getLocationShareRecord(mTalkWithType, localSessionId).querySingle();
                                        if(model == null)
                                            model = new DLocationShareSessionModel();
                                        model.setTalkWithType(mTalkWithType);
                                        model.setLocalSessionId(localSessionId);
                                        model.setSessionId(sessionId);
                                        model.setMemberCount(jsonArray1.size());
                                        model.setRunning(true);
                                        model.setJoin(true);
                                        model.save();
                                    }
                                }
                                ActiveAndroid.setTransactionSuccessful();
                                // Sent only after the whole array parsed, so listeners receive
                                // every member together with the session id.
                                sendStartShareBroadcase(mTalkWithType, mTalkWithId, sessionId, memberModels);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                ActiveAndroid.endTransaction();
                            }
                        } else {
                            LogPrint.debug(TAG, "发起失败：" + (jsonArray1 == null ? 0 : jsonArray1.size()));
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the given id, or the stored record for the current partner when none is given. Nothing
     * is sent if both are empty. The partner is captured now so the callback acts on the share
     * that was actually left.
     */
    private void handleLeave(String sessionId) {
        String id = sessionId;
        if(TextUtils.isEmpty(id) && !TextUtils.isEmpty(mTalkWithId)){ // 未传入sessionId时从本地记录中查找
            DLocationShareSessionModel model =
                    DLocationShareSessionModel.getLocationShareRecord(mTalkWithType, createLocalSessionId(mTalkWithId)).querySingle();
            if(model != null){
                id = model.getSessionId();
            }
        }
        if(TextUtils.isEmpty(id)) return;
        final String leftId = id;
        final int talkWithType = mTalkWithType;
        final String talkWithId = mTalkWithId;
        // The local state changes only when the callback reports success; a failed or null result
        // leaves everything as it was.
        LocationShareHelper.handleLeave(id, talkWithType, talkWithId, new Method.Action1<DataResult2<JsonObject>>() {
            @Override
            public void invoke(DataResult2<JsonObject> result) {
                if(result != null && result.isSuccess()){
                    DLocationShareSessionModel.saveIsJoin(false, talkWithType, createLocalSessionId(talkWithId));
                    SingleLocationShareService.sendJoinBroadcast(talkWithType, talkWithId);
                    // If the partner is unchanged, all state is cleared and the client stopped. If
                    // initParams has switched partner since, only the share id is dropped, and
                    // only when it still equals the one left, so a newer session survives.
                    if(TextUtils.equals(mTalkWithId, talkWithId)){
                        clearData();
                    } else if(TextUtils.equals(mLocationShareId, leftId)){
                        mLocationShareId = null;
                    }
                }
            }
        });
    }

    /**
     * Does nothing without a session id. Responses and errors are only logged, so a lost update is
     * never retried.
     */
    private void handleUpdate(String sessionId, double latitude, double longitude) {
        if(TextUtils.isEmpty(sessionId)) return;
        JsonObject jsonObject1 = new JsonObject();
        jsonObject1.addProperty("sessionId", sessionId);
        jsonObject1.addProperty("latitude", latitude);
        jsonObject1.addProperty("longitude", longitude);
        jsonObject1.addProperty("compassDegree", 0);

        HttpLocationShareService.Instance.update(jsonObject1).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<DataResult2<JsonObject>>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onError(Throwable e) {
                LogPrint.debug("");
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(DataResult2<JsonObject> jsonObjectDataResult2) {
                LogPrint.debug("");
            }
        });

    }

    /**
     * Opens the sharing screen with the partner in the intent extras. It opens directly when
     * showAlert is false or the user has already joined; otherwise only the dialog's positive
     * button opens it. The context must be an Activity, because it is cast to one to set the
     * transition animation.
     */
    public static void startLocationShareFragment(final Context context, boolean showAlert,
                            final int talkWithType, final String talkWithId, final String talkCompany, final String talkWithName){
        final Method.Action action = new Method.Action() {
            @Override
            public void invoke() {
                Intent intent = NormalFragmentActivity.makeIntent(context, RealTimeLocationSharingFragment.class);
                intent.putExtra("talk_with_id_intent_flag", talkWithId);
                intent.putExtra("talk_with_type_intent_flag", talkWithType);
                intent.putExtra("talk_with_company_intent_flag", talkCompany);
                intent.putExtra("talk_with_name_intent_flag", talkWithName);
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.push_down_in, R.anim.fade_out);
            }
        };
        boolean isJoin = DLocationShareSessionModel.isJoin(talkWithType, createLocalSessionId(talkWithId));
        if(!showAlert || isJoin){
            action.invoke();
        } else {
            CommonDialog2.Builder builder = new CommonDialog2.Builder(context);
            builder.setMessage(UITools.getLocaleTextResource(R.string.join_location_sharing_now));
            builder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
                @Override
                public void onClick(DialogInterface dialog, View view, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE){
                        action.invoke();
                    }
                }
            });
            builder.create().show();
        }
    }

    /**
     * Builds a key that is the same from both sides by sorting the two user ids as strings. For
     * example, user "u7" with partner "u3" gives "u3-u7", as does "u3" with "u7". It returns ""
     * when nobody is logged in and just the own id when the partner id is empty.
     */
    public static String createLocalSessionId(String talkWithId){
        LoginInfo info = ModuleApiManager.getAuthApi().getLoginInfo();
        if(info == null) return "";
        String myId = info.getUserId();
        if(TextUtils.isEmpty(talkWithId)){
            return myId;
        }
        List<String> ids = new ArrayList<>();
        ids.add(myId); ids.add(talkWithId);
        Collections.sort(ids);
        return ids.get(0) + "-" + ids.get(1);
    }

    /**
     * Sent after a successful leave so screens showing the share state for this partner can
     * refresh.
     */
    public static void sendJoinBroadcast(int talkWithType, String talkWithId){
        Intent locationShareStateChangeIntent = new Intent(CommonStatic.ACTION_LOCATION_SHARE_STATE_CHANGE);
        locationShareStateChangeIntent.putExtra("talkWithId", talkWithId);
        locationShareStateChangeIntent.putExtra("talkWithType", talkWithType);
        CMBaseApplication.Instance.sendLocalBroadcast(locationShareStateChangeIntent);
    }

    /**
     * Carries the session id and the full member list. The ArrayList goes through the Serializable
     * putExtra overload.
     */
    public static void sendStartShareBroadcase(int talkWithType, String talkWithId, String locationShareId, ArrayList<DLocationShareMemberModel> memberModels){
        Intent locationShareStateChangeIntent = new Intent("broadcast_receiver_intent_start_share_filter_flag");
        locationShareStateChangeIntent.putExtra("talkWithId", talkWithId);
        locationShareStateChangeIntent.putExtra("talkWithType", talkWithType);
        locationShareStateChangeIntent.putExtra("locationShareId", locationShareId);
        locationShareStateChangeIntent.putExtra("MemberModel", memberModels);
        CMBaseApplication.Instance.sendLocalBroadcast(locationShareStateChangeIntent);
    }
}
