/*
 * Builds and updates a download notification with a custom layout. The constructor creates the
 * download_notify RemoteViews before its first notifyTo, because createNotification reads them.
 * Only setProgress re-posts the notification right away. Title and icon changes show up at the
 * next notifyTo.
 */
package com.quaviro.sled.download;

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

public class DownloadNotification extends BaseNotification {
    protected RemoteViews remoteViews;

    protected DownloadNotification(Context context) {
        super(context);
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.download_notify);

        notifyTo();
    }


    @Override
    protected Notification createNotification() {
        Notification notification = newNotificationCompatBuilder()
                .setSmallIcon(R.drawable.ic_noti_download)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(PendingIntent.getActivity(context, -1, new Intent(), 0))//设置点击信息时的跳转
                .setCustomContentView(remoteViews)
                .build();

        /*点击通知后自动清除*/
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        /*更新通知时只提醒一次*/
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        return notification;
    }


    protected void setTitle(String title){
        this.notification.tickerText = title;
        remoteViews.setTextViewText(R.id.title_view, title);
    }
    protected void setIcon(String iconUrl){
        // The image loads asynchronously. When loading completes, the bitmap is put into the
        // views, but the notification is not re-posted here.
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

    protected void setProgress(int progress){
        try {
            // The maximum is fixed at 100, so progress is a percentage; for example, 37 fills the
            // bar to 37 and sets the text to 37%. Errors are printed and swallowed, so a failed
            // update does not break the download.
            remoteViews.setProgressBar(R.id.progressbar_view, 100, progress, false);
            remoteViews.setTextViewText(R.id.speed_view, progress + "%");
            notifyTo();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public RemoteViews getContentView() {
        return remoteViews;
    }
}
