/*
 * Receives EMUI push events: the token callback hands the token to the manager registered by
 * EmuiPushManager.init and signals success, and notification opens or button clicks cancel the
 * notification named in the extras. Every event is then passed on to the parent's onEvent.
 */
package com.quaviro.push.emui;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;

public class EmuiPushMsgReceiver extends PushEventReceiver
{	
    /**
     * Static so that the receiver instance the system creates can reach the manager; if init never
     * ran, it stays null and tokens are ignored.
     */
    protected static EmuiPushManager emuiPushManager;
	public static void setEmuiPushManager(EmuiPushManager emuiPushManager) {
		EmuiPushMsgReceiver.emuiPushManager = emuiPushManager;
	}

	@Override
    public void onToken(Context context, String token, Bundle extras)
    {
        String belongId = extras.getString("belongId");
        String content = "获取token和belongId成功，token = " + token + ",belongId = " + belongId;
        if(emuiPushManager != null){
        	emuiPushManager.setToken(token);
        	emuiPushManager.onInitSuccess();
        }
    }
    
    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle)
    {
        return false;
    }
	
	@Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
        if(PushReceiver.Event.NOTIFICATION_OPENED.equals(event)|| PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event))
        {
            int notifyId = extras.getInt("pushNotifyId", 0);
            // An id of 0 means the extras carried none, since 0 is the default passed to getInt.
            if(0 != notifyId)
            {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
            String content = "收到通知附加消息： " + extras.getString("pushMsg");
        }
        if(PushReceiver.Event.PLUGINRSP.equals(event))
        {
            extras.getInt("reportType", -1);
            extras.getBoolean("isReportSuccess", false);
        }
        super.onEvent(context, event, extras);
    }
}
