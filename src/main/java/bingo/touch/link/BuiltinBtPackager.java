package bingo.touch.link;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.ProgressListener;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class BuiltinBtPackager {
	protected String builtinUrl;
	protected String appCode;
	protected String builtinVersion;
	
	public BuiltinBtPackager(String appCode) throws CustomException {
		this.appCode = appCode;
		// Only the first entry whose appCode matches is used.
		for (HashMap<String, String> map : ATCompileUtil.ATApp.BUILT_IN_APPS) {
			String tmpAppCode = map.get("appCode");
			if(appCode.equals(tmpAppCode)){
				builtinUrl = map.get("builtinUrl");
				builtinVersion = map.get("builtinVersion");
				break;
			}
		}
		// Covers both "no entry matched" and a matching entry with an empty or missing builtinUrl.
		if(TextUtils.isEmpty(builtinUrl))
			throw new CustomException("找不到该内置应用");
	}
	
	public String getInstallationDirectory(){
		// Each version gets its own directory; for example, code "a1" and version "2" give
		// <cache>/apps/a1/2.
		return ExternalStorage.getSDCacheDir(BaseApplication.Instance, "apps").getPath() + File.separator + appCode + File.separator + builtinVersion;
	}
	
	protected String getRunPath(String path){
		return getInstallationDirectory() + File.separator + path;
	}
	
	public boolean isExists(String path) {
		File file = new File(path);
		return file.exists();
	}
	
	public void install(ProgressListener listener) throws IOException{
		uninstall();
		// The zip sits inside the install directory, which uninstall() has just moved away, so the
		// parent is recreated here.
		File tmpFile = new File(getInstallationDirectory() + File.separator + "tmp.zip");
		if(tmpFile.exists()) tmpFile.delete();
		if(!tmpFile.getParentFile().exists())
			tmpFile.getParentFile().mkdirs();
		tmpFile.createNewFile();
		
		Resources res = CMBaseApplication.Instance.getResources();
		InputStream is = res.getAssets().open("builtinApps/" + builtinUrl);
		try {
		FileOutputStream os = new FileOutputStream(tmpFile);
		try {
		
		int downloadFileSize = 0;
        // Read once before the loop and passed as the total to every progress call.
        int size = is.available();
        byte[] buffer = new byte[1024];
        int count = 0;

        // Stops when read returns 0 or -1.
        while ((count = is.read(buffer)) > 0) {
            os.write(buffer, 0, count);
            downloadFileSize += count;
            if (listener != null) {
                listener.progressTransferred(downloadFileSize, size);
            }
        }
        } finally {
            os.close();
        }
        } finally {
            is.close();
        }
        
        // Unzipping happens only after both streams are closed, so the zip has been fully written.
        ZipUtils.unzip(tmpFile.getAbsolutePath(), getInstallationDirectory());
	}
	
	public void uninstall(){
		File installFile = new File(getInstallationDirectory());
		// rename first so the old installation is out of the way before it is deleted
		File tmpDeleteDir = new File(installFile.getParentFile().getAbsolutePath(), "" + System.currentTimeMillis());
		installFile.renameTo(tmpDeleteDir);
		FileUtil.deleteFolder(tmpDeleteDir);
	}
	
	public void run(Context context, String startUrl, HashMap<String,String> param){
		
		startUrl = "file://" + getRunPath(startUrl);
		Class<?> activityCls = BingoTouchLinkActivity.class;
		
		Intent intent = new Intent(context, (Class<BingoTouchLinkActivity>)activityCls);
		try {
			Bitmap bm = GraphicsHelper.takeScreenShot(CMBaseApplication.currentActivity);
			
			Rect appSizeRect = new Rect();
			CMBaseApplication.currentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(appSizeRect);
			// Visible height is the display height minus the top of the visible frame.
			int height = CMBaseApplication.currentActivity.getWindowManager().getDefaultDisplay().getHeight() - appSizeRect.top;
			int width = appSizeRect.width();
			
			// A screenshot at least as large as the visible area is used as it is; a smaller one
			// is drawn at the top-left of a black bitmap of that size, and the original is
			// recycled.
			if(bm.getHeight() >= height && bm.getWidth() >= width)
				BingoTouchLinkActivity.startImage = bm;
			else {
				Bitmap newBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(newBm);
				
				canvas.drawColor(Color.BLACK);
				canvas.drawBitmap(bm, 0, 0, null);
				bm.recycle();
				BingoTouchLinkActivity.startImage = newBm;
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
			// Any throwable while capturing or measuring leaves no start image.
			BingoTouchLinkActivity.startImage = null;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		intent.putExtra("appCode", appCode);
		intent.putExtra("startUrl", startUrl);
		// The access token is added only when the user is logged in.
		if(ModuleApiManager.getAuthApi().isLogin())
			intent.putExtra("accessToken", SharedPrefManager.getInstance(CMBaseApplication.Instance).getAccessToken().token);
		intent.putExtra("extraParams", param);
		context.startActivity(intent);
	}
	
}
