/*
 * Abstract base for one status-bar notification: each instance takes the next id from a static
 * counter when constructed, builds its Notification once through the subclass's createNotification
 * on the first notifyTo, and reuses that id for later posts and cancel. The static builder factory
 * creates one of two channels on Android O and later, chosen by whether sound is wanted, and needs
 * BaseApplication.Instance to be set.
 */
package com.quaviro.sled;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public abstract class BaseNotification {

    protected Context context;
    protected NotificationManager notificationManager;
    protected int notificationId;
    protected Notification notification;

    protected static int NOTIFICATION_ID = 1;
    protected static int NOTIFICATION_CHANNEL_ID = 1;

    public BaseNotification(Context context){
        this.context = context;

        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Post-increment: the first instance gets id 1, the next 2, and so on, so separate
        // instances post separate notifications instead of replacing each other.
        notificationId = NOTIFICATION_ID++;
    }
    public void notifyTo(){
        try {
            // Built only once; later calls re-post the same object under the same id, and any
            // exception from building or posting is printed rather than thrown.
            if(notification == null)
                notification = createNotification();
            notificationManager.notify(notificationId, notification);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public void cancel(){
        notificationManager.cancel(notificationId);
    }

    protected abstract Notification createNotification();

    public static NotificationCompat.Builder newNotificationCompatBuilder(){
        return newNotificationCompatBuilder(true);
    }

    public static NotificationCompat.Builder newNotificationCompatBuilder(boolean hasSound){
        NotificationCompat.Builder notifBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID++;
            NotificationManager notificationManager = (NotificationManager)BaseApplication.Instance.getSystemService(Context.NOTIFICATION_SERVICE);
            // Only two channel ids are used; the platform accepts re-creating an existing channel
            // and keeps the sound and importance it was first created with.
            String notificationChannelId = hasSound ? "sound" : "nonsound";
            int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, notificationChannelId, importance);
            if (!hasSound) {
                // A null sound makes the "nonsound" channel silent even at high importance.
                mChannel.setSound(null, null);
            }
            notificationManager.createNotificationChannel(mChannel);
            notifBuilder = new NotificationCompat.Builder(BaseApplication.Instance, mChannel.getId());
        } else {
            // Before Android O there are no channels, so the builder is created without one.
            notifBuilder = new NotificationCompat.Builder(BaseApplication.Instance);
        }
        return notifBuilder;
    }
}
