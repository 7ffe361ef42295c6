/*
 * Receives Xiaomi push SDK callbacks, logs each message, and keeps the latest topic, alias,
 * account, registration id and accept-time window in instance fields. The main path is
 * onCommandResult. It splits the command arguments and matches the command name. On a successful
 * register it passes the id to the static MiuiPushManager and then calls onInitSuccess, while a
 * failed register calls onInitFail. The static manager is set by MiuiPushManager.init, so results
 * that arrive before that are only logged.
 */
package com.quaviro.push.miui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MiuiPushMsgReceiver extends PushMessageReceiver {
	private static final String TAG ="MiuiPushMsgReceiver";
	private String mRegId;
	private String mTopic;
	private String mAlias;
	private String mAccount;
	private String mStartTime;
	private String mEndTime;


    /**
     * Because this field is static, every receiver instance sees it, and it stays null until
     * setMiuiPushManager runs.
     */
    protected static MiuiPushManager miuiPushManager;
    
    public static void setMiuiPushManager(MiuiPushManager manager){
    	MiuiPushMsgReceiver.miuiPushManager = manager;
    }
    
	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
		Log.v(TAG,"onReceivePassThroughMessage is called. " + message.toString());
		// Topic takes priority over alias: a message carrying both updates only mTopic, and a
		// message with neither leaves both fields unchanged.
		if(!TextUtils.isEmpty(message.getTopic())) {
			mTopic = message.getTopic();
		} else if(!TextUtils.isEmpty(message.getAlias())) {
			mAlias = message.getAlias();
		}
	}

	@Override
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
		Log.v(TAG,"onNotificationMessageClicked is called. " + message.toString());
		if(!TextUtils.isEmpty(message.getTopic())) {
			mTopic = message.getTopic();
		} else if(!TextUtils.isEmpty(message.getAlias())) {
			mAlias = message.getAlias();
		}
	}

	@Override
	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
		Log.v(TAG,"onNotificationMessageArrived is called. " + message.toString());
		if(!TextUtils.isEmpty(message.getTopic())) {
			mTopic = message.getTopic();
		} else if(!TextUtils.isEmpty(message.getAlias())) {
			mAlias = message.getAlias();
		}
	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		Log.v(TAG,"onCommandResult is called. " + message.toString());
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		// A null list gives null for both arguments, and a one-element list fills cmdArg1 only and
		// leaves cmdArg2 null.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
		if ("register".equals(command)) {
			// A result code of 0 counts as success for every command handled here.
			if (message.getResultCode() == 0L) {
				mRegId = cmdArg1;
				// This null check matters because the manager is only set once
				// MiuiPushManager.init has run.
				if(miuiPushManager != null){
					miuiPushManager.setRegId(mRegId);
					miuiPushManager.onInitSuccess();
				}
				Log.v(TAG,"Register push success");
			} else {
				Log.v(TAG,"Register push fail" );
				if(miuiPushManager != null){
					miuiPushManager.onInitFail();
				}
			}
		} else if ("set-alias".equals(command)) {
			if (message.getResultCode() == 0L) {
				mAlias = cmdArg1;
				Log.v(TAG,String.format("Set alias \"%1$s\" success", mAlias));
			} else {
				// The log shows the previously stored alias, since mAlias is not updated on
				// failure.
				Log.v(TAG,String.format("Set alias fail for \"%1$s\" ", mAlias));
			}
		} else if ("unset-alias".equals(command)) {
			if (message.getResultCode() == 0L) {
				mAlias = cmdArg1;
				Log.v(TAG,String.format("Unset alias \"%1$s\" success", mAlias));
			} else {
				Log.v(TAG,String.format("Unset alias fail for \"%1$s\" ", mAlias));
			}
		} else if ("set-account".equals(command)) {
			if (message.getResultCode() == 0L) {
				mAccount = cmdArg1;
				Log.v(TAG,String.format("Set account \"%1$s\" success", mAccount));
			} else {
				Log.v(TAG,String.format("Set account fail for \"%1$s\" ", mAccount));
			}

		} else if ("unset-account".equals(command)) {
			if (message.getResultCode() == 0L) {
				mAccount = cmdArg1;
				Log.v(TAG,String.format("Unset account \"%1$s\" success", mAccount));
			} else {
				Log.v(TAG,String.format("Unset account fail for \"%1$s\" ", mAccount));
			}

		} else if ("subscribe-topic".equals(command)) {
			if (message.getResultCode() == 0L) {
				mTopic = cmdArg1;
				Log.v(TAG,String.format("Subscribe topic \"%1$s\" success", mTopic));
			} else {
				Log.v(TAG,String.format("Subscribe topic fail for \"%1$s\" ", mTopic));
			}
		} else if ("unsubscibe-topic".equals(command)) {
			if (message.getResultCode() == 0L) {
				mTopic = cmdArg1;
				Log.v(TAG,String.format("Unsubscribe topic \"%1$s\" success", mTopic));
			} else {
				Log.v(TAG,String.format("Unsubscribe topic fail for \"%1$s\" ", mTopic));
			}
		} else if ("accept-time".equals(command)) {
			// On success the window comes from the first two arguments, so arguments "a" and "b"
			// give start "a" and end "b". On failure only the reason is logged and both fields
			// keep their old values.
			if (message.getResultCode() == 0L) {
				mStartTime = cmdArg1;
				mEndTime = cmdArg2;
				Log.v(TAG,String.format("Set accept time %1$s - %2$s success",mStartTime,mEndTime));
			} else {
				Log.v(TAG,String.format("Set accept time fail for %1$s", message.getReason()));
			}
		} else {
			message.getReason();
		}
	}

	@Override
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
		// This callback only logs, because registration results are acted on in onCommandResult.
		Log.v(TAG,"onReceiveRegisterResult is called. " + message.toString());
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
		if (!"register".equals(command)) {
			message.getReason();
		}
	}

}
