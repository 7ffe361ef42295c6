/*
 * Shows an app-download notification built on a custom RemoteViews layout with a title, an icon, a
 * progress bar and percent text. The constructor creates the views and then posts the
 * notification. The setters change the views in place, and only setProgress reposts.
 */
package com.quaviro.sled.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.quaviro.sled.BaseNotification;
import com.quaviro.sled.common.R;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 用于展示应用下载中的通知的类
 *
 */
public class DownloadAppNotification extends BaseNotification {

	protected RemoteViews remoteViews;

	protected DownloadAppNotification(Context context) {
		super(context);
		remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.app_download_notify);
		notifyTo();
	}

	protected void setAppName(String appName){
		notification.tickerText = appName;
		remoteViews.setTextViewText(R.id.title_view, appName);
	}

	/**
	 * Loads the icon asynchronously and sets it when loading completes. This does not repost, so
	 * the icon appears on the next notifyTo(), such as the next setProgress call.
	 */
	protected void setIcon(String iconUrl){
		ImageLoader.getInstance().loadImage(iconUrl, new EmptyImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				remoteViews.setImageViewBitmap(R.id.icon, loadedImage);
			}
		});
	}

	protected void setIcon(int resId){
		remoteViews.setImageViewResource(R.id.icon, resId);
	}

	public void setTryAgainClick(PendingIntent pendingIntent) {
		remoteViews.setOnClickPendingIntent(R.id.try_again_view, pendingIntent);
	}

	/**
	 * progress is a percentage on a 0–100 bar: 42 fills 42% and shows "42%". Any failure is
	 * printed, and the notification is then not reposted.
	 */
	protected void setProgress(int progress){
		try {
			notification.contentView.setProgressBar(R.id.progressbar_view, 100, progress, false);
			notification.contentView.setTextViewText(R.id.speed_view, progress + "%");
			notifyTo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Notification createNotification() {
		Notification notification = BaseNotification.newNotificationCompatBuilder()
				.setSmallIcon(R.drawable.app_ic_down)
				.setWhen(System.currentTimeMillis())
				.setDefaults(8)
				.setContentIntent(
						PendingIntent.getActivity(context, -1, new Intent(),
								0))
				.setCustomContentView(remoteViews).build();
		// Auto-cancel removes the notification when it is tapped, and only-alert-once keeps
		// repeated progress reposts from alerting again.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		return notification;
	}

	public RemoteViews getContentView() {
		return remoteViews;
	}
}
