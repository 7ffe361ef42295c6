/*
 * Posts one summary notification for all running app downloads, showing how many apps are
 * downloading and the current speed. A single instance holds the application context. Each refresh
 * builds a new notification under the fixed NTF_ID, which replaces the previous one, and tapping
 * it opens the download-management fragment.
 */
package com.quaviro.sled.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.quaviro.sled.BaseNotification;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.appmarket.R;
import com.quaviro.sled.fragment.AppDownloadManageFragment;
import com.quaviro.sled.io.FileUtil;

/**
 * 用于展示应用下载任务的通知的类
 *
 */
public class DownloadAppTaskNotification{

	public static final int NTF_ID = 100021;

	protected static DownloadAppTaskNotification instance;

	/**
	 * Keeps the application context rather than the passed one, so the long-lived instance does
	 * not hold on to an activity.
	 */
	public static DownloadAppTaskNotification getInstance(Context context){
		if(instance == null){
			instance = new DownloadAppTaskNotification(context.getApplicationContext());
		}
		return instance;
	}

	protected Context context;
	protected RemoteViews remoteViews;
	protected Notification ntf;

	public DownloadAppTaskNotification(Context context) {
		this.context = context;
	}

	/**
	 * Fills the Chinese templates: a count of 3 gives "3个应用正在下载", and the speed is passed through
	 * FileUtil.getFileSize with "/s" appended.
	 */
	public void refresh(int downloadCount, long speech){
		String downloadCountString = String.format("%s个应用正在下载", downloadCount);
		String speechString = String.format("下载速度：%s", FileUtil.getFileSize(speech)+"/s");
		refresh(downloadCountString, speechString);
	}
	public void refresh(String downloadCountString, String speechString){
		NotificationManager ntfMgr = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

		Intent intent = NormalFragmentActivity.makeIntent(context, AppDownloadManageFragment.class);
		// FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent with request code 0
		// before creating a new one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification ntf = BaseNotification.newNotificationCompatBuilder()
				.setTicker(downloadCountString)
				.setSmallIcon(R.drawable._app_icon_notification)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(downloadCountString)
				.setContentText(speechString)
				.setContentIntent(contentIntent)
				.build();

		ntf.flags |= Notification.FLAG_AUTO_CANCEL;
		ntf.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

		ntfMgr.notify(NTF_ID, ntf);

	}

}
