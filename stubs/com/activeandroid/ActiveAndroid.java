/* Stand-in for the ActiveAndroid ORM as the maker extended it (not served): a small working version over the app's SQLiteDatabaseCompat (plain Android SQLite), holding only the members this project calls. */
package com.activeandroid;

import android.content.Context;

import com.quaviro.sled.db.CMActiveAndroidListener;
import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;
import com.quaviro.sled.db.compat.SQLiteOpenHelperCompat;

/** Opens a user's database for the models and runs transactions on it. */
public final class ActiveAndroid {
    private ActiveAndroid() {}

    /**
     * Opens (creating when needed) the database name, at the version DatabaseHelper.getDbVersion
     * gives, calling listener's onCreate/onUpgrade/onOpen. cacheSize and the flag (logging in the
     * original) have no effect here.
     */
    public static synchronized void initialize(Context context, int type, String name, int cacheSize,
                                               boolean loggingEnabled, final CMActiveAndroidListener listener) {
        if (Cache.isInitialized()) return;
        SQLiteOpenHelperCompat helper = new SQLiteOpenHelperCompat(context, type, name,
                DatabaseHelper.getDbVersion(context), SQLiteDatabaseCompat.DBPWD) {
            @Override
            public void onCreate(SQLiteDatabaseCompat db) {
                if (listener != null) listener.onCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabaseCompat db, int oldVersion, int newVersion) {
                if (listener != null) listener.onUpgrade(db, oldVersion, newVersion);
            }

            @Override
            public void onOpen(SQLiteDatabaseCompat db) {
                if (listener != null) listener.onOpen(db);
            }
        };
        Cache.initialize(context, helper);
    }

    public static boolean isInitialized() {
        return Cache.isInitialized();
    }

    /** Closes the database; initialize opens one again. */
    public static synchronized void dispose() {
        Cache.dispose();
    }

    public static SQLiteDatabaseCompat getDatabase() {
        return Cache.openDatabase();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
