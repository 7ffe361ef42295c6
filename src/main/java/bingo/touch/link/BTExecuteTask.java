/*
 * Opens the activity that hosts an installed app, always doing the work on the main thread. It
 * resolves the start URL from the app's stored path and start page. It picks the activity class,
 * using an idle one from BingoTouchLinkActivityManager when the task runs on its own task affinity
 * on API 21+. It passes app details and the stored access token as Intent extras, and can hand the
 * current screen to the new activity as a static start image.
 */
package bingo.touch.link;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils;

import bingo.touch.link.activity.BingoTouchLinkActivityManager;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.SharedPrefManager;

public class BTExecuteTask {
	TaskObject _taskObject;
	Context _context;
	boolean takeScreenShot;

	public BTExecuteTask(Context context, TaskObject taskObject, boolean takeScreenShot) {
		_taskObject = taskObject;
		_context = context;
		this.takeScreenShot = takeScreenShot;
	}

	public void execute() {
		// Called off the main thread, the work is posted to BaseApplication.uiHandler instead of
		// run directly.
		if(Thread.currentThread() == Looper.getMainLooper().getThread()){
			executeOnMainThread();
		}else{
			BaseApplication.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					executeOnMainThread();
				}
			});
		}
	}
	
	protected void executeOnMainThread(){
		try {
			Thread.sleep(200);
			String startUrl = getRunPath(_context, _taskObject.getAppId(), _taskObject.getStartPage());
			
			Class activityCls = null;
			if(android.os.Build.VERSION.SDK_INT >= 21 && _taskObject.isRunOnTaskAffinity()){
				activityCls = BingoTouchLinkActivityManager.getInstance().getIdleActivityClass(_taskObject.getTaskAffinityId());
			}else{
				activityCls = BingoTouchLinkActivity.class;
			}
			Intent intent = new Intent(_context, activityCls);
			// 截屏
			if(takeScreenShot){
				try {
					Bitmap bm = takeScreenShot();
					Rect appSizeRect = new Rect();
					CMBaseApplication.currentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(appSizeRect);
					
					// Height excludes the area above the visible frame; for example, a 1920-pixel
					// display with the frame top at 60 gives 1860.
					int height = CMBaseApplication.currentActivity.getWindowManager().getDefaultDisplay().getHeight() - appSizeRect.top;
					int width = appSizeRect.width();
					
					// A capture smaller in either dimension is drawn at the top-left of a black
					// bitmap of the window size, and the original is recycled.
					if(bm.getHeight() >= height && bm.getWidth() >= width)
						BingoTouchLinkActivity.startImage = bm;
					else{
						Bitmap newBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(newBm);
						canvas.drawColor(Color.BLACK);
						canvas.drawBitmap(bm, 0, 0, null);
						bm.recycle();
						
						BingoTouchLinkActivity.startImage = newBm;
					}
				} catch (Throwable e) {
					// Any capture failure, including having no current activity, just leaves the
					// new activity without a start image.
					e.printStackTrace();
					BingoTouchLinkActivity.startImage = null;
				}
			}else{
				BingoTouchLinkActivity.startImage = null;
			}

			if(android.os.Build.VERSION.SDK_INT >= 21 && _taskObject.isRunOnTaskAffinity()){
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			intent.putExtra("appCode", _taskObject.getAppId());
			intent.putExtra("startUrl", startUrl);
			intent.putExtra("accessToken", SharedPrefManager.getInstance(CMBaseApplication.Instance).getAccessToken().token);
			intent.putExtra("IsDebugMode", _taskObject.isDebug());
			intent.putExtra("extraParams", _taskObject.getParam());
			intent.putExtra("appTitle", _taskObject.getAppTitle());
			intent.putExtra("appIconUri", _taskObject.getIconUri());
			intent.putExtra("taskAffinityId", _taskObject.getTaskAffinityId());
			// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
			if(!(_context instanceof Activity)){
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			_context.startActivity(intent);
			// Zero animations make the switch appear instant.
			if(_context instanceof Activity){
				((Activity)_context).overridePendingTransition(0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据app_code和url获取正常运行路径
	 * @param appCode app_code
	 * @param url    运行地址
	 * @return  运行路径
	 */
	public static String getRunPath(Context context,String appCode, String url) {
		// 如果是bingotouch的话,用http地址
		if("bingotouch".equals(appCode))  
		{
			return url;
		}
		// Other apps resolve against their stored install path; a non-empty url replaces the
		// stored start page.
		SharedPreferences sp = BTSharedPreferences.getAppInfoSharedPreferences(context, appCode);
		String appPath = sp.getString("appPath","");
		String startPage = sp.getString("startPage","");
		if(!TextUtils.isEmpty(url)){
			startPage = url;
		}
		String startUrl = null;
		if (!TextUtils.isEmpty(appPath) && !TextUtils.isEmpty(startPage)) {
			if (!startPage.startsWith("file://")) {
				startUrl = "file://" + appPath + "/" + startPage;
				if (startPage.startsWith("/")) {
					startUrl = "file://" + appPath + startPage;
				}
			} else {
				startUrl = startPage;
			}
		}else{
			// Without both values the page is returned unchanged, which may be an empty string.
			startUrl = startPage;
		}
		return startUrl;
	}
	
	protected static Bitmap takeScreenShot(){
		return GraphicsHelper.takeScreenShot(CMBaseApplication.currentActivity);
	}
}
