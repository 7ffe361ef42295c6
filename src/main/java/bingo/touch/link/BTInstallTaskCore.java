/*
 * Installs an app package by fetching a zip, unpacking it under the user's cache directory and
 * recording it in shared preferences. The methods mirror AsyncTask callbacks but are plain calls,
 * so the caller runs onPreExecute, doInBackground and onPostExecute in that order. Progress
 * percentages live in BtInstallingMap under the app id until onPostExecute removes them. The
 * result is left in _callCallbackObject with mode "ok" or "fail".
 */
package bingo.touch.link;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaviro.sled.app.AppVersionChecker;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.bt.BtInstallingMap;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class BTInstallTaskCore {
	public TaskObject _taskObject;
	public Context _context;
	public CallbackObject _callCallbackObject;

	/**
	 * Shared by all instances, so only one install at a time checks for an existing app and
	 * downloads.
	 */
	public static Object startBingoTouchLock = new Object();

	public BTInstallTaskCore(Context context, TaskObject taskObject) {
		this._context = context;
		this._taskObject = taskObject;
		// Example: user u1, app crm and version code 3 give the directory u1/crm/3 and the temp
		// file crm_3.zip.
		_taskObject.setAppDir(ModuleApiManager.getAuthApi().getLoginInfo().getUserId() + File.separator + taskObject.getAppId() + File.separator + taskObject.getAppVersionCode());
		_taskObject.setTempFileName(_taskObject.getAppId() + "_"+ _taskObject.getAppVersionCode() + ".zip");
	}

	public void onPreExecute() {
		BTSharedPreferences.uninstalledAppIngoreVersionCode(_context, _taskObject.getAppId());
		onProgressUpdate(0);
	}

	/**
	 * With no download URL nothing is installed and _callCallbackObject stays unset; the return
	 * value is always null.
	 */
	public String doInBackground(String... params) {
		installBefore();
		String url = _taskObject.getDownloadUrl();

		try {
			if (url != null && !url.isEmpty()) {
				BtInstallingMap.getInstance().put(_taskObject.getAppId(), 0);
				synchronized (startBingoTouchLock) {
					// Checked inside the lock, so a second task for the same app waits for the
					// first and then reports ok without downloading.
					if (BTSharedPreferences.checkExistApp(_context, _taskObject.getAppId())) {
						_callCallbackObject = new CallbackObject();
						_callCallbackObject.setMode("ok");
						// 如果应用存在则更新进度
						onProgressUpdate(100);
						return null;
					}

					downloadAssets(url);
					onProgressUpdate(100);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void onProgressUpdate(Integer... values) {
		BtInstallingMap.getInstance().put(_taskObject.getAppId(), values[0]);
	}

	public void onPostExecute(String result) {
		BtInstallingMap.getInstance().remove(_taskObject.getAppId());
	}

	protected void installBefore(){
		try {
			// Each entry whose app code matches, and for which compareAppVersion(requested,
			// bundled) is false, redirects the download to the bundled asset and sets the saved
			// AppModel version to the bundled one; the last match wins.
			for(HashMap<String, String> map : ATCompileUtil.ATApp.BUILT_IN_APPS){
				String appCode = map.get("appCode");
				String builtinVersion = map.get("builtinVersion");
				if(_taskObject.getAppId().equals(appCode) && !AppVersionChecker.compareAppVersion(_taskObject.getAppVersionCode(), builtinVersion)){
					try{
						AppModel appModel = AppModel.getByCode(appCode);
						if(appModel != null){
							appModel.setVersionCode(builtinVersion);
							appModel.save();
						}
					} catch(Exception ee){
						ee.printStackTrace();
					}
					String builtinUrl = map.get("builtinUrl");
					_taskObject.setDownloadUrl("assets://builtinApps/" + builtinUrl);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same matching rule as installBefore for a saved model, returning the first bundled
	 * asset URL or null.
	 */
	public static String getBuiltinUrl(AppModel appModel){
		try {
			for(HashMap<String, String> map : ATCompileUtil.ATApp.BUILT_IN_APPS){
				String appCode = map.get("appCode");
				String builtinVersion = map.get("builtinVersion");
				if(appModel.getCode().equals(appCode) && !AppVersionChecker.compareAppVersion(appModel.getVersionCode(), builtinVersion)){
					String builtinUrl = map.get("builtinUrl");
					return "assets://builtinApps/" + builtinUrl;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	protected void downloadAssets(String url){
		BTSharedPreferences.uninstalledAppIngoreVersionCode(_context, _taskObject.getAppId());

		_callCallbackObject = new CallbackObject();
		_callCallbackObject.setMode("fail");
		File zipDir = ExternalStorage.getSDCacheDir(_context, "temp");
		String tempFilePath = _taskObject.getTempFileName();
		File zipFile = new File(zipDir.getPath() + "/" + tempFilePath);
		if (zipFile.exists()) {
			try {
				zipFile.delete();
				zipFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		File outputDir = ExternalStorage.getSDCacheDir(_context, "apps/" + _taskObject.getAppDir());
		// The target version directory is emptied first so files from an earlier install do not
		// mix with the new content.
		BTUnistallTask.RecursionDeleteFile(outputDir);
		try {
			DownloadFile.downloadExec(url,_taskObject,zipFile,new Method.Action1<Integer>(){
				@Override
				public void invoke(Integer p) {
					onProgressUpdate(p);
					BtInstallingMap.getInstance().put(_taskObject.getAppId(), p);
				}
			});
			// Cancellation takes effect only after the download returns; the throw sends it to the
			// cleanup in the catch.
			if (_taskObject.isCancel()) {
				throw new Exception("cancel");
			}

			DecompressZip decomp = new DecompressZip(zipFile.getPath(),outputDir.getPath() + File.separator);
			decomp.unzip();

			// An archive that unpacks to nothing counts as a failed install.
			if (outputDir.list().length == 0) {
				throw new Exception("zip content is empty");
			}

			BTSharedPreferences.installedApp(_context,_taskObject.getAppId(), _taskObject.getAppVersionCode());
			BTSharedPreferences.installedAppIngoreVersionCode(_context,_taskObject.getAppId());
			SharedPreferences sp = BTSharedPreferences.getAppInfoSharedPreferences(_context,_taskObject.getAppId());
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("id", _taskObject.getAppId());
			editor.putString("versionName", _taskObject.getAppVersion());
			editor.putString("versionCode", _taskObject.getAppVersionCode());
			editor.putString("appPath", outputDir.getPath());
			editor.putString("appName", _taskObject.getAppName());
			editor.putString("startPage", _taskObject.getStartPage());
			editor.commit();
			// Reached only when every step succeeded; any exception leaves the mode at fail and
			// deletes the unpacked directory.
			_callCallbackObject.setMode("ok");
		} catch (Exception e) {
			e.printStackTrace();
			BTUnistallTask.RecursionDeleteFile(outputDir);
		} finally {
			// Runs on success and on failure: the temp zip is removed, and the callback gets the
			// app details either way.
			zipFile.delete();
			_callCallbackObject.setAppPath(outputDir.getPath());
			_callCallbackObject.setAppId(_taskObject.getAppId());
			_callCallbackObject.setAppName(_taskObject.getAppName());
			_callCallbackObject.setAppVersion(_taskObject.getAppVersion());
			_callCallbackObject.setAppVersionCode(_taskObject.getAppVersionCode());
		}
	}
}
