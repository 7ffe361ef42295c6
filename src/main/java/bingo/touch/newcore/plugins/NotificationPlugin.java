/*
 * Posts a status-bar notification from JavaScript. Tapping it reopens the host activity with the
 * click action and its parameters as intent extras, and it can be removed after a delay. Only the
 * "notify" action does any work.
 */
package bingo.touch.newcore.plugins;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import bingo.touch.newcore.ExCordovaPlugin;
import bingo.touch.newcore.R;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class NotificationPlugin extends ExCordovaPlugin {
    Context cx;
    /**
     * Id of the most recent notification. It is overwritten on each notify, so delNotification
     * reaches only the latest one.
     */
    int NOTIFICATION_ID;
    long disappearTime=0;
    NotificationManager nm = null;


    @Override
    public boolean execute(String actions, JSONArray args, CallbackContext callbackContext) throws JSONException {
        cx =cordova.getActivity();
        if (actions.equals("notify")) {

            addNotification(args,callbackContext);

        }
        return true;
    }

    @SuppressLint("NewApi")
    public void addNotification(JSONArray args,CallbackContext callbackContext) throws JSONException {
        // Random id from 0 to 9999, used both as the notification id and as the PendingIntent
        // request code. Different codes keep each notification's extras apart, because
        // FLAG_UPDATE_CURRENT overwrites the extras of a pending intent with the same code.
        NOTIFICATION_ID = (int) (Math.random()*10000);
        try{
        nm = (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent =new Intent(cx,cordova.getActivity().getClass());
        // Argument order: 0 title and ticker, 1 body text, 2 auto-dismiss flag, 3 delay, 4 click
        // action, 5 click parameters object, stored as JSON text.
        intent.putExtra("clickAction", args.getString(4));

            String clickActionParams = args.getJSONObject(5).toString();
        intent.putExtra("clickActionParams",clickActionParams);

            PendingIntent pIntent =PendingIntent.getActivity(cx,NOTIFICATION_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);


        Notification notify;
        // Above API 15 the notification shows a title and text; older versions get only the icon,
        // ticker and time.
        if(Build.VERSION.SDK_INT >15) {
                notify  = new NotificationCompat.Builder(cx)
                    .setAutoCancel(true)

                    .setTicker(args.getString(0))
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(args.getString(0))
                    .setContentText(args.getString(1))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pIntent)
                    .build();
        }else{
            notify  = new NotificationCompat.Builder(cx)
                    .setSmallIcon(R.drawable.icon)
                    .setTicker(args.getString(0))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pIntent)
                    .build();
        }


        nm.notify(NOTIFICATION_ID, notify);

        if(args.getBoolean(2)){
            // The id is copied so that the delayed cancel removes this notification even if a
            // later call changes NOTIFICATION_ID.
            final int cancelId = NOTIFICATION_ID;
                disappearTime=args.getLong(3);
            // The Handler binds to the current thread's Looper. On a thread without one the
            // constructor throws, and the generic catch reports an error even though the
            // notification is already shown.
            Handler handler = new Handler();
            Runnable delRun = new Runnable() {

                @Override
                public void run() {
                    nm.cancel(cancelId);
                }
            };
            handler.postDelayed(delRun, disappearTime);

        }
        callbackContext.success();


        }catch(JSONException ex){
            ex.printStackTrace();
            callbackContext.error(ex.toString());

        }catch(Exception ex2){
            ex2.printStackTrace();
            callbackContext.error(ex2.toString());
        }

    }

    public void delNotification()
    {
        nm.cancel(NOTIFICATION_ID);
    }
}
