/*
 * Shows a user card for a phone call whose number is not in the device contacts. start attaches a
 * PhoneStateListener, which only hides the card, and registers a broadcast receiver that records
 * the call number and calls searchAndShowCard on ringing or off-hook. The search runs on an io
 * thread through the device contacts, DUserModel.getByMobile, DUserModel.getByExtraData and an
 * online search. The first match is delivered on the main thread, where it replaces any shown
 * card. number, userCardView and mSubscription are shared by these paths, and hide clears the card
 * and disposes a pending search.
 */
package com.quaviro.sled.contact;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.http.ContactServiceApi;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.UserCardView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ContactPhoneStateListener {
    public static final String TAG = "ContactPhoneStateListener";
    public static ContactPhoneStateListener instance;

    protected Context context;
    protected TelephonyManager telManager;
    /**
     * Current call number with all whitespace removed by setNumber; set back to null by a
     * broadcast whose state is neither ringing nor off-hook.
     */
    protected String number;
    /**
     * Card currently shown, or null; hide and onNext each hide the old card before it is dropped
     * or replaced.
     */
    protected UserCardView userCardView;


    /**
     * This callback only ever hides the card, on TelephonyManager.CALL_STATE_IDLE, the end of a
     * call.
     */
    protected PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            LogPrint.debug(TAG, "onCallStateChanged:state=>" +state+" incomingNumber->"+incomingNumber);
            if(state == TelephonyManager.CALL_STATE_IDLE){
                hide();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Receives both ACTION_PHONE_STATE_CHANGED and ACTION_NEW_OUTGOING_CALL, as registered in
     * start.
     */
    protected  BroadcastReceiver phoneStateChangedReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String pkg = getCurProcessName(context);
            LogPrint.error(TAG, pkg);
            // Broadcasts delivered in a process whose name differs from AppGlobal.packageName are
            // ignored.
            if(!pkg.equals(AppGlobal.packageName))
                return ;
            if(!ModuleApiManager.getAuthApi().isLogin()){
                hide();
                return;//如果用户未登录则不处理这个广播
            }
            // An outgoing call only records the dialed number here; the card search waits for a
            // later state broadcast.
            if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)){
                setNumber(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            }else {
                LogPrint.error(TAG, "callState:"+telManager.getCallState());
                String tmpNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                String tmpState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // If a state broadcast carries no number, the stored one is kept, so an off-hook
                // broadcast can still search a number saved earlier from ACTION_NEW_OUTGOING_CALL.
                if(!TextUtils.isEmpty(tmpNumber)) setNumber(tmpNumber);
                if(TextUtils.isEmpty(number)){
                    hide();
                }else {
                    if (TelephonyManager.EXTRA_STATE_RINGING.equals(tmpState)
                            || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(tmpState)) {
                        //响铃或通话中
                        hide();
                        // The preceding hide disposes any search still pending from an earlier
                        // state, so ringing followed by off-hook for the same call runs one search
                        // at a time.
                        searchAndShowCard(number);
                    } else {
                        //挂断
                        setNumber(null);
                        // Any other state, such as idle, clears the number so the next call does
                        // not reuse a stale one.
                        hide();
                    }
                }
            }
        }
    };

    Disposable mSubscription;
    // 判断字符串是否全部由数字组成
    public static final boolean isNumeric(String str) {
        // True only for a non-blank string made solely of the digits 0-9: "13800000000" passes,
        // while " 123" fails because the regex tests the untrimmed string.
        if (str != null && !"".equals(str.trim()))
            return str.matches("^[0-9]*$");
        else
            return false;
    }

    /**
     * Returns at once on an empty number. Otherwise the search emits at most one DUserModel or one
     * error, and an error, including a number found in the device contacts, ends with the card
     * hidden on the main thread.
     */
    protected void searchAndShowCard(final String telNumber) {
        if(TextUtils.isEmpty(telNumber))
            return;
        Observable.create(new ObservableOnSubscribe<DUserModel>() {
            @Override
            public void subscribe(final ObservableEmitter<DUserModel> emitter) throws Exception {
                Cursor cursor = null;
                try {
                    try {
                        // A number already in the device contacts signals an error so no card is
                        // shown. If the query throws, the exception is printed and the lookup goes
                        // on as if the number were not found.
                        cursor = context.getContentResolver()
                                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[]{telNumber}, null);
                        if (cursor.getCount() > 0) {
                            //已经在通讯录里
                            emitter.onError(new RuntimeException());
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                    // Lookups run in order and stop at the first hit: getByMobile, then the
                    // homeTelephone, mobile2 and mobile3 fields, where the first of several
                    // results wins, then the online search.
                    DUserModel userModel = DUserModel.getByMobile(telNumber);
                    if(userModel != null){
                        emitter.onNext(userModel);
                        return;
                    }

                    List<String> fields = new ArrayList<>();
                    fields.add("homeTelephone");
                    fields.add("mobile2");
                    fields.add("mobile3");
                    List<DUserModel> us = DUserModel.getByExtraData(telNumber, fields);
                    if(us != null && us.size() > 0){
                        emitter.onNext(us.get(0));
                        return;
                    }
                    //在线查找用户
                    ContactServiceApi.syncSearchUsersOnline(telNumber, 1, 1, 0, new Method.Action1<List<DUserModel>>() {
                        @Override
                        public void invoke(List<DUserModel> userModels) {
                            if(userModels == null || userModels.isEmpty()){
                                emitter.onError(new RuntimeException());
                            }else{
                                // For an 11-digit all-numeric number, a single online result is
                                // taken as is; e.g. "13800000000" with exactly one result shows it
                                // without checking its fields.
                                if(isNumeric(telNumber) && telNumber.length() == 11){
                                    //手机号码只有一个结果时直接显示
                                    if(userModels.size() == 1){
                                        emitter.onNext(userModels.get(0));
                                        return;
                                    }
                                }
                                //只显示拨打电话相匹配的用户
                                for(DUserModel model : userModels) {
                                    // Otherwise the first result whose telephone, mobile, mobile2,
                                    // mobile3 or homeTelephone equals the number exactly is shown;
                                    // if none matches, an error is emitted.
                                    if((model.getTelephone() != null && telNumber.equals(model.getTelephone()))
                                            || (telNumber.equals(model.getMobile()))
                                            || (telNumber.equals(model.getMobile2()))
                                            || (telNumber.equals(model.getMobile3()))
                                            || (telNumber.equals(model.getHomeTelephone()))){
                                        emitter.onNext(model);
                                        return;
                                    }
                                }
                                emitter.onError(new RuntimeException());
                            }
                        }
                    }, new Method.Action1<String>() {
                        @Override
                        public void invoke(String errorMsg) {
                            // A failed online search is handled like a search with no match.
                            emitter.onError(new RuntimeException());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DUserModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so hide can dispose the search, which stops a late result from
                        // reopening a card after the call ends.
                        mSubscription = d;
                    }

                    @Override
                    public void onNext(DUserModel userModel) {
                        // The old card is hidden before a new one is built from the application
                        // context; a null model leaves no card visible.
                        if(userCardView != null)
                            userCardView.hide();
                        if(userModel == null)
                            return;
                        userCardView = new UserCardView(context.getApplicationContext());
                        userCardView.setUserModel(userModel);
                        userCardView.showWindow();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(userCardView != null)
                            userCardView.hide();
                    }

                    @Override
                    public void onComplete() {
                        LogPrint.debug("");
                    }
                });
    }

    /**
     * The first call creates the instance with BaseApplication.Instance as its context; later
     * calls return that same object.
     */
    public static ContactPhoneStateListener getInstance(){
        if(instance == null){
            instance = new ContactPhoneStateListener(BaseApplication.Instance);
        }
        return instance;
    }

    public ContactPhoneStateListener(Context context){
        this.context = context;
        // Fetched once here; start and the receiver both use this TelephonyManager.
        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Each step checks for null, so this works with no card and no search. Disposing first keeps a
     * running search from showing a card after this returns.
     */
    public void hide(){
        if(mSubscription != null
                && !mSubscription.isDisposed())
            mSubscription.dispose();
        if(userCardView != null)
            userCardView.hide();
        userCardView = null;
    }

    /**
     * Compares this process's pid with each running app process and returns the matching name, or
     * null if none matches.
     */
    String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
        // Removes all whitespace, e.g. "138 0000 0000" becomes "13800000000"; null stays null.
        if(this.number != null)
            this.number = this.number.replaceAll("\\s", "");
        LogPrint.error(TAG, "number:"+number);
    }

    /**
     * Nothing reaches this class until this runs. It attaches the listener, which only hides, and
     * registers the receiver for state changes and outgoing calls on the stored context.
     */
    public void start(){
        telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        context.registerReceiver(phoneStateChangedReceiver, filter);
    }

    /**
     * Shows a card for the logged-in user's own model, after hiding any current card and pending
     * search.
     */
    public void showTestUserCard(){
        hide();
        userCardView = new UserCardView(context.getApplicationContext());
        userCardView.setUserModel(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel());
        userCardView.showWindow();
    }
}
