/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.config;

import android.util.Log;

/** Logging of the ORM. */
public class FlowLog {
    public enum Level { V, D, I, W, E, WTF }

    private static Level minimumLevel = Level.E;

    public static void setMinimumLoggingLevel(Level level) {
        minimumLevel = level;
    }

    public static void log(Level level, String message) {
        if (level.ordinal() >= minimumLevel.ordinal()) Log.println(Log.VERBOSE + Math.min(level.ordinal(), 5), "DBFlow", message);
    }
}
