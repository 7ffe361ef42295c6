package com.quaviro.sled.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A small plain-SQLite database of its own (developer history, bug reports) at version 1; a
 * subclass creates its tables in onCreate. Upgrades keep the data.
 */
public abstract class BaseSQLiteOpenHelper extends SQLiteOpenHelper {

    protected BaseSQLiteOpenHelper(Context context, String dbName) {
        super(context, dbName, null, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /** The number of rows of table matching where (its ? bound to args; null counts all). */
    public static long count(SQLiteDatabase db, String table, String where, String[] args) {
        Cursor c = db.rawQuery("select count(*) from " + table + (where == null ? "" : " where " + where), args);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }
}
