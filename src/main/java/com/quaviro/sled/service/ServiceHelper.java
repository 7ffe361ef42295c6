package com.quaviro.sled.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Small helpers for the app's own services.
 */
public class ServiceHelper {

    /**
     * Whether a service of this class is running in any process of the app.
     */
    public static boolean isRunning(Context context, Class<? extends Service> serviceClass) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null)
                return false;
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            if (services == null)
                return false;
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.service != null
                        && serviceClass.getName().equals(info.service.getClassName())
                        && context.getPackageName().equals(info.service.getPackageName()))
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts the service unless it already runs. Returns true if it was started here.
     */
    public static boolean startIfNotRunning(Context context, Class<? extends Service> serviceClass) {
        if (isRunning(context, serviceClass))
            return false;
        try {
            context.startService(new Intent(context, serviceClass));
            return true;
        } catch (Exception e) {
            // Background start limits (API 26+) refuse the start; the next call tries again.
            e.printStackTrace();
            return false;
        }
    }
}
