/* Stand-in for the DBFlow ORM (not served): a small working version over android.database.sqlite, holding only the members this project calls. */
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open databases (holders). A model belongs to the holder that names it
 * (DatabaseHolder.holds), otherwise to the latest holder that takes every other model.
 */
public class FlowManager {
    private static Context context;
    private static final List<DatabaseHolder> holders = new ArrayList<>();

    public static void initContext(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        if (context == null) throw new IllegalStateException("FlowManager.initContext was not called");
        return context;
    }

    public static synchronized void init(DatabaseHolder holder) {
        holders.add(holder);
    }

    public static synchronized boolean isInited(Class<? extends DatabaseHolder> holderClass) {
        for (DatabaseHolder h : holders)
            if (holderClass.isInstance(h)) return true;
        return false;
    }

    /** Forgets every holder; the databases are opened again by the callers. */
    public static synchronized void destroy() {
        holders.clear();
    }

    public static synchronized DatabaseHolder getDatabaseHolderForTable(Class<?> table) {
        for (DatabaseHolder h : holders)
            if (h.declares(table)) return h;
        for (int i = holders.size() - 1; i >= 0; i--)
            if (holders.get(i).takesUndeclaredModels()) return holders.get(i);
        throw new IllegalStateException("No open database holds " + table.getName());
    }

    public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        return getDatabaseHolderForTable(table).getModelAdapter(table);
    }

    public static DatabaseWrapper getDatabaseForTable(Class<?> table) {
        DatabaseHolder holder = getDatabaseHolderForTable(table);
        holder.getModelAdapter(table);
        return holder.getDatabase();
    }

    public static DatabaseWrapper getWritableDatabaseForTable(Class<?> table) {
        return getDatabaseForTable(table);
    }
}
