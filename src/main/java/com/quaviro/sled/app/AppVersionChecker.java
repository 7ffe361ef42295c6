/*
 * Keeps a cached list of online versions for the locally stored apps and answers version questions
 * against it. The singleton starts a background HandlerThread. That thread loads once immediately
 * and then every ten minutes while an activity is active; resume() adds a load when the last
 * successful fetch is older than that. Callers compare local AppModels with the cache to count or
 * detect updates and downgrades, with built-in version strings from the build config as a second
 * source. stop() ends the loop and its thread.
 */
package com.quaviro.sled.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.extension.RxHelper;

public class AppVersionChecker {

	private static AppVersionChecker instance;

	protected long lastLoadTime;
	protected List<AppModel> appModelList = new ArrayList<>();
	/**
	 * App codes listed here get no online entry in checkHasNews and checkIsDownGrade; getNewAppNum
	 * does not consult this list.
	 */
	protected List<String> ingoreList = new ArrayList<>();
	protected boolean isCancel;
	/**
	 * 600 000 ms, that is ten minutes, used both as the loop period and as the staleness limit in
	 * resume().
	 */
	protected static long interval = 10 * 60 * 1000;
	protected Looper processLooper;
	protected Handler processHandler;

	/**
	 * Created lazily on the first call, which also starts the loader thread. Later calls return
	 * the same instance, even after stop().
	 */
	public static AppVersionChecker getInstance(){
		if(instance == null) {
			instance = new AppVersionChecker();
			instance.start();
		}
		return instance;
	}

	private void start(){
		HandlerThread processThread = new HandlerThread("AppVersionChecker");
		processThread.start();
		processLooper = processThread.getLooper();
		processHandler = new Handler(processLooper);
		processHandler.post(loadRunnable);
		processHandler.postDelayed(loadLoopRunnable, interval);
	}

	public void resume(){
		long nowTime = System.currentTimeMillis();
		// lastLoadTime starts at 0 and only a fetch updates it. So the first resume(), or any
		// resume() after an empty local list, posts a load.
		if(nowTime - lastLoadTime > interval) {
			processHandler.post(loadRunnable);
		}
	}

	protected Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			if(isCancel)
				return;
			load();
		}
	};

	protected Runnable loadLoopRunnable = new Runnable() {
		@Override
		public void run() {
			if(isCancel)
				return;
			// The loop reposts itself whether or not it loaded, and keeps ticking until isCancel
			// is set.
			if(BaseActivity.isActive)
				load();
			processHandler.postDelayed(loadLoopRunnable, interval);
		}
	};

	/**
	 * Runs on the loader thread. With no stored apps the cache is emptied; otherwise the codes and
	 * eCodes are sent as parallel lists and the first result replaces the cache. Any failure is
	 * printed and the previous cache is kept.
	 */
	public void load(){
		try {
			List<AppModel> dbList = AppModel.getList();
			if(dbList.isEmpty()){
				appModelList = new ArrayList<>();
			}else{
				List<String> eCodeList = new ArrayList<>();
				List<String> appCodeList = new ArrayList<>();
				for(AppModel appModel : dbList){
					eCodeList.add(appModel.geteCode());
					appCodeList.add(appModel.getCode());
				}
				appModelList = RxHelper.getNextFirstResult(ModuleApiManager.getAppApi().getApps(appCodeList, eCodeList)).getData();
				lastLoadTime = System.currentTimeMillis();
			}
		}catch (Throwable e){
			e.printStackTrace();
		}
	}

	/**
	 * Counts cached online apps that have a local copy and are newer. An app counts if it is newer
	 * by the model comparison or, failing that, if a built-in entry for the same code beats the
	 * local version string. Each online app adds at most one.
	 */
	public int getNewAppNum(){
		int newNum = 0;
		for(AppModel newModel : appModelList){
			AppModel localModel = AppModel.getByCode(newModel.getCode());
			if(newModel != null && localModel != null) {
				if (compareAppVersion(newModel, localModel)) {
					newNum++;
					continue;
				}
			}
			for (HashMap<String, String> map : ATCompileUtil.ATApp.BUILT_IN_APPS) {
				String appCode = map.get("appCode");
				String builtinVersion = map.get("builtinVersion");
				if (localModel != null && builtinVersion != null && localModel.getCode().equals(appCode)) {
					if (compareAppVersion(builtinVersion, localModel.getVersionCode())) {
						newNum++;
						break;
					}
				}
			}
		}
		return newNum;
	}

	public AppModel getAppModelByCode(String code){
		for(AppModel newModel : appModelList){
			if(code.equals(newModel.getCode())){
				return newModel;
			}
		}
		return null;
	}

	public static PackageInfo getPackageInfo(Context context, String appCode){
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;

		try {
			packageInfo = packageManager.getPackageInfo(appCode, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return packageInfo;
	}

	/**
	 * For types 1 and 7 this overwrites checkModel's versionNum with the installed package's
	 * versionCode. When several cached entries share the code, the last one wins. Without an
	 * online entry the result is false, even when the built-in version is newer.
	 */
	public boolean checkHasNews(AppModel checkModel){
		LogPrint.debug("AppVersionChecker", String.format("check app : code:%s , versionNum:%s , versionCode:%s",
				checkModel.getCode(), checkModel.getVersionNum(), checkModel.getVersionCode()));
		if(!ATCompileUtil.ATApp.IS_CHECK_NATIVE_APP_VERSION && checkModel.getAppFrameworkType() == 1){
			return false;
		}
		if(checkModel.getAppFrameworkType() == 1 || checkModel.getAppFrameworkType() == 7) {
			PackageInfo packageInfo = getPackageInfo(BaseApplication.Instance, checkModel.getCorrelateAppCode());
			if(packageInfo != null) {
				checkModel.setVersionNum(packageInfo.versionCode);
			}
		}
		AppModel appOnlineModel = null;
		String versionCodeBuiltIn = null;
		for(AppModel appModel : appModelList){
			LogPrint.debug("AppVersionChecker", String.format("online app : code:%s , versionNum:%s , versionCode:%s",
					appModel.getCode(), appModel.getVersionNum(), appModel.getVersionCode()));
			if(appModel.getCode().equals(checkModel.getCode()) && !ingoreList.contains(checkModel.getCode())){
				appOnlineModel = appModel;
			}
		}
		for (HashMap<String, String> map : ATCompileUtil.ATApp.BUILT_IN_APPS) {
			String appCode = map.get("appCode");
			String builtinVersion = map.get("builtinVersion");
			if (checkModel.getCode().equals(appCode)) {
				versionCodeBuiltIn = builtinVersion;
			}
		}
		if(appOnlineModel == null){
			return false;
		}
		return (compareAppVersion(appOnlineModel, checkModel)) || (versionCodeBuiltIn != null && compareAppVersion(versionCodeBuiltIn, checkModel.getVersionCode()));
	}

	/**
	 * A numeric versionNum decides when the online model has one: a local model without a number
	 * counts as older, otherwise the larger number wins. Without an online number, a type 1 app
	 * counts as outdated on any string difference, and other types use the dotted comparison.
	 */
	public static boolean compareAppVersion(AppModel appOnlineModel, AppModel checkModel){
		String versionCodeOnline = appOnlineModel.getVersionCode();
		Integer versionNum = appOnlineModel.getVersionNum();
		if(versionNum != null){ // 优先比较版本号
			if(checkModel.getVersionNum() == null) {
				return true;
			} else {
				return appOnlineModel.getVersionNum() > checkModel.getVersionNum();
			}
		} else{
			if(checkModel.getAppFrameworkType() == 1){
				return !versionCodeOnline.equals(checkModel.getVersionCode());
			} else {
				return versionCodeOnline != null && compareAppVersion(versionCodeOnline, checkModel.getVersionCode());
			}
		}
	}


	/**
	 * Returns true only when v1 is strictly newer. Every "v" is removed and the segments are
	 * compared numerically over v1's length: "v1.10" vs "1.9" gives true at 10 > 9, and "1.2" vs
	 * "1.2.1" gives false. A non-numeric segment, a shorter v2 or a null v2 throws and falls back
	 * to a case-insensitive string comparison, where a null v2 counts as older. So "1.2.1" vs
	 * "1.2" returns true.
	 */
	public static boolean compareAppVersion(String v1, String v2){
		try{
			String[] va1 = v1.toLowerCase().replace("v", "").split("\\.");
			String[] va2 = v2.toLowerCase().replace("v", "").split("\\.");
			for(int i = 0; i < va1.length; i++){
				int vi1 = Integer.parseInt(va1[i]);
				int vi2 = Integer.parseInt(va2[i]);
				if(vi1 > vi2){
					return true;
				}else if(vi1 < vi2){
					return false;
				}
			}
			return false;
		}catch (Throwable e){
			e.printStackTrace();
			return v2 == null || v1.compareToIgnoreCase(v2) > 0;
		}
	}

	/**
	 * Reports a downgrade only when the build flag allows it, both models carry a numeric
	 * versionNum and the online number is lower. Like checkHasNews, it first refreshes versionNum
	 * from the installed package for types 1 and 7.
	 */
	public boolean checkIsDownGrade(AppModel checkModel){
		if(!ATCompileUtil.ATApp.IS_ENABLE_APP_DOWN_GRADE) {
			return false;
		}
		if(checkModel.getAppFrameworkType() == 1 || checkModel.getAppFrameworkType() == 7) {
			PackageInfo packageInfo = getPackageInfo(BaseApplication.Instance, checkModel.getCorrelateAppCode());
			if(packageInfo != null) {
				checkModel.setVersionNum(packageInfo.versionCode);
			}
		}
		AppModel appOnlineModel = null;
		for(AppModel appModel : appModelList){
			if(appModel.getCode().equals(checkModel.getCode()) && !ingoreList.contains(checkModel.getCode())){
				appOnlineModel = appModel;
			}
		}
		if(appOnlineModel == null){
			return false;
		}
		return (appOnlineModel.getVersionNum() != null && checkModel.getVersionNum() != null) && (appOnlineModel.getVersionNum() < checkModel.getVersionNum());
	}

	public void addIngore(String appCode){
		ingoreList.add(appCode);
	}

	/**
	 * isCancel is set before quitting, so any queued runnable that still runs returns without
	 * loading.
	 */
	public void stop(){
		isCancel = true;
		processLooper.quit();
	}
}
