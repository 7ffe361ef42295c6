/* Stand-in for the ActiveAndroid ORM as the maker extended it (not served): a small working version over the app's SQLiteDatabaseCompat (plain Android SQLite), holding only the members this project calls. */
package com.activeandroid;

import android.content.Context;

import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.serializer.UtilDateSerializer;
import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;
import com.quaviro.sled.db.compat.SQLiteOpenHelperCompat;
import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The open database, the context, the type serializers and each model's TableInfo. */
public final class Cache {
    private static Context context;
    private static SQLiteOpenHelperCompat helper;
    private static final Map<Class<?>, TableInfo> tables = new HashMap<>();
    private static final Map<Class<?>, TypeSerializer> serializers = new HashMap<>();

    static {
        serializers.put(Date.class, new UtilDateSerializer());
    }

    private Cache() {}

    static synchronized void initialize(Context ctx, SQLiteOpenHelperCompat openHelper) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        helper = openHelper;
        tables.clear();
    }

    static synchronized boolean isInitialized() {
        return helper != null;
    }

    static synchronized void dispose() {
        if (helper != null) helper.close();
        helper = null;
        tables.clear();
    }

    /** The app context (FlowManager's when the database has not been opened yet). */
    public static Context getContext() {
        return context != null ? context : FlowManager.getContext();
    }

    public static synchronized SQLiteDatabaseCompat openDatabase() {
        if (helper == null) throw new IllegalStateException("ActiveAndroid.initialize was not called");
        return helper.getWritableDatabase();
    }

    public static TypeSerializer getParserForType(Class<?> type) {
        return serializers.get(type);
    }

    /**
     * The model's table, created (IF NOT EXISTS) in the open database the first time it is asked for; not under the
     * lock, which a thread in a transaction needs to finish it.
     */
    public static TableInfo getTableInfo(Class<?> type) {
        synchronized (Cache.class) {
            TableInfo info = tables.get(type);
            if (info != null)
                return info;
        }
        TableInfo info = new TableInfo(type);
        info.prepare(openDatabase());
        synchronized (Cache.class) {
            tables.put(type, info);
        }
        return info;
    }
}
