package com.quaviro.sled.util;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.model.ServerConfigModel;
import com.quaviro.sled.module.ModuleApiManager;

import org.dom4j.Document;

/** Switching the user's enterprise, and the settings that depend on the enterprise. */
public class EnterpriseUtil {

	/**
	 * Takes the disk server address from the downloaded server config (diskUri), else from the
	 * current enterprise's config (Server/Disk); when it changes, ACTION_DISK_URL_CHANGED is
	 * broadcast in the app.
	 */
	public static void reloadDiskUrl() {
		ServerConfigModel serverConfig = ServerConfigManager.getServerConfigModel();
		String url = serverConfig == null ? null : serverConfig.getDiskUri();
		if (TextUtils.isEmpty(url)) {
			Document doc = null;
			try {
				doc = XmlConfig.loadDocument();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			url = ATCompileUtil.getConfigString(doc, "Server", "Disk", null);
		}
		if (TextUtils.isEmpty(url) || url.equals(ATCompileUtil.DISK_URL))
			return;
		ATCompileUtil.setDiskUrl(url);
		if (BaseApplication.Instance != null)
			BaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_DISK_URL_CHANGED));
	}

	/**
	 * Makes eCode the user's enterprise: stored, its config reloaded on the next read and the UI
	 * marked for a reload, and the user's context-changed broadcast sent.
	 */
	public static void changeEnterprise(String eCode, String eName) {
		SharedPrefManager spm = SharedPrefManager.getInstance(BaseApplication.Instance);
		spm.saveECode(eCode);
		spm.saveEName(eName);
		String userId = null;
		try {
			if (ModuleApiManager.getAuthApi().isLogin())
				userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
		} catch (Throwable ignored) {
		}
		if (userId != null) {
			spm.setChangedEnterpriseFlag(userId, false);
			spm.setEnterpriseUIHasChange(BaseApplication.Instance, true, userId);
		}
		ATCompileUtil.RELOAD_CONFIG = true;
		reloadDiskUrl();
		BaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_USER_CONTEXT_CHANGE));
	}

	/** changeEnterprise, then the user is logged out (on the main thread) to sign in to the new enterprise. */
	public static void changeEnterpriseAndLogout(String eCode, String eName) {
		changeEnterprise(eCode, eName);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ModuleApiManager.getAuthApi().cancellation(CMBaseApplication.Instance);
			}
		});
	}
}
