/*
 * Installs a Weex app by downloading its zip into a folder for each app code and version under the
 * SD cache apps folder, checking and unpacking it there, and starts pages from that folder in
 * WeexPageActivity. install() removes the previous copy with uninstall() first. When a download
 * for the same temporary file is already running, install() waits for the first caller to finish
 * instead of unpacking again. run() can also queue a closing animation that the next
 * WeexPageActivity picks up.
 */
package bingo.weex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import bingo.touch.link.ExternalStorage;

import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.file.FileDownloader;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.ProgressListener;
import com.quaviro.sled.util.ProgressListenerWrapper;
import com.quaviro.sled.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 *	Weex 应用打包器
 */
public class WeexPackager {
	
	protected AppModel appModel;
	
	public WeexPackager(AppModel appModel) {
		this.appModel = appModel;
	}
	
	public String getInstallationDirectory(){
		// The layout is <cache>/apps/<code>/<versionCode>; code demo at version 3 installs under
		// apps/demo/3.
		return ExternalStorage.getSDCacheDir(BaseApplication.Instance, "apps").getPath() + File.separator + appModel.getCode() + File.separator + appModel.getVersionCode();
	}
	
	protected String getRunPath(){
		return getInstallationDirectory() + File.separator + appModel.getAppUrl();
	}
	
	public boolean isExists(){
		// An app counts as installed when its entry file, appUrl inside the installation
		// directory, exists.
		String filePath = getRunPath();
		filePath = RequestContext.getRawUrl(filePath);
		File file = new File(filePath);
		return file.exists();
	}
	
	public void install(ProgressListener listener)throws Exception{
		// tmp.zip lives inside the installation directory, and its absolute path is also the key
		// used to find a running download.
		final File tmpFile = new File(getInstallationDirectory() + File.separator + "tmp.zip");
		ProgressListener newListener = new ProgressListenerWrapper(listener){
			public void onFail() {
				super.onFail();
				//清除下载失败的文件
				tmpFile.delete();
			};
		};
		String url = HttpRequestClient.getFileUrl(appModel.getDownloadUrl());
		FileDownloader fileDownloader = FileDownloader.downloadManager.get(FileStorageClient.getInstance().getDownloadKey(tmpFile.getAbsolutePath()));
		if(fileDownloader == null) {
			// No download is running for this path, so any leftover tmp.zip and the old
			// installation are dropped before downloading, checking and unpacking. The finally
			// removes tmp.zip whether unpacking succeeds or throws, and that removal is what ends
			// the wait of a concurrent caller in the else branch.
			if(tmpFile.exists())
				tmpFile.delete();
			if(!tmpFile.getParentFile().exists())
				tmpFile.getParentFile().mkdirs();
			uninstall();
			FileStorageClient.getInstance().getFile(url, tmpFile.getAbsolutePath(), newListener);
			try {
				// Every entry is checked before anything is written, so a rejected archive leaves
				// nothing unpacked.
				checkZipEntries(tmpFile, getInstallationDirectory());
				ZipUtils.unzip(tmpFile.getAbsolutePath(), getInstallationDirectory());
			} finally {
				tmpFile.delete();
			}
		}else {
			// 已下载过，就复用进度
			FileStorageClient.getInstance().getFile(url, tmpFile.getAbsolutePath(), newListener);
			// 然后等待下载结束
			while(tmpFile.exists()) {//等父线程将此文件删除
				// Polls every 100 ms; the file also disappears when the first download fails,
				// because its onFail wrapper deletes it.
				Thread.sleep(100);
			}
		}
		
	}
	
	private static void checkZipEntries(File zip, String destDir) throws IOException {
		String base = new File(destDir).getCanonicalPath();
		// The separator suffix stops a sibling such as .../3x from passing as inside .../3.
		String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String path = new File(destDir, entry.getName()).getCanonicalPath();
				// An entry that resolves to the base itself or to anything under it passes; one
				// like ../a.js resolves above the base and throws.
				if (!path.equals(base) && !path.startsWith(basePrefix))
					throw new IOException("Invalid zip entry: " + entry.getName());
			}
		} finally {
			zipFile.close();
		}
	}
	
	protected void download2(String savePath, ProgressListener listener)throws Exception{
		String url = HttpRequestClient.getFileUrl(appModel.getDownloadUrl());
		FileStorageClient.getInstance().getFile(url, savePath, listener);
	}
	
	public void uninstall(){
		File installFile = new File(getInstallationDirectory());
		File tmpDeleteDir = new File(installFile.getParentFile().getAbsolutePath(), "" + System.currentTimeMillis());
		// Renaming to a sibling named by the current time frees the installation path before the
		// slower recursive delete.
		installFile.renameTo(tmpDeleteDir);
		FileUtil.deleteFolder(tmpDeleteDir);
	}
	
	/**
	 * 运行
	 */
	public void run(Context context, HashMap<String, String> param){
		Uri uri = Uri.parse("file://" + getRunPath());
		run(context, uri, param);
	}
	
	/**
	 * 指定入口页面运行页面模块
	 */
	public void run(Context context, String startUrl, HashMap<String, String> param){
		Uri uri = Uri.parse("file://" + getInstallationDirectory() + File.separator + startUrl);
		run(context, uri, param);
	}
	
	public void run(final Context context, Uri uri, HashMap<String, String> param){
		Intent intent = new Intent(context, WeexPageActivity.class);
		intent.putExtra("appCode", appModel.getCode());
		intent.setData(uri);
		intent.putExtra("params", param);
		context.startActivity(intent);

		// The scale transition is used only when params maps _anim to scale, and context must then
		// be an Activity. The pushed action is popped by the next WeexPageActivity created and run
		// in its finish() to play the matching exit animation.
		if(param != null && param.containsKey("_anim") && "scale".equals(param.get("_anim"))){
			((Activity)context).overridePendingTransition(R.anim.scale_in, R.anim.scale_none);
			WeexPageActivity.onFinishListenerStack.add(new Method.Action1<Activity>() {
				@Override
				public void invoke(Activity activity) {
					activity.overridePendingTransition(R.anim.scale_none, R.anim.scale_out);
				}
			});
		}
	}
}
