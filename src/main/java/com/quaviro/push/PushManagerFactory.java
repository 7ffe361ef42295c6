/*
 * Chooses a push manager from the system name that SystemInfo reports. It returns null when the
 * system is none of the three handled, or when that vendor's static setting flag has not been set
 * ready.
 */
package com.quaviro.push;

import com.quaviro.push.emui.EmuiPushManager;
import com.quaviro.push.flyme.FlymePushManager;
import com.quaviro.push.miui.MiuiPushManager;

public class PushManagerFactory {
	/**
	 * 创建相应系统的推送管理对象
	 */
	public static AbstractPushManager createPushManager(){
		AbstractPushManager abstractPushManager = null;
		String sys = SystemInfo.getSystem();
		if("sys_emui".equals(sys)){
			//华为
			if(EmuiPushManager.isSettingReady()){
				abstractPushManager = new EmuiPushManager();
			}
		}else if("sys_flyme".equals(sys)){
			//魅族
			if(FlymePushManager.isSettingReady()){
				abstractPushManager = new FlymePushManager();
			}
		}else if("sys_miui".equals(sys)){
			//小米
			if(MiuiPushManager.isSettingReady())
				abstractPushManager = new MiuiPushManager();
		}
		return abstractPushManager;
	}
}
