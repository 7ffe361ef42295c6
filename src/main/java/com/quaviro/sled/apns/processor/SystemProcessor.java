/*
 * Handles device-security control messages aimed at this device. When the build flag is on,
 * onProcess reads a deviceId from the nested params JSON and compares it with this device's
 * generated id. On a match, a known cmd value is turned into a local broadcast action. onProcess
 * returns true for every message, so through process() the finish-listener is never reached.
 */
package com.quaviro.sled.apns.processor;

import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.LogPrint;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemProcessor extends ProcessorBase{

	public SystemProcessor(Context context) {
		super(context);
	}

	@Override
	public boolean onProcess(MessageModel msg) {
		super.onProcess(msg);
		// Malformed JSON or a missing key is printed, and the message is still reported as
		// consumed. A matching id with a cmd other than 2, 3 or 4 sends nothing.
		if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_CTRL && ATCompileUtil.ATGlobal.HAS_DEVICE_SECURITY) {
			LogPrint.debug(msg.getContent());
			System.currentTimeMillis();
			try {
				JSONObject json = new JSONObject(msg.getContent());
				JSONObject jsonParams = new JSONObject(json.getString("params"));
				String deviceId = jsonParams.getString("deviceId");
				LogPrint.debug("deviceId->" + deviceId);
				if (DeviceUniqueIdFactory.generateDeviceUniqueId(mContext).equals(deviceId)) {

					int cmd = json.getInt("cmd");
					LogPrint.debug("cmd->" + cmd);
					switch (cmd) {
						case 2:
							sendBroadcast("action_unbind_toast");
							break;
						case 3:
							sendBroadcast("action_forbid_load_toast");
							break;
						case 4:
							sendBroadcast("action_device_lost_toast");
							break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return true;
		}
		return true;
	}

	/**
	 *
	 * @param last 当前时间
	 * @return 是否已超过30秒
	 */
	private boolean sendCMD(long last){

		// Returns true once more than 30 000 ms have passed since CommonStatic.first, and then
		// resets first to the current clock rather than to last. With first = 0, last = 31 000
		// returns true; last = 30 000 returns false and leaves first unchanged.
		if ((last - CommonStatic.first) > 30 * 1000){
			CommonStatic.first = System.currentTimeMillis();
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Sends an in-app local broadcast that carries only the action string.
	 */
	private void sendBroadcast(String action){
		Intent dataIntent = new Intent(action);
		CMBaseApplication.Instance.sendLocalBroadcast(dataIntent);
	}

	/**
	 * Makes the unbind request on a new thread, and cancels the local user session only when the
	 * request returns true.
	 */
	private void unbindDevice(){
		new Thread() {
			@Override
			public void run() {
				super.run();
				boolean b = HttpRequestClient.unbindDevice();
				//清除用户信息
				if (b)
				ModuleApiManager.getAuthApi().cancellation(mContext);
			}
		}.start();
	}



	/**
	 * Clears the settings module's data on a new thread; the caller does not wait for it to
	 * finish.
	 */
	private void clearData(){
		new Thread(){
			@Override
			public void run() {
				super.run();
				ModuleApiManager.getSettingApi().clearData(mContext);
			}
		}.start();
	}

}
