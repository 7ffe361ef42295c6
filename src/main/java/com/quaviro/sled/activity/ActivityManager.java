package com.quaviro.sled.activity;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's own list of live activities, in creation order. Screens add themselves in onCreate
 * and remove themselves in onDestroy; logout and config reloads finish them all through it.
 */
public class ActivityManager {
    protected static final List<Activity> activities = new CopyOnWriteArrayList<>();

    public static void add(Activity activity) {
        if (activity != null && !activities.contains(activity))
            activities.add(activity);
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }

    /** The live list itself (not a copy); iterating it while activities are removed is safe. */
    public static List<Activity> getActivities() {
        return activities;
    }

    public static void clear() {
        activities.clear();
    }
}
