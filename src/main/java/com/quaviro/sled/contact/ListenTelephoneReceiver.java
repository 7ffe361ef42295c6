/*
 * Shows a user card on an incoming call when the number is not in the device contacts but
 * DUserModel.getByMobile finds a user. Each broadcast is ignored unless a user is logged in. The
 * branch is chosen by TelephonyManager.getCallState, not by the intent's state extra. Idle hides
 * the card, ringing replaces it, and off-hook does nothing, while any exception during handling is
 * caught and printed.
 */
package com.quaviro.sled.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.view.UserCardView;

public class ListenTelephoneReceiver extends BroadcastReceiver {
    public static final String TAG = "ListenTelephoneReceiver";
    protected TelephonyManager telManager;
    /**
     * Card shown by this receiver object; as an instance field it is only seen by later broadcasts
     * handled by the same instance.
     */
    protected UserCardView userCardView;


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if(!ModuleApiManager.getAuthApi().isLogin())
                return;//如果用户未登录则不处理这个广播
            this.telManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            LogPrint.error(TAG, "callState:"+telManager.getCallState());
            switch (telManager.getCallState()) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if(userCardView != null){
                        userCardView.hide();
                        userCardView = null;
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING://来电
                {
                    // Any earlier card is dropped before the lookup, so a ringing broadcast with
                    // no match leaves no card.
                    if(userCardView != null){
                        userCardView.hide();
                    }
                    userCardView = null;
                    String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    LogPrint.error(TAG, "number:"+number);
                    Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                            ,null
                            ,ContactsContract.CommonDataKinds.Phone.NUMBER + "=?"
                            ,new String[]{number}
                            ,null);

                    // The cursor is closed in finally even if getCount throws; a number with any
                    // contact row shows no card.
                    boolean notInContacts;
                    try {
                        notInContacts = cursor.getCount() == 0;
                    } finally {
                        cursor.close();
                    }
                    if(notInContacts){
                        //不在通讯录里
                        DUserModel userModel = DUserModel.getByMobile(number);
                        if(userModel != null) {
                            userCardView = new UserCardView(context.getApplicationContext());
                            userCardView.setUserModel(userModel);
                            userCardView.showWindow();
                        }
                    }
                    break;
                }

                case TelephonyManager.CALL_STATE_OFFHOOK://去电
                    break;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }




    /**
     * Uses telManager as it was set by the last onReceive call.
     */
    protected void endCall() throws RemoteException {
        // ITelephony.endCall is not declared by the compile-time platform, so it is called by reflection.
        Reflector.get(telManager, "getITelephony().endCall()");
    }
}
